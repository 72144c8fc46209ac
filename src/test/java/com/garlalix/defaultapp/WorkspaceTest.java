package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.WorkspaceApps;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.workspace.AppsListActivity;
import com.garlalix.workspace.LoadingOverlay;
import com.garlalix.workspace.WorkspaceLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The workspace, reached from a page: log in, the list of the account's apps, launch one. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
		// Runs after finish, so the activities are gone before their statics are cleared.
		forgetWorkspace();
	}

	/** The workspace's state lives in statics and in the preferences' instance: the next test starts without it. */
	static void forgetWorkspace() {
		// These flags are static and outlive the test's activities; left set, they would carry
		// into the next test in the same JVM.
		GarlalixCruzActivity.mFromWorkspace = false;
		WorkspaceLoginActivity.mFromWSLogin = false;
		PreferencesManager.instance(null);
	}

	@Test
	public void logInSeeTheAccountsAppsAndLaunchTheSecondWithItsOwnNetId() {
		GarlalixCruzActivity launcher = run.launch();
		WebView page = launcher.mPagerFragment.getMainWebView();

		// a wrong password: the login is refused
		logIn(page, "reader@garlalix.test", "wrong");
		// The login is checked asynchronously, so the wait lasts until the latest alert holds this
		// message; message() gives "" for none, so equals never meets null.
		AppRun.waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals(launcher.getString(R.string.invalid_login_msg)));
		assertEquals(launcher.getString(R.string.invalid_login_msg), message(ShadowAlertDialog.getLatestAlertDialog()));
		// Dismissed so that the next login's window becomes the latest dialog.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		logIn(page, "reader@garlalix.test", "garlalix");
		AppRun.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		Intent list = shadowOf(launcher).getNextStartedActivity();
		assertEquals(AppsListActivity.class.getName(), list.getComponent().getClassName());
		// The launcher finishes once the list starts; quit lets the run stop holding it.
		assertTrue(launcher.isFinishing());
		run.quit();

		AppsListActivity apps = Robolectric.buildActivity(AppsListActivity.class, list).setup().get();
		assertEquals("reader@garlalix.test", ((TextView) apps.findViewById(R.id.account_id)).getText().toString());
		LinearLayout grids = (LinearLayout) apps.findViewById(R.id.appsgridlayout);
		assertEquals("Garlalix Demo", ((TextView) grids.getChildAt(0)).getText().toString());
		// The grid is the third child of the layout; the first holds the account's title.
		GridView grid = (GridView) grids.getChildAt(2);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("123", ((WorkspaceApps) grid.getAdapter().getItem(0)).getNetworkId());
		assertEquals("456", ((WorkspaceApps) grid.getAdapter().getItem(1)).getNetworkId());

		// the second app: the loading overlay fetches its splash images, then starts it
		grid.getAdapter().getView(1, null, grid).performClick();
		Intent overlayIntent = shadowOf(apps).getNextStartedActivity();
		assertEquals(LoadingOverlay.class.getName(), overlayIntent.getComponent().getClassName());
		LoadingOverlay overlay = Robolectric.buildActivity(LoadingOverlay.class, overlayIntent).setup().get();
		AppRun.waitFor(() -> shadowOf(overlay).peekNextStartedActivity() != null);
		Intent app = shadowOf(overlay).getNextStartedActivity();
		assertEquals(GarlalixCruzActivity.class.getName(), app.getComponent().getClassName());
		assertEquals("456", app.getStringExtra("net_id"));
		// The overlay fetches this splash image exactly twice before it starts the app.
		assertEquals(2, run.server.requests("/res/456/images/travel_splash.png").size());

		// Set on run so that homeHtml and finish act on the app started from the overlay.
		run.controller = Robolectric.buildActivity(GarlalixCruzActivity.class, app).setup();
		assertTrue(AppRun.waitFor(() -> run.homeHtml() != null));
		assertEquals("456", GarlalixCruzActivity.mNetID);
		assertTrue(run.homeHtml(), run.homeHtml().contains("\"category_id\":\"21\""));
		// The home content of network 456 comes from exactly one request for category 21.
		assertEquals(1, run.server.requests("/app/json/456/21").size());
	}

	/** What the user does in the page's login window (appsurl/workspace/login): types and presses OK. */
	private static void logIn(WebView page, String user, String password) {
		AppRun.go(page, "http://appsurl/workspace/login");
		// The latest dialog is the login window that the workspace/login url just opened.
		AlertDialog window = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) window.findViewById(R.id.usernameEditText)).setText(user);
		((EditText) window.findViewById(R.id.passEditText)).setText(password);
		window.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static String message(AlertDialog alert) {
		return alert == null || shadowOf(alert).getMessage() == null ? "" : shadowOf(alert).getMessage().toString();
	}
}
