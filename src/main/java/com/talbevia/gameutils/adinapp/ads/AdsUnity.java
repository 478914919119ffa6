/*
 * Adapts the Unity Ads SDK to the AdsBase contract for banner, full-screen and rewarded
 * placements. The constructor sets a banner listener and starts SDK initialization with this
 * object as the ads listener, so readiness, start and finish events arrive through
 * onUnityAdsReady, onUnityAdsStart and onUnityAdsFinish. Each load request stores a callback in a
 * shared field. Whichever path finishes first takes the callback, clears the field and calls it:
 * an SDK ready event, an immediate readiness check, or a re-check 5 seconds later. Each show call
 * clears the loaded flag and stores a show callback that the matching finish event later takes.
 */
package com.talbevia.gameutils.adinapp.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.talbevia.gameutils.AppManager;
import com.talbevia.gameutils.mutil.LogUtil;
import com.google.android.gms.ads.AdSize;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.IUnityBannerListener;
import com.unity3d.services.banners.UnityBanners;
import com.unity3d.services.banners.view.BannerPosition;

/**
 * The three placement ids are compared with the ids the SDK passes to the listener methods, so
 * changing them changes which events count as full or gift.
 */
public class AdsUnity extends AdsBase implements IUnityAdsListener {
    public String bannerId = "banner";
    public String fullId = "video";
    public String giftId = "rewardedVideo";
    /**
     * Holds the banner view delivered by onUnityBannerLoaded; it is null until then and is reset
     * on unload, error or hideBanner, and loadBanner checks it before requesting a new banner.
     */
    private View banner = null;

    public AdsUnity(Activity mAct) {
        mContext = mAct.getApplicationContext();
        // Falls back to a fixed id when getAid yields null or an empty string, so initialization
        // always gets a non-empty id.
        String aid = getAid(2, 0);
        if (aid == null || aid.length() == 0)
            aid = "3808843";
        LogUtil.logD("ads unity getAid =" + aid);
        // The banner listener is registered on the static UnityBanners API before initialization,
        // so banner events for any placement update this instance's banner state.
        UnityBanners.setBannerListener(new IUnityBannerListener() {
            @Override
            public void onUnityBannerLoaded(String placementId, View view) {
                LogUtil.logD("ads unity onUnityBannerLoaded");
                banner = view;
                isBannerLoaded = true;
                isBannerLoading = false;
                if (cbBNLoad != null) {
                    cbBNLoad.onLoaded();
                    cbBNLoad = null;
                }
            }

            @Override
            public void onUnityBannerUnloaded(String placementId) {
                LogUtil.logD("ads unity onUnityBannerUnloaded");
                isBannerLoaded = false;
                isBannerLoading = false;
                if (cbBNLoad != null) {
                    // The callback is copied and the field cleared before onloadFail runs, so a
                    // loadBanner call made from inside that callback can store a fresh callback
                    // without it being wiped here.
                    AdsListennerLoad cb = cbBNLoad;
                    cbBNLoad = null;
                    cb.onloadFail();
                }
                banner = null;
            }

            @Override
            public void onUnityBannerShow(String placementId) {
            }

            @Override
            public void onUnityBannerClick(String placementId) {
            }

            @Override
            public void onUnityBannerHide(String placementId) {
            }

            @Override
            public void onUnityBannerError(String message) {
                LogUtil.logD("ads unity banner error=" + message);
                isBannerLoaded = false;
                isBannerLoading = false;
                if (cbBNLoad != null) {
                    AdsListennerLoad cb = cbBNLoad;
                    cbBNLoad = null;
                    cb.onloadFail();
                }
                banner = null;
            }
        });
        // Passing this as the listener routes readiness, start, finish and error events to the
        // methods below; the final false is the test-mode flag.
        UnityAds.initialize(mAct, aid, this, false);
    }

    @Override
    public void InitAds() {
        adsType = 3;
    }

    @Override
    public void loadBannerOneTimes(Context mContext, AdSize adSize, ViewGroup layoutBanner, AdsListennerLoad cbBNLoad) {
        // This adapter has no one-time banner path, so any callback fails at once.
        if (cbBNLoad != null)
            cbBNLoad.onloadFail();
    }

    @Override
    public void setAdSize(AdSize adSize) {

    }

    @Override
    public View getBannerViewOneTimes() {
        return null;
    }

