package com.garlalix.localization;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.garlalix.android.lib.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomLocalizationTest {

	@Test
	public void customStringsWinAndTheRestComeFromTheResources() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomLocalization localization = new CustomLocalization(activity);
		Map<String, String> custom = new HashMap<String, String>();
		custom.put("gcm_error", "Fehler: %1$s");
		localization.setLocalizationStrings(custom);

		assertEquals("Fehler: 7", localization.getString(R.string.gcm_error, "7"));
		assertEquals("Already logged in as ann", localization.getString(R.string.logged_in_already, "ann"));
	}
}
