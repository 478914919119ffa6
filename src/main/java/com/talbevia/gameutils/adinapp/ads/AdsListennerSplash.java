/*
 * Three no-argument callbacks for a splash ad: start, close and not shown.
 */
package com.talbevia.gameutils.adinapp.ads;

public interface AdsListennerSplash {
    public void onStart();
    public void onClose();
    public void onNotShow();
}
