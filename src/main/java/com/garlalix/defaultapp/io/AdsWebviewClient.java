/*
 * Routes a WebView's resource loads, link navigation and page-finished events through
 * WebViewHelper, passing the Handler it was built with. Any resource whose URL begins with the
 * user's saved external iframe link makes the page reload and is handed to the helper's
 * external-link handling.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.util.Log;

public class AdsWebviewClient extends WebViewHelper {

	private Handler mHandler;
	private boolean mLoaded = false;

	public AdsWebviewClient(Activity activity, Handler handler) {
		super(activity, handler);
		mHandler = handler;
	}

	public void onLoadResource(WebView view, String url) {
		// The cast needs the WebView to have been created with an Activity as its context.
		UserSettingManager userSettingManager = UserSettingManager.getInstance((Activity) view.getContext());
		UserSettings userSettings = userSettingManager.getUserSettings();
		// The empty check matters: with an empty prefix, startsWith would match every URL and each
		// resource would trigger a reload.
		if(userSettings != null && !TextUtils.isEmpty(userSettings.externalIFrameLink) && url.startsWith(userSettings.externalIFrameLink)) {
			mLoaded = false;
			view.reload();
			super.handleExternalLinks(url);
		} else {
			super.onLoadResource(view, url);
		}
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d("InAppBrowser", "loading "+url);
		// Uses the helper's three-argument overload so that navigation goes through the handler
		// stored at construction.
		return super.shouldOverrideUrlLoading(view, url, mHandler);
	}

	public void onPageFinished(WebView view, String url) {
		Log.d("InAppBrowser", "loading finished");
		mLoaded = true;
		super.onPageFinished(view, url);
	}
}