    @Override
    protected void loadBanner(final Activity mAct, final int location, AdsListennerLoad cbBNLoad) {
        // The callback is stored before the checks so the banner listener can complete it later
        // when a request is started below.
        this.cbBNLoad = cbBNLoad;
        this.mActivity = mAct;
        // Before the SDK finishes initializing, the request fails at once and nothing is queued.
        if (!UnityAds.isInitialized()) {
            if (this.cbBNLoad != null) {
                AdsListennerLoad cb = this.cbBNLoad;
                this.cbBNLoad = null;
                cb.onloadFail();
            }
            return;
        }
        // A load already in progress keeps the stored callback for the listener to answer; an
        // already loaded banner answers it immediately.
        if (isBannerLoading || isBannerLoaded) {
            if (isBannerLoaded) {
                if (cbBNLoad != null) {
                    cbBNLoad.onLoaded();
                    this.cbBNLoad = null;
                }
            }
            return;
        }
        if (banner == null) {
            isBannerLoaded = false;
            // Setting isBannerLoading before the request makes a second call during the request
            // take the early return above.
            isBannerLoading = true;
            // location 0 puts the banner at the top; any other value puts it at the bottom.
            if (location == 0) {
                UnityBanners.setBannerPosition(BannerPosition.TOP_CENTER);
            } else {
                UnityBanners.setBannerPosition(BannerPosition.BOTTOM_CENTER);
            }
            UnityBanners.loadBanner(this.mActivity, bannerId);
        } else {
            if (cbBNLoad != null) {
                cbBNLoad.onLoaded();
                this.cbBNLoad = null;
            }
        }
    }

    @Override
    protected void hideBanner() {
        // After this, banner is null and isBannerLoaded is false, so the next loadBanner sends a
        // new request.
        UnityBanners.destroy();
        banner = null;
        isBannerLoaded = false;
    }

    @Override
    protected View getBannerView() {
        return banner;
    }

    @Override
    public boolean getFullLoaded() {
        // True when the flag was set by a ready event or readiness check, or when the SDK reports
        // the placement ready right now, so it can be true before any loadFull.
        return isFullLoaded || UnityAds.isReady(fullId);
    }

