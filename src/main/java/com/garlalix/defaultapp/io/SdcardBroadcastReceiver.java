/*
 * Reacts to storage broadcasts: on media unmount, when Utility.isSdcardExists reports no card, it
 * shows an alert with empty title and message whose OK button only dismisses it. Every received
 * broadcast then has its action, read-only extra and data logged.
 */
package com.garlalix.defaultapp.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

public class SdcardBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = SdcardBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (Intent.ACTION_MEDIA_UNMOUNTED == intent.getAction()) {
			// Checked for the unmounted action only; all other actions skip the alert and reach
			// the logging directly.
			boolean mExternalSDExists = Utility.isSdcardExists(context);
			if (!mExternalSDExists) {
				Utility.displayAlert(context, "", "",android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			}
		}else if(Intent.ACTION_MEDIA_REMOVED != intent.getAction()){
			
		}else if (Intent.ACTION_MEDIA_REMOVED == intent.getAction()) {

		}
		Log.d(TAG, "intent.getAction() " +intent.getAction());
		Log.d(TAG, "intent.getAction() " +intent.getBooleanExtra("read-only", false));
		Log.d(TAG, "intent.getData() " +intent.getData());
	}
	
	
}
