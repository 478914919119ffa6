/*
 * Loads and shows AdMob banner, interstitial and rewarded ads for the AdsBase framework, and
 * reports results through AdsListennerLoad and AdsListennerShow callbacks. The main banner,
 * interstitial and rewarded ads each keep loading and loaded flags and a pending load callback in
 * inherited fields. A load call then does one of three things: it answers at once from a loaded
 * ad, it takes over the running load by replacing that callback, or it starts a new load. Failed
 * interstitial and rewarded loads retry through tryLoadFull and tryLoadGift until a try counter
 * reaches its limit. Showing clears the loaded flag right away and drops the ad object when it
 * closes or fails to show. Ad unit ids come from getAid, with NqcUtil.getGGId used when that is
 * null or empty.
 */
package com.talbevia.gameutils.adinapp.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.talbevia.gameutils.AppManager;
import com.talbevia.gameutils.mutil.LogUtil;
import com.talbevia.gameutils.adwrapper.NqcUtil;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

public class AdsAdmob extends AdsBase {

    /**
     * The interstitial and rewarded ads that are ready to show; each is null until a load
     * succeeds, and again after its ad closes or fails to show.
     */
    InterstitialAd full = null;
    RewardedAd gift = null;

    AdView banner = null;
    /**
     * The banner most recently handed out by loadBannerOneTimes, whether newly loaded or reused;
     * the main banner from loadBanner is kept apart in banner.
     */
    AdView bannerOneTimes = null;
    AdSize mAdSize = null;

    /**
     * Static, so it is shared by all instances, but each constructor replaces it with an empty
     * list. It holds every AdView that loadBannerOneTimes loaded successfully, for later reuse.
     */
    private static List<AdView> mListBannerAd;

    public AdsAdmob(Activity activity) {
        mContext = activity.getApplicationContext();
        mActivity = activity;

        mAdSize = null;

        mListBannerAd = new ArrayList<>();
    }

    @Override
    public void InitAds() {
        adsType = 0;
    }

    /**
     * Returns the first stored banner of the same size that is either detached or whose parent has
     * the same view id as vContainer. Banners attached to a container with a different id are
     * skipped. Returns null if none qualifies.
     */
    private AdView getBannerUsed(AdSize adSize, ViewGroup vContainer) {
        for (int i = 0; i < mListBannerAd.size(); i++) {
            AdView item = mListBannerAd.get(i);
            if (item.getAdSize().equals(adSize)) {
                if (item.getParent() != null) {
                    ViewGroup p = (ViewGroup) item.getParent();
                    if (p.getId() != vContainer.getId()) {
                        continue;
                    }
                }

                return item;
            }
        }

        return null;
    }

    @Override
    public View getBannerViewOneTimes() {
        return bannerOneTimes;
    }

