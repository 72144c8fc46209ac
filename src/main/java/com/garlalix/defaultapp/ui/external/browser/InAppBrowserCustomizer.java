package com.garlalix.defaultapp.ui.external.browser;

import android.view.View;

/**
 * Customizes the in-app browser: its toolbars, and what they do while a page loads.
 */
public interface InAppBrowserCustomizer {

	View getTopToolbar();

	View getBottomToolbar();

	void onPageStarted(String url);

	void onPageFinished(String url);
}
