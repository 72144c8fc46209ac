// Stand-in for the GCM client library's GCMBroadcastReceiver: it hands each intent of the push
// service (REGISTRATION, RECEIVE) to the app's GCMBaseIntentService, started with that intent.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(intent);
	}

	/** The class name of the app's GCMBaseIntentService: by default <package>.GCMIntentService. */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
