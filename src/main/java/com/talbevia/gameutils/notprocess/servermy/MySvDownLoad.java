/*
 * Fetches the text body of the URL given at construction on a background thread, passes it to
 * ParCM.parMySc, and on success clears one stored preference value; the body, or an empty string
 * on any failure, is the task's result.
 */
package com.talbevia.gameutils.notprocess.servermy;

import android.content.Context;
import android.os.AsyncTask;

import com.talbevia.gameutils.mutil.LogUtil;
import com.talbevia.gameutils.notprocess.ParCM;
import com.talbevia.gameutils.sharepre.ShareBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MySvDownLoad extends AsyncTask<String, Integer, String> {
    private String url;
    private Context context;

    public MySvDownLoad(Context context, String url) {
        this.url = url;
        this.context = context;
    }
    @Override
    protected String doInBackground(String... strings) {

        HttpURLConnection connection = null;
        String data = "";
        try {
            URL link = new URL(this.url);
            connection =  (HttpURLConnection) link.openConnection();

            connection.setRequestMethod("GET");
            // Seven-second connect and read timeouts keep a stalled server from holding the task
            // for long.
            connection.setReadTimeout(7000);
            connection.setConnectTimeout(7000);
            connection.connect();

            InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
            BufferedReader reader = new BufferedReader(streamReader);
            StringBuilder builder = new StringBuilder();
            String line = "";
            // readLine strips line breaks, so the lines are joined with no separator, e.g. "a\nb"
            // becomes "ab".
            while ((line=reader.readLine())!=null){
                builder.append(line);
            }
            reader.close();
            streamReader.close();
            data = builder.toString();

            // The preference is cleared only after parsing returns normally; an exception in the
            // read or the parse skips it and yields an empty result.
            ParCM.parMySc(this.context, data);
            ShareBase.setString(this.context, "key_game_adventure_save_57", "");

        } catch (Exception e) {
            data = "";
            LogUtil.logE("mysv doInBackground ex=" + e.toString());
        } finally {
            if(connection!=null) connection.disconnect();
        }
        return data;
    }
}
