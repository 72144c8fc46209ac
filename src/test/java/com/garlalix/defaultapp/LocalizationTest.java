package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.server.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's messages, in the words of the localization data that the user settings name. */
@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	@Test
	public void theMessagesComeFromTheLocalizationDataAndTheRestFromTheApp() {
		// The setting's value is raw JSON, so the URL needs quotes of its own.
		run.server.setSetting("123", "localizationUrl", "\"" + ContentServer.RES_URL + "123/localization/de.json\"");
		GarlalixCruzActivity activity = run.launch();
		// the pages get the labels too
		assertTrue(run.homeHtml().contains("oIP.localize = {"));
		assertTrue(run.homeHtml().contains("\"err_title\":\"Fehler\""));

		// a page's error: the alert in the data's words; its OK, which the data lacks, in the app's own
		ShadowAlertDialog.reset();
		WebView page = activity.mPagerFragment.getMainWebView();
		AppRun.go(page, "http://appsurl/error");
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Fehler", shadowOf(alert).getTitle().toString());
		assertEquals("Die Startseite kann nicht angezeigt werden.", shadowOf(alert).getMessage().toString());
		// The OK label comes from the app's string resources because the data has none.
		assertEquals(activity.getString(R.string.ok), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		// a later launch, from the cache: the same words
		run.quit();
		ShadowAlertDialog.reset();
		activity = run.launch();
		page = activity.mPagerFragment.getMainWebView();
		AppRun.go(page, "http://appsurl/error");
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Fehler", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The localization data is fetched only once across both launches; the second launch takes
		// it from the cache.
		assertEquals(1, run.server.requests("/res/123/localization/de.json").size());
	}
}
