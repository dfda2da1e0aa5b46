/*
 * Stand-in for the ad SDK's interstitial, which is not rebuilt here: it never has an ad loaded,
 * so it never shows one.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Ignores the request and never calls the listener, whereas the SDK loads an ad and then
     * reports onAdLoaded or onAdFailedToLoad.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void setAdListener(AdListener adListener) {
    }
}
