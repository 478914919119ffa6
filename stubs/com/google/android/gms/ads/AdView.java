/* Stand-in for Google Mobile Ads' banner view: a plain view, loaded on the main looper. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String id) {
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Google Mobile Ads throws if size or unit ID is unset; this stub checks neither and requests
     * nothing.
     */
    public void loadAd(AdRequest request) {
        final boolean filled = MobileAds.fill;
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (filled) listener.onAdLoaded();
                else listener.onAdFailedToLoad(new LoadAdError());
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
