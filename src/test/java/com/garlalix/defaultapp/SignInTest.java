/*
 * Covers sign-in in three flows: a 401 on the status request opens the login web form, and the
 * token handed back by its landing page is sent as a bearer token afterwards; a Twitter
 * authorization in the login web view lets a pending post continue; and the settings menu, or a
 * long multi-finger touch on the toolbar, opens the settings, where turning on preview mode asks
 * for a login and restarts the app. Robolectric does not pass results between activities, so each
 * flow builds the started activity itself and hands its result back with receiveResult. Restarts
 * go through run.quit before the next start or launch.
 */
package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.OAuthItem;
import com.garlalix.defaultapp.settings.activity.LoginOrEmailActivity;
import com.garlalix.defaultapp.settings.activity.SettingsActivity;
import com.garlalix.defaultapp.ui.FBLoginActivity;
import com.garlalix.defaultapp.ui.ShareHelper;
import com.garlalix.defaultapp.ui.WebviewActivity;
import com.garlalix.server.ContentServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	@Test
	public void a401OpensTheLoginFormWhoseSignInOpensTheContent() {
		run.launch();
		// The server needs the bearer token "tok-7" on the status path from now on, so the next
		// start meets a 401.
		run.quit();
		run.server.requireSignIn("/app/status/", "tok-7");

		// The form opens with the sign-in URL and login enabled, and carries the landing URL
		// inside the OAuthItem extra (key spelled "oathItem").
		ShadowActivity.IntentForResult form = loginForm(run.start());
		assertEquals(WebviewActivity.REQUEST_CODE, form.requestCode);
		assertEquals(ContentServer.SIGN_IN_URL, form.intent.getStringExtra("external_webview_url"));
		assertTrue(form.intent.getBooleanExtra("loginEnabled", false));
		assertEquals(ContentServer.SIGN_IN_LANDING_URL, ((OAuthItem) form.intent.getSerializableExtra("oathItem")).landingUrl);
		// the user leaves the form without signing in: the next launch asks again
		ActivityController<WebviewActivity> login = Robolectric.buildActivity(WebviewActivity.class, form.intent).setup();
		login.get().onBackPressed();
		login.pause().stop().destroy();
		run.quit();
		form = loginForm(run.start());

		// the provider's landing page hands the app the token, and closes the form
		login = Robolectric.buildActivity(WebviewActivity.class, form.intent).setup();
		WebView page = find(login.get().getWindow().getDecorView(), WebView.class);
		// The bridge call stands for the landing page handing over provider, token and URL-encoded
		// user data; the close command then ends the form with RESULT_OK.
		AppRun.bridge(page).setOAuthProvider("default", "tok-7", Uri.encode("{\"email\":\"ann@garlalix.test\"}"), true, "%7B%7D");
		AppRun.go(page, "http://appsurl/close");
		assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
		// The form's result is delivered to the main activity by hand.
		shadowOf(run.activity()).receiveResult(form.intent, Activity.RESULT_OK, shadowOf(login.get()).getResultIntent());
		login.pause().stop().destroy();
		run.quit();

		// Cleared so that get(0) is the status request of the next launch.
		run.server.clearRequests();
		run.launch();
		ContentServer.Request status = run.server.requests("/app/status/").get(0);
		assertEquals("Bearer tok-7", status.header("Authorization"));
		assertEquals(200, status.status());
		// Signed in, no login form is started for result.
		assertNull(shadowOf(run.activity()).getNextStartedActivityForResult());
	}

	@Test
	public void aTwitterLoginLetsThePostGoOn() throws Exception {
		GarlalixCruzActivity activity = run.launch();
		ShareTest.installShareTarget(activity, ShareHelper.TWITTER, "Twitter");
		WebView webView = activity.mPagerFragment.getMainWebView();
		AppRun.bridge(webView).shareMenu("http://appsurl/nativesharepopup?shareLink=" + Uri.encode(ContentServer.APP_URL)
				+ "&shareMesg=Trams");
		// Posting first sends the user to the authorization URL in a login activity started for
		// result with request code 1001; shareMenu before it supplies the text to post.
		AppRun.bridge(webView).postToTwitter("https://api.twitter.com/oauth/authorize?oauth_token=req-1");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1001, started.requestCode);
		ActivityController<FBLoginActivity> login = Robolectric.buildActivity(FBLoginActivity.class, started.intent).setup();
		WebView page = (WebView) login.get().findViewById(R.id.fb_login_webview);
		assertEquals("https://api.twitter.com/oauth/authorize?oauth_token=req-1", shadowOf(page).getLastLoadedUrl());

		// Twitter refuses the login: the page stays; then it lets the user in
		redirect(page, ContentServer.ROOT + "twitter/callback?denied=req-1");
		assertFalse(login.get().isFinishing());
		redirect(page, ContentServer.ROOT + "twitter/callback?oauth_token=req-1&oauth_verifier=v-1");
		assertTrue(login.get().isFinishing());
		// Once the result is delivered the post goes on and a Twitter intent is started.
		shadowOf(activity).receiveResult(started.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());

		AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent tweet = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareHelper.TWITTER, tweet.getPackage());
		// The text is the message, a newline, then the shared link.
		assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT), tweet.getStringExtra(Intent.EXTRA_TEXT).startsWith("Trams\n" + ContentServer.APP_URL));
	}

	@Test
	public void theMenuLeadsToTheSettingsAndToPreviewModeAfterALogin() {
		GarlalixCruzActivity activity = run.launch();
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		// The about entry shows the app's package name.
		assertEquals(activity.getPackageName(), fragment(settings).findPreference("garlalix_about_package").getSummary());

		// a long tap on a toolbar with max_finger_count fingers opens them too; with one finger less, nothing
		View toolbar = activity.getTopToolbar().webView;
		// Finger count and hold time come from resources. Holding one finger fewer for the full
		// delay must start nothing; the full count opens the settings.
		int fingers = activity.getResources().getInteger(R.integer.max_finger_count);
		Duration delay = Duration.ofMillis(activity.getResources().getInteger(R.integer.delay_to_trigger_event));
		fingersDown(toolbar, fingers - 1);
		// Moves the main looper's clock past the delay so any delayed long-tap action runs now.
		shadowOf(Looper.getMainLooper()).idleFor(delay);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Lifts the fingers so the second try starts from no touch.
		toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		fingersDown(toolbar, fingers);
		shadowOf(Looper.getMainLooper()).idleFor(delay);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.menu_preview_mode);
		settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		((CheckBoxPreference) fragment(settings).findPreference("preview_mode")).setChecked(true);
		ShadowActivity.IntentForResult authorize = shadowOf(settings.get()).getNextStartedActivityForResult();
		ActivityController<LoginOrEmailActivity> login = Robolectric.buildActivity(LoginOrEmailActivity.class, authorize.intent).setup();
		// an e-mail address that is none, and a wrong password, are refused
		assertEquals("Invalid Email ID.", submit(login.get(), "reader@", "garlalix"));
		assertEquals(activity.getString(R.string.invalid_login_msg), submit(login.get(), "reader@garlalix.test", "wrong"));
		assertFalse(login.get().isFinishing());
		submit(login.get(), "reader@garlalix.test", "garlalix");
		AppRun.waitFor(() -> login.get().isFinishing());
		// The result is handed back by hand, with no data.
		shadowOf(settings.get()).receiveResult(authorize.intent, shadowOf(login.get()).getResultCode(), null);

		// the app starts afresh, in preview mode
		assertEquals(GarlalixCruzActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
		run.quit();
		run.server.clearRequests();
		run.launch();
		// After the restart, the active-template request carries preview=true.
		assertEquals("preview=true", run.server.requests("/app/templates/123/active").get(0).query);
	}

	/** Fingers put down on the view one after the other, and kept there. */
	private static void fingersDown(View view, int fingers) {
		// Each event holds every finger down so far: event i has i + 1 pointers. The first is
		// ACTION_DOWN; later ones are ACTION_POINTER_DOWN with the new finger's index shifted into
		// the action, e.g. i = 2 gives ACTION_POINTER_DOWN | (2 << ACTION_POINTER_INDEX_SHIFT)
		// with 3 pointers. All coordinates are 0.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, i + 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	private static PreferenceFragment fragment(ActivityController<SettingsActivity> settings) {
		// The settings' preference fragment sits in android.R.id.content.
		return (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** The user fills the login form and sends it; returns the message of the alert that answers, if any. */
	private static String submit(LoginOrEmailActivity login, String user, String password) {
		// Cleared so an earlier alert is not taken as this answer; null comes back when the form
		// finishes without one.
		ShadowAlertDialog.reset();
		((EditText) login.findViewById(R.id.usernameEditText)).setText(user);
		((EditText) login.findViewById(R.id.passEditText)).setText(password);
		login.findViewById(R.id.login_submit).performClick();
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || login.isFinishing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	private static ShadowActivity.IntentForResult loginForm(GarlalixCruzActivity activity) {
		// Waits for the form to be started for result, then takes it off the queue.
		AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** The provider sends the login page to the app's redirect url. */
	private static void redirect(WebView page, String url) {
		AppRun.go(page, url);
		// The shadow WebView does not run its client's callbacks itself, so onPageFinished is
		// called by hand with the redirect URL.
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
	}

	/**
	 * Depth-first, the root view included; returns the first match in child order, or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
