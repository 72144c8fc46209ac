/*
 * Decides when to show an AdMob interstitial over an activity, using page-view and swipe counts,
 * and falls back to an in-app HTML ad page when no interstitial exists. The constructor calls
 * init, which creates the interstitial and starts loading it on the UI thread, but only when the
 * dto has a unit id. reportPageView and showTemplateAds each wait one second, switch to the UI
 * thread and then do one of three things: show the ad, mark it to show once it loads, or launch
 * NativeAdsActivity. The counters and the show-on-load flag are shared between these calls and the
 * listener built in getInterstitialListener.
 */
package com.garlalix.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.garlalix.defaultapp.dto.InterstitialAdDto;
import com.garlalix.defaultapp.io.ArticleHTMLJSONMerger;
import com.garlalix.defaultapp.ui.NativeAdsActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {

    private Activity mActivity;
    private int mSwipeCount = 0;
    private int mViewCount = 0;
    /**
     * Makes the first-display swipe threshold count until an ad has been shown; resetCounters
     * turns it back on.
     */
    private boolean mFirstAdShow = true;
    /**
     * Set by showAd when a show was asked for before loading finished; the listener's onAdLoaded
     * shows the ad and clears it.
     */
    private boolean mShowAdImmediately = false;
    private InterstitialAdDto mDto;
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;

    public InterstitialAd(final Activity activity, final InterstitialAdDto dto) {
        mActivity = activity;
        mDto = dto;
        init();
    }

    public InterstitialAdDto getDto() {
        return mDto;
    }

    public void showTemplateAds() {
        // Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one; any exception in the delayed work is swallowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                             // Stays null when init returned early because the dto or its unit id
                             // was missing; the HTML fallback page is shown instead.
                             if(mInterstitialAd == null){
                                 handleAdUnavailability();
                              }
                             else {
                                 showAd();
                             }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }, 1000);
    }


    public void reportPageView() {
        mViewCount++;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            checkAndDisplayInterstitialAd();
                        }catch(Exception e) {
                        }
                    }
                });
            }
        }, 1000);
    }


    private void init() {
        if (mDto == null || TextUtils.isEmpty(mDto.unitId)) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(mActivity);
                mInterstitialAd.setAdUnitId(mDto.unitId);
                mInterstitialAd.setAdListener(getInterstitialListener());
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                Log.d("Interstitial","Initializing Admob interstitial ad "+ mDto.unitId);
            }
        });
    }

    private  AdmobListener getInterstitialListener() {
        // onAdLoaded is overridden so the base reporting, and the switch to WebviewActivity, run
        // only when a deferred show actually happens. Plain preloads, including the reloads after
        // close or failure, report nothing.
        return new  AdmobListener(mInterstitialAd,mDto.unitId, "Interstitial") {

          public void onAdLoaded() {
              if(mInterstitialAd.isLoaded() && mShowAdImmediately) {
                  mInterstitialAd.show();
                  mShowAdImmediately = false;
                  super.onAdLoaded();
              }
          }

        };

    }
    public void resetCounters() {
        mFirstAdShow = true;
        mSwipeCount = 0;
    }

    private void checkAndDisplayInterstitialAd() {
        // Both tests use equality. Example: with displayCounter 3, the third page view since the
        // last display triggers it. On the first round, a swipe count equal to
        // firstDisplayCounterArticle also triggers it. mViewCount is reset only inside this
        // branch, so a count that passes displayCounter without triggering, for example while
        // enableInline is true, never matches again.
        if(!mDto.enableInline &&
                (mViewCount == mDto.displayCounter ||
                        (mFirstAdShow && mSwipeCount == mDto.firstDisplayCounterArticle ))) {
            Log.d("Interstial Ad","Conditions satisfied. Going to display the ad. "+ mViewCount +", "+mSwipeCount);

             if(mInterstitialAd == null){
                  handleAdUnavailability();
                }
             else
             {
                 showAd();
             }
             // The counters reset even when the ad was only marked to show later or the fallback
             // page was launched.
             mFirstAdShow = false;
             mSwipeCount = 0;
             mViewCount = 0;
        }
    }

    private void showAd() {
        try {
            if(mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
            else {
                // The listener's onAdLoaded checks this flag and shows the ad once loading
                // completes.
                mShowAdImmediately = true;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void handleAdUnavailability() {
         Intent lAdsIntent = new Intent(mActivity,NativeAdsActivity.class);
         // With a network connection, the page is the shared interstitial template held by
         // ArticleHTMLJSONMerger; without one, it is a fixed inline message page.
         if(Utility.isNetworkAvailable(mActivity)) {
             lAdsIntent.putExtra("ADPAGE", ArticleHTMLJSONMerger.mInterstitialTemplate);
         }
         else {
             lAdsIntent.putExtra("ADPAGE", "<html><body style='background:black'><head> <meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, user-scalable=0'/></head> <div style='position: absolute; width:90%;  left:50%; top: 48%; margin-left: -45%; font-size:larger; color:white; text-align:center;'> No Internet Connection. Content can't be downloaded.</div></body>" );

         }
         mActivity.startActivity(lAdsIntent);
         // Only the swipe count resets here; the callers handle mViewCount and mFirstAdShow.
         mSwipeCount = 0;

    }

    public void reportSwipe() {
        mSwipeCount ++;
    }
}
