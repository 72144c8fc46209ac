/*
 * Shows an ad page full screen in a web view with JavaScript enabled and a close button, then
 * reports how long it was shown. The ADPAGE extra is either a URL or inline HTML. onCreate records
 * the start time after starting the load. The overridden finish sends that time and the ADPAGE
 * value to analytics, so closing by the button or by Back both report.
 */
package com.garlalix.defaultapp.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.io.AdsWebviewClient;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.util.Utility;

import java.util.Date;

/**
 * Displays a full screen webview for interstitial ads.
 */
public class NativeAdsActivity extends FragmentActivity {

    private PagerWebView mAdWebView;
    private ImageView mCloseImage;
	private Date startTime;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.popover_webview);

		mAdWebView = (PagerWebView) findViewById(R.id.webview);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		mAdWebView.setLayoutParams(layoutParams);

		mCloseImage = (ImageView) findViewById(R.id.close);
		mCloseImage.setVisibility(View.VISIBLE);
		mCloseImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		mAdWebView.setTag("Interstitial");

		mAdWebView.getSettings().setJavaScriptEnabled(true);
		mAdWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		mAdWebView.getSettings().setUseWideViewPort(true);
		mAdWebView.getSettings().setLoadWithOverviewMode(true);
		mAdWebView.setWebViewClient(new AdsWebviewClient(this, null));

		JavaScriptInterface js = new JavaScriptInterface(this, null,
				mAdWebView);
		js.setPageShown(true);

		// Exposes the interface object to page scripts under this name, so ad pages can call into
		// it.
		mAdWebView.addJavascriptInterface(js, "GarlalixAndroid");

		String content = getIntent().getStringExtra("ADPAGE");

		// Only file, http and https URLs are loaded directly; any other value is treated as HTML
		// markup.
		if (content != null
				&& (content.startsWith("file:///")
						|| content.startsWith("http://") || content
							.startsWith("https://"))) {
			mAdWebView.loadUrl(getIntent().getStringExtra("ADPAGE"));
		} else {
			// The base URL, built from base_resources_url and mNetID, lets relative links inside
			// the markup resolve against it.
			mAdWebView.loadDataWithBaseURL(getString(R.string.base_resources_url)
					+ GarlalixCruzActivity.mNetID, content, "text/html", "UTF-8", null);
			
		}
		startTime = new Date();
		Utility.setActivity(NativeAdsActivity.class);
	}
	
	@Override
	public void finish() {
		// The report is skipped when no analytics instance has been created.
		if (AnalyticsFactory.getAnalyticsInstance() != null) {
			AnalyticsFactory.getAnalyticsInstance().reportInterstitialAdView(startTime, getIntent().getStringExtra("ADPAGE"));
		}
		super.finish();
	}

}
