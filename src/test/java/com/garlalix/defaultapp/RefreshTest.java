package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garlalix.defaultapp.io.PreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader refreshes the content of the home page. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	private boolean shows(String text) {
		String html = run.homeHtml();
		return html != null && html.contains(text);
	}

	/** The pull down on the page: its layout calls the page's refresh callback, which asks for the refresh. */
	private void pullDown() {
		// Pull to refresh must be on for this page.
		assertTrue(run.page().getPullToRefreshLayout().isEnabled());
		run.page().onRefresh();
		// The app first asks the page's oTmpl.refresh and sets the flag; the page then answers
		// with the refresh command.
		assertEquals("javascript:oTmpl.refresh();", shadowOf(run.page()).getLastLoadedUrl());
		// A static flag, which outlives the activity, so every refresh must set it back to false.
		assertTrue(GarlalixCruzActivity.mIsPullDownRefresh);
		AppRun.command(run.page(), "http://appsurl/refresh?type=1");
	}

	@Test
	public void pullDownShowsTheNewArticles() {
		run.launch();
		run.server.addArticle("123", "5", "Harbour reopens");
		// Only requests made by the pull down are counted below.
		run.server.clearRequests();

		pullDown();
		assertTrue(AppRun.waitFor(() -> shows("Harbour reopens")));
		assertEquals(1, run.server.requests("/app/json/123/5").size());
		assertTrue(AppRun.waitFor(() -> !GarlalixCruzActivity.mIsPullDownRefresh));
		AppRun.pageFinished(run.page());

		// no network: the refresh ends and the page keeps what it showed
		run.server.setDown(true);
		run.server.addArticle("123", "5", "Unseen news");
		pullDown();
		assertTrue(AppRun.waitFor(() -> !GarlalixCruzActivity.mIsPullDownRefresh));
		assertTrue(shows("Harbour reopens"));
		assertFalse(shows("Unseen news"));
	}

	@Test
	public void refreshUpdateClearAndReset() {
		GarlalixCruzActivity activity = run.launch();

		// refresh of type 2: the same changes, through the timestamp's second way
		run.server.addArticle("123", "5", "Harbour reopens");
		AppRun.command(run.page(), "http://appsurl/refresh?type=2");
		assertTrue(AppRun.waitFor(() -> shows("Harbour reopens")));
		AppRun.pageFinished(run.page());

		// only the ads changed: the pull down fetches them, and ends
		run.server.markChanged("123", 2);
		run.server.clearRequests();
		pullDown();
		assertTrue(AppRun.waitFor(() -> !GarlalixCruzActivity.mIsPullDownRefresh));
		// Only the ads are fetched, once, when nothing but the ads changed.
		assertEquals(1, run.server.requests("/app/ads/123").size());

		// update: everything again from the server, as on a first launch
		run.server.clearRequests();
		AppRun.command(run.page(), "http://appsurl/update?msg=Updating");
		assertTrue(AppRun.waitFor(() -> !run.server.requests("/app/templates/123/active").isEmpty()
				&& !run.server.requests("/app/json/123/5").isEmpty() && shows("Harbour reopens")));
		// The update fetches the settings again, once.
		assertEquals(1, run.server.requests("/app/settings/123/").size());
		AppRun.pageFinished(run.page());

		// clear webviews
		AppRun.command(run.page(), "http://appsurl/clearwebviews");
		assertTrue(shadowOf(run.page()).wasClearCacheCalled());
		assertTrue(activity.isClearWebview);

		// reset: the content goes, and the app starts again as on its first launch
		AppRun.command(run.page(), "http://appsurl/reset");
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(GarlalixCruzActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// First launch again, so the restarted activity downloads everything as it did the first
		// time.
		assertTrue(PreferencesManager.instance(activity).isFirstLaunch());
	}
}
