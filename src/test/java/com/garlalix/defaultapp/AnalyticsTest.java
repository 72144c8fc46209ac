package com.garlalix.defaultapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.GridView;

import com.garlalix.android.lib.R;
import com.garlalix.server.ContentServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Analytics of the launch, the page views, the shares and the session, as the user settings choose. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	@Test
	public void theServerRecordsTheLaunchPageViewsSharesAndSessionAndFlurryGetsTheEvents() throws Exception {
		// Set before the launch, so Flurry is configured from the start.
		run.server.setSetting("123", "analytics", "{\"flurry\":{\"apiKey\":\"FLURRY-123\"}}");
		GarlalixCruzActivity activity = run.launch();
		// The device id appears in the server's paths below.
		String device = GarlalixCruzActivity.uniqueId;
		// the first launch of this version
		assertNotNull(run.server.awaitRequest("GET", "/app/device/123/2.0/android/" + device, 20000));
		// a share of the page in view, to the clipboard
		share(activity, "Clipboard");
		assertNotNull(run.server.awaitRequest("POST", "/app/ajax/recordShare/123/1/", 20000));
		// the user quits: the page in view (the articles of category 5) and the session are reported
		run.quit();
		assertNotNull(run.server.awaitRequest("GET", "/app/ajax/recordArticleView/123/0/" + device + "/5/android/", 20000));
		assertNotNull(run.server.awaitRequest("GET", "/app/stats/123/", 20000));
		String flurry = flurryLog();
		// The install event comes straight after the session start, and the session end is logged
		// last.
		assertTrue(flurry, flurry.startsWith("Session started for FLURRY-123\nEvent GarlalixInstall {"));
		assertTrue(flurry, flurry.contains("Event GarlalixHomeDisplay {"));
		assertTrue(flurry, flurry.contains("Event GarlalixArticleShare {"));
		assertTrue(flurry, flurry.contains("Event GarlalixArticlesDisplay {"));
		assertTrue(flurry, flurry.endsWith("Session ended for FLURRY-123\n"));

		// the next launch, offline at its end: no second install report, nothing sent and nothing breaks
		run.server.clearRequests();
		run.launch();
		ConnectivityManager connectivity = (ConnectivityManager) run.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that it can be restored before the third launch.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		run.quit();
		// (what the quit would have sent is there before what the launch after it asks for)
		shadowOf(connectivity).setActiveNetworkInfo(network);
		run.launch();
		// No second device request: the install of this version is reported only once.
		assertTrue(run.server.requests("/app/device/").isEmpty());
		assertTrue(run.server.requests("/app/ajax/").isEmpty());
		assertTrue(run.server.requests("/app/stats/").isEmpty());
	}

	/** The page's share popup (appsurl/nativesharepopup), and the user's choice of a target. */
	private static void share(GarlalixCruzActivity activity, String target) {
		WebView page = activity.mPagerFragment.getMainWebView();
		String link = ContentServer.APP_URL + "articles/123/5";
		// Reset so that the latest dialog is this popup and not an earlier one.
		ShadowAlertDialog.reset();
		AppRun.go(page, "http://appsurl/nativesharepopup?shareLink=" + Uri.encode(link) + "&shareMesg=News");
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		GridView grid = (GridView) popup.findViewById(R.id.share_expandable_grid_view);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			labels.add(((ResolveInfo) grid.getAdapter().getItem(i)).loadLabel(activity.getPackageManager()).toString());
		}
		// indexOf is -1 for a missing label, and getView then fails.
		grid.getAdapter().getView(labels.indexOf(target), null, grid).performClick();
		// A condition that is always true idles the main looper once.
		AppRun.waitFor(() -> true);
	}

	private static String flurryLog() {
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			log.append(item.msg).append('\n');
		}
		return log.toString();
	}
}
