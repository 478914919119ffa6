/* Stand-in for Google Mobile Ads' LoadAdError: no fill. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError() {
        super("No fill.");
    }

    public String getResponseInfo() {
        return null;
    }
}
