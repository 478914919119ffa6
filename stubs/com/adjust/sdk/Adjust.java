/* Stand-in for the Adjust SDK, which is not rebuilt here: a tracked event is written to the log. */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        Log.d("Adjust", "trackEvent " + event.eventToken + " " + event.callbackParameters);
    }
}
