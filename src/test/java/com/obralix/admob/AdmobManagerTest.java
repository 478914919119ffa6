/*
 * Drives the game activity's AdmobManager bridge under Robolectric and checks what it reports
 * through AdmobHelper log lines. Starting AppActivity initialises the ad library and forwards
 * lifecycle calls to IronSource. The banner is inflated into banner_layout_view inside the
 * manager's ad parent and can be hidden and shown. Interstitial and rewarded slots each report
 * loaded, closed and earned state by slot index. Every test begins from freshAds, so static ad
 * state and network fill flags never carry over from an earlier test.
 */
package com.obralix.admob;

import static com.talbevia.gameutils.TestSupport.idleUntilLogged;
import static com.talbevia.gameutils.TestSupport.logged;
import static com.talbevia.gameutils.TestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.supermatino.run.adventure.R;
import com.talbevia.gameutils.TestSupport;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdmobManagerTest {
    /**
     * The ad singleton and the fill flags are static, so each test resets them before the activity
     * is built.
     */
    @Before
    public void setUp() {
        TestSupport.freshAds();
    }

    @Test
    public void bridgeStartInitialisesAndForwardsLifecycle() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // Initialisation finishes asynchronously, so the main looper is run until the
        // onInitialized line appears.
        idleUntilLogged("AdmobHelper", "onInitialized");
        assertTrue(logged("IronSource", "onResume"));

        AdmobManager manager = controller.get().admobManager;
        manager.setTestDeviceIds(new String[]{"device-1"});
        // The ids given to the bridge reach the MobileAds request configuration unchanged.
        assertEquals(List.of("device-1"), MobileAds.getRequestConfiguration().getTestDeviceIds());

        controller.pause();
        assertTrue(logged("IronSource", "onPause"));
    }

    @Test
    public void bridgeBannerIsInflatedIntoGameFrameAndToggles() {
        AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
        idleUntilLogged("AdmobHelper", "onBannerLoaded true");

        ViewGroup bannerParent = act.findViewById(R.id.banner_layout_view);
        // The banner layout sits two levels below mAdParent, so it was inflated into the game's
        // frame with one wrapper view in between.
        assertSame(act.admobManager.mAdParent, ((View) bannerParent.getParent()).getParent());
        assertTrue(bannerParent.getChildAt(0) instanceof IronSourceBannerLayout);

        act.admobManager.hideBanner();
        assertEquals(View.GONE, bannerParent.getVisibility());
        act.admobManager.showBanner();
        assertEquals(View.VISIBLE, bannerParent.getVisibility());
    }

    @Test
    public void bridgeInterstitialsReportBySlot() {
        AppActivity act = startGame();
        // With two ids, slot 1 reports not loaded straight away; this is checked without running
        // the looper.
        act.admobManager.initInterstitials(new String[]{"a", "b"});
        assertTrue(logged("AdmobHelper", "onInterstitialLoaded 1 false"));

        act.admobManager.showInterstitial(0);
        idleUntilLogged("AdmobHelper", "onInterstitialClosed 0");
    }

    @Test
    public void bridgeSlotsReportNotLoadedWhenNoNetworkFillsAndShowsCloseAtOnce() {
        // With both flags off, no network fills, so slot 0 of each kind reports not loaded.
        MobileAds.fill = false;
        IronSource.fill = false;
        AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
        idleUntilLogged("AdmobHelper", "onInterstitialLoaded 0 false");
        idleUntilLogged("AdmobHelper", "onRewardedLoaded 0 false");

        act.admobManager.showInterstitial(0);
        // Showing a slot with nothing loaded reports closed at once, and for rewarded the trailing
        // 0 means no reward was earned.
        assertTrue(logged("AdmobHelper", "onInterstitialClosed 0"));
        act.admobManager.showRewarded(0);
        assertTrue(logged("AdmobHelper", "onRewardedClosed 0 0"));
    }

    @Test
    public void bridgeRewardedReportsBySlotWhenEarned() {
        AppActivity act = startGame();
        act.admobManager.initRewardeds(new String[]{"a", "b"});
        assertTrue(logged("AdmobHelper", "onRewardedLoaded 1 false"));

        act.admobManager.showRewarded(0);
        // The trailing 1 marks the reward as earned, unlike the 0 reported when nothing was shown.
        idleUntilLogged("AdmobHelper", "onRewardedClosed 0 1");
    }
}
