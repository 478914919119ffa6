/*
 * Stand-in for the game's native purchase callbacks (implemented in the game's C++ side): each
 * writes what it received to the log.
 */
package com.obralix;

import android.util.Log;

import java.util.Arrays;

public class IapHelper {
    private static final String TAG = "IapHelper";

    public static void onSkuDetailsResponse(int responseCode, String[] jsons) {
        Log.d(TAG, "onSkuDetailsResponse " + responseCode + " " + Arrays.toString(jsons));
    }

    public static void onPurchaseUpdated(int responseCode, String skuId, String json) {
        Log.d(TAG, "onPurchaseUpdated " + responseCode + " " + skuId + " " + json);
    }
}
