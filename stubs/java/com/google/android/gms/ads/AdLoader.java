/*
 * Stand-in for the Google Mobile Ads SDK's AdLoader (see MobileAds): only its Builder, which the
 * app creates and loads nothing with.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdLoader {

    public static class Builder {
        public Builder(Context context, String adUnitId) {
        }
    }
}
