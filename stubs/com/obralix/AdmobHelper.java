/*
 * Stand-in for the game's native ad callbacks (implemented in the game's C++ side): each writes
 * what it received to the log.
 */
package com.obralix;

import android.util.Log;

public class AdmobHelper {
    private static final String TAG = "AdmobHelper";

    public static void onInitialized() {
        Log.d(TAG, "onInitialized");
    }

    public static void onBannerLoaded(boolean loaded) {
        Log.d(TAG, "onBannerLoaded " + loaded);
    }

    public static void onInterstitialLoaded(int index, boolean loaded) {
        Log.d(TAG, "onInterstitialLoaded " + index + " " + loaded);
    }

    public static void onInterstitialClosed(int index) {
        Log.d(TAG, "onInterstitialClosed " + index);
    }

    public static void onRewardedLoaded(int index, boolean loaded) {
        Log.d(TAG, "onRewardedLoaded " + index + " " + loaded);
    }

    public static void onRewardedClosed(int index, int amount) {
        Log.d(TAG, "onRewardedClosed " + index + " " + amount);
    }
}
