package org.cocos2dx.cpp;

import static com.talbevia.gameutils.TestSupport.idleUntilLogged;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the game's activity under Robolectric and prints the library's log lines
 * (`mvn -q test -Dtest=GameStart`). Its name keeps it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(AppActivity.class).setup();
        idleUntilLogged("AdmobHelper", "onInitialized");
        idleUntilLogged("AdmobHelper", "onBannerLoaded true");
        idleUntilLogged("AdmobHelper", "onInterstitialLoaded 0 true");
        idleUntilLogged("AdmobHelper", "onRewardedLoaded 0 true");
    }
}
