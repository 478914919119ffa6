package com.talbevia.gameutils.adinapp.ads;

import static com.talbevia.gameutils.TestSupport.idleUntilLogged;
import static com.talbevia.gameutils.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbevia.gameutils.TestSupport;
import com.talbevia.gameutils.sharepre.ShareBase;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AdsHelperTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshAds();
    }

    @Test
    public void gameStartBuildsProvidersAndResetsQuotaOnNewDay() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        ShareBase.setInt(ctx, "key_ad_game_save_27", today == 1 ? 2 : today - 1);
        ShareBase.setInt(ctx, "key_ad_game_save_25", 0);
        ShareBase.setInt(ctx, "key_ad_game_save_26", 0);

        AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
        idleUntilLogged("AdmobHelper", "onInterstitialLoaded 0 true");

        assertEquals(today, ShareBase.getInt(ctx, "key_ad_game_save_27", -1));
        assertEquals(200, ShareBase.getInt(ctx, "key_ad_game_save_25", -1));
        assertEquals(200, ShareBase.getInt(ctx, "key_ad_game_save_26", -1));
        assertTrue(logged("gameutils", "ads iron start init"));
        assertTrue(logged("gameutils", "ads unity getAid =3808843"));
    }
}
