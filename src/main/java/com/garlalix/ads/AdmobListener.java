/*
 * Relays AdMob interstitial callbacks to analytics and keeps the interstitial reloading. Opening
 * records a start time and sets the shared static flag. Closing reports that start time with the
 * unit id and type through the analytics connector, then requests a fresh ad. Loading points
 * Utility at WebviewActivity, reports a view and clears the flag. A failed load requests another
 * ad straight away.
 */
package com.garlalix.ads;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.defaultapp.ui.WebviewActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.util.Date;

public class AdmobListener extends AdListener {
    /**
     * Set when the ad opens; onAdClosed uses the close time instead if no open was seen, so the
     * reported start is never null.
     */
    private Date mStartTime;
    private String mUnitId;
    private String mType;
    private com.google.android.gms.ads.InterstitialAd mAdView;
    /**
     * Static, so every listener instance shares it: onAdOpened sets it to true and onAdLoaded sets
     * it back to false.
     */
    public static boolean isAdLoaded = false;

    public AdmobListener(com.google.android.gms.ads.InterstitialAd view,String unit, String type) {
        mUnitId = unit;
        mType  = type;
        mAdView = view;
    }
    @Override
    public void onAdLeftApplication() {
        super.onAdLeftApplication();

    }
    @Override
    public void onAdOpened() {
        super.onAdOpened();
        mStartTime = new Date();
        isAdLoaded = true;
    }
    @Override
    public void onAdClosed() {
        Log.d("Interstitial", "Ad has been closed");
        super.onAdClosed();
        if(mStartTime== null) {
            mStartTime = new Date();
        }
        if(AnalyticsFactory.getAnalyticsInstance() != null) {
            AnalyticsFactory.getAnalyticsInstance().reportAdClick(mStartTime,mUnitId,mType);
        }
        if(mAdView!=null) {
            // Requests the next ad as soon as this one closes, so a loaded ad can be ready for the
            // next show.
            mAdView.loadAd(new AdRequest.Builder().build());
        }

    }
    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        Utility.setActivity(WebviewActivity.class);
        if(AnalyticsFactory.getAnalyticsInstance() != null) {
            AnalyticsFactory.getAnalyticsInstance().reportAdView(mUnitId,mType);
        }
        isAdLoaded = false;


    }
    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.d("Interstitial", "Ad has failed to load , errorCode: " +errorCode);
        super.onAdFailedToLoad(errorCode);
        if(mAdView!=null) {
            // Retries on every failure with no delay and no count, so repeated failures keep
            // issuing requests.
            mAdView.loadAd(new AdRequest.Builder().build());
        }
    }

}
