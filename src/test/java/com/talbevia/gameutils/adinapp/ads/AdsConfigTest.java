/*
 * Checks AdsConfig's parsing and storage. cfAdsInapp takes sections split by ";", each named full,
 * gift or bn, with fields split by "&" as key:value. Each value is stored under a
 * key_ad_game_save_N preference, and delays are stored in milliseconds. A step value
 * "cir:list#re:list" orders the ad networks. addAdsIdInapp stores ad unit ids for each network,
 * and getAid later picks one by network index and ad type. The parser keeps the entries it can
 * read and falls back to defaults for the rest, and a bad number aborts the parse part way.
 */
package com.talbevia.gameutils.adinapp.ads;

import static com.talbevia.gameutils.TestSupport.idleUntil;
import static com.talbevia.gameutils.TestSupport.idleUntilLogged;
import static com.talbevia.gameutils.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import com.talbevia.gameutils.TestSupport;
import com.talbevia.gameutils.sharepre.ShareBase;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsConfigTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshAds();
    }

    @Test
    public void remoteConfigIsSavedAndRebuildsWaterfalls() {
        AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
        idleUntilLogged("AdmobHelper", "onBannerLoaded true");

        // Traced: full gives to 5 to key 12, lv 2 to 13, ov 3 to 14, del 60 to 15 as 60000 ms, and
        // its step to 23. gift gives to 7 to 20, del 30 to 21 as 30000, and its step to 24. bn's
        // step goes to 22.
        AdsConfig.cfAdsInapp(ctx, "full:to:5&lv:2&ov:3&del:60&step:cir:1#re:0;gift:to:7&del:30&step:cir:0;bn:cir:1#re:0");

        assertEquals(5, ShareBase.getInt(ctx, "key_ad_game_save_12", -1));
        assertEquals(2, ShareBase.getInt(ctx, "key_ad_game_save_13", -1));
        assertEquals(3, ShareBase.getInt(ctx, "key_ad_game_save_14", -1));
        assertEquals(60000, ShareBase.getInt(ctx, "key_ad_game_save_15", -1));
        assertEquals("cir:1#re:0", ShareBase.getString(ctx, "key_ad_game_save_23", ""));
        assertEquals(7, ShareBase.getInt(ctx, "key_ad_game_save_20", -1));
        assertEquals(30000, ShareBase.getInt(ctx, "key_ad_game_save_21", -1));
        // gift's step gave only cir:0, so the stored string takes the default re list 4,0.
        assertEquals("cir:0#re:4,0", ShareBase.getString(ctx, "key_ad_game_save_24", ""));
        assertEquals("cir:1#re:0", ShareBase.getString(ctx, "key_ad_game_save_22", ""));

        // The banner waterfall now starts with Audience Network (1).
        FrameLayout parent = new FrameLayout(act);
        AdsHelper.getInstance().showBanner(act, parent, 1);
        idleUntil(() -> parent.getChildCount() == 1);
        // An Audience Network AdView as the only child shows that network 1 was tried first.
        assertTrue(parent.getChildAt(0) instanceof com.facebook.ads.AdView);
    }

    @Test
    public void storedIdsArePickedPerNetworkAndType() {
        // Traced: gg gets b bannerA and f fullA; fb gets f fbFull and g fbGift; u and ir each get
        // one a id.
        AdsConfig.addAdsIdInapp(ctx, "gg:b:bannerA&f:fullA#fb:f:fbFull&g:fbGift#u:a:unityGame#ir:a:ironKey");
        AdsFb fb = new AdsFb(ctx);

        assertEquals("bannerA", fb.getAid(0, 1));
        assertEquals("fullA", fb.getAid(0, 2));
        // Network indices are 0 gg, 1 fb, 2 unity, 3 ir; types are 1 banner, 2 full, 3 gift, 0 app
        // id. gg has no gift id, and index 4 names no network, so both give an empty string.
        assertEquals("", fb.getAid(0, 3));
        assertEquals("fbFull", fb.getAid(1, 2));
        assertEquals("fbGift", fb.getAid(1, 3));
        assertEquals("unityGame", fb.getAid(2, 0));
        assertEquals("ironKey", fb.getAid(3, 0));
        assertEquals("", fb.getAid(4, 0));
    }

    @Test
    public void unityAndIronSourceStartWithTheirOwnIds() {
        AdsConfig.addAdsIdInapp(ctx, "u:a:unityGame#ir:a:ironKey");
        Robolectric.buildActivity(AppActivity.class).setup();
        // IronSource is initialised with the stored key, and Unity logs the stored id it read.
        idleUntilLogged("IronSource", "init appKey=ironKey");
        assertTrue(logged("gameutils", "ads unity getAid =unityGame"));
    }

    @Test
    public void stepConfigParserRules() {
        ShareBase.setString(ctx, "key_ad_game_save_22", "re:2");
        ShareBase.setString(ctx, "key_ad_game_save_23", "cir:x,1, 3");
        ShareBase.setString(ctx, "key_ad_game_save_24", "junk");
        AdsConfig config = new AdsConfig(ctx);

        // bn has no cir part, so its circle list is empty while re keeps 2.
        assertEquals(List.of(), config.bnStepShowCircle);
        assertEquals(List.of(2), config.bnStepShowRe);
        // Entries that are not plain integers, here x and the space-led 3, are dropped, which
        // leaves only 1.
        assertEquals(List.of(1), config.fullStepShowCircle);
        assertEquals(List.of(4), config.giftStepShowCircle);
        // The unreadable gift step falls back to circle 4 and re 4,0.
        assertEquals(List.of(4, 0), config.giftStepShowRe);

        config.parConfigBN("cir:0,3");
        config.saveBNConfig();
        // Only the circle list was replaced; saving writes the new cir together with the re kept
        // from before.
        assertEquals("cir:0,3#re:2", ShareBase.getString(ctx, "key_ad_game_save_22", ""));

        assertThrows(NumberFormatException.class, () -> config.parConfigFull("to:9&del:x&lv:4"));
        // Fields are applied in order, so to:9 is set before del:x throws and lv:4 is never
        // reached, which leaves the level start at 0.
        assertEquals(9, config.fullTotalOfday);
        assertEquals(0, config.fullLevelStart);
    }
}
