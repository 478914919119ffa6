package com.talbevia.gameutils.notprocess;

import android.content.Context;
import android.content.Intent;

import com.talbevia.gameutils.notprocess.not.NotiService;

import org.json.JSONException;
import org.json.JSONObject;

public class ParCM {
    private static final String[] EXTRAS = {"noti_title", "noti_content", "noti_link", "noti_imgsmall", "noti_imgbig"};

    /**
     * The server's message is one notification: a JSON object with NotiService's extras as its
     * fields. Bad JSON throws, and nothing is started.
     */
    public static void parMySc(Context context, String data) throws JSONException {
        JSONObject msg = new JSONObject(data);
        Intent intent = new Intent(context, NotiService.class);
        for (String extra : EXTRAS) {
            intent.putExtra(extra, msg.optString(extra));
        }
        context.startService(intent);
    }
}
