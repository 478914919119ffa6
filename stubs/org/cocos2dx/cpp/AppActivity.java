/*
 * Stand-in for the game's Cocos2d-x activity (the host's class, not rebuilt here). It does the
 * game's part and no more: hands itself to AppManager, starts the ad library, the ad bridge and
 * the store, and forwards pause and resume.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.obralix.admob.AdmobManager;
import com.obralix.iap.BillingManager;
import com.talbevia.gameutils.AppManager;
import com.talbevia.gameutils.adinapp.ads.AdsHelper;

import java.util.Arrays;

public class AppActivity extends Activity {
    public AdmobManager admobManager;
    public BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);

        AppManager.getInstance().setCurrentAct(this);
        AdsHelper.getInstance().increaseOpen(this);
        AdsHelper.getInstance().initAds(this);

        admobManager = new AdmobManager(this, frameLayout);
        // The game passes its licence key here; none is shipped, so no purchase passes the check.
        billingManager = new BillingManager(this, "", Arrays.asList("coins_100-0", "remove_ads-1"));

        admobManager.initBanner("banner");
        admobManager.initInterstitials(new String[]{"full"});
        admobManager.initRewardeds(new String[]{"gift"});
    }

    @Override
    protected void onPause() {
        super.onPause();
        admobManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        admobManager.resume();
        billingManager.resume();
    }
}
