/*
 * Wraps the Facebook Audience Network SDK behind the AdsBase interface, serving banners,
 * interstitials ("full") and rewarded videos ("gift"). Each format follows the same cycle. A load
 * call stores the caller's callback, and a try method builds a fresh SDK object with a placement
 * id from getAid. An SDK listener then updates the loading and loaded flags and either reports the
 * result or retries until a try counter reaches its cap. A show call works only after a finished
 * load; it clears the loaded flag and passes start, reward and close events to the show callback,
 * while a separate one-time banner path keeps loaded views in a static cache keyed by size.
 */
package com.talbevia.gameutils.adinapp.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.talbevia.gameutils.mutil.LogUtil;
import com.supermatino.run.adventure.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

public class AdsFb extends AdsBase
{
    InterstitialAd full = null;
    RewardedVideoAd gift = null;
    /**
     * Banner owned by loadBanner and hideBanner; it is destroyed and replaced on each fresh load,
     * and getBannerView returns it.
     */
    AdView banner = null;
    /**
     * Facebook size chosen by setAdSize; while it is null, loadBanner falls back to the 50-high
     * banner.
     */
    AdSize mAdSize = null;
    /**
     * Most recent view handed out by loadBannerOneTimes, either a reused cached view or a newly
     * loaded one.
     */
    AdView bannerOneTimes = null;

    /**
     * Static cache shared by all instances but recreated by each constructor, so building a second
     * AdsFb drops the references the first one held.
     */
    private static List<AdView> mListBannerAd;
    /**
     * View-tag key under which each one-time banner stores its Facebook AdSize, read back by
     * getBannerUsed.
     */
    static int keyAdView = R.id.muti_ad_view_banner_fb;

    public AdsFb(Context cxt)
    {
        super();

        mContext = cxt;
        mListBannerAd = new ArrayList<>();

        // The SDK is initialized only when it is not already, so constructing several instances
        // does not initialize it twice.
        if (!AudienceNetworkAds.isInitialized(mContext))
        {
            AudienceNetworkAds.initialize(mContext);
        }
    }

    @Override
    public void InitAds()
    {
        adsType = 1;
    }

    /**
     * Maps a Google ad size to one of two Facebook sizes by height alone, ignoring width; a null
     * size counts as height 1. Example: height 250 gives RECTANGLE_HEIGHT_250, while height 50 or
     * 90 gives BANNER_HEIGHT_50.
     */
    public AdSize getAdSize(com.google.android.gms.ads.AdSize adSize) {

        int h = 1;
        if (adSize != null) {
            h = adSize.getHeight();
        }

        AdSize adSizeFB = AdSize.BANNER_HEIGHT_50;
        if  (h >= 200) {
            adSizeFB = AdSize.RECTANGLE_HEIGHT_250;
        }

        return adSizeFB;
    }

