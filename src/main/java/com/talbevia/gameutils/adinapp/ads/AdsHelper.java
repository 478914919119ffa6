/*
 * Coordinates banner, full-screen and gift ads across several ad networks from one shared helper.
 * initAds maps network ids to AdsBase wrappers, and the id lists in AdsConfig become, for each ad
 * kind, a rotating circle list and an RE fallback list tried in order. Load requests walk the
 * circle list from its rotation index and then the RE list, moving to the next network on each
 * failure callback until one loads or both lists are spent. Show requests pick the first loaded
 * network in the same order. Full and gift shows are limited by daily quotas stored in ShareBase,
 * and full shows also by a level threshold and a minimum gap between shows. Splash ads need
 * increaseOpen to run before showSplash, which polls every 500 ms and reports through a static
 * listener guarded by a 5000 ms start timeout.
 */
package com.talbevia.gameutils.adinapp.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talbevia.gameutils.AppManager;
import com.talbevia.gameutils.mutil.LogUtil;
import com.talbevia.gameutils.remonanalt.AdjAnalytic;
import com.talbevia.gameutils.remonanalt.FirbAnalytic;
import com.talbevia.gameutils.sharepre.ShareBase;
import com.google.android.gms.ads.AdSize;
import com.supermatino.run.adventure.R;
import com.obralix.AdmobHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Ads helper
 **/
public class AdsHelper {
    public static AdsHelper mInstance;
    /**
     * When true, showBanner, showBannerOneTimes, loadFull4ThisTurn and showFull return at once;
     * initAds sets it back to false. Gift loading and showing do not check it.
     */
    public boolean isRemoveAds = false;
    private Context mContext;
    private Activity mActivity4BN;
    /**
     * Set by initAds. Entries that test it fall back to checkInitAds, which initializes lazily
     * from the current activity.
     */
    private boolean mIsInitAds = false;
    /**
     * Maps a network id to its ad wrapper; initAds fills it with keys 0, 1, 3 and 4. Config step
     * lists name networks by these keys, and any id without an entry is skipped when the lists are
     * built.
     */
    private HashMap<Integer, AdsBase> listAds;
    /**
     * True between showBanner and hideBanner. Banner load callbacks check it, so after hideBanner
     * a late success is not attached and a failure does not start the next network.
     */
    private boolean isShowBanner = false;
    private ViewGroup mParentBanner = null;
    /**
     * One-shot size: showBNCircle passes it to the next network it loads and then clears it, so
     * only that first attempt receives setAdSize.
     */
    private AdSize adSizeBanner = null;
    private AdsConfig currConfig = null;
    private int bnLocation;
    private ViewGroup mBannerTop = null;
    private ViewGroup mBannerBottom = null;
    private int currBannerShow = -1;
    /**
     * Wall-clock ms of the last full show; checkShowFull compares the time since then with
     * currConfig.fullDeltatime. It starts at 0, so the gap test passes before any show.
     */
    private long tFullShow;
    /**
     * Set by showFull before each show and never cleared, so from then on every showFullCircle
     * call asks each unloaded circle network to load again.
     */
    private boolean fullIsloadWhenErr = false;
    /**
     * Counts non-splash full show requests while mIsCheckNumOver is on. showFull increments it and
     * goes on only once it reaches currConfig.fullNumover. loadFull4ThisTurn skips loading while
     * it is more than one below that value. Starts at 100.
     */
    private int deltaloverCountFull = 100;
    /**
     * Caller's listener for the running full load round. loadFullCircle calls it once, on the
     * first success or when both lists are spent, and then clears it.
     */
    private AdsListennerLoad _cbFullLoad = null;
    /**
     * Listener handed to the network wrapper at show time; showFull rebuilds it on each call so it
     * drives both mListenerShow and the caller's listener.
     */
    private AdsListennerShow _cbFullShow = null;
    /**
     * Loading dialog, created on demand by showAdsDialog and set to null when dismissed, so the
     * next show builds a fresh one on the current activity.
     */
    private Dialog mAdsDialog;
    /**
     * Full networks tried in rotation. The start position idxFullShowCircle persists between
     * calls, so successive shows spread over the networks; listStepShowFullRe is the fallback
     * tried from its first entry.
     */
    private ArrayList<AdsBase> listStepShowFullCircle;
    private ArrayList<AdsBase> listStepShowFullRe;
    /**
     * Cursor, step (0 circle, 1 RE) and remaining attempts of the running full load round;
     * loadFullCircle advances all three.
     */
    private int idxFullLoad;
    private int countFullLoad;
    private int stepFullLoad;
    /**
     * Circle position for the next full show; the next load round also starts here, so loading and
     * showing follow the same order.
     */
    private int idxFullShowCircle;

    /**
     * Full shows left today. Stored under ADS_COUNT_SHOW_FULL and refilled from
     * currConfig.fullTotalOfday when a new day starts.
     */
    private int countFullShowOfDay;
    /**
     * Level compared with currConfig.fullLevelStart by loadFull4ThisTurn and checkShowFull. Below
     * the start level, full ads neither load nor show, except on the splash path.
     */
    private int mLevel = 1000;
    /**
     * Turns on the fullNumover gate driven by deltaloverCountFull.
     */
    private boolean mIsCheckNumOver = false;
    private int countScreen = -1;
    private int limitToShowAds = 1;
    /**
     * Delay in ms before a full ad is shown behind the loading dialog, followed by the delay
     * before the dialog is dismissed. Both count from when the dialog appears, so the dialog stays
     * up about 1000 ms after the show call.
     */
    private int timeShowAdsLoading = 2000;
    private int timeHideAdsLoading = 3000;
    /**
     * Layout and theme that showAdsDialog uses for the loading dialog.
     */
    private int rDialogLoadingAds = R.layout.ads_dialog_loading;
    private int rStyleDialogLoadingAds = R.style.CustomAdDialog;

    /**
     * Result of checkTrueTimesToShowSplash for this launch, set by increaseOpen. While it is
     * false, showSplash closes at once and loadSplashAds never shows.
     */
    private boolean mIsTrueTimesShowSplash = false;
    /**
     * Defaults used when the stored keys are absent: the config version compared in
     * isShowWhenLoadOk, the splash mode (below 1 disables splash, 2 also allows showing as soon as
     * the ad loads) and the open count before splashes begin.
     */
    private static int defaultConfigVersionCode = 50;
    private static int defaultConfigShowSplash = 1;
    private static int defaultConfigShowAtOpen = 1;

    /**
     * Gift counterpart of fullIsloadWhenErr. showGiftCircle clears it after the first reload
     * request, so each show call re-requests at most one unloaded circle network.
     */
    private boolean giftIsloadWhenErr = false;
    /**
     * Gift lists and cursors mirror the full ones: idxGiftShowCircle rotates the show position,
     * while idxGiftLoad, stepGiftLoad and countGiftLoad track the running load round.
     */
    private ArrayList<AdsBase> listStepShowGiftCircle;
    private ArrayList<AdsBase> listStepShowGiftRe;
    private int idxGiftLoad;
    private int stepGiftLoad;
    private int countGiftLoad;
    private int idxGiftShowCircle;
    /**
     * Gift shows left today, stored under ADS_COUNT_SHOW_GIFT.
     */
    private int countGiftShowOfDay;
    private long tGiftShow;
    private AdsListennerLoad _cbGiftLoad;
    private AdsListennerShow _cbGiftShow;

    /**
     * Splash state: 0 idle, 1 loadSplashAds waiting for a load, 2 a show triggered by that load, 3
     * showSplash already acted. showSplash proceeds only below 3, and reset returns it to 0.
     */
    public static int statusShowSplash = 0;
    private static int defaultTurnShowSplash = 1;

    /**
     * Banner lists and cursors. idxBNShowCircle rotates across showBanner calls, while idxBNLoad,
     * stepBNLoad and countBNLoad describe the current banner chain.
     */
    private ArrayList<AdsBase> listStepShowBNRe;
    private ArrayList<AdsBase> listStepShowBNCircle;
    private int idxBNLoad;
    private int stepBNLoad;
    private int countBNLoad;
    private int idxBNShowCircle;
    /**
     * Number of 500 ms polls already made while waiting for a splash full ad; reset and
     * showDialogLoadingSplashAds clear it.
     */
    private static int countWaitSplash = 0;