    /**
     * Provides a banner for vContainer, reusing a stored one of the same size when possible. If
     * the match is already inside vContainer itself, nothing happens and cb is not called. A
     * detached match, or one whose parent has the same id, is reused and cb.onLoaded is called at
     * once, but only when cb is non-null. Otherwise a new AdView is loaded.
     */
    @Override
    public void loadBannerOneTimes(Context ctx, AdSize adSize, ViewGroup vContainer, AdsListennerLoad cb) {
        if (adSize == null) adSize = AdSize.BANNER;

        AdView testAdUsed = getBannerUsed(adSize, vContainer);
        if (testAdUsed != null) {
            boolean isReuse = true;
            if (testAdUsed.getParent() != null) {
                if (testAdUsed.getParent().equals(vContainer)) {
                    return;
                } else {
                    if (((ViewGroup) testAdUsed.getParent()).getId() != vContainer.getId()) {
                        isReuse = false;
                    } else {
                        isReuse = true;
                    }
                }

            } else {
                isReuse = true;
            }
            if (isReuse) {
                if (cb != null) {
                    bannerOneTimes = testAdUsed;
                    cb.onLoaded();
                    return;
                }
            }
        }

        // The new view is built with the application context, not ctx; ctx is used only for the
        // fallback id.
        AdView adView = new AdView(mContext);
        String aid = getAid(0, 1);
        if (aid == null || aid.length() == 0) {
            aid = NqcUtil.getGGId(3, ctx);
        }

        adView.setAdUnitId(aid);
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // The banner is stored for reuse only after it loads; a failed view is not kept.
                bannerOneTimes = adView;
                mListBannerAd.add(adView);
                if (cb != null) {
                    cb.onLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if (cb != null) {
                    cb.onloadFail();
                }
            }
        });

        adView.loadAd(adRequest);
    }

    /**
     * Clears isBannerLoaded when the size really changes, so the next loadBanner builds a new
     * view. For example, going from 320x50 to 300x250, or from null to any size, forces a reload.
     * Passing a size with the same width and height keeps the loaded banner.
     */
    @Override
    public void setAdSize(AdSize adSize) {
        if ((mAdSize == null && adSize != null) || adSize == null && mAdSize != null) {
            isBannerLoaded = false;
        } else if (mAdSize != null && adSize != null) {
            if (mAdSize.getWidth() != adSize.getWidth() || mAdSize.getHeight() != adSize.getHeight()) {
                isBannerLoaded = false;
            }
        }

        mAdSize = adSize;
    }

    /**
     * Loads the single main banner. A call made during a load only replaces cbBNLoad, so the
     * running load reports to the latest callback. A call made after a load answers at once unless
     * setAdSize has cleared isBannerLoaded.
     */
    @Override
    protected void loadBanner(Activity activity, int tag, AdsListennerLoad cb) {
        cbBNLoad = cb;
        mActivity = activity;

        if (isBannerLoading || isBannerLoaded) {
            if (isBannerLoaded) {
                if (cb != null) {
                    cb.onLoaded();
                    cbBNLoad = null;
                }
            }
            return;
        }

        // The previous banner is destroyed before it is replaced, so only one main AdView exists
        // at a time.
        if (banner != null) {
            banner.destroy();
        }

        isBannerLoaded = false;
        isBannerLoading = true;

        banner = new AdView(mContext);
        String aid = getAid(0, 1);
        if (aid == null || aid.length() == 0) {
            aid = NqcUtil.getGGId(3, activity);
        }

        LogUtil.logD("ads Admob banner=" + aid);

        banner.setAdUnitId(aid);
        // With no size set through setAdSize, the standard banner size is used.
        if (mAdSize != null) {
            banner.setAdSize(mAdSize);
        } else {
            banner.setAdSize(AdSize.BANNER);
        }

        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                LogUtil.logD("ads Admob banner load ok");
                isBannerLoaded = true;
                isBannerLoading = false;

                if (cbBNLoad != null) {
                    cbBNLoad.onLoaded();
                    cbBNLoad = null;
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                LogUtil.logD("ads Admob banner onAdFailedToLoad=" + loadAdError.getResponseInfo() + ": " + loadAdError.getMessage());
                isBannerLoaded = false;
                isBannerLoading = false;

                // The callback is cleared before it is invoked, so a loadBanner called from inside
                // onloadFail can install its own callback without it being wiped afterwards.
                if (cbBNLoad != null) {
                    AdsListennerLoad cbTemp = cbBNLoad;
                    cbBNLoad = null;
                    cbTemp.onloadFail();
                }
            }
        });

        AdRequest.Builder builder = new AdRequest.Builder();

        banner.loadAd(builder.build());
    }

    @Override
    protected void hideBanner() {
    }

    @Override
    protected View getBannerView() {
        return banner;
    }

    /**
     * The flag or a non-null ad object is each enough, so an ad still held after the flag was
     * cleared counts as loaded.
     */
    @Override
    public boolean getFullLoaded() {
        return isFullLoaded || full != null;
    }

    /**
     * Runs one load attempt and retries itself on failure. The attempt limit is toTryLoad, or 1
     * for a splash load. For example, with toTryLoad 3 attempts run while FullTryLoad is 0, 1 and
     * 2, and once it reaches 3 the pending callback gets onloadFail and no load starts.
     */
    @Override
    protected void tryLoadFull() {
        int toTryLoadThis = toTryLoad;
        if (isLoadSplash) {
            toTryLoadThis = 1;
        }
        if (FullTryLoad >= toTryLoadThis) {
            LogUtil.logD("ads Admob tryLoadFull over try");
            if (cbFullLoad != null) {
                AdsListennerLoad cbTemp = cbFullLoad;
                cbFullLoad = null;
                cbTemp.onloadFail();
            }
            return;
        }

        isFullLoading = true;
        isFullLoaded = false;

        // Splash and regular interstitials use different ad unit ids, each with its own getGGId
        // fallback.
        String aid = getAid(0, 2);
        if (isLoadSplash) {
            aid = getAid(0, 4);
        }

        if (aid == null || aid.length() == 0) {
            if (isLoadSplash) {
                aid = NqcUtil.getGGId(5, null);
            } else {
                aid = NqcUtil.getGGId(1, null);
            }
        }

        LogUtil.logD("ads Admob tryLoadFull=" + aid);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Falls back to AppManager's current activity. If there is none, no load is started and
        // the load is reported failed.
        if (mActivity == null) {
            LogUtil.logD("ads Admob tryLoadFull 1 mActivity = null");
            mActivity = AppManager.getInstance().getCurrentAct();
            if (mActivity == null) {
                LogUtil.logD("ads Admob tryLoadFull 2 mActivity = null");
                isFullLoading = false;
                if (cbFullLoad != null) {
                    AdsListennerLoad cbTemp = cbFullLoad;
                    cbFullLoad = null;
                    cbTemp.onloadFail();
                }
                return;
            }
        }

        // The load needs an Activity; mActivity is reused from earlier calls or taken from
        // AppManager above.
        InterstitialAd.load(mActivity, aid, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                LogUtil.logD("ads Admob Full onAdLoaded");
                full = interstitialAd;

                // A success resets the try counter, so later failures get a full set of retries
                // again.
                FullTryLoad = 0;
                isFullLoading = false;
                isFullLoaded = true;
                if (cbFullLoad != null) {
                    AdsListennerLoad cbTemp = cbFullLoad;
                    cbFullLoad = null;
                    cbTemp.onLoaded();
                }
            }

            // Each failure counts one try and calls tryLoadFull again at once. The limit check at
            // the top of tryLoadFull ends the chain and reports the failure.
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                LogUtil.logD("ads Admob Full onAdFailedToLoad=" + loadAdError.getResponseInfo() + ": " + loadAdError.getMessage());
                isFullLoading = false;
                isFullLoaded = false;
                FullTryLoad++;
                full = null;
                tryLoadFull();
            }
        });
    }

    /**
     * Resets the try counter only when starting a fresh load. A call made while a load is running
     * leaves the running retry chain and its counter as they are.
     */
    @Override
    public void loadFull(boolean isSplash, AdsListennerLoad cb) {
        LogUtil.logD("ads Admob loadFull");
        // cb replaces any pending callback. While loading, the running load calls it when done. If
        // an ad is already loaded, it is called here at once.
        cbFullLoad = cb;
        isLoadSplash = isSplash;

        if (isFullLoading || isFullLoaded) {
            LogUtil.logD("ads Admob loadFull isloading=" + isFullLoading + "& isloaded=" + isFullLoaded);
            if (isFullLoaded && cb != null) {
                cbFullLoad = null;
                cb.onLoaded();
            }
            return;
        }

        FullTryLoad = 0;
        tryLoadFull();
    }

    /**
     * Returns true only if an interstitial was ready and show was called; otherwise it returns
     * false and cb is never stored or called. The context argument is not used; the ad is shown on
     * mActivity.
     */
    @Override
    public boolean showFull(Context context, AdsListennerShow cb) {
        LogUtil.logD("ads Admob showFull");
        // The previous show callback is dropped first, so late events from an earlier ad no longer
        // reach the old listener.
        cbFullShow = null;

        if (mActivity == null) {
            LogUtil.logD("ads Admob showFull 1 mActivity = null");
            mActivity = AppManager.getInstance().getCurrentAct();
            if (mActivity == null) {
                LogUtil.logD("ads Admob showFull 2 mActivity = null");
                return false;
            }
        }

        if (getFullLoaded()) {
            LogUtil.logD("ads Admob showFull 1");
            FullTryLoad = 0;
            // After this, getFullLoaded depends only on full, which becomes null on dismissal or
            // on failure to show, unless another ad has loaded meanwhile. Each loaded ad is shown
            // once.
            isFullLoaded = false;
            cbFullShow = cb;
            // The ad being shown is captured here so the dismissal handler can tell whether full
            // still refers to it.
            final InterstitialAd shownAd = full;

            // On failure to show, cb gets onClose without onStart. On a normal show it gets
            // onStart and, after dismissal, onClose.
            full.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    LogUtil.logD("ads Admob Full onAdFailedToShow");
                    isFullLoading = false;
                    isFullLoaded = false;
                    FullTryLoad = 0;
                    full = null;
                    if (cbFullShow != null) {
                        AdsListennerShow cbTemp = cbFullShow;
                        cbFullShow = null;
                        cbTemp.onClose();
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    LogUtil.logD("ads Admob Full onAdOpened");
                    if (cbFullShow != null) {
                        cbFullShow.onStart();
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    LogUtil.logD("ads Admob Full onAdClosed");
                    // An ad loaded while this one was shown is kept.
                    if (full == shownAd) {
                        isFullLoading = false;
                        isFullLoaded = false;
                        FullTryLoad = 0;
                        full = null;
                    }
                    if (cbFullShow != null) {
                        AdsListennerShow cbTemp = cbFullShow;
                        cbFullShow = null;
                        cbTemp.onClose();
                    }
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    LogUtil.logD("ads Admob Full onAdImpression");
                }
            });

            full.show(mActivity);
            return true;
        }

        return false;
    }

    /**
     * Same rule as getFullLoaded: the flag or a held rewarded ad is each enough.
     */
    @Override
    public boolean getGiftLoaded() {
        return isGiftLoaded || gift != null;
    }

    /**
     * Works like tryLoadFull but always allows toTryLoad attempts; splash mode does not apply to
     * rewarded ads.
     */
    @Override
    protected void tryLoadGift() {
        if (GiftTryLoad >= toTryLoad) {
            LogUtil.logD("ads Admob tryLoadGift over try");
            if (cbGiftLoad != null) {
                AdsListennerLoad cbTemp = cbGiftLoad;
                cbGiftLoad = null;
                cbTemp.onloadFail();
            }
            return;
        }

        isGiftLoading = true;
        isGiftLoaded = false;

        String aid = getAid(0, 3);
        if (aid == null || aid.length() == 0) {
            aid = NqcUtil.getGGId(2, null);
        }

        LogUtil.logD("ads Admob tryLoadGift=" + aid);

        if (mActivity == null) {
            LogUtil.logD("ads Admob tryLoadGift 1 mActivity = null");
            mActivity = AppManager.getInstance().getCurrentAct();
            if (mActivity == null) {
                LogUtil.logD("ads Admob tryLoadGift 2 mActivity = null");
                isGiftLoading = false;
                if (cbGiftLoad != null) {
                    AdsListennerLoad cbTemp = cbGiftLoad;
                    cbGiftLoad = null;
                    cbTemp.onloadFail();
                }
                return;
            }
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(mActivity, aid,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        LogUtil.logD("ads Admob gift onAdFailedToLoad=" + loadAdError.getResponseInfo() + ": " + loadAdError.getMessage());
                        isGiftLoading = false;
                        isGiftLoaded = false;
                        GiftTryLoad++;
                        gift = null;
                        tryLoadGift();
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        LogUtil.logD("ads Admob gift onAdLoaded");
                        GiftTryLoad = 0;
                        isGiftLoading = false;
                        isGiftLoaded = true;
                        gift = rewardedAd;

                        if (cbGiftLoad != null) {
                            AdsListennerLoad cbTemp = cbGiftLoad;
                            cbGiftLoad = null;
                            cbTemp.onLoaded();
                        }
                    }
                });
    }

    /**
     * cb replaces any pending rewarded load callback, as in loadFull. The try counter is reset
     * only when a new load starts.
     */
    @Override
    public void loadGift(AdsListennerLoad cb) {
        LogUtil.logD("ads Admob loadGift");
        cbGiftLoad = cb;
        if (isGiftLoading || isGiftLoaded) {
            LogUtil.logD("ads Admob loadGift isloading or isloaded");
            if (isGiftLoaded && cb != null) {
                cbGiftLoad = null;
                cb.onLoaded();
            }
            return;
        }

        GiftTryLoad = 0;
        tryLoadGift();
    }

    /**
     * Returns true if a rewarded ad was ready and show was called. cb then gets onStart, then
     * onReward with whether a reward was earned, then onClose. If the ad fails to show, cb gets
     * onReward(false) and onClose.
     */
    @Override
    public boolean showGift(Activity activity, AdsListennerShow cb) {
        LogUtil.logD("ads Admob showGift");
        cbGiftShow = null;
        // isReward is cleared at every show and after dismissal, so a reward from an earlier ad
        // cannot leak into this result.
        isReward = false;
        // Unlike showFull, the given activity always replaces the stored one; AppManager is asked
        // only when it is null.
        mActivity = activity;

        if (mActivity == null) {
            LogUtil.logD("ads Admob showGift 1 mActivity = null");
            mActivity = AppManager.getInstance().getCurrentAct();
            if (mActivity == null) {
                LogUtil.logD("ads Admob showGift 2 mActivity = null");
                return false;
            }
        }

        if (getGiftLoaded()) {
            LogUtil.logD("ads Admob showGift 1");
            GiftTryLoad = 0;
            isGiftLoaded = false;

            cbGiftShow = cb;
            // Captured so the dismissal handler clears gift only if no newer ad has replaced it.
            final RewardedAd shownAd = gift;
            gift.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    LogUtil.logD("ads Admob gift onAdOpened");
                    if (cbGiftShow != null) {
                        cbGiftShow.onStart();
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    LogUtil.logD("ads Admob gift onAdFailedToShow");
                    isGiftLoading = false;
                    isGiftLoaded = false;
                    GiftTryLoad = 0;
                    gift = null;
                    if (cbGiftShow != null) {
                        AdsListennerShow cbTemp = cbGiftShow;
                        cbGiftShow = null;
                        cbTemp.onReward(false);
                        cbTemp.onClose();
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    LogUtil.logD("ads Admob gift onAdClosed");
                    // An ad loaded while this one was shown is kept.
                    if (gift == shownAd) {
                        isGiftLoading = false;
                        isGiftLoaded = false;
                        GiftTryLoad = 0;
                        gift = null;
                    }
                    if (cbGiftShow != null) {
                        AdsListennerShow cbTemp = cbGiftShow;
                        cbGiftShow = null;
                        // The reward is reported on dismissal, using the flag that
                        // onUserEarnedReward set while the ad was open.
                        cbTemp.onReward(isReward);
                        cbTemp.onClose();
                    }
                    isReward = false;
                }
            });

            gift.show(mActivity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    isReward = true;
                }
            });

            return true;
        }

        return false;
    }
}
