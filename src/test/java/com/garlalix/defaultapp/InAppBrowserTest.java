package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.io.InlineLinksWebviewClient;
import com.garlalix.defaultapp.ui.WebviewActivity;
import com.garlalix.server.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** An external link of a page opens the in-app browser, with its toolbars. */
@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {

	/**
	 * This page is external to the app, so a link to it goes through the in-app browser.
	 */
	private static final String PARTNER = ContentServer.RES_URL + "123/pages/partner.html";

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	@Test
	public void anExternalLinkOpensTheInAppBrowserWhoseCloseComesBackToTheApp() {
		GarlalixCruzActivity launcher = run.launch();
		String home = run.homeHtml();
		// click reports whether the app's WebView client handled the URL.
		assertTrue(click(launcher.mPagerFragment.getMainWebView(), PARTNER));

		Intent started = browserStarted(launcher);
		// The launcher only records the intent, so the test builds the browser activity from it.
		WebviewActivity browser = Robolectric.buildActivity(WebviewActivity.class, started).setup().get();
		// This is the first WebView found depth-first under the content view.
		WebView page = webView(browser.findViewById(android.R.id.content));
		assertEquals(PARTNER, shadowOf(page).getLastLoadedUrl());

		// the toolbars: Refresh of the bottom one reloads the page; the partner's page closes the browser
		browser.findViewById(R.id.footer_refresh_btn).performClick();
		// A single refresh must lead to exactly one reload.
		assertEquals(1, shadowOf(page).getReloadInvocations());
		assertTrue(AppRun.go(page, "http://appsurl/close?from=partner"));
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		// The result hands back the URL that closed the browser.
		assertEquals("http://appsurl/close?from=partner", shadowOf(browser).getResultIntent().getStringExtra("url"));

		// the result comes back to the page that opened the link, and is not taken for a Twitter login (1001 too)
		shadowOf(launcher).receiveResult(started, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		// Running the main looper lets the work posted by onActivityResult happen before the
		// checks below.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertEquals(home, run.homeHtml());
	}

	@Test
	public void withoutNetworkTheBrowserSaysSoAndLoadsThePageOnRetry() {
		GarlalixCruzActivity launcher = run.launch();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is kept here so it can be restored before the retry.
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		click(launcher.mPagerFragment.getMainWebView(), PARTNER);

		WebviewActivity browser = Robolectric.buildActivity(WebviewActivity.class, browserStarted(launcher)).setup().get();
		WebView page = webView(browser.findViewById(android.R.id.content));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(browser.getString(R.string.connection_error_msg), shadowOf(alert).getMessage().toString());
		// Nothing is loaded while the device is offline.
		assertNull(shadowOf(page).getLastLoadedUrl());

		// The network has to be back before Retry is pressed, or the retry would find the device
		// still offline.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PARTNER, shadowOf(page).getLastLoadedUrl());
		assertFalse(browser.isFinishing());
	}

	/** Where a link of a page goes, by its parameters. */
	@Test
	public void linksGoWhereTheirParametersSay() {
		GarlalixCruzActivity launcher = run.launch();

		// an app page that asks for the in-app browser
		String appPage = ContentServer.APP_URL + "article/123/5/501?inAppBrowser=true";
		click(launcher.mPagerFragment.getMainWebView(), appPage);
		assertEquals(appPage, browserStarted(launcher).getStringExtra("external_webview_url"));

		// external=true: the device's own browser, never the in-app one
		click(launcher.mPagerFragment.getMainWebView(), PARTNER + "?external=true");
		// The system browser is started without a request for a result, so browserStarted does not
		// apply here.
		Intent outside = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(PARTNER + "?external=true", outside.getDataString());

		// target=articles: the page is shown inside the app, as a page of its own
		String inline = PARTNER + "?target=articles";
		click(launcher.mPagerFragment.getMainWebView(), inline);
		// During the switch to the new page, the main web view or its dto can be null for a while.
		AppRun.waitFor(() -> {
			PagerWebView shown = launcher.mPagerFragment.getMainWebView();
			return shown != null && shown.getDto() != null && inline.equals(shown.getDto().url);
		});
		PagerWebView inlinePage = launcher.mPagerFragment.getMainWebView();
		// the web view loads the url itself (not a merged template), with the client of inline links
		assertEquals(inline, inlinePage.getDto().mergedTemplateData);
		assertNull(shadowOf(inlinePage).getLastLoadDataWithBaseURL());
		assertTrue(shadowOf(inlinePage).getWebViewClient() instanceof InlineLinksWebviewClient);
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	/** The in-app browser that the launcher started, for its result under WebviewActivity.REQUEST_CODE. */
	private static Intent browserStarted(Activity launcher) {
		// Robolectric keeps activities started for a result and started activities in separate
		// queues; both are taken so that a later check of started activities does not see this
		// one.
		ShadowActivity.IntentForResult forResult = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(WebviewActivity.REQUEST_CODE, forResult.requestCode);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/** What the page does when the link is clicked: the WebView asks the app's client. */
	private static boolean click(WebView webView, String url) {
		boolean handled = AppRun.go(webView, url);
		// Idling the main looper lets the work the client posted run before the caller checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// A view that is not a group ends the loop at once; the method returns null when no
		// WebView is found.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView webView = webView(((ViewGroup) view).getChildAt(i));
			if (webView != null) {
				return webView;
			}
		}
		return null;
	}
}
