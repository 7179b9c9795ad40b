package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's InterstitialAd: it never loads an ad, so isLoaded() is always false.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
