/*
 * Forwards the in-app browser's toolbar actions to the WebviewActivity given to it, which it holds
 * by a strong reference.
 */
package com.garlalix.defaultapp.ui.external.browser;

import com.garlalix.defaultapp.ui.WebviewActivity;

/**
 * Util function class which provides the in-app browser's actions.
 */
public class InAppBrowserActionUtils {

	private WebviewActivity mActivity;

	public InAppBrowserActionUtils(WebviewActivity activity) {
		this.mActivity = activity;
	}

	public void close() {
		// Closing finishes the whole browser activity.
		mActivity.finish();
	}

	public void prev() {
		mActivity.prev();
	}

	public void next() {
		mActivity.next();
	}

	public void refresh() {
		mActivity.refresh();
	}
}
