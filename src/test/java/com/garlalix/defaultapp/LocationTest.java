/*
 * Checks that analytics events, read from Robolectric's log under the "FlurryAgent" tag, carry the
 * device's last known location. The test launches twice. The first launch runs while the shadow
 * LocationManager has no fix, so latitude reads 0.0. The second runs after a GPS fix is set.
 * `flurryLog` returns only the log lines from a given index on, so the checks after the second
 * launch skip the first launch's events.
 */
package com.garlalix.defaultapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The device's location, which the launcher starts reading, in what the app's analytics report. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	@Test
	public void theAnalyticsCarryTheLastKnownLocationOfTheDevice() {
		// The analytics setting turns on the events that the log checks below read.
		run.server.setSetting("123", "analytics", "{\"flurry\":{\"apiKey\":\"FLURRY-123\"}}");
		// the device knows no location yet: the events say 0
		run.launch();
		run.quit();
		String events = flurryLog(0);
		// `(?s)` lets `.*` cross the newlines that `flurryLog` joins lines with. `[,}]` makes 0.0
		// the whole value, so "=0.05" would not match.
		assertTrue(events, events.matches("(?s).*GarlalixLocationLatitude=0\\.0[,}].*"));

		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.21);
		here.setLongitude(16.37);
		here.setTime(System.currentTimeMillis());
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The provider is enabled and given this fix as its last known location before the next
		// launch.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// The log count before the second launch. Passing it to `flurryLog` keeps the first
		// launch's 0.0 events out of the checks.
		int seen = ShadowLog.getLogsForTag("FlurryAgent").size();
		run.launch();
		run.quit();
		events = flurryLog(seen);
		assertTrue(events, events.contains("Event GarlalixArticlesDisplay {"));
		// For example, "GarlalixLocationLatitude=48.21," or "=48.21}" matches, but "=48.215" does
		// not.
		assertTrue(events, events.matches("(?s).*GarlalixLocationLatitude=48\\.21[,}].*"));
		assertTrue(events, events.matches("(?s).*GarlalixLocationLongitude=16\\.37[,}].*"));
	}

	/** What the Flurry stand-in logged, from the given line on. */
	private static String flurryLog(int from) {
		StringBuilder log = new StringBuilder();
		// The slice runs from `from` up to the current size. `from` equal to the size gives an
		// empty string, and a larger `from` throws IndexOutOfBoundsException.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent").subList(from, ShadowLog.getLogsForTag("FlurryAgent").size())) {
			log.append(item.msg).append('\n');
		}
		return log.toString();
	}
}