    /**
     * 2 while a splash show has been requested but has not reported onStart, otherwise 0. The 5000
     * ms timeout in checkRealShowSplash reads it.
     */
    private static int flagRealShow = 0;

    /**
     * Caller's splash listener. It is cleared after onClose or onNotShow, so later paths find it
     * null and stay silent.
     */
    private static AdsListennerSplash mCb;
    /**
     * Containers for showBannerOneTimes, keyed by view id so banners can load into several
     * containers at once; created in initAds.
     */
    private static Map<Integer, ViewGroup> mParentBannerOneTimes;

    /**
     * Creates the shared helper on first call. initAds must still run before ads work; otherwise
     * checkInitAds runs it on the current activity.
     */
    public static AdsHelper getInstance() {
        if (mInstance == null)
            mInstance = new AdsHelper();
        return mInstance;
    }

    /**
     * Builds the network map, resets every cursor and rebuilds the three step lists from a fresh
     * AdsConfig. Calling it again restarts each rotation from index 0 and reloads the stored daily
     * counts.
     */
    public void initAds(Activity activity) {
        LogUtil.logD("ads helper initAds");
        mIsInitAds = true;
        // The application context is used for ShareBase reads and writes. It stays valid after the
        // activity is gone.
        mContext = activity.getApplicationContext();
        isRemoveAds = false;
        currConfig = new AdsConfig(activity);
        listAds = new HashMap<>();
        // These keys are the network ids the config step lists use. AdsFb receives the application
        // context; the other wrappers receive the activity.
        listAds.put(0, new AdsAdmob(activity));
        listAds.put(1, new AdsFb(mContext));
        listAds.put(3, new AdsUnity(activity));
        listAds.put(4, new AdsIron(activity));

        ////full init
        listStepShowFullCircle = new ArrayList<>();
        listStepShowFullRe = new ArrayList<>();
        mParentBannerOneTimes = new HashMap<>();
        idxFullLoad = 0;
        countFullLoad = 0;
        stepFullLoad = 0;
        idxFullShowCircle = 0;
        _cbFullLoad = null;
        _cbFullShow = null;
        mAdsDialog = null;

        ///gift
        listStepShowGiftCircle = new ArrayList<>();
        listStepShowGiftRe = new ArrayList<>();
        idxGiftLoad = 0;
        countGiftLoad = 0;
        stepGiftLoad = 0;
        idxGiftShowCircle = 0;

        ///bn
        listStepShowBNCircle = new ArrayList<>();
        listStepShowBNRe = new ArrayList<>();
        idxBNLoad = 0;
        stepBNLoad = 0;
        countBNLoad = 0;
        idxBNShowCircle = 0;

        // Order matters: the quota check reads currConfig and mContext set above, and the list
        // builders need listAds and the empty lists created here.
        checkTotalShowGiftFull();
        initListBN();
        initListFull();
        initListGift();
    }

    /**
     * Runs initAds on the activity AppManager reports as current. Returns false when there is
     * none, and callers then return silently.
     */
    private boolean checkInitAds() {
        if (!mIsInitAds) {
            LogUtil.logD("ads helper initAds again");
            Activity currentAct = AppManager.getInstance().getCurrentAct();
            if (currentAct != null) {
                initAds(currentAct);
                mIsInitAds = true;
            } else {
                LogUtil.logD("ads helper initAds again fail");
                return false;
            }
        }
        return true;
    }

