/*
 * Writes debug and error messages to the Android log, all under the one tag gameutils.
 */
package com.talbevia.gameutils.mutil;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "gameutils";

    public static void logD(String msg) {
        Log.d(TAG, msg);
    }

    public static void logE(String msg) {
        Log.e(TAG, msg);
    }
}
