package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's AdListener: never called, since no ad is ever loaded or shown.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