    /**
     * Settles a pending full load: at once if the placement is ready, otherwise by one re-check
     * 5000 ms later that either succeeds or fails the callback, with no further retry. If
     * onUnityAdsReady takes the callback first, the delayed check finds the field null. new
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
     * such as the main thread.
     */
    void waitFullReady() {
        if (UnityAds.isReady(fullId)) {
            LogUtil.logD("ads unity waitFullReady ok 1");
            isFullLoaded = true;
            isFullLoading = false;
            if (cbFullLoad != null) {
                AdsListennerLoad cb = cbFullLoad;
                cbFullLoad = null;
                cb.onLoaded();
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (UnityAds.isReady(fullId)) {
                        LogUtil.logD("ads unity waitFullReady ok 2");
                        isFullLoaded = true;
                        isFullLoading = false;
                        if (cbFullLoad != null) {
                            AdsListennerLoad cb = cbFullLoad;
                            cbFullLoad = null;
                            cb.onLoaded();
                        }
                    } else {
                        LogUtil.logD("ads unity waitFullReady fail isFullLoaded=" + isFullLoaded);
                        isFullLoading = false;
                        if (cbFullLoad != null) {
                            AdsListennerLoad cb = cbFullLoad;
                            cbFullLoad = null;
                            cb.onloadFail();
                        }
                    }
                }
            }, 5000L);
        }
    }

    @Override
    protected void tryLoadFull() {
        LogUtil.logD("ads unity tryLoadFull isFullLoaded=" + UnityAds.isReady(fullId));
        isFullLoading = true;
        // Seeds isFullLoaded from current readiness; waitFullReady then settles the loading flag
        // and the callback.
        isFullLoaded = UnityAds.isReady(fullId);
        waitFullReady();
    }

    @Override
    public void loadFull(boolean isLoadSplash, AdsListennerLoad cbFullLoad) {
        LogUtil.logD("ads unity loadFull");
        this.cbFullLoad = cbFullLoad;
        this.isLoadSplash = isLoadSplash;
        // During a load the new callback replaces the old one, and the old one is never called.
        // When already loaded, the new callback is told at once.
        if (isFullLoading || isFullLoaded) {
            LogUtil.logD("ads unity loadFull isloading=" + isFullLoading + "& isloaded=" + isFullLoaded);
            if (isFullLoaded && cbFullLoad != null) {
                this.cbFullLoad = null;
                cbFullLoad.onLoaded();
            }
            return;
        }
        FullTryLoad = 0;
        tryLoadFull();
    }

    @Override
    public boolean showFull(Context context, AdsListennerShow cbFullShow) {
        LogUtil.logD("ads unity showFull");
        // The previous show callback is dropped first, so a finish event from an earlier show
        // cannot reach it, and a failed show leaves no callback behind.
        this.cbFullShow = null;
        if (getFullLoaded()) {
            LogUtil.logD("ads unity showFull 1");
            FullTryLoad = 0;
            // Clearing isFullLoaded makes the next loadFull start a new attempt, though
            // getFullLoaded can still be true while the SDK reports the placement ready.
            isFullLoaded = false;
            this.cbFullShow = cbFullShow;
            // The SDK show call needs a live activity; with none current the method returns false,
            // and isFullLoaded stays cleared.
            Activity mAct = AppManager.getInstance().getCurrentAct();
            if (mAct != null) {
                UnityAds.show(mAct, fullId);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean getGiftLoaded() {
        return isGiftLoaded || UnityAds.isReady(giftId);
    }

    /**
     * Same immediate check and single 5000 ms re-check as waitFullReady, applied to the rewarded
     * placement and its callback.
     */
    void waitGiftReady() {
        if (UnityAds.isReady(giftId)) {
            LogUtil.logD("ads unity waitGiftReady ok 1");
            isGiftLoaded = true;
            isGiftLoading = false;
            if (cbGiftLoad != null) {
                AdsListennerLoad cb = cbGiftLoad;
                cbGiftLoad = null;
                cb.onLoaded();
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (UnityAds.isReady(giftId)) {
                        LogUtil.logD("ads unity waitGiftReady ok 2");
                        isGiftLoaded = true;
                        isGiftLoading = false;
                        if (cbGiftLoad != null) {
                            AdsListennerLoad cb = cbGiftLoad;
                            cbGiftLoad = null;
                            cb.onLoaded();
                        }
                    } else {
                        LogUtil.logD("ads unity waitGiftReady fail isGiftLoaded=" + isGiftLoaded);
                        isGiftLoading = false;
                        if (cbGiftLoad != null) {
                            AdsListennerLoad cb = cbGiftLoad;
                            cbGiftLoad = null;
                            cb.onloadFail();
                        }
                    }
                }
            }, 5000L);
        }
    }

    @Override
    protected void tryLoadGift() {
        LogUtil.logD("ads unity tryLoadGift isGiftLoaded=" + UnityAds.isReady(giftId));
        isGiftLoading = true;
        isGiftLoaded = UnityAds.isReady(giftId);
        waitGiftReady();
    }

    @Override
    public void loadGift(AdsListennerLoad cbGiftLoad) {
        LogUtil.logD("ads unity loadGift");
        this.cbGiftLoad = cbGiftLoad;
        if (isGiftLoading || isGiftLoaded) {
            LogUtil.logD("ads unity loadGift isloading or isloaded");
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
    public boolean showGift(Activity mAct, AdsListennerShow cbGiftShow) {
        LogUtil.logD("ads unity showGift");
        this.cbGiftShow = null;
        // isReward is reset for each attempt; the reward result reaches the caller through
        // onReward in onUnityAdsFinish.
        isReward = false;
        // Unlike showFull, only the flag is checked, so SDK readiness alone does not allow a show
        // until a load or ready event has set isGiftLoaded.
        if (isGiftLoaded) {
            LogUtil.logD("ads unity showGift 1");
            GiftTryLoad = 0;
            isGiftLoaded = false;
            this.cbGiftShow = cbGiftShow;
            UnityAds.show(mAct, giftId);
            return true;
        }
        return false;
    }

    @Override
    public void onUnityAdsReady(String zoneId) {
        LogUtil.logD("ads unity onUnityAdsReady=" + zoneId);
        // Ready events for any other placement id, including the banner placement, are ignored.
        if (fullId.equals(zoneId)) {
            LogUtil.logD("ads unity onUnityAdsReady isFullLoaded=true");
            isFullLoaded = true;
            isFullLoading = false;
            if (cbFullLoad != null) {
                AdsListennerLoad cb = cbFullLoad;
                cbFullLoad = null;
                cb.onLoaded();
            }
        } else if (giftId.equals(zoneId)) {
            LogUtil.logD("ads unity onUnityAdsReady isgiftLoaded=true");
            isGiftLoaded = true;
            isGiftLoading = false;
            if (cbGiftLoad != null) {
                AdsListennerLoad cb = cbGiftLoad;
                cbGiftLoad = null;
                cb.onLoaded();
            }
        }
    }

    @Override
    public void onUnityAdsStart(String zoneId) {
        LogUtil.logD("ads unity onUnityAdsStart=" + zoneId);
        if (fullId.equals(zoneId)) {
            LogUtil.logD("ads unity onUnityAdsStart=full");
            if (cbFullShow != null) {
                cbFullShow.onStart();
            }
        } else if (giftId.equals(zoneId)) {
            LogUtil.logD("ads unity onUnityAdsStart=gift");
            if (cbGiftShow != null) {
                cbGiftShow.onStart();
            }
        }
    }

    @Override
    public void onUnityAdsFinish(String zoneId, UnityAds.FinishState finishState) {
        LogUtil.logD("ads unity onUnityAdsFinish=" + zoneId + "; state=" + finishState);
        // A full-screen ad reports onClose whatever the finish state was.
        if (fullId.equals(zoneId)) {
            LogUtil.logD("ads unity onUnityAdsFinish=full");
            if (cbFullShow != null) {
                AdsListennerShow cb = cbFullShow;
                cbFullShow = null;
                cb.onClose();
            }
        } else if (giftId.equals(zoneId)) {
            LogUtil.logD("ads unity onUnityAdsFinish=gift");
            if (cbGiftShow != null) {
                AdsListennerShow cb = cbGiftShow;
                cbGiftShow = null;
                // The reward is granted only for FinishState.COMPLETED; skipped or errored plays
                // pass false. onReward is called before onClose.
                cb.onReward(finishState == UnityAds.FinishState.COMPLETED);
                cb.onClose();
            }
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String s) {
        // Errors are only logged, and no load or show callback is completed here; pending load
        // callbacks still settle through the delayed readiness check.
        LogUtil.logD("ads unity onUnityAdsError=" + s);
    }
}