    /**
     * Returns the first cached banner of the same size whose current parent has the same view id
     * as contain, or null. A view with no parent is never returned, and matching by id means a
     * different container object carrying the same id still matches.
     */
    private AdView getBannerUsed(AdSize adSize, ViewGroup contain) {

        for (int i=0; i<mListBannerAd.size(); ++i) {
            AdView adView = mListBannerAd.get(i);
            // Every cached view had this tag set when it was created, so the cast reads back an
            // AdSize.
            AdSize at = (AdSize) adView.getTag(keyAdView);
            if (at.equals(adSize)) {
                if (adView.getParent() != null) {
                    if (adView.getParent() == null || ((ViewGroup) adView.getParent()).getId() == contain.getId()) {
                        return adView;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public View getBannerViewOneTimes()
    {
        return bannerOneTimes;
    }

    @Override
    public void loadBannerOneTimes(Context activity, com.google.android.gms.ads.AdSize adsSize, final ViewGroup contain, final AdsListennerLoad cb)
    {
        AdSize adSize = getAdSize(adsSize);
        AdView adViewUsed = getBannerUsed(adSize, contain);
        if (adViewUsed != null) {
            boolean chkOk = false;
            if (null == adViewUsed.getParent()) {
                chkOk = cb != null;
            }
            else {
                // A matching view that already sits in this exact container needs no work, so the
                // method returns without calling cb.
                if (adViewUsed.getParent().equals(contain)) {
                    return;
                }

                if (((ViewGroup)adViewUsed.getParent()).getId() == contain.getId()) {
                    chkOk = true;
                }
            }

            // The cached view is reused only when a callback is present; with cb null the code
            // falls through and requests a new banner.
            if (chkOk && cb != null) {
                bannerOneTimes = adViewUsed;
                cb.onLoaded();
                return;
            }
        }

        // The placement comes from getAid(1, 1), with a fixed placement string when that is empty;
        // the rectangle size always uses the fixed string.
        String aid = getAid(1, 1);
        if (aid == null || aid.length() == 0)
        {
            aid = "YOUR_FB_PLACEMENT_ID";
        }

        if (adSize.equals(AdSize.RECTANGLE_HEIGHT_250))  {
            aid = "YOUR_FB_PLACEMENT_ID";
        }

        final AdView adView = new AdView(mContext, aid, adSize);
        // The size tag is what lets getBannerUsed match this view on a later call.
        adView.setTag(keyAdView, adSize);
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // A view that failed to load is destroyed and never enters the cache.
                adView.destroy();
                if (cb != null) {
                    cb.onloadFail();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                bannerOneTimes = adView;
                // Only banners that loaded successfully enter the cache. Cached banners that have
                // left their container are never reused, so they are destroyed and dropped here.
                for (int i = mListBannerAd.size() - 1; i >= 0; i--) {
                    if (mListBannerAd.get(i).getParent() == null) {
                        mListBannerAd.remove(i).destroy();
                    }
                }
                // The new view is cached before it has a parent; if it is still detached when the
                // next one-time load succeeds, that load prunes it.
                mListBannerAd.add(bannerOneTimes);

                if (cb != null) {
                    cb.onLoaded();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        }).build());
    }

    /**
     * Clears isBannerLoaded when the size changes between null and non-null, or when the size it
     * maps to changes, so the next loadBanner builds a new view.
     */
    @Override
    public void setAdSize(com.google.android.gms.ads.AdSize adSize) {
        if ((mAdSize == null && adSize != null) || (adSize == null && mAdSize != null)) {
            isBannerLoaded = false;
            if (adSize == null) {
                mAdSize = null;
                return;
            }
        }
        else if (mAdSize != null && adSize != null){
            if (!mAdSize.equals(getAdSize(adSize))) {
                isBannerLoaded = false;
            }
        }

        // Stores the mapped size using the same 200 height threshold as getAdSize. Example: a
        // height of 50 followed by 250 clears isBannerLoaded and stores RECTANGLE_HEIGHT_250.
        if (adSize != null) {
            if (adSize.getHeight() >= 200) {
                mAdSize = AdSize.RECTANGLE_HEIGHT_250;
            }
            else {
                mAdSize = AdSize.BANNER_HEIGHT_50;
            }
        }
    }

    // ---------- banner ----------------------
    @Override
    protected void loadBanner(Activity act, int bid, AdsListennerLoad cb)
    {
        // The callback is stored before the early return. A call made while a load is running
        // therefore replaces any waiting callback, and bannerListener answers whichever one is
        // stored when the load ends.
        cbBNLoad = cb;
        mActivity = act;
        if (isBannerLoading || isBannerLoaded) {
            if (isBannerLoaded) {
                if (null != cb) {
                    cb.onLoaded();
                    cbBNLoad = null;
                }
            }

            return;
        }

        // The previous banner is destroyed before it is replaced, so a caller holding the old view
        // from getBannerView must fetch the new one.
        if (banner != null) {
            banner.destroy();
        }
        isBannerLoaded = false;
        isBannerLoading = true;

        String aid = getAid(1, 1);
        if (aid == null || aid.length() == 0)
        {
            aid = "YOUR_FB_PLACEMENT_ID";
        }

        if (mAdSize != null) {
            // The identity comparison holds because setAdSize only ever stores the SDK's constant
            // size instances.
            if (mAdSize == AdSize.RECTANGLE_HEIGHT_250) {
                aid = "YOUR_FB_PLACEMENT_ID";
            }
        }

        LogUtil.logD("ads fb banner=" + aid);
        if (mAdSize != null) {
            banner = new AdView(mContext, aid, mAdSize);
        }
        else {
            banner = new AdView(mContext, aid, AdSize.BANNER_HEIGHT_50);
        }

        // One shared listener serves every banner, so it works from cbBNLoad and the flags rather
        // than from state captured per load.
        AdView.AdViewLoadConfig loadAdConfig = banner.buildLoadAdConfig().withAdListener(bannerListener).build();
        banner.loadAd(loadAdConfig);
    }

    @Override
    protected void hideBanner() {
        // Clearing isBannerLoaded forces the next loadBanner to build a new view; isBannerLoading
        // is left unchanged.
        if (banner!=null) {
            banner.destroy();
            banner = null;
        }

        isBannerLoaded = false;
    }

    @Override
    protected View getBannerView() {
        return banner;
    }

    private AdListener bannerListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError error) {
            LogUtil.logD("ads fb banner onAdFailedToLoad=" + error);

            isBannerLoaded = false;
            isBannerLoading = false;
            if (cbBNLoad != null) {
                // The callback is detached before it runs, so a callback that starts another load
                // can store its own callback without having it wiped here.
                AdsListennerLoad cb = cbBNLoad;
                cbBNLoad = null;

                cb.onloadFail();
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            LogUtil.logD("ads fb banner load ok");

            isBannerLoaded = true;
            isBannerLoading = false;
            if (cbBNLoad != null) {
                cbBNLoad.onLoaded();
                cbBNLoad = null;
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            LogUtil.logD("ads fb banner onAdClicked");
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            LogUtil.logD("ads fb banner onLoggingImpression");
        }
    };
    // ---------- banner ----------------------

    // ---------- full ------------------------
    @Override
    public boolean getFullLoaded() {
        // Reports loaded when the flag is set; otherwise it asks the SDK's isAdLoaded on the
        // current interstitial, and returns false when none exists.
        if (isFullLoaded) {

        }
        else {
            if (null == full) {
                return false;
            }

            boolean bReal = full.isAdLoaded();
            if (!bReal) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void tryLoadFull() {
        // The attempt cap is toTryLoad, or one for splash loads. Example: with toTryLoad 3,
        // attempts run while FullTryLoad is 0, 1 and 2; the listener raises it to 3 after the
        // third failure, and this check reports onloadFail.
        int iTryTotal = toTryLoad;
        if (isLoadSplash) {
            iTryTotal = 1;
        }

        if (FullTryLoad >= iTryTotal) {
            LogUtil.logD("ads Fb tryLoadFull over try");
            if (cbFullLoad != null) {
                AdsListennerLoad cb = cbFullLoad;
                cbFullLoad = null;

                cb.onloadFail();
            }
            return;
        }

        isFullLoading = true;
        isFullLoaded = false;

        // Each attempt destroys the previous interstitial and builds a new one, because full is
        // the object getFullLoaded and showFull use.
        if (null != full) {
            full.destroy();
        }

        // Splash loads take their placement from slot 4 instead of slot 2.
        String aid = getAid(1, 2);
        if (isLoadSplash) {
            aid = getAid(1, 4);
        }

        if (aid == null || aid.length() == 0) {
            aid = "YOUR_FB_FULL_PLACEMENT_ID";
        }
        LogUtil.logD("ads Fb getAid =" + aid);

        full = new InterstitialAd(mContext, aid);
        full.loadAd(full.buildLoadAdConfig()
                .withAdListener(fullListener)
                .build());
    }

    @Override
    public void loadFull(boolean isLoadSpl, AdsListennerLoad cb)
    {
        LogUtil.logD("ads Fb loadFull");

        // If a load is already running, cb waits in cbFullLoad for fullListener to answer; if an
        // ad is already loaded, cb is answered at once.
        cbFullLoad = cb;
        isLoadSplash = isLoadSpl;
        if  ((!isFullLoading) && (!isFullLoaded)) {
            // The counter is reset so that each new request gets the full retry budget.
            FullTryLoad = 0;
            tryLoadFull();
        }
        else {
            LogUtil.logD("ads Fb loadFull isloading or isloaded");
            if (isFullLoaded && cb != null) {
                cbFullLoad = null;
                cb.onLoaded();
            }
        }
    }

    @Override
    public boolean showFull(Context activity, AdsListennerShow cb)
    {
        LogUtil.logD("ads Fb showFull");

        // Any earlier show callback is dropped, even when this show fails.
        cbFullShow = null;

        if  (getFullLoaded()) {
            LogUtil.logD("ads Fb showFull 1");
            FullTryLoad = 0;
            // The flag is cleared before showing, so the next loadFull starts a new request
            // instead of reporting this ad as ready. When nothing is loaded the method returns
            // false without calling cb.
            isFullLoaded = false;
            cbFullShow = cb;
            full.show();

            return true;
        }

        return false;
    }

    private InterstitialAdListener fullListener = new InterstitialAdListener() {
        @Override
        public void onAdLoaded(Ad ad) {
            // An ad that loaded but has already been invalidated counts as a failed attempt and
            // goes through the retry path.
            if (full.isAdInvalidated()) {
                LogUtil.logD("ads Fb onAdLoaded isAdInvalidated");

                isFullLoading = false;
                isFullLoaded = false;
                FullTryLoad ++;

                tryLoadFull();
                return;
            }

            LogUtil.logD("ads Fb onAdLoaded ");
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
        public void onError(Ad ad, AdError adError) {
            LogUtil.logD("ads Fb onError=" + adError.getErrorMessage());

            isFullLoading = false;
            isFullLoaded = false;
            // tryLoadFull then either starts another attempt or, at the cap, fires onloadFail.
            FullTryLoad ++;

            tryLoadFull();
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            LogUtil.logD("ads Fb onInterstitialDisplayed");

            if (cbFullShow != null) {
                cbFullShow.onStart();
            }
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            LogUtil.logD("ads Fb onInterstitialDismissed");


            // Dismissal resets the flags and the counter, so the next loadFull starts from zero.
            isFullLoading = false;
            isFullLoaded = false;
            FullTryLoad = 0;

            if (cbFullShow != null) {
                AdsListennerShow cb = cbFullShow;
                cbFullShow = null;

                cb.onClose();
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            LogUtil.logD("ads Fb onAdClicked");
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            LogUtil.logD("ads Fb onLoggingImpression");
        }
    };
    // ---------- full ------------------------

    // ---------- gift ----------------------
    @Override
    public boolean getGiftLoaded() {
        if (isGiftLoaded) {
        }
        else {
            if (null == gift) {
                return false;
            }

            boolean bReal = gift.isAdLoaded();
            if (!bReal) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void tryLoadGift() {
        // Unlike tryLoadFull there is no splash case here, so the cap is always toTryLoad.
        if (GiftTryLoad >= toTryLoad) {
            LogUtil.logD("ads Fb tryLoadGift over try");
            if (cbGiftLoad != null) {
                AdsListennerLoad cb = cbGiftLoad;
                cbGiftLoad = null;

                cb.onloadFail();
            }
            return;
        }

        isGiftLoading = true;
        isGiftLoaded = false;

        if (null != gift) {
            gift.destroy();
        }

        // Rewarded videos take their placement from slot 3.
        String aid = getAid(1, 3);
        if (aid == null || aid.length() == 0) {
            aid = "YOUR_FB_PLACEMENT_ID";
        }
        LogUtil.logD("ads Fb load gift =" + aid);

        gift = new RewardedVideoAd(mContext, aid);
        gift.loadAd(gift.buildLoadAdConfig()
                .withAdListener(giftListener)
                .build());
    }

    @Override
    public void loadGift(AdsListennerLoad cb)
    {
        LogUtil.logD("ads Fb loadGift");
        cbGiftLoad = cb;
        if  ((!isGiftLoading) && (!isGiftLoaded)) {
            GiftTryLoad = 0;
            tryLoadGift();
        }
        else {
            LogUtil.logD("ads Fb loadGift isloading=" + isGiftLoading + " or isloaded=" + isGiftLoaded);
            if (isGiftLoaded && cb != null) {
                cbGiftLoad = null;
                cb.onLoaded();
            }
        }
    }

    @Override
    public boolean showGift(Activity activity, AdsListennerShow cb)
    {
        LogUtil.logD("ads Fb showGift");
        cbGiftShow = null;
        // isReward is cleared before showing, so a reward from an earlier view cannot carry over.
        isReward = false;
        if  (getGiftLoaded()) {
            LogUtil.logD("ads Fb showGift 1");
            GiftTryLoad = 0;
            isGiftLoaded = false;
            cbGiftShow = cb;
            gift.show();
            return true;
        }

        return false;
    }

    private  RewardedVideoAdListener giftListener = new RewardedVideoAdListener() {

        @Override
        public void onAdLoaded(Ad ad) {
            LogUtil.logD("ads Fb gift onAdLoaded ");
            GiftTryLoad = 0;
            isGiftLoading = false;
            isGiftLoaded = true;
            if (cbGiftLoad != null) {
                AdsListennerLoad cb = cbGiftLoad;
                cbGiftLoad = null;
                cb.onLoaded();
            }

            isReward = false;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            LogUtil.logD("ads Fb gift onError=" + adError.getErrorMessage());

            isGiftLoading = false;
            isGiftLoaded = false;
            GiftTryLoad ++;

            tryLoadGift();
        }

        // Called when the impression is logged
        @Override
        public void onLoggingImpression(Ad ad) {
            // onStart is sent when the impression is logged, because this listener has no separate
            // display event.
            LogUtil.logD("ads Fb gift onLoggingImpression");
            if (cbGiftShow != null) {
                cbGiftShow.onStart();
            }
        }

        // Called when the video completes
        @Override
        public void onRewardedVideoCompleted() {
            // Only completion sets the flag; a video closed early leaves it false, and the close
            // handler then reports onReward(false).
            isReward = true;
        }

        // Called when the video is closed
        @Override
        public void onRewardedVideoClosed() {
            LogUtil.logD("ads Fb onRewardedVideoClosed");
            isGiftLoading = false;
            isGiftLoaded = false;
            GiftTryLoad = 0;

            if (cbGiftShow != null) {
                AdsListennerShow cb = cbGiftShow;
                cbGiftShow = null;
                // onReward always runs before onClose, and isReward is reset afterwards for the
                // next view.
                cb.onReward(isReward);

                cb.onClose();
            }
            isReward = false;
        }

        @Override
        public void onAdClicked(Ad ad) {

        }
    };
    // ---------- gift ----------------------
}
