/*
 * Connects the game's ad calls to the ad SDKs and reports the results back through AdmobHelper.
 * The constructor starts AppLovin and Google Mobile Ads on a background thread, and
 * AdmobHelper.onInitialized signals when that finishes. The banner, interstitial and rewarded
 * methods post their work to the activity's UI thread and hand it to the AdsHelper singleton.
 * Outcomes go back to AdmobHelper, keyed by the integer index the caller passed in. showBanner and
 * hideBanner do nothing until initBanner has set mBannerParent. For interstitials and rewarded
 * ads, only index 0 is ever loaded.
 */
package com.obralix.admob;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talbevia.gameutils.adinapp.ads.AdsHelper;
import com.talbevia.gameutils.adinapp.ads.AdsListennerLoad;
import com.talbevia.gameutils.adinapp.ads.AdsListennerShow;
import com.talbevia.gameutils.mutil.LogUtil;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.ironsource.mediationsdk.IronSource;
import com.supermatino.run.adventure.R;
import com.obralix.AdmobHelper;

import java.util.Arrays;
import java.util.Map;

public class AdmobManager {
    /**
     * Serves as the context for SDK calls and as the thread that UI work is posted to. Several
     * public methods skip their work entirely when it is null.
     */
    public Activity mActivity;
    /**
     * Container that initBanner adds the inflated banner layout to.
     */
    public FrameLayout mAdParent;
    /**
     * Set only in initBanner, on the UI thread. Until then showBanner and hideBanner do nothing.
     */
    private RelativeLayout mBannerParent;
    public InterstitialAd[] mInterstitialAds;
    public String[] mInterstitialIds;
    public int[] mInterstitialStatus;
    public RewardedAd[] mRewardedAds;
    public int mRewardedAmount;
    public String[] mRewardedIds;
    public int[] mRewardedStatus;

