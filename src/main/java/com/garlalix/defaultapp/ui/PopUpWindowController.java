package com.garlalix.defaultapp.ui;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.PopUpWindowDimension;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class for managing the pop up window.
 */
public class PopUpWindowController {

	private static final String TAG = PopUpWindowController.class.getSimpleName();
	private static final String HTTP_APPSURL_CLOSE = "http://appsurl/close";

	/** The sliding drawer (not used for popup window). */
	private SlidingDrawer mSlidingDrawer = null;

	/** The is tab pop over visible. */
	private boolean mIsTabPopOverVisible = false;

	/** The popup's relative layout. */
	private RelativeLayout mPopupLayout;

	/** The Popup window's web view. */
	private PagerWebView mWebView;

	/** The activity. */
	private FragmentActivity mActivity;

	private WebViewClient mWebViewHelper;

	private String mPreviousUrl;

	/** The PopUp window dimension.<br/>
	 *  contains the window position parameter from DTO object(PopUpWindowDimension)
	 */
	private PopUpWindowDimension mPopUpWindowDimension;

	/** The old popover content. */
	private Map<String, String> oldPopoverContent = new HashMap<String, String>(3);

	Handler mHandler;

	public PopUpWindowController(FragmentActivity activity, Handler handler) {
		mHandler = handler;
		mActivity = activity;
	}

	/**
	 * Initialize webview and set all the properties.<br/>
	 * Properties set are
	 * - JavaScript Enabled
	 * - Adding JavaScript Interface
	 * - Adding WebViewHelper as webview client
	 * - A plain WebChromeClient
	 */
	private void init() {
		initializeWebviewhelper();

		mPopupLayout = (RelativeLayout) mActivity.findViewById(R.id.popup_window_container);
		mWebView = new PagerWebView(mActivity);
		mWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		mPopupLayout.addView(mWebView);

		mWebView.getSettings().setJavaScriptEnabled(true);
		JavaScriptInterface js = new JavaScriptInterface(mActivity, mHandler, mWebView);
		mWebView.setTag("popover");
		mWebView.setJsInterface(js);
		// Page scripts reach the interface under this name.
		mWebView.addJavascriptInterface(js, "GarlalixAndroid");
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		//view port settings
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.setWebViewClient(mWebViewHelper);

		mWebView.setWebChromeClient(new WebChromeClient());
	}

	/**
	 * Check if Popup Layout is currently showing.
	 *
	 * @return true, if is showing
	 */
	public boolean isShowing() {
		return mPopupLayout != null && mPopupLayout.isShown();
	}

	/**
	 * Refresh layout, called from configuration change.
	 */
	public void refreshLayout() {
		// Position and size are read per orientation, so they must be recomputed after rotation.
		if (isShowing()) {
			setProperties(false);
		}
	}

	/**
	 * Clear.
	 */
	public void clear() {

		if (mPopupLayout != null) {
			// The layout is nulled only when the posted task runs. After that, the next show()
			// calls init() and builds a fresh web view.
			mPopupLayout.post(new Runnable() {
				public void run() {
					mPopupLayout.removeAllViews();
					mPopupLayout = null;
				}
			});
		}

		// Cached section content is dropped, so sections are fetched again on the next show.
		oldPopoverContent.clear();
		mPreviousUrl = null;
	}

	/**
	 * Show sections. Loads the given html content into the popup webview
	 * and caches it for the current popover url.
	 *
	 * @param content html content to be loaded in webview
	 */
	public void showSections(String content) {

		// mPopUpWindowDimension must already have been set by show(), because the content is
		// cached under its url.
		if (mPopupLayout == null) {
			init();
		}

		//adding content to the map
		oldPopoverContent.put(mPopUpWindowDimension.url, content);
		// Relative resource paths in the content resolve against the resources url plus the
		// network id.
		mWebView.loadDataWithBaseURL(mActivity.getString(R.string.base_resources_url) + GarlalixCruzActivity.mNetID, content, "text/html", "UTF-8", null);
	}

