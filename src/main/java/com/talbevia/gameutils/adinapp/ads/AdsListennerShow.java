/*
 * Show callbacks: onStart on open, and onReward before onClose for rewarded ads.
 */
package com.talbevia.gameutils.adinapp.ads;

public interface AdsListennerShow {
    public void onStart();
    public void onClose();
    public void onReward(boolean isReward);
}
