/* Stand-in for Unity Ads 3's UnityBanners: a banner is a plain view, loaded on the main looper. */
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.view.BannerPosition;

public class UnityBanners {
    private static IUnityBannerListener listener;

    public static void setBannerListener(IUnityBannerListener bannerListener) {
        listener = bannerListener;
    }

    /**
     * Empty here, unlike Unity Ads, which places banners by it.
     */
    public static void setBannerPosition(BannerPosition position) {
    }

    public static void loadBanner(final Activity activity, final String placementId) {
        final boolean filled = UnityAds.isReady(placementId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (filled) listener.onUnityBannerLoaded(placementId, new FrameLayout(activity));
                else listener.onUnityBannerError("No fill for " + placementId);
            }
        });
    }

    /**
     * Empty here; Unity Ads removes the banner.
     */
    public static void destroy() {
    }
}
