// Stand-in for Google Play Services' AdView (a banner ad) with no network: loadAd answers the
// app's AdListener, on the main thread, as a banner served by the ad server would (loaded).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mAdListener;

	public AdView(Context context) {
		super(context);
	}

	/** The stand-in banner asks no ad server, so the size and unit are only taken. */
	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mAdListener != null) {
					mAdListener.onAdLoaded();
				}
			}
		});
	}

	/** Stops the banner: its listener hears nothing more. */
	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
		mAdListener = null;
	}
}
