package com.garlalix.defaultapp.gcm;

import android.content.Context;

/**
 * Receiver that delivers GCM messages to this app's {@link GCMIntentService}.
 */
public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}
}
