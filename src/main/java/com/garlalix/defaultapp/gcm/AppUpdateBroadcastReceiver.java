/*
 * Reacts to an app-update broadcast by asking GCM for a fresh registration, but only when the
 * device is already registered on the server, using the sender id held in resources.
 */
package com.garlalix.defaultapp.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.util.Log;
import com.google.android.gcm.GCMRegistrar;

public class AppUpdateBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, android.content.Intent intent) {
		Log.d(AppUpdateBroadcastReceiver.class.getSimpleName(),"Application updated");
		if(GCMRegistrar.isRegisteredOnServer(context)){
			Log.d(AppUpdateBroadcastReceiver.class.getSimpleName(),"Initiate GCM Registration on update");
			GCMRegistrar.register(context, context.getString(R.string.gcm_project_id));
		}
	}
}
