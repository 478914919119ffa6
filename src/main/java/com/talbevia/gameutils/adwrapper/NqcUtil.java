package com.talbevia.gameutils.adwrapper;

import android.content.Context;

public class NqcUtil {
    /**
     * AdMob's fallback ad unit id when none is stored: 1 interstitial, 2 rewarded, 3 banner,
     * 5 splash interstitial.
     */
    public static String getGGId(int type, Context context) {
        switch (type) {
            case 1:
                return "YOUR_ADMOB_FULL_ID";
            case 2:
                return "YOUR_ADMOB_GIFT_ID";
            case 3:
                return "YOUR_ADMOB_BANNER_ID";
            case 5:
                return "YOUR_ADMOB_SPLASH_FULL_ID";
            default:
                return "";
        }
    }
}
