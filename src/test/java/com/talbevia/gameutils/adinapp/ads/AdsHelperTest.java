/*
 * Checks AdsHelper and its network providers end to end under Robolectric. Daily quotas live in
 * preferences: key 25 is interstitials left today, 26 is rewarded ads left, and 27 is the day of
 * year they were last reset, with a daily total of 200. Listener recorders append start, close,
 * reward, notshow, loaded and fail to one events list, so order and count can be checked. Show
 * analytics are counted from the Firebase and Adjust log lines. The tests cover quota reset and
 * limits, the level and delay gates, the banner waterfall and the reused one-time banner,
 * interstitial, rewarded and splash showing, the splash open-count rule, immediate load answers,
 * and provider failure paths.
 */
package com.talbevia.gameutils.adinapp.ads;

import static com.talbevia.gameutils.TestSupport.countLogged;
import static com.talbevia.gameutils.TestSupport.idleUntil;
import static com.talbevia.gameutils.TestSupport.idleUntilLogged;
import static com.talbevia.gameutils.TestSupport.logged;
import static com.talbevia.gameutils.TestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.supermatino.run.adventure.R;
import com.talbevia.gameutils.AppManager;
import com.talbevia.gameutils.TestSupport;
import com.talbevia.gameutils.sharepre.ShareBase;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsHelperTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The day of year is read the same way that key 27 is compared, so setting 27 to today marks
     * the quota as already reset today.
     */
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    /**
     * All recorders write to this one list, so its order shows the order of the callbacks across
     * the listeners.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.freshAds();
    }

    private AdsListennerShow showRecorder() {
        return new AdsListennerShow() {
            public void onStart() {
                events.add("start");
            }

            public void onClose() {
                events.add("close");
            }

            public void onReward(boolean isReward) {
                events.add("reward " + isReward);
            }
        };
    }

    private AdsListennerSplash splashRecorder() {
        return new AdsListennerSplash() {
            public void onStart() {
                events.add("start");
            }

            public void onClose() {
                events.add("close");
            }

            public void onNotShow() {
                events.add("notshow");
            }
        };
    }

    /** Each full-screen show sends one event to each of Firebase and Adjust. */
    private void assertShowFullEvents(long shows) {
        // The Firebase event is logged with null params, and the Adjust event carries the Showfull
        // pair; one show adds exactly one of each line.
        assertEquals(shows, countLogged("FirebaseAnalytics", "logEvent show_ads_full null"));
        assertEquals(shows, countLogged("Adjust", "trackEvent YOUR_ADJUST_FULL_TOKEN {Showfull=Showfull}"));
    }

    @Test
    public void gameStartBuildsProvidersAndResetsQuotaOnNewDay() {
        // Yesterday's day, or 2 when today is day 1, so the stored day always differs from today.
        ShareBase.setInt(ctx, "key_ad_game_save_27", today == 1 ? 2 : today - 1);
        ShareBase.setInt(ctx, "key_ad_game_save_25", 0);
        ShareBase.setInt(ctx, "key_ad_game_save_26", 0);

        startGame();

        assertEquals(today, ShareBase.getInt(ctx, "key_ad_game_save_27", -1));
        // A new day refills both quotas to the daily total of 200 and records today.
        assertEquals(200, ShareBase.getInt(ctx, "key_ad_game_save_25", -1));
        assertEquals(200, ShareBase.getInt(ctx, "key_ad_game_save_26", -1));
        // The Unity id and the IronSource key logged here are the defaults, since no id was stored
        // for either network.
        assertTrue(logged("gameutils", "ads unity getAid =3808843"));
        assertTrue(logged("IronSource", "init appKey=YOUR_IRONSOURCE_APP_KEY"));
        assertTrue(com.facebook.ads.AudienceNetworkAds.isInitialized(ctx));
    }

    @Test
    public void quotaUsedUpTodayStaysUsedUp() {
        ShareBase.setInt(ctx, "key_ad_game_save_27", today);
        ShareBase.setInt(ctx, "key_ad_game_save_25", 0);
        AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
        idleUntilLogged("AdmobHelper", "onRewardedLoaded 0 true");

        // The quota is already 0 for today, so showFull refuses and the count stays at 0 rather
        // than going negative.
        assertFalse(AdsHelper.getInstance().showFull(act, false, false));
        assertEquals(0, ShareBase.getInt(ctx, "key_ad_game_save_25", -1));
    }

    @Test
    public void bannerWaterfallSkipsNetworkWithNoFillAndHideHidesParent() {
        IronSource.fill = false;
        AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
        idleUntilLogged("AdmobHelper", "onBannerLoaded true");

        ViewGroup parent = act.findViewById(R.id.banner_layout_view);
        // IronSource does not fill, so the waterfall falls through and AdMob's AdView becomes the
        // only child.
        assertEquals(1, parent.getChildCount());
        assertTrue(parent.getChildAt(0) instanceof AdView);

        AdsHelper.getInstance().hideBanner();
        // Hiding affects the parent container itself, not only the banner view.
        assertEquals(View.GONE, parent.getVisibility());
    }

    @Test
    public void oneTimeBannerLoadsIntoContainerAndReusesCachedBanner() {
        AppActivity act = startGame();
        IronSource.fill = false;
        FrameLayout first = new FrameLayout(act);
        first.setId(77);
        AdsHelper.getInstance().showBannerOneTimes(act, first, null);
        idleUntil(() -> first.getChildCount() == 1);
        View banner = first.getChildAt(0);
        assertTrue(banner instanceof AdView);

        FrameLayout second = new FrameLayout(act);
        // This second container has the same id, 77, as the first.
        second.setId(77);
        AdsHelper.getInstance().showBannerOneTimes(act, second, null);
        idleUntil(() -> second.getChildCount() == 1);
        assertSame(banner, second.getChildAt(0));
        // The cached banner view is moved into the second container, not loaded again, which
        // leaves the first container empty.
        assertEquals(0, first.getChildCount());
    }

    @Test
    public void interstitialShowsAfterLoadingDialogAndReportsAnalytics() {
        AppActivity act = startGame();
        assertTrue(AdsHelper.getInstance().isFull4Show(true));

        assertTrue(AdsHelper.getInstance().showFull(act, false, true, showRecorder()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With these arguments a loading dialog opens first and no callback fires until the clock
        // moves.
        assertTrue(dialog.isShowing());
        assertTrue(events.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(List.of("start", "close"), events);
        assertShowFullEvents(1);
        // The ad shows within 2 s, and one show takes the quota from 200 to 199.
        assertEquals(199, ShareBase.getInt(ctx, "key_ad_game_save_25", -1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The dialog is gone by 3 s, after the ad has already closed.
        assertFalse(dialog.isShowing());
        // The interstitial reloads after being shown and becomes ready again.
        idleUntil(() -> AdsHelper.getInstance().isFull4Show(true));
    }

    @Test
    public void interstitialGates() {
        ShareBase.setInt(ctx, "key_ad_game_save_27", today);
        // Today's quota is 2, so two shows use it up.
        ShareBase.setInt(ctx, "key_ad_game_save_25", 2);
        AppActivity act = startGame();
        AdsHelper ads = AdsHelper.getInstance();

        AdsConfig.cfAdsInapp(ctx, "full:lv:2000");
        assertFalse(ads.showFull(act, false, false));
        // The level gate blocks the show: the current level 1000 is below the configured start of
        // 2000.
        assertTrue(logged("gameutils", "ads helper checkShowFull lvstart: curr=1000, lvs=2000"));

        AdsConfig.cfAdsInapp(ctx, "full:lv:0&del:60");
        assertTrue(ads.showFull(act, false, false));
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(() -> ads.isFull4Show(true));
        assertShowFullEvents(1);
        // A 60 s delay blocks the next show right after one has been shown.
        assertFalse(ads.showFull(act, false, false));

        AdsConfig.cfAdsInapp(ctx, "full:del:0");
        assertTrue(ads.showFull(act, false, false));
        // The second show took the quota from 1 to 0, so the reload after it already logs the
        // quota as spent.
        idleUntil(() -> logged("gameutils", "ads helper loadFull4ThisTurn over num show of day, to=200"));
        assertFalse(ads.showFull(act, false, false));
        assertTrue(logged("gameutils", "ads helper checkShowFull over num show of day, to=200"));
    }

    @Test
    public void rewardedShowEarnsRewardWithEventWhileQuotaLasts() {
        ShareBase.setInt(ctx, "key_ad_game_save_27", today);
        ShareBase.setInt(ctx, "key_ad_game_save_26", 1);
        AppActivity act = startGame();
        AdsHelper ads = AdsHelper.getInstance();
        // Rewarded readiness is waited for separately, because it can come after startGame's wait.
        idleUntil(() -> ads.isGift4Show(false));

        assertTrue(ads.showGift(act, showRecorder()));
        idleUntil(() -> events.contains("close"));
        // The reward arrives between start and close, and a rewarded show sends the gift token to
        // Adjust.
        assertEquals(List.of("start", "reward true", "close"), events);
        assertTrue(logged("Adjust", "trackEvent YOUR_ADJUST_GIFT_TOKEN {Showgift=Showgift}"));

        idleUntil(() -> ads.isGift4Show(false));
        // The only rewarded show left today was used, so the next one is refused with the
        // over-quota log.
        assertFalse(ads.showGift(act, showRecorder()));
        assertTrue(logged("gameutils", "ads helper checkShowgift over num show of day, to=200"));
    }

    @Test
    public void splashShowsOnceUntilReset() {
        // Key 3 is set to 1 in every splash test here.
        ShareBase.setInt(ctx, "key_ad_game_save_3", 1);
        AppActivity act = startGame();
        AdsHelper ads = AdsHelper.getInstance();

        ads.showSplash(act, 0, splashRecorder());
        idleUntil(() -> events.contains("close"));
        assertEquals(List.of("start", "close"), events);
        assertShowFullEvents(1);

        events.clear();
        idleUntil(() -> ads.isFull4Show(true));
        ads.showSplash(act, 0, splashRecorder());
        shadowOf(Looper.getMainLooper()).idle();
        // A second splash after one has been shown only closes: no start event and no new
        // analytics.
        assertEquals(List.of("close"), events);
        assertShowFullEvents(1);

        events.clear();
        // reset clears the shown-once state, so a waiting splash can show again.
        ads.reset();
        ads.showSplashWaitCheck(act, splashRecorder());
        idleUntil(() -> events.contains("close"));
        assertEquals(List.of("start", "close"), events);
        assertShowFullEvents(2);
    }

    @Test
    public void splashLoadShowsOnLoadOnlyInModeTwo() {
        ShareBase.setInt(ctx, "key_ad_game_save_3", 1);
        // With key 2 set to 2, loadSplashAds shows the ad as soon as it loads.
        ShareBase.setInt(ctx, "key_ad_game_save_2", 2);
        AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();

        AdsHelper.getInstance().loadSplashAds(act, false, splashRecorder());
        idleUntil(() -> events.contains("close"));
        assertEquals(List.of("start", "close"), events);
        assertShowFullEvents(1);
    }

    @Test
    public void splashWaitTellsNotShowWhenNothingLoads() {
        ShareBase.setInt(ctx, "key_ad_game_save_3", 1);
        com.google.android.gms.ads.MobileAds.fill = false;
        // Nothing fills, so the splash wait never finds an ad to show.
        IronSource.fill = false;
        AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
        idleUntilLogged("AdmobHelper", "onInterstitialLoaded 0 false");
        AdsHelper ads = AdsHelper.getInstance();

        ads.showSplashWaitCheck(act, splashRecorder());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        // After 4 s the wait is still pending, and nothing has been reported yet.
        assertEquals(List.of(), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // By 5 s the wait gives up and reports notshow, and never reports close.
        assertEquals(List.of("notshow"), events);
    }

    @Test
    public void splashEligibilityCountsDownOpensByStep() {
        AppActivity act = startGame();
        AdsHelper ads = AdsHelper.getInstance();
        ShareBase.setInt(ctx, "key_ad_game_save_18", 0);
        // Key 18 starts at 0 and key 19 is 3, so opens one and four pass the open-count check and
        // the two opens between them do not.
        ShareBase.setInt(ctx, "key_ad_game_save_19", 3);

        List<Boolean> eligible = new ArrayList<>();
        String unknownState = "AdsHelper not show because stateshow not match";
        for (int open = 0; open < 5; open++) {
            // Before the fifth open key 17 is set to 0, and that open then does not pass.
            if (open == 4) ShareBase.setInt(ctx, "key_ad_game_save_17", 0);
            long before = countLogged("gameutils", unknownState);
            events.clear();
            ads.increaseOpen(act);
            // reset before each request keeps the shown-once state from deciding the result.
            ads.reset();
            // Every request closes at once: an unknown state, or an open that may not show one.
            ads.showSplash(act, 9, splashRecorder());
            assertEquals(List.of("close"), events);
            // State 9 matches no known state, so the unknown-state log appears only when an open
            // got past the open-count check.
            eligible.add(countLogged("gameutils", unknownState) > before);
        }
        assertEquals(List.of(true, false, false, true, false), eligible);
    }

    private AdsListennerLoad loadRecorder() {
        return new AdsListennerLoad() {
            public void onLoaded() {
                events.add("loaded");
            }

            public void onloadFail() {
                events.add("fail");
            }
        };
    }

    @Test
    public void loadsTellLoadedAtOnceWhenAnAdIsAlreadyLoaded() {
        AppActivity act = startGame();
        AdsHelper.getInstance().loadFull4ThisTurn(false, loadRecorder());
        idleUntil(() -> events.contains("loaded"));
        // An ad is already loaded, so both of these loads report loaded right away, without the
        // looper being run.
        AdsHelper.getInstance().loadFull4ThisTurn(false, loadRecorder());
        AdsHelper.getInstance().loadGift4ThisTurn(loadRecorder());
        assertEquals(List.of("loaded", "loaded", "loaded"), events);

        events.clear();
        AdsUnity unity = new AdsUnity(act);
        // These listener-less loads run first, so the two loads with listeners after them report
        // loaded at once.
        unity.loadFull(false, null);
        unity.loadGift(null);
        unity.loadFull(false, loadRecorder());
        unity.loadGift(loadRecorder());
        assertEquals(List.of("loaded", "loaded"), events);
    }

    @Test
    public void admobLoadsWithNoActivityFailAndCanStartAgain() throws Exception {
        Field appManager = AppManager.class.getDeclaredField("mInstance");
        appManager.setAccessible(true);
        // Clearing the AppManager singleton by reflection leaves the provider with no current
        // activity to fall back on.
        appManager.set(null, null);
        AdsAdmob admob = new AdsAdmob(Robolectric.setupActivity(Activity.class));
        admob.mActivity = null;

        admob.loadFull(false, loadRecorder());
        admob.loadGift(loadRecorder());
        assertEquals(List.of("fail", "fail"), events);
        // Failing loads also clear both loading flags, so later loads are not blocked.
        assertFalse(admob.isFullLoading || admob.isGiftLoading);
    }

    @Test
    public void ironShowsThatFailStillCloseWithNoReward() {
        AppActivity act = startGame();
        AdsIron iron = new AdsIron(act);
        idleUntil(iron::getGiftLoaded);
        iron.loadFull(false, null);
        idleUntil(iron::getFullLoaded);

        assertTrue(iron.showFull(act, showRecorder()));
        iron.onInterstitialAdShowFailed(new IronSourceError("show failed"));
        assertTrue(iron.showGift(act, showRecorder()));
        iron.onRewardedVideoAdShowFailed(new IronSourceError("show failed"));
        // A failed interstitial show still closes, and a failed rewarded show reports reward false
        // before it closes.
        assertEquals(List.of("close", "reward false", "close"), events);
    }

    @Test
    public void sameBannerSizeKeepsLoadedBannerAndOneTimeBannerIsReused() {
        AppActivity act = startGame();
        AdsIron iron = new AdsIron(act);
        idleUntil(iron::getGiftLoaded);
        for (AdsBase provider : List.<AdsBase>of(new AdsFb(act), iron)) {
            provider.setAdSize(AdSize.BANNER);
            provider.loadBanner(act, 1, null);
            idleUntil(() -> provider.isBannerLoaded);
            provider.setAdSize(AdSize.BANNER);
            // Setting the same size again keeps the loaded banner, for both AdsFb and AdsIron.
            assertTrue(provider.isBannerLoaded);
        }

        FrameLayout container = new FrameLayout(act);
        iron.loadBannerOneTimes(act, AdSize.BANNER, container, loadRecorder());
        idleUntil(() -> events.contains("loaded"));
        View cached = iron.getBannerViewOneTimes();
        iron.loadBannerOneTimes(act, AdSize.BANNER, container, loadRecorder());
        // The second one-time load answers loaded at once, without the looper being run, and
        // returns the same cached view.
        assertEquals(List.of("loaded", "loaded"), events);
        assertSame(cached, iron.getBannerViewOneTimes());
    }
}
