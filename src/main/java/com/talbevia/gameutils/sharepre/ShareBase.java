package com.talbevia.gameutils.sharepre;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences, and the strings the game keeps in its native library.
 */
public class ShareBase {
    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int def) {
        return getPref(context).getInt(key, def);
    }

    public static void setInt(Context context, String key, int value) {
        getPref(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String def) {
        return getPref(context).getString(key, def);
    }

    public static void setString(Context context, String key, String value) {
        getPref(context).edit().putString(key, value).apply();
    }

    /**
     * Implemented in the game's native library.
     */
    public static native String getStringNative(int idx);
}
