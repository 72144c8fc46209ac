// Stand-in for Google Play Services' AdListener: what an ad (AdView, InterstitialAd) tells the app
// about itself; the app subclasses it and overrides what it wants to hear.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
