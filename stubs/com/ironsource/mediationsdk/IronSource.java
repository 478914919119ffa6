/*
 * Stand-in for IronSource mediation, which is not rebuilt here. Nothing is ready before init;
 * loads answer on the main looper, filled unless a test turns fill off; a show tells opened, then
 * (rewarded) rewarded, then closed. Rewarded videos load by themselves after init and after a show.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    private static final String TAG = "IronSource";
    /** Whether loads are filled; only a test turns it off. */
    public static boolean fill = true;
    private static boolean initialized = false;
    private static boolean interstitialReady = false;
    private static boolean rewardedAvailable = false;
    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedListener;

    /**
     * Always null here, unlike IronSource, which looks up the device's advertising ID.
     */
    public static String getAdvertiserId(Context context) {
        return null;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setUserId(String userId) {
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
    }

    /**
     * The app key is only logged; no server is contacted and no ad network is set up, unlike
     * IronSource.
     */
    public static void init(Activity activity, String appKey) {
        Log.d(TAG, "init appKey=" + appKey);
        initialized = true;
        interstitialReady = false;
        rewardedAvailable = false;
        loadRewardedVideo();
    }

    private static void loadRewardedVideo() {
        final boolean filled = fill;
        post(new Runnable() {
            @Override
            public void run() {
                rewardedAvailable = filled;
                if (rewardedListener != null) rewardedListener.onRewardedVideoAvailabilityChanged(filled);
            }
        });
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size == null ? ISBannerSize.BANNER : size);
    }

    public static void loadBanner(final IronSourceBannerLayout banner, String placement) {
        final boolean filled = initialized && fill;
        post(new Runnable() {
            @Override
            public void run() {
                if (banner.listener == null) return;
                if (filled) banner.listener.onBannerAdLoaded();
                else banner.listener.onBannerAdLoadFailed(new IronSourceError("No fill"));
            }
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.listener = null;
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void loadInterstitial() {
        final boolean filled = initialized && fill;
        post(new Runnable() {
            @Override
            public void run() {
                interstitialReady = filled;
                if (interstitialListener == null) return;
                if (filled) interstitialListener.onInterstitialAdReady();
                else interstitialListener.onInterstitialAdLoadFailed(new IronSourceError("No fill"));
            }
        });
    }

    public static void showInterstitial(String placement) {
        if (!interstitialReady) {
            interstitialListener.onInterstitialAdShowFailed(new IronSourceError("No ad to show"));
            return;
        }
        interstitialReady = false;
        post(new Runnable() {
            @Override
            public void run() {
                interstitialListener.onInterstitialAdOpened();
                interstitialListener.onInterstitialAdShowSucceeded();
                interstitialListener.onInterstitialAdClosed();
            }
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedAvailable;
    }

    public static void showRewardedVideo(final String placement) {
        if (!rewardedAvailable) {
            rewardedListener.onRewardedVideoAdShowFailed(new IronSourceError("No ad to show"));
            return;
        }
        rewardedAvailable = false;
        // A show plays nothing here: availability false, opened, started, ended, rewarded and
        // closed fire in one main-looper post, so every show grants the reward, then a reload
        // starts.
        post(new Runnable() {
            @Override
            public void run() {
                rewardedListener.onRewardedVideoAvailabilityChanged(false);
                rewardedListener.onRewardedVideoAdOpened();
                rewardedListener.onRewardedVideoAdStarted();
                rewardedListener.onRewardedVideoAdEnded();
                rewardedListener.onRewardedVideoAdRewarded(new Placement(placement));
                rewardedListener.onRewardedVideoAdClosed();
                loadRewardedVideo();
            }
        });
    }

    /**
     * Only logged here; IronSource itself uses these calls to track the activity lifecycle.
     */
    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
