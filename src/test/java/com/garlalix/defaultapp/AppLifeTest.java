package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.gcm.GCMIntentService;

import java.security.Permission;
import java.time.Duration;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The app's life: killed in the background, push registered again on boot and update, lost storage alerted. */
@RunWith(RobolectricTestRunner.class)
public class AppLifeTest {

	private final AppRun run = new AppRun();
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void end() {
		run.finish();
	}

	@Test
	public void inTheBackgroundTheAppIsKilledAfterTheConfiguredTime() {
		GarlalixCruzActivity activity = run.launch();
		// The kill delay comes from the app's resources, so the test follows any change to it.
		long killAfter = activity.getResources().getInteger(R.integer.kill_app_in_background_in_millisec);
		// the user leaves the app and comes back in time: it goes on
		run.controller.pause().stop();
		// One second before the delay ends, the app must still be running.
		idleFor(killAfter - 1000);
		assertFalse(activity.isFinishing());
		run.controller.restart().resume();
		// Past the delay after coming back: the return cancelled the kill.
		idleFor(killAfter + 1000);
		assertFalse(activity.isFinishing());

		// the user leaves it for good: the app ends
		run.controller.pause().stop();
		ExitTrap exit = new ExitTrap();
		try {
			// Catches the app's System.exit; the test is skipped if the JDK refuses a
			// SecurityManager.
			System.setSecurityManager(exit);
		} catch (UnsupportedOperationException e) {
			Assume.assumeNoException("this JDK cannot stop System.exit", e);
		}
		try {
			// The kill's System.exit throws from checkExit out of idleFor.
			idleFor(killAfter + 1000);
		} catch (SecurityException e) {
			// System.exit, stopped
		} finally {
			// Removed in finally so that JUnit and later tests can exit normally.
			System.setSecurityManager(null);
		}
		assertEquals(Integer.valueOf(0), exit.status);
		assertTrue(activity.isFinishing());
		run.controller.destroy();
		// Already destroyed; null stops finish() from destroying it again.
		run.controller = null;
	}

	@Test
	public void bootAndUpdateRegisterPushAgainAndLostStorageIsAlerted() throws Exception {
		// a boot before the app ever registered for push: nothing to register again
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runGcmService();
		assertTrue(run.server.registrations().isEmpty());

		// The value is the JSON string "true", not a boolean.
		run.server.setSetting("123", "isPushNotificationEnabled", "\"true\"");
		run.launch();
		runGcmService();
		// The first registration; boot and update must register the same one again.
		String registration = run.server.registrations().keySet().iterator().next();
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED }) {
			// Cleared so that awaitRequest finds this action's request.
			run.server.clearRequests();
			app.sendBroadcast(new Intent(action));
			runGcmService();
			assertNotNull(action, run.server.awaitRequest("POST", "/pns/register", 20000));
			assertEquals(registration, run.server.registrations().keySet().iterator().next());
		}

		// a card unmounted while the storage is still there: no alert; the storage gone: the alert
		// (the system's Intent has the card's file: Uri; Robolectric drops the manifest filter's data scheme, so it goes without)
		Intent unmounted = new Intent(Intent.ACTION_MEDIA_UNMOUNTED);
		ShadowAlertDialog.reset();
		app.sendBroadcast(unmounted);
		// Idling delivers the broadcast to its receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		app.sendBroadcast(unmounted);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the GCM service with each Intent that its receiver started it with, as the system would. */
	private void runGcmService() {
		// Idle first so that the receivers run and queue the service's Intents.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Other started services are drained without being run.
			if (intent.getComponent() != null && GCMIntentService.class.getName().equals(intent.getComponent().getClassName())) {
				// handleIntent runs the IntentService's work on this thread.
				Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
			}
		}
		// Results that the service posted to the main looper are delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stops System.exit (the app's own end), keeping its status. */
	private static final class ExitTrap extends SecurityManager {

		Integer status;

		/**
		 * Every other permission is allowed, so only exit is stopped.
		 */
		@Override
		public void checkPermission(Permission permission) {
		}

		@Override
		public void checkExit(int status) {
			// The status is kept before throwing, since exit never returns.
			this.status = status;
			throw new SecurityException("System.exit(" + status + ")");
		}
	}
}
