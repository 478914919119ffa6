/*
 * Downloads an image in the background from the URL passed as the first execute argument, decodes
 * it to a Bitmap and saves it to a file named by the second argument. Back on the UI thread, a
 * successful result is put into the caller's shared map under the key given at construction;
 * failures are logged and leave the map untouched.
 */
package com.talbevia.gameutils.adinapp.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.talbevia.gameutils.mutil.LogUtil;
import com.talbevia.gameutils.mutil.UtilBitmap;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class BannerDefDownload extends AsyncTask<String, Void, Bitmap> {
    private HashMap<String, Bitmap> hmBitmap;
    private Context mContext;
    private String keyHm;

    public BannerDefDownload(Context mContext, HashMap<String, Bitmap> hmBitmap, String keyHm) {
        this.keyHm = keyHm;
        this.hmBitmap = hmBitmap;
        this.mContext = mContext;
    }

    @Override
    protected Bitmap doInBackground(String... urlarr) {
        Bitmap bm = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlarr[0]);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // decodeStream returns null for data that is not a decodable image, and then nothing
            // is saved and null is returned.
            bm = BitmapFactory.decodeStream(is);
            if (bm != null)
                UtilBitmap.saveBMToFile(mContext, bm, urlarr[1]);
        } catch (Exception e) {
            LogUtil.logE("BannerDefDownload dibg ex=" + e.toString());
            bm = null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bm;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null result means the download or decode failed; the map then keeps any earlier entry
        // for this key.
        if (bitmap != null) {
            try {
                hmBitmap.put(keyHm, bitmap);
            } catch (Exception e) {
                LogUtil.logE("BannerDefDownload onPostExecute ex=" + e.toString());
            }
        }
    }
}
