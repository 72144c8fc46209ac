package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.server.ContentServer;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page tools, asked by a page through appsurl commands. */
@RunWith(RobolectricTestRunner.class)
public class PageToolsTest {

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	@Test
	public void aPageKeepsAndGetsBackAHashGetsTheDeviceInfoAndCallsARemoteUrl() throws Exception {
		WebView page = run.launch().mPagerFragment.getMainWebView();

		assertEquals("javascript:oTmpl.added(1);",
				command(page, "http://appsurl/addhash?key=reader&value=%7B%22name%22%3A%22Ann%22%7D&callback=oTmpl.added"));
		assertEquals("javascript:oTmpl.got({\"name\":\"Ann\"});", command(page, "http://appsurl/gethash?key=reader&callback=oTmpl.got"));
		// no callback: the hash goes to the page's oIP.setHash
		assertEquals("javascript:oIP.setHash({\"name\":\"Ann\"});", command(page, "http://appsurl/gethash/reader"));

		String deviceInfo = command(page, "http://appsurl/deviceinfo?callback=oTmpl.device");
		assertTrue(deviceInfo, deviceInfo.startsWith("javascript:oTmpl.device({"));
		JSONObject device = new JSONObject(deviceInfo.substring("javascript:oTmpl.device(".length(), deviceInfo.length() - 2));
		assertEquals("123", device.getString("netId"));
		assertEquals("android", device.getString("platform"));

		// the remote ad hoc url: the app calls the server for the page and hands it the answer
		String echo = URLEncoder.encode(ContentServer.APP_URL + "ajax/echo?city=Lyon", "UTF-8");
		command(page, "http://appsurl/remoteAdhocURL?url=" + echo + "&urlScheme=GET&callback=echoed");
		AppRun.waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:oTmpl.echoed("));
		String answer = shadowOf(page).getLastLoadedUrl();
		JSONObject result = new JSONObject(answer.substring("javascript:oTmpl.echoed(".length(), answer.length() - 1));
		assertEquals("SUCCESS", result.getString("status"));
		assertEquals("Lyon", result.getJSONObject("response").getJSONObject("params").getString("city"));
		assertEquals(1, run.server.requests("/app/ajax/echo").size());

		// an answer that is not JSON (a web page): the page is told of the failure
		command(page, "http://appsurl/remoteAdhocURL?url=" + URLEncoder.encode(ContentServer.RES_URL + "123/pages/partner.html", "UTF-8")
				+ "&urlScheme=GET&callback=notes");
		AppRun.waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:oTmpl.notes("));
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("\"status\":\"FAIL\""));
	}

	@Test
	public void theQrReaderNeedsAScannerAppWhoseTextGoesToThePage() {
		GarlalixCruzActivity launcher = run.launch();
		WebView page = launcher.mPagerFragment.getMainWebView();
		// as on a device, an Intent that no app answers fails
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		command(page, "http://appsurl/QRReader?callback=oTmpl.scanned");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(launcher.getString(R.string.qr_not_supporting_msg), shadowOf(alert).getMessage().toString());
		alert.dismiss();

		// a scanner app is installed: it reads the code, and the page's callback gets its text
		Intent scan = new Intent("com.google.zxing.client.android.SCAN");
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(scan, scanner);
		command(page, "http://appsurl/QRReader?callback=oTmpl.scanned");
		ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(WebViewHelper.HANDLE_QR_READER, started.requestCode);
		shadowOf(launcher).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "https://example.org/ticket?id=7"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:oTmpl.scanned(\"https://example.org/ticket?id=7\");", shadowOf(page).getLastLoadedUrl());
	}

	/** appsurl/toggle_toolbar, toggle_top_toolbar, toggle_bottom_toolbar: shown, hidden; one the app has not stays away. */
	@Test
	public void togglingShowsAndHidesOnlyTheToolbarsTheAppHas() {
		GarlalixCruzActivity launcher = run.launch();
		WebView page = launcher.mPagerFragment.getMainWebView();
		// the sample app has a top toolbar, no bottom one
		assertEquals(View.VISIBLE, launcher.mTopWebView.getVisibility());
		assertEquals(View.GONE, launcher.mBottomWebView.getVisibility());

		command(page, "http://appsurl/toggle_toolbar");
		assertEquals(View.INVISIBLE, launcher.mTopWebView.getVisibility());
		assertEquals(View.GONE, launcher.mBottomWebView.getVisibility());
		command(page, "http://appsurl/toggle_bottom_toolbar");
		assertEquals(View.INVISIBLE, launcher.mTopWebView.getVisibility());
		assertEquals(View.GONE, launcher.mBottomWebView.getVisibility());
		command(page, "http://appsurl/toggle_top_toolbar");
		assertEquals(View.VISIBLE, launcher.mTopWebView.getVisibility());
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	/** What the page does: it navigates to the command, which the app's client takes; returns the script the page got. */
	private static String command(WebView page, String url) {
		assertTrue(AppRun.go(page, url));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(page).getLastLoadedUrl();
	}
}
