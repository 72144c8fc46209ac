// Stand-in for Google Play Services' InterstitialAd (a full-screen ad) with no network: it answers
// the app's AdListener, on the main thread, as a served ad would: loadAd -> loaded; show() of a
// loaded ad -> opened, then closed (the stand-in has no screen for the user to look at).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mAdListener;
	private boolean mLoaded;

	public InterstitialAd(Context context) {
	}

	/** The stand-in asks no ad server, so the unit is only taken. */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mLoaded = true;
				if (mAdListener != null) {
					mAdListener.onAdLoaded();
				}
			}
		});
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	/** Shows the loaded ad once; an ad that is not loaded is not shown. */
	public void show() {
		if (!mLoaded) {
			return;
		}
		mLoaded = false;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mAdListener != null) {
					mAdListener.onAdOpened();
					mAdListener.onAdClosed();
				}
			}
		});
	}
}
