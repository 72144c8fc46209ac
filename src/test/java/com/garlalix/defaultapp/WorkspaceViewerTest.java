/*
 * Runs the workspace build end to end: the launcher forwards to the workspace login, which leads
 * to the list of apps, then a loading overlay that starts the chosen app. Each step's activity is
 * built from the intent the previous one queued. In the app, the workspace menu opens the terms in
 * a web view dialog, and reset clears the app and goes back to the list. Each test's end() also
 * forgets the workspace so later tests start without one.
 */
package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.workspace.AppsListActivity;
import com.garlalix.workspace.LoadingOverlay;
import com.garlalix.workspace.WorkspaceLoginActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The workspace in the workspace viewer build (mvn -Pworkspace, enable_workspace_app true): the launcher opens the
 * workspace login, and the app chosen from the list runs with the workspace menu.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceViewerTest {

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
		// After finishing the run, the stored workspace is dropped as well.
		WorkspaceTest.forgetWorkspace();
	}

	@Test
	public void theLauncherOpensTheLoginAndTheChosenAppRunsWithTheWorkspaceMenu() throws Exception {
		// In this build the launcher starts the workspace login and finishes at once.
		GarlalixCruzActivity launcher = run.start();
		Intent loginIntent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(WorkspaceLoginActivity.class.getName(), loginIntent.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		// The launcher is quit before the login is built from its intent.
		run.quit();

		WorkspaceLoginActivity login = Robolectric.buildActivity(WorkspaceLoginActivity.class, loginIntent).setup().get();
		((EditText) login.findViewById(R.id.ws_uname)).setText("reader@garlalix.test");
		((EditText) login.findViewById(R.id.ws_pass)).setText("garlalix");
		login.findViewById(R.id.ws_submit).performClick();
		AppRun.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		AppsListActivity apps = Robolectric.buildActivity(AppsListActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// The grid is the third child of the apps layout; position 1 is the second app.
		GridView grid = (GridView) ((LinearLayout) apps.findViewById(R.id.appsgridlayout)).getChildAt(2);
		grid.getAdapter().getView(1, null, grid).performClick();
		// The overlay starts the app later, hence the wait for its intent.
		LoadingOverlay overlay = Robolectric.buildActivity(LoadingOverlay.class, shadowOf(apps).getNextStartedActivity()).setup().get();
		AppRun.waitFor(() -> shadowOf(overlay).peekNextStartedActivity() != null);
		// Handing the app's controller to the run lets homeHtml, activity and finish act on it.
		run.controller = Robolectric.buildActivity(GarlalixCruzActivity.class, shadowOf(overlay).getNextStartedActivity()).setup();
		assertTrue(AppRun.waitFor(() -> run.homeHtml() != null));
		GarlalixCruzActivity app = run.activity();
		// The chosen app's net id, kept in a static field.
		assertEquals("456", GarlalixCruzActivity.mNetID);

		// the menu: its arrow, then "more" and the terms, the server's page in the workspace web view dialog
		View arrow = app.findViewById(R.id.menu_arrow_up);
		assertEquals(View.VISIBLE, arrow.getVisibility());
		// Taps go as touch events because these buttons act on touches, not on clicks.
		tap(arrow);
		assertEquals(View.VISIBLE, app.findViewById(R.id.bottom_layout).getVisibility());
		tap(app.findViewById(R.id.more));
		assertEquals(View.VISIBLE, app.findViewById(R.id.moreLayout).getVisibility());
		tap(app.findViewById(R.id.ws_terms_btn));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's content holds a WebView as its first child; its last loaded URL is the
		// terms page.
		String terms = shadowOf((WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
		assertEquals(app.getString(R.string.ws_terms), terms);
		// The terms URL is fetched for real and must serve the terms heading.
		try (InputStream page = new URL(terms).openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Terms of use</h1>"));
		}

		// reset: the app's content and preferences go, and the workspace's list of apps comes back
		tap(app.findViewById(R.id.refresh));
		tap(app.findViewById(R.id.ws_reset));
		assertEquals(AppsListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(app.isFinishing());
		// Reset brings the first-launch state back but keeps the workspace user name.
		assertTrue(PreferencesManager.instance(app).isFirstLaunch());
		assertEquals("reader@garlalix.test", PreferencesManager.instance(app).getWorkspaceUname());
	}

	/** A finger on the button and up again: the workspace menu's buttons act on their touches. */
	private static void tap(View button) {
		// One touch down and up, both at time 0 and point (0, 0).
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}
}
