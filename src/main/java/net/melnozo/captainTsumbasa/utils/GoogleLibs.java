/*
 * Sets up Google Mobile Ads from resource values and hands out ad objects to screens. The
 * constructor reads the app, banner, interstitial and native unit ids plus a random-draw range. It
 * initializes MobileAds and builds one AdRequest, with a test device added when the adtest flag is
 * set. That request is shared by the banner views, the interstitial and callers of adRequest().
 * Interstitials load in the background and are shown only when a random draw hits a configured
 * value.
 */
package net.melnozo.captainTsumbasa.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import net.melnozo.captainTsumbasa.R;

public class GoogleLibs {
    private final Context context;
    private final String bannerID;

    /**
     * adStart and adFinish bound the value drawn in showInterstitial, and adSelected is the value
     * that lets an ad show.
     */
    private final int adStart;
    private final int adFinish;
    private final int adSelected;

    private final AdLoader.Builder builder;
    private final AdRequest adRequest;

    private final AdView adView;
    private final InterstitialAd interstitialAd;
    private final GlobalUtils globalUtils;

    public GoogleLibs(Context context) {
        this.context = context;
        Resources res = context.getResources();

        globalUtils = new GlobalUtils(context);

        String appId = res.getString(R.string.app_id);
        bannerID        = res.getString(R.string.banner_id);
        String interstitialID = res.getString(R.string.interstitial_id);
        String nativeId = res.getString(R.string.native_id);

        // When adtest is true, every request made by this instance carries the adtest_id test
        // device.
        boolean adtest = res.getBoolean(R.bool.adtest);
        String adtestId        = res.getString(R.string.adtest_id);

        adStart = res.getInteger(R.integer.ad_start);
        adFinish = res.getInteger(R.integer.ad_finish);
        adSelected = res.getInteger(R.integer.ad_selected);

        MobileAds.initialize(context, appId);

        if(adtest){
            adRequest = new AdRequest.Builder()
                    .addTestDevice(adtestId)
                    .build();
        }else{
            adRequest = new AdRequest.Builder()
                    .build();
        }

        // This single banner view is reused by setBanner, so it can be placed in only one
        // container per instance, because a view that already has a parent cannot be added again.
        adView = new AdView(context);
        adView.setAdUnitId(bannerID);

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(interstitialID);

        // The native loader builder is only created here; callers obtain it through builder() and
        // add their own listeners before building.
        builder = new AdLoader.Builder(context, nativeId);
    }

    public AdRequest adRequest(){
        return this.adRequest;
    }

    public AdLoader.Builder builder(){
        return this.builder;
    }

    public void setBanner(LinearLayout container, AdSize adSize){
        adView.setAdSize(adSize);

        adView.loadAd(adRequest);

        container.addView(adView);
    }

    /**
     * Unlike setBanner, this creates a fresh AdView on each call, so it can fill any number of
     * containers, such as list rows.
     */
    public void bannerList(LinearLayout container, AdSize adSize){
        AdView adViewList = new AdView(context);
        adViewList.setAdUnitId(bannerID);

        adViewList.setAdSize(adSize);

        adViewList.loadAd(adRequest);

        container.addView(adViewList);
    }

    /**
     * Starts a load only if none has finished, so repeated calls do not restart a ready ad.
     */
    public void loadInterstitial(){
        if (!interstitialAd.isLoaded()) {
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Returns true only when an ad was already loaded and the draw from
     * globalUtils.randInt(adStart, adFinish) equals adSelected; for example, with the range 1 to 5
     * and adSelected 3, only a draw of 3 shows the ad.
     */
    public boolean showInterstitial(){
        if (interstitialAd.isLoaded()) {
            int randInt = globalUtils.randInt(adStart, adFinish);
            Log.i("CHECK", "randInt " + randInt);
            if(randInt == adSelected){
                interstitialAd.show();
                // Starts loading the next interstitial right after showing one, so a later call
                // can show again.
                interstitialAd.loadAd(adRequest);
                return true;
            }
        } else {
            // With nothing loaded, the call only starts a load and returns false; the ad can
            // appear on a later call.
            interstitialAd.loadAd(adRequest);
        }

        return false;
    }
}
