/*
 * Stand-in for Audience Network (com.facebook.ads), which is not rebuilt here: a load answers on
 * the main looper, filled unless a test turns fill off.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AudienceNetworkAds {
    /** Whether loads are filled; only a test turns it off. */
    public static boolean fill = true;
    private static boolean initialized = false;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    /** Answers a load on the main looper through the ad's listener. */
    static void answerLoad(final Ad ad, final AdListener listener, final Runnable onFilled) {
        final boolean filled = fill;
        post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    if (onFilled != null) onFilled.run();
                    listener.onAdLoaded(ad);
                } else {
                    listener.onError(ad, new AdError("No fill"));
                }
            }
        });
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
