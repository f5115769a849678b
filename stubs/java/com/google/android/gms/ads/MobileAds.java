/*
 * Stand-in for the Google Mobile Ads SDK, which no registry serves here: an ad service is not
 * rebuilt, so this only lets the app's calls run. Nothing is contacted and no ad ever fills.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
