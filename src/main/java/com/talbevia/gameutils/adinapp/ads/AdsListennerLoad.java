/*
 * A load callback pair: onLoaded on success, onloadFail on failure.
 */
package com.talbevia.gameutils.adinapp.ads;

public interface AdsListennerLoad {
    public void onLoaded();
    public void onloadFail();
}
