/*
 * Re-requests GCM registration at device boot when the server already holds a registration, using
 * the same sender id resource as the update receiver and GCMIntentService.
 */
package com.garlalix.defaultapp.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.util.Log;
import com.google.android.gcm.GCMRegistrar;

public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, android.content.Intent intent) {
		if(GCMRegistrar.isRegisteredOnServer(context)){
			Log.d(AppUpdateBroadcastReceiver.class.getSimpleName(),"Initiate GCM Registration on device boot");
			GCMRegistrar.register(context, context.getString(R.string.gcm_project_id));
		}
	}
}