    public AdmobManager(Activity activity, FrameLayout parentView) {
        mActivity = activity;
        mAdParent = parentView;
        // SDK startup runs on a new thread so the constructor returns at once. Callers learn it
        // has finished only through AdmobHelper.onInitialized.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = mActivity.getApplicationContext();
                // The consent flags, always the fixed value true, are set before initializeSdk so
                // that the SDK starts with them.
                AppLovinPrivacySettings.setHasUserConsent(true, context);
                AppLovinPrivacySettings.setIsAgeRestrictedUser(true, context);
                AppLovinSdk.initializeSdk(context);
                // Starts after AppLovin's initializeSdk call has returned, on the same background
                // thread. The listener logs each adapter's state before signalling readiness.
                MobileAds.initialize(context, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                        for (String adapterClass : statusMap.keySet()) {
                            AdapterStatus status = statusMap.get(adapterClass);
                            // Adapters whose status entry is null are skipped rather than logged.
                            if (status != null) {
                                LogUtil.logD(String.format("Adapter name: %s, Description: %s, Latency: %d",
                                        adapterClass, status.getDescription(), status.getLatency()));
                            }
                        }

                        // Sent after the adapter map is logged, whatever each adapter reported,
                        // since the statuses are only logged and never checked.
                        AdmobHelper.onInitialized();
                    }
                });
            }
        }).start();
    }

    /**
     * A null or empty array, or a null activity, leaves the request configuration as it was.
     * Otherwise a configuration built with only these test device ids is set.
     */
    public void setTestDeviceIds(final String[] deviceIds) {
        if (deviceIds != null && deviceIds.length > 0 && mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RequestConfiguration configuration = new RequestConfiguration.Builder()
                            .setTestDeviceIds(Arrays.asList(deviceIds)).build();
                    MobileAds.setRequestConfiguration(configuration);
                }
            });
        }
    }

    /**
     * Forwards the lifecycle pause to IronSource. It is paired with resume below so IronSource
     * sees both halves of the activity lifecycle.
     */
    public void pause() {
        IronSource.onPause(mActivity);
    }

    public void resume() {
        IronSource.onResume(mActivity);
    }

    /**
     * Builds wrap-content parameters that pin a child to the bottom centre of a RelativeLayout. A
     * new object is made on every call.
     */
    public RelativeLayout.LayoutParams getBannerLayout() {
        RelativeLayout.LayoutParams bannerLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        bannerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        return bannerLayout;
    }

    /**
     * Calling this twice adds a second inflated layout to mAdParent and points mBannerParent at
     * the newer one.
     */
    public void initBanner(final String bannerId) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No parent is given when inflating, so layout attributes on the layout's root are
                // ignored. addView then gives the view the FrameLayout's default parameters.
                RelativeLayout bannerView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.parent_banner_view, null);
                mAdParent.addView(bannerView);
                // mBannerParent is the inner view found by id, not the inflated root, so showing
                // and hiding toggle only that inner view.
                mBannerParent = bannerView.findViewById(R.id.banner_layout_view);

                AdsHelper.getInstance().showBanner(mActivity, mBannerParent,1);
            }
        });
    }

    public void loadBanner() {

    }

    /**
     * Visibility is changed on the UI thread, because views may only be touched there. GONE, used
     * in hideBanner, also frees the space the banner took in the layout.
     */
    public void showBanner() {
        if (mActivity != null && mBannerParent != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBannerParent.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void hideBanner() {
        if (mActivity != null && mBannerParent != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBannerParent.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Only index 0 goes through loadInterstitial. Every other index is reported as not loaded at
     * once, so with three ids, index 0 loads and indexes 1 and 2 get onInterstitialLoaded(i,
     * false). An empty array reports nothing.
     */
    public void initInterstitials(final String[] InterstitialIds) {
        for (int i = 0; i < InterstitialIds.length; i++) {
            if (i == 0) {
                loadInterstitial(i);
            } else {
                AdmobHelper.onInterstitialLoaded(i, false);
            }
        }
    }

    /**
     * If AdsHelper already has a full-screen ad ready, success is reported at once and no new load
     * starts. Otherwise the outcome of loadFull4ThisTurn is reported. When mActivity is null
     * nothing is reported at all.
     */
    public void loadInterstitial(final int index) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AdsHelper.getInstance().isFull4Show(true)) {
                        AdmobHelper.onInterstitialLoaded(index, true);
                    } else {
                        AdsHelper.getInstance().loadFull4ThisTurn(false, new AdsListennerLoad() {
                            @Override
                            public void onLoaded() {
                                AdmobHelper.onInterstitialLoaded(index, true);
                            }

                            @Override
                            public void onloadFail() {
                                AdmobHelper.onInterstitialLoaded(index, false);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * When no full-screen ad is shown, onInterstitialClosed is sent at once, so callers waiting for
     * a close resume.
     */
    public void showInterstitial(final int index) {
        // When mActivity is null nothing is reported, not even a close.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // shown stays false on two paths: isFull4Show returns false so showFull is
                    // never tried, or showFull itself returns false.
                    boolean shown = false;
                    if (AdsHelper.getInstance().isFull4Show(true)) {
                        shown = AdsHelper.getInstance().showFull(mActivity, false,false, new AdsListennerShow() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onReward(boolean isReward) {

                            }

                            @Override
                            public void onClose() {
                                // When the ad is shown, the close is reported only from this
                                // listener and not from the check below.
                                AdmobHelper.onInterstitialClosed(index);
                            }
                        });
                    }
                    if (!shown) {
                        AdmobHelper.onInterstitialClosed(index);
                    }
                }
            });
        }
    }

    /**
     * Works like initInterstitials: only index 0 goes through loadRewarded, and indexes 1 and up
     * get onRewardedLoaded(i, false) at once.
     */
    public void initRewardeds(final String[] RewardedIds) {
        for (int i = 0; i < RewardedIds.length; i++) {
            if (i == 0) {
                loadRewarded(i);
            } else {
                AdmobHelper.onRewardedLoaded(i, false);
            }
        }
    }

    /**
     * Has the same shape as loadInterstitial but uses AdsHelper's gift calls. A ready ad reports
     * success at once; otherwise the outcome of loadGift4ThisTurn is reported.
     */
    public void loadRewarded(final int index) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AdsHelper.getInstance().isGift4Show(true)) {
                        AdmobHelper.onRewardedLoaded(index, true);
                    } else {
                        AdsHelper.getInstance().loadGift4ThisTurn(new AdsListennerLoad() {
                            @Override
                            public void onLoaded() {
                                AdmobHelper.onRewardedLoaded(index, true);
                            }

                            @Override
                            public void onloadFail() {
                                AdmobHelper.onRewardedLoaded(index, false);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Unlike showInterstitial, this does not check isGift4Show before calling showGift. When no
     * rewarded ad is shown, onRewardedClosed is sent at once with amount 0.
     */
    public void showRewarded(final int index) {
        // When mActivity is null no result is reported.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When the ad is shown, onRewardedClosed is sent only from onReward, and
                    // onClose sends nothing. The reward outcome therefore also serves as the close
                    // signal.
                    boolean shown = AdsHelper.getInstance().showGift(mActivity, new AdsListennerShow() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onReward(boolean isReward) {
                            // onRewardedClosed is sent with amount 1 when a reward is earned, and
                            // with amount 0 when the ad closes without one.
                            AdmobHelper.onRewardedClosed(index, isReward ? 1 : 0);
                        }

                        @Override
                        public void onClose() {

                        }
                    });
                    if (!shown) {
                        AdmobHelper.onRewardedClosed(index, 0);
                    }
                }
            });
        }
    }

    public void destroy() {

    }
}
