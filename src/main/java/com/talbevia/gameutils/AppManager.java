package com.talbevia.gameutils;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the game's current activity and the application context. The game's activity hands itself
 * in through setCurrentAct before it starts the ad library.
 */
public class AppManager {
    private static AppManager mInstance;
    private static Context mApp;
    private Activity mCurrentAct;
    public boolean mIsShowAdsIron = false;

    public static AppManager getInstance() {
        if (mInstance == null)
            mInstance = new AppManager();
        return mInstance;
    }

    public static Context getMapp() {
        return mApp;
    }

    public void setCurrentAct(Activity activity) {
        mCurrentAct = activity;
        mApp = activity.getApplicationContext();
    }

    public Activity getCurrentAct() {
        return mCurrentAct;
    }

    /**
     * The given context when it is an activity, else the current one.
     */
    public Activity getCurrentAct(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }
        return mCurrentAct;
    }
}
