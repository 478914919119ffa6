/*
 * Started service that turns an intent's notification fields into a posted notification off the
 * main thread. onStartCommand reads five string extras and hands a copy of them to a new worker
 * thread, which downloads two images and then builds the notification through NotiApp directly
 * rather than through its AsyncTask path.
 */
package com.talbevia.gameutils.notprocess.not;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import com.talbevia.gameutils.mutil.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotiService extends Service {

    public NotiService() {
    }

    private String msgTitle = "";
    private String msgContent = "";
    private String msgLink = "";
    private String msgLinkSmall = "";
    private String msgLinkBig = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A missing extra comes back null; null image URLs make the downloads below fail and be
        // logged, and the notification is still posted without those images.
        msgTitle = intent.getStringExtra("noti_title");
        msgContent = intent.getStringExtra("noti_content");
        msgLink = intent.getStringExtra("noti_link");
        msgLinkSmall = intent.getStringExtra("noti_imgsmall");
        msgLinkBig = intent.getStringExtra("noti_imgbig");

        runOtherThread(startId);

        // With START_NOT_STICKY the system does not restart the service to redeliver this command
        // if the process is killed.
        return START_NOT_STICKY;
    }

    private void runOtherThread(final int startId) {
        // The worker gets this command's fields, so a later command cannot change them under it.
        final String[] msg = {msgTitle, msgContent, msgLink, msgLinkSmall, msgLinkBig};
        new Thread(new Runnable() {
            @Override
            public void run() {
                downImg(msg[0], msg[1], msg[2], msg[3], msg[4]);
                // Stops the service once its latest command is done.
                stopSelf(startId);
            }
        }).start();
    }

    /**
     * Both downloads run unconditionally and independently, and each failure leaves its bitmap
     * null.
     */
    protected void downImg(String msgTitle, String msgContent, String msgLink, String msgLinkSmall, String msgLinkBig) {
        Bitmap large = null;
        Bitmap big = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(msgLinkSmall);
            connection =  (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            large = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (Exception e) {
            LogUtil.logE("doInBackground ex=" + e.toString());
            if (connection != null) {
                connection.disconnect();
            }
        }


        connection = null;
        try {
            URL url = new URL(msgLinkBig);
            connection =  (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            big = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (Exception e) {
            LogUtil.logE("doInBackground 2 ex=" + e.toString());
            if (connection != null) {
                connection.disconnect();
            }
        }

        // hasLink comes only from msgLink here, since no download goes through NotiApp.
        NotiApp notiApp = new NotiApp(getApplicationContext(), msgTitle, msgContent, msgLink, large, big);
        // Called directly on this worker thread, so NotiApp.doInBackground never runs and the
        // passed bitmaps are kept.
        notiApp.notifyApp();
    }
}
