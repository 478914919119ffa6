/*
 * Wraps the ironSource mediation SDK behind AdsBase for three ad kinds: banners, interstitials
 * ("full") and rewarded video ("gift"). The constructor starts SDK setup asynchronously, and
 * isInit only becomes true once initIronSource has run on the main thread; until then the full and
 * gift load paths fail at once and the ready checks return false. Load state and callbacks live in
 * AdsBase fields (isFullLoaded, cbFullLoad, isGiftLoading and so on), and the SDK listener methods
 * at the bottom update them. Every load or show callback is cleared as it is fired, so each caller
 * hears at most one result. Failed interstitial loads retry through onInterstitialAdLoadFailed and
 * tryLoadFull until FullTryLoad reaches its limit.
 */
package com.talbevia.gameutils.adinapp.ads;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.talbevia.gameutils.AppManager;
import com.talbevia.gameutils.mutil.LogUtil;
import com.google.android.gms.ads.AdSize;
import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.ArrayList;
import java.util.List;

public class AdsIron extends AdsBase implements RewardedVideoListener, InterstitialListener {
    /**
     * Placement names: bannerId is used by both banner load paths, fullId by showInterstitial and
     * giftId by showRewardedVideo.
     */
    public String bannerId = "DefaultBanner";
    public String fullId = "DefaultInterstitial";
    public String giftId = "DefaultRewardedVideo";
    /**
     * Cache of one-time banners, shared by every instance but replaced with an empty list by each
     * constructor. Entries are added only after a successful load, and nothing in this class
     * removes them.
     */
    private static List<IronSourceBannerLayout> mListBannerAd;
    /**
     * The size for the main banner, set by setAdSize; while it is null, loadBanner creates a
     * BANNER-size layout.
     */
    private ISBannerSize mAdSize = null;
    private IronSourceBannerLayout banner = null;
    /**
     * The banner last handed out by loadBannerOneTimes, kept apart from the main banner field.
     */
    private IronSourceBannerLayout bannerOneTimes = null;
    private Activity mActivity = null;
    private boolean isInit = false;

    public AdsIron(Activity act) {
        this.mContext = act.getApplicationContext();
        this.mActivity = act;
        // Reassigning the static list drops any banners an earlier instance cached.
        mListBannerAd = new ArrayList<>();

        IntegrationHelper.validateIntegration(act);
        // This returns before the SDK is initialised, so calls made right after construction still
        // see isInit as false.
        startIronSourceInitTask();

        IronSource.shouldTrackNetworkState(act, true);
        LogUtil.logD("ads iron start init");
    }

    private void startIronSourceInitTask() {
        // Fetch the advertiser id in the background, then init the SDK on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return IronSource.getAdvertiserId(mContext);
            }