    /**
     * Swaps the config and rebuilds the full and gift lists, but not the banner list. Before
     * initAds the lists are null and only the field changes. Exceptions are swallowed.
     */
    public void setCurrConfig(AdsConfig currConfig) {
        try {
            this.currConfig = currConfig;
            if (listAds != null && listStepShowFullCircle != null && listStepShowFullRe != null) {
                initListFull();
                initListGift();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Number of 500 ms polls a splash waits for an ad to load; 9 when unset, about 4.5 s.
     */
    public int getCountWaitSplash() {
        return ShareBase.getInt(mContext, AdsShareKey.ADS_KEY_CF_WAIT_SPLASH, 9);
    }

    /**
     * Parses a banner config string, stores it and rebuilds the banner lists. Null or empty
     * strings are ignored. Before initAds the rebuild returns early because the lists do not exist
     * yet.
     */
    public void parConfigBN(Context context, String conf) {
        if ((mContext != null || context != null) && conf != null && conf.length() != 0) {
            if (currConfig == null) {
                currConfig = new AdsConfig(context);
            }
            currConfig.parConfigBN(conf);
            currConfig.saveBNConfig();
            initListBN();
        }
    }

    /**
     * Full-ad version of parConfigBN; the same guards and early return apply.
     */
    public void parConfigFull(Context context, String conf) {
        if ((mContext != null || context != null) && conf != null && conf.length() != 0) {
            if (currConfig == null) {
                currConfig = new AdsConfig(context);
            }
            currConfig.parConfigFull(conf);
            currConfig.saveFullConfig();
            initListFull();
        }
    }

    /**
     * Gift version of parConfigBN; the same guards and early return apply.
     */
    public void parConfigGift(Context context, String conf) {
        if ((mContext != null || context != null) && conf != null && conf.length() != 0) {
            if (currConfig == null) {
                currConfig = new AdsConfig(context);
            }
            currConfig.parConfigGift(conf);
            currConfig.saveGiftConfig();
            initListGift();
        }
    }

    /**
     * Loads today's remaining full and gift counts, defaulting to the configured daily totals, and
     * refills both when the stored day-of-year differs from today. Example: totals 5 and 3, stored
     * day 40, today 41: the counters become 5 and 3 and day 41 is saved.
     */
    private void checkTotalShowGiftFull() {
        countFullShowOfDay = ShareBase.getInt(mContext, AdsShareKey.ADS_COUNT_SHOW_FULL, currConfig.fullTotalOfday);
        countGiftShowOfDay = ShareBase.getInt(mContext, AdsShareKey.ADS_COUNT_SHOW_GIFT, currConfig.giftTotalOfday);
        int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        boolean isNewDay = ShareBase.getInt(mContext, AdsShareKey.ADS_KEY_CF_DAY_GIFT, -1) != dayOfYear;
        if (isNewDay) {
            LogUtil.logD("ads helper reset when new day");
            ShareBase.setInt(mContext, AdsShareKey.ADS_KEY_CF_DAY_GIFT, dayOfYear);
            countFullShowOfDay = currConfig.fullTotalOfday;
            ShareBase.setInt(mContext, AdsShareKey.ADS_COUNT_SHOW_FULL, countFullShowOfDay);
            countGiftShowOfDay = currConfig.giftTotalOfday;
            ShareBase.setInt(mContext, AdsShareKey.ADS_COUNT_SHOW_GIFT, countGiftShowOfDay);
        }
    }

    /**
     * Maps config ids to wrappers in config order. Ids missing from listAds are dropped, and an id
     * listed twice appears twice. The rotation index resets to 0 when it falls outside a shorter
     * new circle list.
     */
    private void initListBN() {
        if (listStepShowBNCircle == null || listStepShowBNRe == null) {
            return;
        }
        listStepShowBNCircle.clear();
        for (int i = 0; i < currConfig.bnStepShowCircle.size(); i++) {
            if (listAds.containsKey(currConfig.bnStepShowCircle.get(i))) {
                listStepShowBNCircle.add(listAds.get(currConfig.bnStepShowCircle.get(i)));
            }
        }
        listStepShowBNRe.clear();
        for (int i = 0; i < currConfig.bnStepShowRe.size(); i++) {
            if (listAds.containsKey(currConfig.bnStepShowRe.get(i))) {
                listStepShowBNRe.add(listAds.get(currConfig.bnStepShowRe.get(i)));
            }
        }
        if (idxBNShowCircle >= listStepShowBNCircle.size()) {
            idxBNShowCircle = 0;
        }
    }

    /**
     * Same mapping as initListBN for full ads. idxFullShowCircle is kept while it is still in
     * range, so rotation continues across config updates.
     */
    private void initListFull() {
        if (listStepShowFullCircle == null || listStepShowFullRe == null) {
            return;
        }
        listStepShowFullCircle.clear();
        for (int i = 0; i < currConfig.fullStepShowCircle.size(); i++) {
            if (listAds.containsKey(currConfig.fullStepShowCircle.get(i))) {
                listStepShowFullCircle.add(listAds.get(currConfig.fullStepShowCircle.get(i)));
            }
        }
        listStepShowFullRe.clear();
        for (int i = 0; i < currConfig.fullStepShowRe.size(); i++) {
            if (listAds.containsKey(currConfig.fullStepShowRe.get(i))) {
                listStepShowFullRe.add(listAds.get(currConfig.fullStepShowRe.get(i)));
            }
        }
        if (idxFullShowCircle >= listStepShowFullCircle.size()) {
            idxFullShowCircle = 0;
        }
    }

    /**
     * Uses up one of today's full shows and stores the new count. The count never goes below 0, so
     * a splash show with an exhausted quota leaves it at 0.
     */
    private void subCountShowFull() {
        if (countFullShowOfDay > 0) {
            countFullShowOfDay--;
            ShareBase.setInt(mContext, AdsShareKey.ADS_COUNT_SHOW_FULL, countFullShowOfDay);
        }
    }

    private void subCountShowGift() {
        if (countGiftShowOfDay > 0) {
            countGiftShowOfDay--;
            ShareBase.setInt(mContext, AdsShareKey.ADS_COUNT_SHOW_GIFT, countGiftShowOfDay);
        }
    }

    /**
     * Returns the configured start-load type, or 1 when no config exists.
     */
    public int getTypeLoadStart() {
        if (currConfig == null) {
            return 1;
        } else {
            return currConfig.typeLoadStart;
        }
    }

    /**
     * Same mapping as initListBN for gift ads.
     */
    private void initListGift() {
        if (listStepShowGiftCircle == null || listStepShowGiftRe == null) {
            return;
        }
        listStepShowGiftCircle.clear();
        for (int i = 0; i < currConfig.giftStepShowCircle.size(); i++) {
            if (listAds.containsKey(currConfig.giftStepShowCircle.get(i))) {
                listStepShowGiftCircle.add(listAds.get(currConfig.giftStepShowCircle.get(i)));
            }
        }
        listStepShowGiftRe.clear();
        for (int i = 0; i < currConfig.giftStepShowRe.size(); i++) {
            if (listAds.containsKey(currConfig.giftStepShowRe.get(i))) {
                listStepShowGiftRe.add(listAds.get(currConfig.giftStepShowRe.get(i)));
            }
        }
        if (idxGiftShowCircle >= listStepShowGiftCircle.size()) {
            idxGiftShowCircle = 0;
        }
    }

    /**
     * Counts this launch in ShareBase and decides whether it may show a splash. It must run before
     * showSplash, which otherwise finds the flag false. Errors are ignored and leave the flag
     * unchanged.
     */
    public void increaseOpen(Context context) {
        try {
            int currTimeOpenApp = ShareBase.getInt(context, AdsShareKey.ADS_KEY_COUNT_OPEN, 0);
            currTimeOpenApp += 1;
            ShareBase.setInt(context, AdsShareKey.ADS_KEY_COUNT_OPEN, currTimeOpenApp);
            mIsTrueTimesShowSplash = checkTrueTimesToShowSplash(currTimeOpenApp);
        } catch (Exception ignored) {
        }
    }

    public void setParentBanner(FrameLayout parentBanner) {
        this.mParentBanner = parentBanner;
    }

    public void setAdSizeBanner(AdSize adSize) {
        this.adSizeBanner = adSize;
    }

    /**
     * Loads a banner into a caller-owned container, separate from the main showBanner chain. The
     * container is remembered by its id, so the load callback attaches to the newest view
     * registered under that id.
     */
    public void showBannerOneTimes(Context fAct, ViewGroup parent, AdSize adSize) {
        if (!mIsInitAds) {
            if (!checkInitAds()) {
                return;
            }
        }
        if (isRemoveAds) {
            return;
        }
        if (fAct == null) {
            fAct = AppManager.getInstance().getCurrentAct();
            if (fAct == null) {
                return;
            }
        }
        // A different view with the same id replaces the stored one. Views without an id all share
        // View.NO_ID and replace each other.
        ViewGroup viewGroup = mParentBannerOneTimes.get(parent.getId());
        if (viewGroup == null) {
            mParentBannerOneTimes.put(parent.getId(), parent);
        } else if (!viewGroup.equals(parent)) {
            mParentBannerOneTimes.remove(parent.getId());
            mParentBannerOneTimes.put(parent.getId(), parent);
        }
        // The default banner placeholder shows until a network loads.
        AdsBannerDef.getInstance().enableBannerDefault(fAct, parent);
        showBNCircleOneTimes(fAct, parent.getId(), adSize, 0);
    }

    /*
    idxx runs over the circle list first, then over the RE list
     */
    private void showBNCircleOneTimes(Context fAct, int parentBannerId, AdSize adSize, int idxx) {
        // idxx is a flat index over the circle list and then the RE list, so no shared cursor
        // changes. Example with 2 circle and 2 RE networks: idxx 0 and 1 load circle[0] and
        // circle[1], 2 and 3 load RE[0] and RE[1], and 4 finds no network and stops.
        int temStepLoad;
        int idx = -1;
        AdsBase base = null;
        if (idxx < listStepShowBNCircle.size() + listStepShowBNRe.size()) {
            if (idxx >= listStepShowBNCircle.size()) {
                temStepLoad = 1;
                idx = idxx - listStepShowBNCircle.size();
            } else {
                temStepLoad = 0;
                idx = idxx;
            }
        } else {
            temStepLoad = 0;
        }
        if (idx >= 0) {
            if (temStepLoad == 0) {
                base = listStepShowBNCircle.get(idx);
            } else {
                base = listStepShowBNRe.get(idx);
            }
        }
        if (base == null) {
            return;
        }
        final int idxNextBn = idxx + 1;
        // Looked up by id again, so a container registered since the call is used; if none is
        // registered the chain stops.
        ViewGroup view = mParentBannerOneTimes.get(parentBannerId);
        if (view == null) {
            return;
        }
        final AdsBase fbn = base;
        fbn.loadBannerOneTimes(fAct, adSize, view, new AdsListennerLoad() {
            @Override
            public void onLoaded() {
                View bannerView = fbn.getBannerViewOneTimes();
                // Re-read when the load finishes. The banner view is detached from any previous
                // parent, which empties that parent, before becoming the container's only child.
                ViewGroup viewGroup = mParentBannerOneTimes.get(parentBannerId);
                if (viewGroup != null) {
                    if (bannerView != null) {
                        if (bannerView.getParent() != null) {
                            ((ViewGroup) bannerView.getParent()).removeAllViews();
                        }
                        viewGroup.removeAllViews();
                        viewGroup.addView(bannerView);
                        viewGroup.setVisibility(View.VISIBLE);
                        AdsBannerDef.getInstance().disableBannerDefault(viewGroup);
                    }
                }
            }

            @Override
            public void onloadFail() {
                // Each failure moves on to the next flat index. When the lists run out the chain
                // ends with no failure callback.
                showBNCircleOneTimes(fAct, parentBannerId, adSize, idxNextBn);
            }
        });
    }

    /**
     * Starts the main banner chain in parent at the given location. It begins at the rotating
     * circle index, tries each circle network once and then the RE list, so a new call starts
     * after the networks the previous call tried.
     */
    public void showBanner(Activity fAct, ViewGroup parent, int location) {
        if (!mIsInitAds) {
            if (!checkInitAds()) {
                return;
            }
        }
        if (isRemoveAds) {
            return;
        }
        // A null activity falls back to AppManager's current one; with none, nothing happens.
        if (fAct == null) {
            fAct = AppManager.getInstance().getCurrentAct();
            if (fAct == null) {
                return;
            }
        }
        mParentBanner = parent;
        AdsBannerDef.getInstance().enableBannerDefault(fAct, mParentBanner);
        mActivity4BN = fAct;
        isShowBanner = true;
        bnLocation = location;
        // If both lists are empty, they are rebuilt once from the current config.
        if (listStepShowBNCircle.size() == 0 && listStepShowBNRe.size() == 0) {
            initListBN();
        }
        if (idxBNShowCircle >= listStepShowBNCircle.size()) {
            idxBNShowCircle = 0;
        }
        idxBNLoad = 0;
        // With no circle networks the chain goes straight to the RE list, with one attempt per RE
        // network.
        if (listStepShowBNCircle.size() > 0) {
            stepBNLoad = 0;
            countBNLoad = listStepShowBNCircle.size();
        } else {
            stepBNLoad = 1;
            countBNLoad = listStepShowBNRe.size();
        }
        showBNCircle();
    }

    /**
     * Stops the chain and hides the containers without removing the banner views. Callbacks still
     * in flight then do nothing.
     */
    public void hideBanner() {
        isShowBanner = false;
        if (mBannerTop != null && mBannerBottom != null) {
            if (mBannerTop.getVisibility() == View.VISIBLE) {
                mBannerTop.setVisibility(View.GONE);
            }
            if (mBannerBottom.getVisibility() == View.VISIBLE) {
                mBannerBottom.setVisibility(View.GONE);
            }
        } else if (mParentBanner != null) {
            mParentBanner.setVisibility(View.GONE);
        }
    }

    /*
    stepBNLoad: 0 - circle, 1 - RE
     */
    private void showBNCircle() {
        // Picks the next network and moves the cursors before loading, so the failure callback
        // just calls this again. Example with circle [A,B,C], idxBNShowCircle 1 and RE [D]:
        // attempts go B, C, A, then D. After D the count is 0, and a further failure ends the
        // chain.
        int idx = -1;
        AdsBase base = null;
        if (countBNLoad > 0) {
            if (stepBNLoad == 0) {
                if (idxBNShowCircle >= listStepShowBNCircle.size()) {
                    idxBNShowCircle = 0;
                }
                idx = idxBNShowCircle;
                idxBNShowCircle++;
                if (idxBNShowCircle >= listStepShowBNCircle.size()) {
                    idxBNShowCircle = 0;
                }
                base = listStepShowBNCircle.get(idx);
                countBNLoad--;
                if (countBNLoad <= 0) {
                    stepBNLoad = 1;
                    countBNLoad = listStepShowBNRe.size();
                    idxBNLoad = 0;
                }
            } else {
                // An empty RE list leaves base null, which ends the chain.
                if (listStepShowBNRe.size() > 0) {
                    if (idxBNLoad >= listStepShowBNRe.size()) {
                        idxBNLoad = 0;
                    }
                    idx = idxBNLoad;
                    idxBNLoad++;
                    if (idxBNLoad >= listStepShowBNRe.size()) {
                        idxBNLoad = 0;
                    }
                    base = listStepShowBNRe.get(idx);
                }
                countBNLoad--;
            }
        }
        if (base == null) {
            return;
        }
        if (adSizeBanner != null) {
            base.setAdSize(adSizeBanner);
        }
        adSizeBanner = null;
        final AdsBase fbn = base;
        fbn.loadBanner(mActivity4BN, bnLocation, new AdsListennerLoad() {
            @Override
            public void onLoaded() {
                if (isShowBanner) {
                    addBanner(fbn.getBannerView(), fbn.adsType);
                }
            }

            @Override
            public void onloadFail() {
                if (isShowBanner) {
                    showBNCircle();
                }
            }
        });
    }

    /**
     * Attaches a loaded banner as the parent's only child. The old parent is emptied first because
     * a view can have only one parent, which also removes that parent's other children. Nothing
     * happens when no parent container is set.
     */
    public void addBanner(View b, int type) {
        LogUtil.logD("ads helper addBanner 1 = " + type);
        if (b == null) {
            return;
        }
        LogUtil.logD("ads helper addBanner 2");
        if (mParentBanner != null) {
            currBannerShow = type;
            if (b.getParent() != null) {
                ((ViewGroup) b.getParent()).removeAllViews();
            }
            mParentBanner.removeAllViews();
            mParentBanner.addView(b);
            AdsBannerDef.getInstance().disableBannerDefault(mParentBanner);
            AdmobHelper.onBannerLoaded(true);
        }
    }

    /**
     * Starts a full load round for the caller's listener. The previous listener is cleared first,
     * so a gated return leaves no listener and the caller gets no callback at all. Gates: removed
     * ads, the fullNumover counter, the level start and today's quota.
     */
    public void loadFull4ThisTurn(boolean isSplash, AdsListennerLoad cb) {
        if (!mIsInitAds) {
            if (!checkInitAds()) {
                return;
            }
        }
        _cbFullLoad = null;
        LogUtil.logD("ads helper loadFull4ThisTurn 1");
        if (isRemoveAds) {
            return;
        }
        LogUtil.logD("ads helper loadFull4ThisTurn 2");
        if (mIsCheckNumOver) {
            if (deltaloverCountFull + 1 < currConfig.fullNumover) {
                return;
            }
        }
        if (mLevel < currConfig.fullLevelStart) {
            LogUtil.logD("ads helper loadFull4ThisTurn lvstart: curr=" + currConfig.fullLevelStart);
            return;
        }
        if (countFullShowOfDay <= 0) {
            LogUtil.logD("ads helper loadFull4ThisTurn over num show of day, to=" + currConfig.fullTotalOfday);
            return;
        }
        _cbFullLoad = cb;
        if (listStepShowFullCircle.size() == 0 && listStepShowFullRe.size() == 0) {
            initListFull();
        }
        if (idxFullShowCircle >= listStepShowFullCircle.size()) {
            idxFullShowCircle = 0;
        }
        // The round starts at the circle rotation index, so load order matches the next show
        // order. Without circle networks it covers the RE list once from its first entry.
        if (listStepShowFullCircle.size() == 0) {
            stepFullLoad = 1;
            idxFullLoad = 0;
            countFullLoad = listStepShowFullRe.size();
        } else {
            stepFullLoad = 0;
            idxFullLoad = idxFullShowCircle;
            countFullLoad = listStepShowFullCircle.size();
        }
        loadFullCircle(isSplash);
    }

    /**
     * Same round as the public overload, but it keeps _cbFullLoad, so a listener installed by
     * loadSplashAds (or no listener) survives. Splash loading and reloads after shows use it.
     */
    private void loadFull4ThisTurn(boolean isSplash) {
        if (!mIsInitAds) {
            if (!checkInitAds()) {
                return;
            }
        }
        LogUtil.logD("ads helper loadFull4ThisTurn 1");
        if (isRemoveAds) {
            return;
        }
        LogUtil.logD("ads helper loadFull4ThisTurn 2");
        if (mIsCheckNumOver) {
            if (deltaloverCountFull + 1 < currConfig.fullNumover) {
                return;
            }
        }
        if (mLevel < currConfig.fullLevelStart) {
            LogUtil.logD("ads helper loadFull4ThisTurn lvstart: curr=" + currConfig.fullLevelStart);
            return;
        }
        if (countFullShowOfDay <= 0) {
            LogUtil.logD("ads helper loadFull4ThisTurn over num show of day, to=" + currConfig.fullTotalOfday);
            return;
        }
        if (listStepShowFullCircle.size() == 0 && listStepShowFullRe.size() == 0) {
            initListFull();
        }
        if (idxFullShowCircle >= listStepShowFullCircle.size()) {
            idxFullShowCircle = 0;
        }
        if (listStepShowFullCircle.size() == 0) {
            stepFullLoad = 1;
            idxFullLoad = 0;
            countFullLoad = listStepShowFullRe.size();
        } else {
            stepFullLoad = 0;
            idxFullLoad = idxFullShowCircle;
            countFullLoad = listStepShowFullCircle.size();
        }
        loadFullCircle(isSplash);
    }

    /*
    stepFullLoad: 0 - circle, 1 - RE
     */
    private void loadFullCircle(boolean isSplash) {
        // One attempt of a load round. The wrapper's failure callback calls this again, so a round
        // is a chain of asynchronous calls. Example: circle [A,B,C] starting at index 2 and RE
        // [D,E]: attempts go C, A, B, D, E, and the next call reports onloadFail.
        if (!mIsInitAds) {
            if (!checkInitAds()) {
                return;
            }
        }
        LogUtil.logD("ads helper loadFullCircle idx=" + idxFullLoad);
        if (countFullLoad > 0) {
            int idx = idxFullLoad;
            idxFullLoad++;
            ArrayList<AdsBase> listLoadCurr = null;
            if (stepFullLoad == 0) {
                listLoadCurr = listStepShowFullCircle;
                if (idxFullLoad >= listStepShowFullCircle.size()) {
                    idxFullLoad = 0;
                }
            } else {
                listLoadCurr = listStepShowFullRe;
                if (idxFullLoad >= listStepShowFullRe.size()) {
                    idxFullLoad = 0;
                }
            }
            countFullLoad--;
            // The switch to RE happens in the same call that spends the last circle attempt, so
            // the next failure starts RE at index 0. An empty RE list gives a count of 0, and the
            // next call fails the round.
            if (countFullLoad <= 0 && stepFullLoad == 0) {
                stepFullLoad = 1;
                idxFullLoad = 0;
                countFullLoad = listStepShowFullRe.size();
            }
            // An index outside the current list, for example after a config rebuild during the
            // round, ends the round with onloadFail.
            if (listLoadCurr != null && listLoadCurr.size() > idx && (idx >= 0)) {
                listLoadCurr.get(idx).loadFull(isSplash, new AdsListennerLoad() {
                    @Override
                    public void onLoaded() {
                        // Cleared after the first success, so the listener fires at most once per
                        // round.
                        if (_cbFullLoad != null) {
                            _cbFullLoad.onLoaded();
                            _cbFullLoad = null;
                        }
                    }

                    @Override
                    public void onloadFail() {
                        loadFullCircle(isSplash);
                    }
                });
            } else {
                if (_cbFullLoad != null) {
                    _cbFullLoad.onloadFail();
                    _cbFullLoad = null;
                }
            }
        } else {
            if (_cbFullLoad != null) {
                _cbFullLoad.onloadFail();
                _cbFullLoad = null;
            }
        }
    }

    /**
     * True when a circle network holds a loaded full ad. RE networks count only when force is set
     * or the circle list is empty, which lets splash polling prefer circle networks until its wait
     * runs out.
     */
    public boolean isFull4Show(boolean force) {
        if (!mIsInitAds) {
            if (!checkInitAds()) {
                return false;
            }
        }
        LogUtil.logD("ads helper isFull4Show 1");
        for (int i = 0; i < listStepShowFullCircle.size(); i++) {

            if (listStepShowFullCircle.get(i).getFullLoaded()) {
                return true;
            }
        }
        if (force || listStepShowFullCircle.size() == 0) {
            for (int i = 0; i < listStepShowFullRe.size(); i++) {
                if (listStepShowFullRe.get(i).getFullLoaded()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requests a splash full ad at launch when the stored splash mode is at least 1. The installed
     * listener shows the splash from the load callback only if showSplash has not run yet (state
     * still 1), the stored mode is 2 with a stored version code at least the app's, and this
     * launch is a splash launch. Otherwise the loaded ad waits for a later showSplash.
     */
    public void loadSplashAds(final Context fac, final boolean isShowAdsLoading, final AdsListennerSplash cbSplash) {
        int tempShowSplash = ShareBase.getInt(fac, AdsShareKey.ADS_KEY_CF_SPLASH, defaultConfigShowSplash);
        if (tempShowSplash >= 1) {
            statusShowSplash = 1;
            _cbFullLoad = new AdsListennerLoad() {
                @Override
                public void onLoaded() {
                    if ((statusShowSplash == 1) && isShowWhenLoadOk(fac)) {
                        if (mIsTrueTimesShowSplash) {
                            LogUtil.logD("AdsHelper showaplash when loadok");
                            // State 2 stops this listener from showing twice, yet showSplash,
                            // which needs a value below 3, can still proceed.
                            statusShowSplash = 2;
                            if (cbSplash != null) {
                                cbSplash.onStart();
                            }
                            // isShowAdsLoading picks the polling mode: 2 shows the loading dialog
                            // around the show, 1 does not. The inner listener hides any dialog on
                            // every outcome before forwarding.
                            showSplash(fac, isShowAdsLoading ? 2 : 1, new AdsListennerSplash() {
                                @Override
                                public void onStart() {
                                    hideAdsDialog();
                                }

                                @Override
                                public void onClose() {
                                    hideAdsDialog();
                                    if (cbSplash != null) {
                                        cbSplash.onClose();
                                    }
                                }

                                @Override
                                public void onNotShow() {
                                    hideAdsDialog();
                                    if (cbSplash != null) {
                                        cbSplash.onNotShow();
                                    }
                                }
                            });
                        }
                    }
                }

                // A failed load is not reported to cbSplash.
                @Override
                public void onloadFail() {
                }
            };
            loadFull4ThisTurn(true);
        }
    }

    /**
     * Shows a full ad without a caller listener; mListenerShow still receives the events.
     */
    public boolean showFull(Context fac, boolean isSplash, boolean isShowAdsLoading) {
        return showFull(fac, isSplash, isShowAdsLoading, null);
    }

    /**
     * Returns true once a network has been told to show, possibly after the loading-dialog delay.
     * Splash requests skip the level, quota and time-gap checks of checkShowFull, but still use up
     * quota when shown.
     */
    public boolean showFull(Context fac, boolean isSplash, boolean isShowAdsLoading, AdsListennerShow cb) {
        if (!mIsInitAds) {
            if (!checkInitAds()) {
                return false;
            }
        }
        _cbFullShow = null;
        LogUtil.logD("ads helper showFull isSsplash=" + isSplash);
        if (isRemoveAds) {
            return false;
        }
        // The counter only grows, so once it has reached fullNumover every later non-splash
        // request passes this gate.
        if (mIsCheckNumOver) {
            if (!isSplash) {
                deltaloverCountFull++;
                LogUtil.logD("ads helper showfull 1 count4ShowFull = " + deltaloverCountFull + "; numOverShowFull = " + currConfig.fullNumover);
                if (deltaloverCountFull < currConfig.fullNumover) {
                    return false;
                }
            }
        }
        if (idxFullShowCircle >= listStepShowFullCircle.size()) {
            idxFullShowCircle = 0;
        }
        LogUtil.logD("ads helper showFull 2");
        // checkShowFull results: 0 level too low, -1 quota spent, 2 too soon after the last show
        // (a load round starts so an ad is ready later), 1 allowed.
        if (!isSplash) {
            int r = checkShowFull(mLevel);
            if (r == 0) {
                return false;
            } else if (r == -1) {
                return false;
            } else if (r == 2) {
                loadFull4ThisTurn(false);
                return false;
            }
        }
        LogUtil.logD("ads helper showFull 3");
        fullIsloadWhenErr = true;
        // Each show also drives mListenerShow, which informs the splash listener, logs analytics
        // and starts the next full load on close.
        _cbFullShow = new AdsListennerShow() {
            public void onStart() {
                mListenerShow.onStart();
                if (cb != null) {
                    cb.onStart();
                }
            }

            public void onReward(boolean show) {
                mListenerShow.onReward(show);
                if (cb != null) {
                    cb.onReward(show);
                }
            }

            public void onClose() {
                mListenerShow.onClose();
                if (cb != null) {
                    cb.onClose();
                }
            }
        };
        boolean r = showFullCircle(fac, isShowAdsLoading);
        // Nothing is loaded anywhere: the listener is dropped and a load round starts, so a later
        // call can succeed.
        if (!r) {
            _cbFullShow = null;
            loadFull4ThisTurn(false);
        }
        return r;
    }

    /**
     * Lets the next showSplash act again and restarts the poll counter. flagRealShow and mCb are
     * left as they are.
     */
    public void reset() {
        statusShowSplash = 0;
        countWaitSplash = 0;
    }

    /**
     * Decides whether this launch shows a splash. Opens up to the stored threshold never show.
     * After that, every open shows when the stored gap is 1 or less; otherwise a stored countdown
     * picks every gap-th open. Example gap 3: a counter of 0 shows and stores 2, the next two
     * opens store 1 and 0 without showing, and the fourth open shows again.
     */
    private boolean checkTrueTimesToShowSplash(int currTimes) {
        boolean isTrue = false;
        int flagCfgShow = ShareBase.getInt(AppManager.getMapp(), AdsShareKey.APP_KEY_TURN_SHOW_SPLASH, defaultTurnShowSplash);
        if (flagCfgShow <= 0) {
            return isTrue;
        }
        int timesOpenApp = ShareBase.getInt(AppManager.getMapp(), AdsShareKey.ADS_KEY_CF_SHOW_SPLASH_AT_OPEN, defaultConfigShowAtOpen);
        int deltaTimesOpenApp = ShareBase.getInt(AppManager.getMapp(), AdsShareKey.ADS_KEY_CF_DELT_TIMES_SHOW_SPLASH, 1);
        if (currTimes > timesOpenApp) {
            if (deltaTimesOpenApp > 1) {
                // The countdown key includes the gap value, so a new gap starts its own countdown.
                int curIdx = ShareBase.getInt(AppManager.getMapp(), "curr_delt_times_open_app" + deltaTimesOpenApp, 0);
                if (curIdx < 1) {
                    curIdx = deltaTimesOpenApp - 1;
                    isTrue = true;
                } else {
                    curIdx--;
                }
                ShareBase.setInt(AppManager.getMapp(), "curr_delt_times_open_app" + deltaTimesOpenApp, curIdx);
            } else {
                isTrue = true;
            }
        }
        return isTrue;
    }

    /**
     * True only when the stored config version is at least the installed version code and the
     * stored splash mode is exactly 2. Any error while reading package info gives false.
     */
    private boolean isShowWhenLoadOk(Context fac) {
        try {
            int verCode = fac.getPackageManager().getPackageInfo(fac.getPackageName(), 0).versionCode;
            int verCodeCf = ShareBase.getInt(fac, AdsShareKey.APP_KEY_VERSION, defaultConfigVersionCode);
            LogUtil.logD("AdsHelper isShowWhenLoadOk vercurr=" + verCode + ", vercf=" + verCodeCf);
            if (verCodeCf >= verCode) {
                if (ShareBase.getInt(fac, AdsShareKey.ADS_KEY_CF_SPLASH, defaultConfigShowSplash) == 2) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Shows the dialog, runs cb after timeShowAdsLoading and dismisses the dialog after
     * timeHideAdsLoading, both timed from now. The result of showAdsDialog is ignored, so cb runs
     * even without a dialog. new Handler() binds to the calling thread's looper, so this must run
     * on a looper thread such as the main thread.
     */
    private void showAdsWithDialogLoading(final Context fac, final Runnable cb) {
        showAdsDialog(fac);
        new Handler().postDelayed(cb, timeShowAdsLoading);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideAdsDialog();
            }
        }, timeHideAdsLoading);
    }

    /**
     * Starts dialog-backed polling only if the dialog could be shown. Polling begins after
     * timeShowAdsLoading with a fresh counter.
     */
    private void showDialogLoadingSplashAds(final Context fac) {
        boolean canShowDialog = showAdsDialog(fac);
        if (canShowDialog) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    countWaitSplash = 0;
                    checkLoadSplashWithDialog(fac);
                }
            }, timeShowAdsLoading);
        }
    }

    /**
     * Reuses the existing dialog or builds one on the current activity resolved from fac. It is
     * not cancelable, so the back key does not close it and it stays until hideAdsDialog. Returns
     * false if creating or showing it throws.
     */
    private boolean showAdsDialog(Context fac) {
        try {
            if (mAdsDialog == null) {
                mAdsDialog = new Dialog(AppManager.getInstance().getCurrentAct(fac), rStyleDialogLoadingAds);
                mAdsDialog.setContentView(rDialogLoadingAds);
                mAdsDialog.setCancelable(false);
            }
            mAdsDialog.show();
            return true;
        } catch (Exception ex) {
            LogUtil.logE("ads helper showAdsDialog ex=" + ex.getMessage());
            return false;
        }
    }

    /**
     * Dismisses the dialog directly on the main thread; otherwise the dismissal is posted to the
     * current activity's UI thread. The null check repeats inside the posted task because the
     * dialog may be gone by then. Errors, including a missing activity, are only logged.
     */
    private void hideAdsDialog() {
        try {
            boolean isMainThread = false;
            // Looper.isCurrentThread exists from API 23, so older devices compare threads instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isMainThread = Looper.getMainLooper().isCurrentThread();
            } else {
                isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
            }
            if (isMainThread) {
                if (mAdsDialog != null) {
                    mAdsDialog.dismiss();
                    mAdsDialog = null;
                }
            } else {
                Activity act = AppManager.getInstance().getCurrentAct();
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdsDialog != null) {
                            mAdsDialog.dismiss();
                            mAdsDialog = null;
                        }
                    }
                });
            }
        } catch (Exception ex) {
            LogUtil.logE("ads helper hideAdsDialog ex=" + ex.getMessage());
        }
    }

    /**
     * Same polling as checkLoadSplash, but it closes the dialog timeHideAdsLoading (3000 ms) after
     * a successful show, or at once on failure.
     */
    private void checkLoadSplashWithDialog(final Context fac) {
        if (AdsHelper.getInstance().isFull4Show(false)) {
            boolean r = AdsHelper.getInstance().showFull(fac, true, false);
            if (!r) {
                hideAdsDialog();
                return;
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideAdsDialog();
                    }
                }, timeHideAdsLoading);
            }
        } else {
            // Polls every 500 ms without force until getCountWaitSplash polls are spent, then
            // makes one forced check that also accepts RE networks.
            if (countWaitSplash < AdsHelper.getInstance().getCountWaitSplash()) {
                countWaitSplash++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkLoadSplashWithDialog(fac);
                    }
                }, 500);
            } else {
                if (AdsHelper.getInstance().isFull4Show(true)) {
                    boolean r = AdsHelper.getInstance().showFull(fac, true, false);
                    if (!r) {
                        hideAdsDialog();
                        return;
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideAdsDialog();
                            }
                        }, timeHideAdsLoading);
                    }
                } else {
                    hideAdsDialog();
                    return;
                }
            }
        }
    }

    /**
     * Static polling variant that passes mListenerShow as the caller listener and starts the 5000
     * ms start timeout after a successful show. When nothing loads it reports onNotShow to mCb; a
     * failed showFull reports nothing.
     */
    private static void checkLoadSplash(final Context fac) {
        if (AdsHelper.getInstance().isFull4Show(false)) {
            boolean r = AdsHelper.getInstance().showFull(fac, true, false, mListenerShow);
            if (r) {
                flagRealShow = 2;
                checkRealShowSplash(fac);
            }
        } else {
            if (countWaitSplash < AdsHelper.getInstance().getCountWaitSplash()) {
                countWaitSplash++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkLoadSplash(fac);
                    }
                }, 500);
            } else {
                if (AdsHelper.getInstance().isFull4Show(true)) {
                    boolean r = AdsHelper.getInstance().showFull(fac, true, false, mListenerShow);
                    if (r) {
                        flagRealShow = 2;
                        checkRealShowSplash(fac);
                    }
                } else {
                    if (mCb != null) {
                        mCb.onNotShow();
                        mCb = null;
                    }
                }
            }
        }
    }

    /**
     * Polling used by showSplash states 1 and 2. haveSplash marks that some network holds an ad,
     * and the forced check after the wait can still find one. Every outcome reports to mCb except
     * a successful show, which leaves reporting to mListenerShow and the 5000 ms timeout.
     */
    private void checkLoadSplash(final Context fac, final boolean isShowLoadingDialog) {
        boolean haveSplash = false;
        if (AdsHelper.getInstance().isFull4Show(false)) {
            haveSplash = true;

        } else {
            if (countWaitSplash < AdsHelper.getInstance().getCountWaitSplash()) {
                countWaitSplash++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkLoadSplash(fac, isShowLoadingDialog);
                    }
                }, 500);
                return;
            } else {
                if (AdsHelper.getInstance().isFull4Show(true)) {
                    haveSplash = true;
                } else {
                    if (mCb != null) {
                        mCb.onNotShow();
                        mCb = null;
                    }
                }
                // Runs after both forced outcomes, so any dialog closes before the forced show,
                // which may open its own dialog again.
                if (isShowLoadingDialog) {
                    hideAdsDialog();
                }
            }
        }
        if (haveSplash) {
            // Passing isShowLoadingDialog makes showFullCircle delay the show behind the dialog.
            boolean r = AdsHelper.getInstance().showFull(fac, true, isShowLoadingDialog, null);
            if (!r) {
                if (mCb != null) {
                    mCb.onNotShow();
                    mCb = null;
                }
                if (isShowLoadingDialog) {
                    hideAdsDialog();
                }
            } else {
                flagRealShow = 2;
                checkRealShowSplash(fac);
                if (isShowLoadingDialog) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideAdsDialog();
                        }
                    }, timeHideAdsLoading);
                }
            }
        }
    }

    /**
     * flagRealShow 2 means a show was requested but not yet started. mListenerShow.onStart sets
     * it to 0, which turns this 5000 ms timeout into a no-op.
     */
    private static void checkRealShowSplash(Context fac) {
        // Uses the main looper of fac, so unlike the other handlers this one can be started from
        // any thread.
        if (flagRealShow == 2) {
            new Handler(fac.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (flagRealShow == 2) {
                        flagRealShow = 0;
                        if (mCb != null) {
                            mCb.onNotShow();
                            mCb = null;
                        }
                    }
                }
            }, 5000);
        }
    }

    /**
     * Gift version of the full load round. It has no init or removed-ads check, so initAds must
     * already have created the lists, and only the daily gift quota gates it. A gated return
     * clears the previous listener and calls nothing.
     */
    public void loadGift4ThisTurn(AdsListennerLoad cb) {
        LogUtil.logD("ads helper loadGift4ThisTurn 1");
        _cbGiftLoad = null;

        if (countGiftShowOfDay <= 0) {
            LogUtil.logD("ads helper loadGift4ThisTurn over num show of day, to=" + currConfig.giftTotalOfday);
            return;
        }
        LogUtil.logD("ads helper loadGift4ThisTurn load");
        _cbGiftLoad = cb;
        if (listStepShowGiftCircle.size() == 0 && listStepShowGiftRe.size() == 0) {
            initListGift();
        }
        if (idxGiftShowCircle >= listStepShowGiftCircle.size()) {
            idxGiftShowCircle = 0;
        }
        if (listStepShowGiftCircle.size() == 0) {
            stepGiftLoad = 1;
            idxGiftLoad = 0;
            countGiftLoad = listStepShowGiftRe.size();
        } else {
            stepGiftLoad = 0;
            idxGiftLoad = idxGiftShowCircle;
            countGiftLoad = listStepShowGiftCircle.size();
        }
        loadGiftCircle();
    }

    /*
    stepGiftLoad: 0 - circle, 1 - RE
     */
    private void loadGiftCircle() {
        // Same chain as loadFullCircle for gift ads, ending with onloadFail when the circle and RE
        // attempts are spent.
        LogUtil.logD("ads helper loadGiftCircle idx=" + idxGiftLoad);
        if (countGiftLoad > 0) {
            int idx = idxGiftLoad;
            idxGiftLoad++;
            ArrayList<AdsBase> listLoadCurr = null;
            if (stepGiftLoad == 0) {
                listLoadCurr = listStepShowGiftCircle;
                if (idxGiftLoad >= listStepShowGiftCircle.size()) {
                    idxGiftLoad = 0;
                }
            } else {
                listLoadCurr = listStepShowGiftRe;
                if (idxGiftLoad >= listStepShowGiftRe.size()) {
                    idxGiftLoad = 0;
                }
            }
            countGiftLoad--;
            if (countGiftLoad <= 0 && stepGiftLoad == 0) {
                stepGiftLoad = 1;
                idxGiftLoad = 0;
                countGiftLoad = listStepShowGiftRe.size();
            }
            if (listLoadCurr != null && listLoadCurr.size() > idx && (idx >= 0)) {
                listLoadCurr.get(idx).loadGift(new AdsListennerLoad() {
                    @Override
                    public void onLoaded() {
                        if (_cbGiftLoad != null) {
                            _cbGiftLoad.onLoaded();
                            _cbGiftLoad = null;
                        }
                    }

                    @Override
                    public void onloadFail() {
                        loadGiftCircle();
                    }
                });
            } else {
                if (_cbGiftLoad != null) {
                    _cbGiftLoad.onloadFail();
                    _cbGiftLoad = null;
                }
            }
        } else {
            if (_cbGiftLoad != null) {
                _cbGiftLoad.onloadFail();
                _cbGiftLoad = null;
            }
        }
    }

    /**
     * Same rule as isFull4Show, applied to gift ads.
     */
    public boolean isGift4Show(boolean force) {
        LogUtil.logD("ads helper isGift4Show 1");
        for (int i = 0; i < listStepShowGiftCircle.size(); i++) {

            if (listStepShowGiftCircle.get(i).getGiftLoaded()) {
                return true;
            }
        }
        if (force || listStepShowGiftCircle.size() == 0) {
            for (int i = 0; i < listStepShowGiftRe.size(); i++) {
                if (listStepShowGiftRe.get(i).getGiftLoaded()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns -1 when today's gift quota is spent, otherwise 1.
     */
    private int checkShowGift() {
        if (countGiftShowOfDay <= 0) {
            LogUtil.logD("ads helper checkShowgift over num show of day, to=" + currConfig.giftTotalOfday);
            return -1;
        }
        return 1;
    }

    /**
     * Shows a rewarded gift ad in rotation order. When none is loaded it returns false and starts
     * a load round with no listener.
     */
    public boolean showGift(final Activity ac, AdsListennerShow cb) {
        _cbGiftShow = null;
        LogUtil.logD("ads helper showGift");
        if (idxGiftShowCircle >= listStepShowGiftCircle.size()) {
            idxGiftShowCircle = 0;
        }
        LogUtil.logD("ads helper showGift 2");
        int r = checkShowGift();
        if (r == 0) {
            return false;
        } else if (r == -1) {
            return false;
        } else if (r == 2) {
            loadGift4ThisTurn(null);
            return false;
        }
        LogUtil.logD("ads helper showGift 3");
        giftIsloadWhenErr = true;
        _cbGiftShow = new AdsListennerShow() {
            public void onStart() {
                if (cb != null) {
                    cb.onStart();
                }
            }

            public void onReward(boolean show) {
                // The Show_Gift event is logged only when the reward callback reports true.
                if (show) {
                    AdjAnalytic.logEvent(AdjAnalytic.TokenAdjust.Show_Gift, "Showgift", "Showgift");
                }
                if (cb != null) {
                    cb.onReward(show);
                }
            }

            public void onClose() {
                if (cb != null) {
                    cb.onClose();
                }
            }
        };
        boolean haveAd = showGiftCircle(ac);
        if (!haveAd) {
            _cbGiftShow = null;
            loadGift4ThisTurn(null);
        }
        return haveAd;
    }

    /**
     * Scans the circle list at most once, starting at the rotation index, and shows the first
     * loaded network, leaving the index just past it. If none is loaded it falls back to the first
     * loaded RE network. Quota is used up just before the show call.
     */
    private boolean showGiftCircle(final Activity ac) {
        LogUtil.logD("ads helper showGiftCircle idxgiftShowCircle=" + idxGiftShowCircle);
        boolean isShow = false;
        int countNotLoaded = 0;
        while (countNotLoaded < listStepShowGiftCircle.size()) {
            int idxShow = idxGiftShowCircle;
            idxGiftShowCircle++;
            if (idxGiftShowCircle >= listStepShowGiftCircle.size()) {
                idxGiftShowCircle = 0;
            }
            if (!listStepShowGiftCircle.get(idxShow).getGiftLoaded()) {
                if (giftIsloadWhenErr) {
                    giftIsloadWhenErr = false;
                    listStepShowGiftCircle.get(idxShow).loadGift(null);
                }
                countNotLoaded++;
            } else {
                isShow = true;
                subCountShowGift();
                listStepShowGiftCircle.get(idxShow).showGift(ac, _cbGiftShow);
                tGiftShow = System.currentTimeMillis();
                break;
            }
        }
        if (!isShow) {
            for (int i = 0; i < listStepShowGiftRe.size(); i++) {
                if (listStepShowGiftRe.get(i).getGiftLoaded()) {
                    isShow = true;
                    subCountShowGift();
                    listStepShowGiftRe.get(i).showGift(ac, _cbGiftShow);
                    tGiftShow = System.currentTimeMillis();
                    break;
                }
            }
        }
        return isShow;
    }

    /**
     * Ordered gates for a non-splash full show. The level check comes first, so a low level
     * returns 0 even when the quota is spent. Example: fullDeltatime 30000 and a last show 12000
     * ms ago gives 2.
     */
    private int checkShowFull(int level) {
        if (level < currConfig.fullLevelStart) {
            LogUtil.logD("ads helper checkShowFull lvstart: curr=" + level + ", lvs=" + currConfig.fullLevelStart);
            return 0;
        }
        if (countFullShowOfDay <= 0) {
            LogUtil.logD("ads helper checkShowFull over num show of day, to=" + currConfig.fullTotalOfday);
            return -1;
        }
        long tCurr = System.currentTimeMillis();
        LogUtil.logD("ads helper checkShowFull + d:" + currConfig.fullDeltatime + " dt:" + (tCurr - tFullShow));
        if (tCurr - tFullShow < currConfig.fullDeltatime) {
            return 2;
        }
        return 1;
    }

    /**
     * Static listener shared by every full show. onStart cancels the splash start timeout by
     * clearing flagRealShow and logs show analytics. onClose closes the splash listener and starts
     * a new load round through the private overload, which keeps any pending _cbFullLoad.
     */
    private static AdsListennerShow mListenerShow = new AdsListennerShow() {
        public void onStart() {
            if (mCb != null) {
                mCb.onStart();
            }
            flagRealShow = 0;
            FirbAnalytic.logShowAdsFull(null);
            AdjAnalytic.logEvent(AdjAnalytic.TokenAdjust.Show_Full, "Showfull", "Showfull");
        }

        public void onReward(boolean b) {

        }

        public void onClose() {
            if (mCb != null) {
                mCb.onClose();
                mCb = null;
            }
            AdsHelper.getInstance().loadFull4ThisTurn(false);
        }
    };

    /**
     * Full counterpart of showGiftCircle. Example: circle [A,B,C], index 1, only C loaded: B gets
     * a reload request, C is shown and the index wraps to 0. With the dialog, quota is used up at
     * once, but the show and tFullShow wait for timeShowAdsLoading.
     */
    private boolean showFullCircle(final Context ac, final boolean isShowAdsLoading) {
        LogUtil.logD("ads helper showFullCircle idxFullShowCircle=" + idxFullShowCircle + ", idxFullShow=" + idxFullShowCircle);
        boolean isShow = false;
        int countNotLoaded = 0;
        while (countNotLoaded < listStepShowFullCircle.size()) {
            final int idxShow = idxFullShowCircle;
            idxFullShowCircle++;
            if (idxFullShowCircle >= listStepShowFullCircle.size()) {
                idxFullShowCircle = 0;
            }
            if (!listStepShowFullCircle.get(idxShow).getFullLoaded()) {
                if (fullIsloadWhenErr) {
                    listStepShowFullCircle.get(idxShow).loadFull(false, null);
                }
                countNotLoaded++;
            } else {
                isShow = true;
                subCountShowFull();
                if (isShowAdsLoading) {
                    showAdsWithDialogLoading(ac, new Runnable() {
                        @Override
                        public void run() {
                            listStepShowFullCircle.get(idxShow).showFull(ac, _cbFullShow);
                            tFullShow = System.currentTimeMillis();
                        }
                    });
                } else {
                    listStepShowFullCircle.get(idxShow).showFull(ac, _cbFullShow);
                    tFullShow = System.currentTimeMillis();
                }
                break;
            }
        }
        if (!isShow) {
            for (int i = 0; i < listStepShowFullRe.size(); i++) {
                if (listStepShowFullRe.get(i).getFullLoaded()) {
                    isShow = true;
                    subCountShowFull();
                    if (isShowAdsLoading) {
                        final int idxFinal = i;
                        showAdsWithDialogLoading(ac, new Runnable() {
                            @Override
                            public void run() {
                                listStepShowFullRe.get(idxFinal).showFull(ac, _cbFullShow);
                                tFullShow = System.currentTimeMillis();
                            }
                        });
                    } else {
                        listStepShowFullRe.get(i).showFull(ac, _cbFullShow);
                        tFullShow = System.currentTimeMillis();
                    }
                    break;
                }
            }
        }
        // When no ad was found, any loading dialog left open by the caller is closed here.
        if (!isShow) {
            if (isShowAdsLoading) {
                hideAdsDialog();
            }
        }
        return isShow;
    }

    /**
     * State 2: polls and shows with the loading dialog, with no listener.
     */
    public void showSplashWithDialog(Context fac) {
        showSplash(fac, 2, null);
    }

    /**
     * State 1: polls without the dialog and reports to callback.
     */
    public void showSplashWaitCheck(Context fac, AdsListennerSplash callback) {
        showSplash(fac, 1, callback);
    }

    /**
     * Entry point for the launch splash: state 0 shows at once without waiting, 1 polls, 2 polls
     * and shows with the loading dialog. It acts only while statusShowSplash is below 3. Repeat
     * calls, disabled splash, non-splash launches and unknown states answer with onClose.
     */
    public void showSplash(Context fac, int state, AdsListennerSplash cb) {
        if (fac == null) {
            fac = AppManager.getInstance().getCurrentAct();
            if (fac == null) {
                return;
            }
        }
        int tempShowSplash = ShareBase.getInt(fac, AdsShareKey.ADS_KEY_CF_SPLASH, defaultConfigShowSplash);
        mCb = cb;
        // Resetting to 0 means an older pending timeout finds 0 and stays silent, unless this call
        // requests a show again.
        flagRealShow = 0;
        if (!mIsTrueTimesShowSplash) {
            LogUtil.logD("AdsHelper not show because not true time show");
            if (mCb != null) {
                mCb.onClose();
                mCb = null;
            }
            return;
        } else {
            if (tempShowSplash >= 1) {
                if (statusShowSplash < 3) {
                    LogUtil.logD("AdsHelper show splash");
                    statusShowSplash = 3;
                    mCb = cb;
                    if (state == 0) {
                        // State 0 does no polling: if nothing is loaded right now, the listener is
                        // closed.
                        boolean r = AdsHelper.getInstance().showFull(fac, true, false, null);
                        if (!r) {
                            if (mCb != null) {
                                mCb.onClose();
                                mCb = null;
                            }
                        }
                    } else if (state == 1) {
                        checkLoadSplash(fac, false);
                    } else if (state == 2) {
                        checkLoadSplash(fac, true);
                    } else {
                        LogUtil.logD("AdsHelper not show because stateshow not match");
                        if (mCb != null) {
                            mCb.onClose();
                            mCb = null;
                        }
                    }
                } else {
                    LogUtil.logD("AdsHelper show splash not show");
                    if (mCb != null) {
                        mCb.onClose();
                        mCb = null;
                    }
                }
            } else {
                LogUtil.logD("AdsHelper not allow show splash");
                // A disabled splash is also marked as handled, so later calls close at once until
                // reset.
                statusShowSplash = 3;
                if (mCb != null) {
                    mCb.onClose();
                    mCb = null;
                }
            }
        }
    }
}
