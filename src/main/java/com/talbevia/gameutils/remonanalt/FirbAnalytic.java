/*
 * Logs the show_ads_full event to Firebase Analytics, using the application context that
 * AppManager holds.
 */
package com.talbevia.gameutils.remonanalt;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talbevia.gameutils.AppManager;

public class FirbAnalytic {
    public static void logShowAdsFull(Bundle params) {
        // The context is whatever setCurrentAct last stored, and it is null before that first
        // call.
        FirebaseAnalytics.getInstance(AppManager.getMapp()).logEvent("show_ads_full", params);
    }
}
