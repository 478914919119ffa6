/*
 * Sends an Adjust event that carries one callback parameter, using one of the event tokens held in
 * TokenAdjust.
 */
package com.talbevia.gameutils.remonanalt;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

public class AdjAnalytic {
    public static class TokenAdjust {
        public static final String Show_Full = "YOUR_ADJUST_FULL_TOKEN";
        public static final String Show_Gift = "YOUR_ADJUST_GIFT_TOKEN";
    }

    public static void logEvent(String token, String key, String value) {
        AdjustEvent event = new AdjustEvent(token);
        // Each event carries exactly this one key and value pair.
        event.addCallbackParameter(key, value);
        Adjust.trackEvent(event);
    }
}
