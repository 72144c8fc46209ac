// Stand-in for Google Play Services' AdvertisingIdClient: the device's advertising id, made once
// (a random UUID) and kept in the app's preferences, as the device keeps it.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AdvertisingIdClient {

	private static final String PREFERENCES = "com.google.android.gms.ads.identifier";
	private static final String ADVERTISING_ID = "advertising_id";

	private AdvertisingIdClient() {
	}

	public static Info getAdvertisingIdInfo(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String id = preferences.getString(ADVERTISING_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString(ADVERTISING_ID, id).commit();
		}
		return new Info(id);
	}

	public static final class Info {

		private final String mId;

		Info(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}
}
