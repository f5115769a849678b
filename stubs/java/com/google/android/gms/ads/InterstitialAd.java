/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (see MobileAds). No ad ever fills:
 * isLoaded() stays false, so every tap goes through. Only a test's own call to setTestFill(true)
 * lets loadAd mark it loaded; show() uses the ad up.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private static boolean testFill = false;

    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Never throws; the SDK does without an ad unit id.
     */
    public void loadAd(AdRequest adRequest) {
        loaded = testFill;
    }

    public void show() {
        loaded = false;
    }
}