            @Override
            protected void onPostExecute(String advertisingId) {
                initIronSource(advertisingId);
            }
        }.execute();
    }

    private void initIronSource(String advertisingId) {
        IronSource.setRewardedVideoListener(this);
        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
        IronSource.setInterstitialListener(this);
        // TextUtils.isEmpty is true for both null and an empty id, so either case falls back to
        // the fixed user id.
        IronSource.setUserId(TextUtils.isEmpty(advertisingId) ? "userId" : advertisingId);

        // If getAid returns null or an empty string, the fixed literal below is used as the app
        // key.
        String ids = getAid(3, 0);
        if (ids == null || ids.length() == 0) {
            ids = "YOUR_IRONSOURCE_APP_KEY";
        }
        LogUtil.logD("ads iron initIronSource=" + ids);
        IronSource.init(mActivity, ids);
        // This is set as soon as init returns, whether or not the SDK later succeeds in loading
        // anything.
        isInit = true;
    }

    @Override
    public void InitAds() {
        // Only records the type code; SDK setup already began in the constructor.
        this.adsType = 4;
    }

    /**
     * Heights of 200 or more map to RECTANGLE; anything else, including a null size, maps to
     * BANNER. For example, a height of 250 gives RECTANGLE and a height of 50 gives BANNER. This
     * differs from setAdSize, which maps small sizes to SMART.
     */
    public ISBannerSize getAdSize(AdSize sizeAd) {
        ISBannerSize ret = ISBannerSize.BANNER;
        if (sizeAd != null) {
            if (sizeAd.getHeight() >= 200) {
                ret = ISBannerSize.RECTANGLE;
            }
        }
        return ret;
    }

    /**
     * Linear scan that returns the first cached banner of equal size that is either detached or
     * whose parent has the same view id as the container, or null if there is none. Because only
     * ids are compared, two containers with no id set (both View.NO_ID) count as a match.
     */
    private IronSourceBannerLayout getBannerUsed(ISBannerSize sizeAd, ViewGroup container) {
        IronSourceBannerLayout ret = null;
        for (int i = 0; i < mListBannerAd.size(); i++) {
            IronSourceBannerLayout ad = mListBannerAd.get(i);
            if (ad.getSize().equals(sizeAd)) {
                if (ad.getParent() == null || ((ViewGroup) ad.getParent()).getId() == container.getId()) {
                    ret = ad;
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public View getBannerViewOneTimes() {
        return bannerOneTimes;
    }

    @Override
    public void loadBannerOneTimes(Context context, AdSize bnSize, ViewGroup viewAdd, AdsListennerLoad cb) {
        ISBannerSize isSize = getAdSize(bnSize);
        IronSourceBannerLayout ad = getBannerUsed(isSize, viewAdd);
        if (ad != null) {
            boolean isHadBnAd = true;
            if (ad.getParent() != null) {
                // When the banner is already inside this exact container, the method returns
                // without calling cb.
                if (ad.getParent().equals(viewAdd)) {
                    // already attached to this container
                    return;
                } else if (((ViewGroup) ad.getParent()).getId() != viewAdd.getId()) {
                    isHadBnAd = false;
                }
            }

            // A cached banner is reported as loaded at once. If cb is null, the cached banner is
            // not reused and a new one is created below.
            if (isHadBnAd && cb != null) {
                bannerOneTimes = ad;
                cb.onLoaded();
                return;
            }
        }

        Activity act = AppManager.getInstance().getCurrentAct(context);
        // Made in isSize, the size the cache lookup above matches on.
        final IronSourceBannerLayout adView = IronSource.createBanner(act, isSize);

        adView.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
                // The loaded banner is not attached to any view here; the caller fetches it
                // through getBannerViewOneTimes. It is also cached so later calls with the same
                // size can reuse it.
                bannerOneTimes = adView;
                mListBannerAd.add(bannerOneTimes);

                if (cb != null) {
                    cb.onLoaded();
                }
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
                // A layout that fails to load is never cached, so the next call creates a fresh
                // one.
                if (cb != null) {
                    cb.onloadFail();
                }
            }

            @Override
            public void onBannerAdClicked() {
            }

            @Override
            public void onBannerAdScreenPresented() {
            }

            @Override
            public void onBannerAdScreenDismissed() {
            }

            @Override
            public void onBannerAdLeftApplication() {
            }
        });
        IronSource.loadBanner(adView, bannerId);
    }

    @Override
    public void setAdSize(AdSize adSize) {
        // Moving from no size to a size, or from a size to none, clears mAdSize and marks the
        // banner as not loaded, so the next loadBanner reloads. When the new size is null, mAdSize
        // stays null.
        if (mAdSize == null && adSize != null ||
                adSize == null && mAdSize != null) {
            isBannerLoaded = false;
            mAdSize = null;
            if (adSize == null)
                return;
        } else if (mAdSize != null && adSize != null) {
            // With both sizes set, a change of the size it maps to below also forces a reload.
            if (!mAdSize.equals(adSize.getHeight() >= 200 ? ISBannerSize.RECTANGLE : ISBannerSize.SMART)) {
                isBannerLoaded = false;
            }
        }

        // Example: mAdSize is RECTANGLE and the new height is 50. That maps to SMART, so the check
        // above clears isBannerLoaded and mAdSize becomes SMART here.
        if (adSize != null) {
            if (adSize.getHeight() >= 200) {
                mAdSize = ISBannerSize.RECTANGLE;
            } else {
                mAdSize = ISBannerSize.SMART;
            }
        }
    }


    @Override
    protected void loadBanner(Activity mActivity, int idxPos, AdsListennerLoad cbBNLoad) {
        // Only the latest callback is kept; a call made while a load is in flight replaces the
        // caller who will be told the result.
        this.cbBNLoad = cbBNLoad;
        this.mActivity = mActivity;
        // With no banner object, a leftover loaded flag must not skip the reload.
        if (banner == null) {
            isBannerLoaded = false;
        }

        if (!isBannerLoading && !isBannerLoaded) {
            if (banner != null) {
                // The previous layout is destroyed before a new one replaces the field.
                IronSource.destroyBanner(banner);
            }
            isBannerLoaded = false;
            isBannerLoading = true;

            if (mAdSize != null) {
                banner = IronSource.createBanner(mActivity, mAdSize);
            } else {
                banner = IronSource.createBanner(mActivity, ISBannerSize.BANNER);
            }

            banner.setBannerListener(new BannerListener() {
                @Override
                public void onBannerAdLoaded() {
                    LogUtil.logD("ads Iron banner load ok");
                    isBannerLoaded = true;
                    isBannerLoading = false;
                    if (AdsIron.this.cbBNLoad != null) {
                        AdsIron.this.cbBNLoad.onLoaded();
                        AdsIron.this.cbBNLoad = null;
                    }
                }

                @Override
                public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
                    LogUtil.logD("ads Iron banner onAdFailedToLoad=" + ironSourceError.toString());
                    isBannerLoaded = false;
                    isBannerLoading = false;
                    if (AdsIron.this.cbBNLoad != null) {
                        // The field is cleared before onloadFail runs, so a callback that calls
                        // loadBanner again keeps its newly stored cbBNLoad.
                        AdsListennerLoad cb = AdsIron.this.cbBNLoad;
                        AdsIron.this.cbBNLoad = null;
                        cb.onloadFail();
                    }
                }

                @Override
                public void onBannerAdClicked() {
                }

                @Override
                public void onBannerAdScreenPresented() {
                }

                @Override
                public void onBannerAdScreenDismissed() {
                }

                @Override
                public void onBannerAdLeftApplication() {
                }
            });
            IronSource.loadBanner(banner, bannerId);
        } else if (isBannerLoaded) {
            if (cbBNLoad != null) {
                cbBNLoad.onLoaded();
                this.cbBNLoad = null;
            }
        }
    }

    @Override
    protected void hideBanner() {
        // Destroys the layout and drops the reference, so the next loadBanner creates a new one.
        if (banner != null) {
            IronSource.destroyBanner(banner);
        }
        banner = null;
        isBannerLoaded = false;
    }

    @Override
    protected View getBannerView() {
        return banner;
    }

    @Override
    public boolean getFullLoaded() {
        // Returns false before init; after that, either the local flag or the SDK's own readiness
        // is enough.
        boolean ret = false;
        if (!isInit) {
            LogUtil.logD("ads iron getFullLoaded not init");
            return ret;
        }
        if (isFullLoaded || IronSource.isInterstitialReady()) {
            ret = true;
        }
        return ret;
    }

    @Override
    protected void tryLoadFull() {
        LogUtil.logD("ads iron tryLoadFull");
        if (!isInit) {
            LogUtil.logD("ads iron tryLoadFull not init");
            // Clearing the field before calling makes the callback fire only once, even if it
            // starts a new load.
            if (cbFullLoad != null) {
                AdsListennerLoad cb = cbFullLoad;
                cbFullLoad = null;
                cb.onloadFail();
            }
            return;
        }
        // The retry limit is toTryLoad, or a single attempt for a splash load. Example: with
        // toTryLoad at 3, attempts run with FullTryLoad at 0, 1 and 2; the third failure raises it
        // to 3 and onloadFail fires.
        int maxTr = toTryLoad;
        if (isLoadSplash) {
            maxTr = 1;
        }
        if (FullTryLoad >= maxTr) {
            LogUtil.logD("ads iron tryLoadFull over try");
            if (cbFullLoad != null) {
                AdsListennerLoad cb = cbFullLoad;
                cbFullLoad = null;
                cb.onloadFail();
            }
            return;
        }
        // If an ad is already ready, cbFullLoad is told at once.
        isFullLoaded = IronSource.isInterstitialReady();
        if (isFullLoaded) {
            if (cbFullLoad != null) {
                AdsListennerLoad cb = cbFullLoad;
                cbFullLoad = null;
                cb.onLoaded();
            }
            return;
        }
        // The result comes back through onInterstitialAdReady or onInterstitialAdLoadFailed.
        isFullLoading = true;
        IronSource.loadInterstitial();
    }

    @Override
    public void loadFull(boolean isLoadSplash, AdsListennerLoad cbFullLoad) {
        LogUtil.logD("ads iron loadFull");
        // The callback and splash flag are replaced even on the early return below. While loading,
        // the newest caller gets the result; when already loaded, cb is called at once.
        this.cbFullLoad = cbFullLoad;
        this.isLoadSplash = isLoadSplash;
        if (isFullLoading || isFullLoaded) {
            LogUtil.logD("ads iron loadFull isloading or isloaded");
            if (isFullLoaded && cbFullLoad != null) {
                this.cbFullLoad = null;
                cbFullLoad.onLoaded();
            }
            return;
        }
        // A fresh load request restarts the retry count.
        FullTryLoad = 0;
        tryLoadFull();
    }

    @Override
    public boolean showFull(Context ctx, AdsListennerShow cbFullShow) {
        LogUtil.logD("ads iron showFull");
        // Clears any previous show callback first, so a show that returns false leaves no stale
        // listener behind.
        this.cbFullShow = null;
        if (getFullLoaded()) {
            LogUtil.logD("ads iron showFull 1");
            FullTryLoad = 0;
            // Clearing the flag makes the next loadFull fetch a new ad. mIsShowAdsIron stays true
            // until the ad closes or fails to show.
            isFullLoaded = false;
            this.cbFullShow = cbFullShow;
            IronSource.showInterstitial(fullId);
            AppManager.getInstance().mIsShowAdsIron = true;
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean getGiftLoaded() {
        boolean ret = false;
        if (!isInit) {
            LogUtil.logD("ads iron getGiftLoaded not init");
            return ret;
        }
        if (isGiftLoaded || IronSource.isRewardedVideoAvailable()) {
            ret = true;
        }
        return ret;
    }

    /**
     * Checks the SDK once now, and if the ad is not ready, once more after 5000 ms; there are no
     * further retries. If onRewardedVideoAvailabilityChanged reports first, it takes cbGiftLoad,
     * and the delayed check then only updates the flags.
     */
    void waitGiftReady() {
        if (IronSource.isRewardedVideoAvailable()) {
            LogUtil.logD("ads iron waitGiftReady ok 1");
            isGiftLoaded = true;
            isGiftLoading = false;
            if (cbGiftLoad != null) {
                AdsListennerLoad cb = cbGiftLoad;
                cbGiftLoad = null;
                cb.onLoaded();
            }
        } else {
            // new Handler() binds to the looper of the calling thread, so this must run on a
            // thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (IronSource.isRewardedVideoAvailable()) {
                        LogUtil.logD("ads iron waitGiftReady ok 2");
                        isGiftLoaded = true;
                        isGiftLoading = false;
                        if (cbGiftLoad != null) {
                            AdsListennerLoad cb = cbGiftLoad;
                            cbGiftLoad = null;
                            cb.onLoaded();
                        }
                    } else {
                        LogUtil.logD("ads iron waitGiftReady fail isGiftLoaded=" + isGiftLoaded);
                        isGiftLoading = false;
                        if (cbGiftLoad != null) {
                            AdsListennerLoad cb = cbGiftLoad;
                            cbGiftLoad = null;
                            cb.onloadFail();
                        }
                    }
                }
            }, 5000);
        }
    }

    @Override
    protected void tryLoadGift() {
        LogUtil.logD("ads iron tryLoadGift isGiftLoaded=" + IronSource.isRewardedVideoAvailable());
        if (!isInit) {
            LogUtil.logD("ads iron tryLoadGift not init");
            if (cbGiftLoad != null) {
                AdsListennerLoad cb = cbGiftLoad;
                cbGiftLoad = null;
                cb.onloadFail();
            }
            return;
        }
        isGiftLoading = true;
        // Seeds the flag from the SDK before waitGiftReady decides whether to report at once or
        // wait.
        isGiftLoaded = IronSource.isRewardedVideoAvailable();
        waitGiftReady();
    }

    @Override
    public void loadGift(AdsListennerLoad cbGiftLoad) {
        LogUtil.logD("ads iron loadGift");
        this.cbGiftLoad = cbGiftLoad;
        // Same rules as loadFull: the newest callback replaces the old one, and an already-loaded
        // ad is reported at once.
        if (isGiftLoading || isGiftLoaded) {
            LogUtil.logD("ads iron loadGift isloading or isloaded");
            if (isGiftLoaded && cbGiftLoad != null) {
                this.cbGiftLoad = null;
                cbGiftLoad.onLoaded();
            }
            return;
        }
        GiftTryLoad = 0;
        tryLoadGift();
    }

    @Override
    public boolean showGift(Activity act, AdsListennerShow cbGiftShow) {
        LogUtil.logD("ads iron showGift");
        this.cbGiftShow = null;
        // isReward is reset before each show; onRewardedVideoAdRewarded sets it and
        // onRewardedVideoAdClosed reports it.
        isReward = false;
        if (getGiftLoaded()) {
            LogUtil.logD("ads iron showGift 1");
            GiftTryLoad = 0;
            isGiftLoaded = false;
            this.cbGiftShow = cbGiftShow;
            IronSource.showRewardedVideo(giftId);
            AppManager.getInstance().mIsShowAdsIron = true;
        } else {
            return false;
        }
        return true;
    }
    // InterstitialListener -- fulls

    @Override
    public void onInterstitialAdClicked() {
        LogUtil.logD("ads iron onInterstitialAdClicked");
    }

    @Override
    public void onInterstitialAdReady() {
        LogUtil.logD("ads iron onInterstitialAdReady");
        // A ready ad resets the retry count and notifies the pending loader once.
        FullTryLoad = 0;
        isFullLoading = false;
        isFullLoaded = true;
        if (cbFullLoad != null) {
            AdsListennerLoad cb = cbFullLoad;
            cbFullLoad = null;
            cb.onLoaded();
        }
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        LogUtil.logD("ads iron onInterstitialAdLoadFailed err=" + ironSourceError.getErrorMessage());
        isFullLoading = false;
        isFullLoaded = false;
        // Counts the failure and goes back into tryLoadFull, which stops and reports failure once
        // the limit is reached.
        FullTryLoad++;
        tryLoadFull();
    }

    @Override
    public void onInterstitialAdOpened() {
        LogUtil.logD("ads iron onInterstitialAdOpened");
        if (cbFullShow != null) {
            // cbFullShow is not cleared here, because the close or show-failed callback still
            // needs it.
            cbFullShow.onStart();
        }
    }

    @Override
    public void onInterstitialAdClosed() {
        LogUtil.logD("ads iron onInterstitialAdClosed");
        // Resetting every flag and the retry count lets the next loadFull start fresh.
        isFullLoading = false;
        isFullLoaded = false;
        FullTryLoad = 0;
        if (cbFullShow != null) {
            AdsListennerShow cb = cbFullShow;
            cbFullShow = null;
            cb.onClose();
        }
        AppManager.getInstance().mIsShowAdsIron = false;
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        LogUtil.logD("ads iron onInterstitialAdShowSucceeded");
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        LogUtil.logD("ads iron onInterstitialAdShowFailed " + ironSourceError.toString());
        // A failed show calls cbFullShow.onClose, as a close does, and clears the shared showing
        // flag.
        AppManager.getInstance().mIsShowAdsIron = false;
        if (cbFullShow != null) {
            AdsListennerShow cb = cbFullShow;
            cbFullShow = null;
            cb.onClose();
        }
    }

    // RewardedVideoListener -- gift

    @Override
    public void onRewardedVideoAdOpened() {
        LogUtil.logD("ads iron onRewardedVideoAdOpened");
        if (cbGiftShow != null) {
            cbGiftShow.onStart();
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        LogUtil.logD("ads iron onRewardedVideoAdClosed");
        isGiftLoading = false;
        isGiftLoaded = false;
        GiftTryLoad = 0;

        if (cbGiftShow != null) {
            AdsListennerShow cb = cbGiftShow;
            cbGiftShow = null;
            // The reward is reported before onClose; it is true only if onRewardedVideoAdRewarded
            // arrived before the close.
            cb.onReward(isReward);
            cb.onClose();
        }
        // Reset so the next show starts without a reward.
        isReward = false;

        AppManager.getInstance().mIsShowAdsIron = false;
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        LogUtil.logD("ads iron onRewardedVideoLoaded =" + available);
        // The SDK's availability drives the gift state directly. When it reports the ad as
        // unavailable, a pending loadGift caller gets onloadFail, even if waitGiftReady is still
        // waiting.
        if (available) {
            GiftTryLoad = 0;
            isGiftLoading = false;
            isGiftLoaded = true;
            if (cbGiftLoad != null) {
                AdsListennerLoad cb = cbGiftLoad;
                cbGiftLoad = null;
                cb.onLoaded();
            }
        } else {
            GiftTryLoad = 0;
            isGiftLoading = false;
            isGiftLoaded = false;
            if (cbGiftLoad != null) {
                AdsListennerLoad cb = cbGiftLoad;
                cbGiftLoad = null;
                cb.onloadFail();
            }
        }
    }

    @Override
    public void onRewardedVideoAdStarted() {
        LogUtil.logD("ads iron onRewardedVideoAdStarted");
    }

    @Override
    public void onRewardedVideoAdEnded() {
        LogUtil.logD("ads iron onRewardedVideoAdEnded");
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        LogUtil.logD("ads iron onRewardedVideoAdRewarded = " + placement);
        // Only sets the flag; the caller learns of the reward when the ad closes.
        isReward = true;
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error) {
        LogUtil.logD("ads iron onRewardedVideoAdShowFailed = " + error.toString());
        AppManager.getInstance().mIsShowAdsIron = false;
        // A failed show reports no reward before onClose.
        if (cbGiftShow != null) {
            AdsListennerShow cb = cbGiftShow;
            cbGiftShow = null;
            cb.onReward(false);
            cb.onClose();
        }
    }

    @Override
    public  void onRewardedVideoAdClicked(Placement placement){
        LogUtil.logD("ads iron onRewardedVideoAdClicked");
    }
}
