/*
 * Shows a WebView under an inflated header that has a back button, a progress indicator and three
 * fading dots, and loads the URL from the "external_webview_url" extra. The header is inflated
 * first so initializeHandlers can bind mHandler and hideProgressRunnable to it before any WebView
 * callback uses them. Page start shows the progress view and cancels a pending hide. Page finish
 * runs a width script and hides the progress view 500 ms later. The activity finishes on the
 * header back button, on a page closing its window, and on every pause.
 */
package com.garlalix.defaultapp.share;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.WebViewChromeHelper;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.AndroidBug5497Workaround;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

public class LinkedInShareActivity extends BaseActivity
{
	private String mUrl;
	private WebView mWebView;

	private Handler mHandler;
	private Runnable hideProgressRunnable;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("external_webview_url");
		
		// getView creates mWebView, so it must run before loadUrl below.
		setContentView(getView());
		mWebView.loadUrl(url);
		
		Utility.setActivity(LinkedInShareActivity.class);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Loading a blank page when finishing stops the current page's content.
		if (isFinishing() && mWebView != null) {
			mWebView.loadUrl("about:blank");
		}	
		// Called on every pause, so leaving the screen for any reason closes it.
		finish();
	}
		
	@SuppressLint("SetJavaScriptEnabled")
	private View getView() {
		
		RelativeLayout mainLayout = new RelativeLayout(this);

		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View topView = mInflater.inflate(R.layout.linkedin_browser_header, null);
		
		initializeHandlers(topView);
		
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Consuming ACTION_MOVE stops drag events reaching the WebView, while down and up events
		// still pass through as taps.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		});

		mWebView.setWebViewClient(getWebviewClient(topView));
		mWebView.setWebChromeClient(getWebChromeHelper());
		
		/* Layout Parameters */
		RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		RelativeLayout.LayoutParams topViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		topViewLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topView.setLayoutParams(topViewLP);

		// Places the WebView below the header using the id of the inflated header root.
		mainLayoutParams.addRule(RelativeLayout.BELOW, topView.getId());
		mainLayout.addView(topView);
		
		topView.findViewById(R.id.linkedin_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		setAnimations(topView);

		mWebView.setLayoutParams(mainLayoutParams);

		mWebView.loadUrl(mUrl);
		mainLayout.addView(mWebView);
		
		AndroidBug5497Workaround.assistActivity(this);
		

		return mainLayout;
	}

	/**
	 * One alpha animation fades from 1 to 0 over 1000 ms and reverses forever. It is started on
	 * the three dots at 0, 1000 and 2000 ms, so they pulse in sequence.
	 */
	private final void setAnimations(final View topView) {
		final Animation animation = new AlphaAnimation(1.0f, 0.0f); // Change alpha from fully visible to invisible
		animation.setDuration(1000); // duration - one second
		animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
		animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
		animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the dot will fade back in

		topView.findViewById(R.id.linkedin_loading_dot1).startAnimation(animation);
		
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				topView.findViewById(R.id.linkedin_loading_dot2).startAnimation(animation);
			}
		}, 1000);
		
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				topView.findViewById(R.id.linkedin_loading_dot3).startAnimation(animation);			
			}
		}, 2000);		
	}
	
	private WebViewChromeHelper getWebChromeHelper()
	{
		return new WebViewChromeHelper(this) {
			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
				// Closes the activity when the page closes its own window.
				LinkedInShareActivity.this.finish();
			}
		};
	}

	private WebViewClient getWebviewClient(final View topView) {
		return new WebViewClient() {
				
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				topView.findViewById(R.id.linkedin_progress).setVisibility(View.VISIBLE);
				// Cancels a hide queued by an earlier onPageFinished, so a page that starts within
				// 500 ms of the previous one finishing keeps the progress view shown.
				mHandler.removeCallbacks(hideProgressRunnable);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads in this same WebView, and returning true marks the navigation
				// as handled here.
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
			
				super.onPageFinished(view, url);
				shareIntentFix();
				mHandler.postDelayed(hideProgressRunnable, 500);
				
			}
		};
	}
	
	private void initializeHandlers(final View topView) {
		// The no-argument Handler binds to the looper of the thread running onCreate, so the hide
		// runnable runs on the UI thread.
		mHandler = new Handler() {
		};

		hideProgressRunnable = new Runnable() {
			@Override
			public void run() {
				topView.findViewById(R.id.linkedin_progress).setVisibility(View.GONE);
			}

		};
	}

	protected void shareIntentFix() {
		// Caps the page body at the viewport width, and Utility.executejavaScript runs the script
		// in mWebView.
		String script = "document.body.style.maxWidth='100%';";
		Log.d("Executing Script", script);
		Utility.executejavaScript(script, mWebView, this);
		
	}
}
