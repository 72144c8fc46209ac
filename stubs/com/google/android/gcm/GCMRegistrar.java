// Stand-in for the GCM client library's GCMRegistrar, with a stand-in push service in place of
// Google's: register() makes the app's registration id itself (kept until unregister()) and, as the
// push service does, broadcasts it to the app's GCMBroadcastReceiver in a REGISTRATION intent, which
// reaches the app's GCMBaseIntentService.onRegistered; unregister() broadcasts the "unregistered" one.
// A push is a RECEIVE intent broadcast to the app (the same receiver hands it to onMessage).
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String EXTRA_SPECIAL_MESSAGE = "message_type";
	static final String VALUE_DELETED_MESSAGES = "deleted_messages";
	static final String EXTRA_TOTAL_DELETED = "total_deleted";
	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** The stand-in push service comes with every device it runs on: there is nothing to check. */
	public static void checkDevice(Context context) {
	}

	/**
	 * Checks that the app has a receiver, guarded by the push service's permission, for both the
	 * REGISTRATION and the RECEIVE intents; throws IllegalStateException if not.
	 */
	public static void checkManifest(Context context) {
		checkReceiver(context, INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		checkReceiver(context, INTENT_FROM_GCM_MESSAGE);
	}

	private static void checkReceiver(Context context, String action) {
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(toApp(context, new Intent(action)), 0);
		for (ResolveInfo receiver : receivers) {
			if (PERMISSION_GCM_INTENTS.equals(receiver.activityInfo.permission)) {
				return;
			}
		}
		throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_GCM_INTENTS + " for action " + action);
	}

	public static void register(Context context, String... senderIds) {
		String registrationId = getRegistrationId(context);
		if (registrationId.length() == 0) {
			registrationId = UUID.randomUUID().toString();
		}
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
		context.sendBroadcast(toApp(context, intent));
	}

	public static void unregister(Context context) {
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		context.sendBroadcast(toApp(context, intent));
	}

	/** An intent of the push service to the app: for its package, in its package's category. */
	private static Intent toApp(Context context, Intent intent) {
		return intent.setPackage(context.getPackageName()).addCategory(context.getPackageName());
	}

	/** The app's registration id, or "" when it is not registered. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** Keeps the registration id ("" when unregistered); returns the one it had. */
	static String setRegistrationId(Context context, String registrationId) {
		String oldRegistrationId = getRegistrationId(context);
		getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
		return oldRegistrationId;
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
