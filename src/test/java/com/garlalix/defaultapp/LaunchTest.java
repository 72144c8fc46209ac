/*
 * Tests what each launch of the app fetches from the local content server and what home page HTML
 * it builds, running under Robolectric through an AppRun helper. The tests follow one pattern:
 * launch, quit, clear the server's request log, change the server's data, then launch again. This
 * way the recorded requests show whether a launch used the cache or fetched again. A fresh AppRun
 * serves each test, and `end` finishes it afterwards.
 */
package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.garlalix.android.lib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The first launch and the launches after it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * JUnit 4 makes a new test instance for each test method, so every test gets its own AppRun,
	 * server data and request log.
	 */
	private final AppRun run = new AppRun();

	@After
	public void end() {
		// An @After method runs even when an assertion fails, so the run is always finished.
		run.finish();
	}

	@Test
	public void firstLaunchMergesTheHomePageFromTheServer() {
		run.launch();
		String html = run.homeHtml();
		// the articles template, with the News category's JSON in place of {jsonStr}
		assertTrue(html, html.contains("oIP.json = "));
		assertFalse(html, html.contains("{jsonStr}"));
		assertTrue(html, html.contains("\"category_id\":\"5\""));
		assertNotNull(run.server.requests("/app/settings/123/"));
		// A first launch fetches category 5's JSON and the active templates exactly once each.
		assertEquals(1, run.server.requests("/app/json/123/5").size());
		assertEquals(1, run.server.requests("/app/templates/123/active").size());
	}

	@Test
	public void laterLaunchesComeFromTheCacheAndFetchOnlyTheChangedCategory() {
		run.launch();
		run.quit();
		// Clearing here means the counts below only cover the launch that follows.
		run.server.clearRequests();

		run.launch();
		assertTrue(run.homeHtml().contains("\"category_id\":\"5\""));
		// A cached launch asks for no JSON path at all.
		assertTrue(run.server.requests("/app/json/").isEmpty());
		run.quit();

		run.server.addArticle("123", "5", "Harbour reopens");
		run.server.clearRequests();
		run.launch();
		// The changed category is fetched after the cached page shows, so the test polls
		// `homeHtml` until the new article appears.
		assertTrue(AppRun.waitFor(() -> run.homeHtml().contains("Harbour reopens")));
		// the category's other articles stay with it
		assertTrue(run.homeHtml(), run.homeHtml().contains("City opens new riverside park"));
		assertEquals(1, run.server.requests("/app/json/123/refresh/5").size());
		// Read with the line above, the refresh of category 5 is the only JSON request of this
		// launch.
		assertEquals(1, run.server.requests("/app/json/").size());
	}

	@Test
	public void laterLaunchesFetchChangedAdsAgainAndMergeChangedTemplates() {
		run.launch();
		run.quit();

		// the ads (tab 2) changed: they are fetched again, and no content, settings or templates of a change
		run.server.markChanged("123", 2);
		run.server.clearRequests();
		run.launch();
		// The ads request comes asynchronously, so the test polls until exactly one is logged.
		assertTrue(AppRun.waitFor(() -> run.server.requests("/app/ads/123").size() == 1));
		assertTrue(run.homeHtml().contains("\"category_id\":\"5\""));
		assertTrue(run.server.requests("/app/json/").isEmpty());
		assertTrue(run.server.requests("/app/settings/").isEmpty());
		run.quit();

		// the templates (tab 4) changed, in a new process: the home page is merged again with them
		run.server.markChanged("123", 4);
		run.server.clearRequests();
		run.launch();
		// Unlike the ads-only change above, a templates change requests the settings once.
		assertEquals(1, run.server.requests("/app/settings/123/").size());
		assertTrue(run.homeHtml().contains("\"category_id\":\"5\""));
	}

	@Test
	public void firstLaunchWithTheServerDownShowsTheBadNetworkAlert() {
		run.server.setDown(true);
		// The test waits for an alert rather than a home page here.
		run.start();
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		// The expected message is the library's resource string, resolved through the activity.
		assertEquals(run.activity().getString(R.string.unreliable_connection_msg), shadowOf(alert).getMessage().toString());
		// A failed first launch leaves no home page HTML.
		assertNull(run.homeHtml());
	}
}