	/**
	 * Show : receives a popover url whose query parameters are read into
	 * the PopUpWindowDimension object.<br/>
	 *
	 * Section urls are shown from the cached content or loaded through the activity,
	 * article pages on the base url are merged, any other url is loaded in the webview.
	 * If the url is the same as the previous one the popup is shown again.
	 *
	 * @param url the Popup window's url with, url contain parameters
	 */
	public void show(String url) {
		try {
			URL parsedUrl = new URL(url);
			//get query parameters map
			Map<String, String> paramsMap = Utility.parseUrl(parsedUrl.getQuery());
			Gson gson = new Gson();
			//convert the parameter map to json format
			String jsonString = gson.toJson(paramsMap);
			//get the json to object(PopUpWindowDimension)
			mPopUpWindowDimension = gson.fromJson(jsonString, PopUpWindowDimension.class);

			//initialize webview
			if (mPopupLayout == null) {
				init();
			}

			// With mPreviousUrl null this is always false, so the first show after construction or
			// clear() always loads. A repeated url, ignoring case, is only re-shown and never
			// reloaded.
			if (!mPopUpWindowDimension.url.equalsIgnoreCase(mPreviousUrl)) {
				//checking for sections view
				if (mPopUpWindowDimension.url.contains("sections/")) {
					//updating the old sections content
					if (oldPopoverContent.get(mPopUpWindowDimension.url) != null) {
						showSections(oldPopoverContent.get(mPopUpWindowDimension.url));
					} else {
						String temp = mPopUpWindowDimension.url;
						// The catId is the last path segment before the query. For example,
						// "…/sections/42?a=1" gives "42". File.separator is "/" on Android.
						String[] split = temp.split("\\?");
						temp = split[0];
						split = temp.split(File.separator);
						//get the catid
						String catId = split[split.length - 1];
						Bundle bundle = Utility.parseUrl(mActivity, mPopUpWindowDimension.url);
						Message message = new Message();
						message.setData(bundle);
						message.what = 5041;
						((GarlalixCruzActivity) mActivity).loadSectionDataFromCache(catId, mHandler, message);
					}
				} else {
					/*
					 * URL starts with the base url
					 */
					if (mPopUpWindowDimension.url.startsWith(mActivity.getResources().getString(R.string.base_url))) {
						//getting values from param
						Bundle params = Utility.parseUrl(mActivity, mPopUpWindowDimension.url);
						String pageName = params.getString("pageName");
						//Selective merging of "articles" and "article" group pages for filtered pages
						if (Utility.ARTICLES_GROUP.contains(pageName) || Utility.ARTICLE_GROUP.contains(pageName)) {
							GarlalixCruzActivity garlalixCruzActivity = (GarlalixCruzActivity) mActivity;
							garlalixCruzActivity.getMergedDtosForUrl(mPopUpWindowDimension.url, getMergeListener());
						} else {
							// directly load the url
							mWebView.loadUrl(mPopUpWindowDimension.url);
						}
					} else {
						// directly load the url
						mWebView.loadUrl(mPopUpWindowDimension.url);
					}
				}
				// Set only on the load path, so re-showing the same url keeps it unchanged.
				mPreviousUrl = mPopUpWindowDimension.url;
			} else {
				setProperties(true);
				// The page already in the web view is kept, so only its script callback runs.
				Utility.executejavaScript(mActivity.getString(R.string.js_cache_clean_callback), mWebView);
			}
		} catch (final UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (final MalformedURLException e2) {
			e2.printStackTrace();
		}

	}

	private MergerManager.MergeListener getMergeListener() {
		return new MergerManager.MergeListener() {

			@Override
			public void onMergeFinished(final int pageType, final List<WebviewDto> webViewDtos) {
				// Only the first merged DTO is displayed.
				mWebView.loadDataWithBaseURL(mActivity.getString(R.string.base_resources_url) + GarlalixCruzActivity.mNetID, webViewDtos.get(0).mergedTemplateData, "text/html", "UTF-8", null);
			}

			@Override
			public void onMergeFaild(final String response) {
				Log.e(getClass().getSimpleName(), "Merging failed for " + mPopUpWindowDimension.url + " unknow reason");
			}
		};
	}

	/**
	 * Called when popup window is displayed.<br/>
	 * Sets all the view parameters given by mPopUpWindowDimension object.<br/>
	 * convert the density independent pixels to actual device pixels.
	 * Set background
	 * Set ScrollBar
	 */
	private void setProperties(boolean popupCached) {
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		//get the current orientation of device and set the popup window parameter according to orientation
		int ori = mActivity.getResources().getConfiguration().orientation;
		int x = Utility.convertDpToPx(mPopUpWindowDimension.getX(ori), mActivity);
		int y = Utility.convertDpToPx(mPopUpWindowDimension.getY(ori), mActivity);
		//display metrics width if w =-1
		int w = mPopUpWindowDimension.getW(ori) == -1 ? dm.widthPixels : Utility.convertDpToPx(mPopUpWindowDimension.getW(ori), mActivity);
		//display metrics height if h =-1
		int h = mPopUpWindowDimension.getH(ori) == -1 ? dm.heightPixels : Utility.convertDpToPx(mPopUpWindowDimension.getH(ori), mActivity);

		//set the layout parameter according that.
		mPopupLayout.setLayoutParams(new RelativeLayout.LayoutParams(w, h));

		if (mPopUpWindowDimension.transparent) {
			mWebView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			mWebView.setBackgroundColor(Color.WHITE);
		}

		if (mPopUpWindowDimension.autoclose) {
			View centerDummyView = mActivity.findViewById(R.id.gw_main_center_dummy);
			centerDummyView.setVisibility(View.VISIBLE);
			// backgroundAlpha is a fraction scaled to 0–255. For example, 0.5 gives 127, because
			// the cast truncates 127.5.
			int alpha = (int) (mPopUpWindowDimension.backgroundAlpha * 255);
			centerDummyView.getBackground().setAlpha(alpha);
			// Tapping the dimmed view outside the popup dismisses it.
			centerDummyView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissPopUp();
				}
			});
		}
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// "y" starts the popup one screen height below and slides it up to y. "x" starts it its
		// own width off the left edge. Any other value applies no start offset.
		if (mPopUpWindowDimension.getAnimateProperty(ori).equalsIgnoreCase("y")) {
			mPopupLayout.setTranslationY(dm.heightPixels);
			mPopupLayout.setTranslationX(x);
		} else if (mPopUpWindowDimension.getAnimateProperty(ori).equalsIgnoreCase("x")) {
			mPopupLayout.setTranslationX(-w);
			mPopupLayout.setTranslationY(y);
		}
		mPopupLayout.setVisibility(View.VISIBLE);

		// Clearing the listener matters because the animator keeps it between runs; otherwise the
		// close listener would hide the popup as soon as this show animation ends. The animation
		// is skipped (duration 0) when popupCached is false, so a configuration refresh jumps
		// straight to the new position.
		mPopupLayout.animate().translationX(x).translationY(y).setListener(null).setDuration(popupCached ? mPopUpWindowDimension.animateDuration : 0).start();
	}

	/**
	 * Dismiss pop up.
	 */
	public void dismissPopUp() {
		if (isShowing()) {
			closePopUp();
		}
	}

	/**
	 * Close popup. Set the Popup layout to to View.GONE  after animation hides the popup.
	 */
	private void closePopUp() {
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		View centerDummyView = mActivity.findViewById(R.id.gw_main_center_dummy);
		centerDummyView.setVisibility(View.GONE);
		//get the orientation
		int ori = mActivity.getResources().getConfiguration().orientation;
		int x = 0;
		int y = 0;
		// This uses the laid-out width rather than the width from the dimension object.
		int w = mPopupLayout.getWidth();
		// Closing reverses the entry direction. With any other animate value, the popup moves to
		// 0,0 before it is hidden.
		if (mPopUpWindowDimension.getAnimateProperty(ori).equalsIgnoreCase("y")) {
			y = dm.heightPixels;
		} else if (mPopUpWindowDimension.getAnimateProperty(ori).equalsIgnoreCase("x")) {
			x = -w;
		}
		mPopupLayout.animate().translationX(x).translationY(y).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {

			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// The popup is hidden only once the slide-out finishes, so isShowing() stays true
				// while it runs.
				mPopupLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}

		}).setDuration(mPopUpWindowDimension.animateDuration).start();

	}

	private void initializeWebviewhelper() {

		mWebViewHelper = new WebViewHelper(mActivity, mHandler) {

			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {

			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				super.onPageFinished(view, url);
				// The display flag decides whether a finished page brings up the popup. Here the
				// popup is always animated.
				if (mPopUpWindowDimension.display) {
					setProperties(true);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				boolean result = false;
				// Returning true stops the web view from navigating to the close url.
				if (url.contains(HTTP_APPSURL_CLOSE)) {
					dismissPopUp();
					result = true;
					return result;
				} else {
					// Nested popover links re-enter show() with the new parameters.
					if (url.startsWith("http://appsurl/popover/")) {
						show(url);
						result = true;
					} else if (mPopupLayout.isShown()) {
						dismissPopUp();

						return super.shouldOverrideUrlLoading(view, url, mHandler);
					}
				}
				return result;
			}

		};

	}

}
