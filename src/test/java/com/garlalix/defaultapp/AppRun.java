package com.garlalix.defaultapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.server.ContentServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Runs the program as its users do: the content server's replacement, then the launcher built by Robolectric. */
public final class AppRun {

	public final ContentServer server;
	public ActivityController<GarlalixCruzActivity> controller;

	public AppRun() {
		server = ContentServer.start();
		// Reset on every run: tests set settings and count requests, and expect only their own.
		server.reset();
		// a new process: no preferences object of an earlier run's Application
		PreferencesManager.instance(null);
		// as on a device, the app's storage is there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Starts the launcher and waits for its home page. */
	public GarlalixCruzActivity launch() {
		start();
		return home();
	}

	/** Waits for the started launcher's home page, then does what its script does once it is drawn. */
	public GarlalixCruzActivity home() {
		// The home page's merged HTML is awaited before it is "drawn".
		waitFor(() -> homeHtml() != null);
		pageFinished(page());
		return controller.get();
	}

	/** What a page's script does once it is drawn: GarlalixAndroid.appsurlFinish(). */
	public static void pageFinished(WebView webView) {
		bridge(webView).appsurlFinish();
		// Idles so that what appsurlFinish posted has run on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The object that a page's script reaches as GarlalixAndroid. */
	public static JavaScriptInterface bridge(WebView webView) {
		return (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("GarlalixAndroid");
	}

	/** Starts the launcher, as its icon does, and leaves it running. */
	public GarlalixCruzActivity start() {
		// setup() takes the Activity through create, start and resume.
		controller = Robolectric.buildActivity(GarlalixCruzActivity.class).setup();
		return controller.get();
	}

	/** The user leaves the app; its Activity goes. */
	public void quit() {
		// Null marks it gone, so finish() does not quit twice.
		controller.pause().stop().destroy();
		controller = null;
	}

	public GarlalixCruzActivity activity() {
		return controller.get();
	}

	/** The main WebView of the current page. */
	public PagerWebView page() {
		return activity().mPagerFragment.getMainWebView();
	}

	/** Idles the main looper, where background work reports, until the condition holds (at most 30 s). */
	public static boolean waitFor(Callable<Boolean> condition) {
		// 30 s of wall time; returns false on timeout, so callers that ignore the result fail at
		// their own asserts.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Idles before each check, so results posted by background threads arrive.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return true;
				}
				// The sleep gives background threads time to progress.
				Thread.sleep(20);
			} catch (Exception e) {
				// An exception in the condition fails the test at once.
				throw new AssertionError(e);
			}
		}
		return false;
	}

	/** The merged HTML that the app handed the main WebView of its current page, or null. */
	public String homeHtml() {
		GarlalixCruzActivity activity = controller.get();
		// Null before the fragment or its WebView exist, so it can be polled right from the start.
		if (activity.mPagerFragment == null || page() == null) {
			return null;
		}
		return html(page());
	}

	public static String html(WebView webView) {
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
		return data == null ? null : data.data;
	}

	/**
	 * What a page does when it goes to a url (a link, an http://appsurl/ command): its WebView's client takes it.
	 * Returns what the client's shouldOverrideUrlLoading answered (true: the app handled the url).
	 */
	public static boolean go(WebView webView, String url) {
		// Calls the client directly; Robolectric's WebView never navigates on its own.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	/** What a page's script does: it goes to the url (a command...), the main looper idles; returns the script that the page got last. */
	public static String command(WebView webView, String url) {
		go(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
		// May be null, or a script from before the command.
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The current page goes to an appsurl command; waits for the script holding that text (its callback) and returns it. */
	public String call(String url, String part) {
		WebView webView = page();
		go(webView, url);
		return script(webView, part);
	}

	/** The current page follows a link to a page of the app, which is then shown; returns the merged HTML of the new page. */
	public String follow(String url) {
		WebView before = page();
		go(before, url);
		// A new page of the app means a new WebView, so identity is awaited.
		waitFor(() -> page() != before);
		pageFinished(page());
		return homeHtml();
	}

	/** Waits for a script holding that text (a page's callback...) loaded into the WebView; returns the last script loaded. */
	public static String script(WebView webView, String part) {
		// String.valueOf guards against a null url before anything is loaded.
		waitFor(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains(part));
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** Another device posts JSON to the server (another reader's review, book...); returns the answer's status. */
	public static int post(String url, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// The stream is closed before the response code is read.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		connection.disconnect();
		return status;
	}

	/** Ends the run: the Activity goes, and so does the server. */
	public void finish() {
		// Null when the test has already quit or destroyed the Activity.
		if (controller != null) {
			quit();
		}
		server.stop();
	}
}
