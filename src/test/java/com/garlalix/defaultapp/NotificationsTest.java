package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.garlalix.defaultapp.gcm.GCMIntentService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push notifications that open their deep link, the notifications list and its read status, polling. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private final AppRun run = new AppRun();
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void end() {
		run.finish();
	}

	@Test
	public void aPushWithADeepLinkPostsANotificationThatOpensItsArticle() throws Exception {
		run.server.setSetting("123", "polling", "{\"intervals\":{\"notification\":\"600\"}}");
		GarlalixCruzActivity activity = launchWithPush();
		// polling: the server's notifications, at once
		assertNotNull(run.server.awaitRequest("POST", "/pns/notifications/123", 20000));

		String id = run.server.addNotification("123", "The riverside park opens", "5/501");
		push(new Intent().putExtra("message", "The riverside park opens").putExtra("id", id)
				.putExtra("params", "{\"deeplink\":\"5/501\"}"));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("The riverside park opens", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// The deep link 5/501 becomes the app's article URL for 123, category 5, item 501, under
		// the gw123 scheme.
		assertEquals("gw123://127.0.0.1:8088/app/article/123/5/501", open.getDataString());

		// the user taps it: the running launcher opens the article
		run.controller.newIntent(open);
		assertTrue(AppRun.waitFor(() -> "article".equals(activity.mTemplateType) && run.homeHtml() != null
				&& run.homeHtml().contains("City opens new riverside park")));
		assertEquals("http://127.0.0.1:8088/app/article/123/5/501", activity.mSourceUrl);
		AppRun.pageFinished(activity.mPagerFragment.getMainWebView());

		// the page's notifications list: the push, unread, with the server's ones; then marked read
		WebView page = activity.mPagerFragment.getMainWebView();
		JSONObject pushed = notification(page, id);
		assertEquals("The riverside park opens", pushed.getJSONObject("aps").getString("alert"));
		assertFalse(pushed.getBoolean("read"));
		// The server's notification n1 may come in after the push, so the check waits for it.
		assertTrue(AppRun.waitFor(() -> notification(page, "n1") != null));
		AppRun.command(page, "http://appsurl/notifications/toggleReadStatus?id=" + id);
		assertTrue(notification(page, id).getBoolean("read"));
	}

	@Test
	public void aPushWithoutADeepLinkOpensTheAppAsItIs() {
		GarlalixCruzActivity activity = launchWithPush();
		String home = activity.mSourceUrl;
		push(new Intent().putExtra("message", "Good morning"));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Good morning", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertNull(open.getData());
		assertTrue(open.getBooleanExtra("PUSH_MESSAGE", false));

		run.controller.newIntent(open);
		shadowOf(Looper.getMainLooper()).idle();
		// Same source URL and still one back stack entry: a push without a link opens no page.
		assertEquals(home, activity.mSourceUrl);
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	/** Launches the app with push notifications on: the device registers with the push server. */
	private GarlalixCruzActivity launchWithPush() {
		run.server.setSetting("123", "isPushNotificationEnabled", "\"true\"");
		GarlalixCruzActivity activity = run.launch();
		// the GCM stand-in's REGISTRATION reaches the app's service, which registers the device on the push server
		runGcmService();
		// Exactly one registration, and it carries the netId 123.
		assertEquals(1, run.server.registrations().size());
		assertEquals("123", run.server.registrations().values().iterator().next().get("netId"));
		return activity;
	}

	/** A push message, as the GCM stand-in delivers it to the app. */
	private void push(Intent message) {
		// Sent with the RECEIVE action and the app's package as category, as the GCM receiver is
		// given it.
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
		// Delivers the broadcast, so the receiver has started the service before it is run below.
		shadowOf(Looper.getMainLooper()).idle();
		runGcmService();
	}

	/** Runs the GCM service with each Intent that its receiver started it with, as the system would. */
	private void runGcmService() {
		Intent intent;
		// Drains every started service Intent; those not for GCMIntentService are dropped without
		// running.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null && GCMIntentService.class.getName().equals(intent.getComponent().getClassName())) {
				// Started services are only recorded, so the service is built and its Intent
				// handled here.
				Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
			}
		}
		// Runs what the service posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A notification of the list that appsurl/notifications/getjson gives the page, or null. */
	private static JSONObject notification(WebView page, String id) throws Exception {
		String js = AppRun.command(page, "http://appsurl/notifications/getjson?callback=showNotifications");
		assertTrue(js, js.startsWith("javascript:showNotifications("));
		// From the first "(" to the last ")": the array given to the callback, even if the data
		// holds parentheses.
		JSONArray list = new JSONArray(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
		for (int i = 0; i < list.length(); i++) {
			if (id.equals(list.getJSONObject(i).getString("id"))) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}
}
