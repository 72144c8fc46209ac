package com.garlalix.defaultapp.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.util.Log;
import com.google.android.gcm.GCMRegistrar;

import java.lang.ref.WeakReference;

public class InitGCM {

	private static final String TAG = InitGCM.class.getSimpleName();
	private static WeakReference<Activity> mActivity;
	private static InitGCM mInitGCM;

	public InitGCM(final Activity activity) {
		super();
		mActivity = new WeakReference<Activity>(activity);
	 }

	 public static void init(Activity activity) {
		if (mInitGCM == null) {
			mInitGCM = new InitGCM(activity);
		}
		boolean shouldInitGCM = false;
		try {
			GCMRegistrar.checkManifest(mActivity.get());
			shouldInitGCM = true;
		} catch (Exception e) {
			shouldInitGCM = false;
		}

		if (shouldInitGCM) {
			initGCM();
		}
	 }

	public static void destroy(boolean destroyWholeInstance) {
		try {			
			// unregister receiver
			mActivity.get().unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
			Log.w(TAG, "Unable to unregister receiver. reason: " + e.getMessage());
		}
		if (destroyWholeInstance) {
			mInitGCM = null;
		}
	}

	public static void destroy() {
		destroy(true);
	}

	 /*
	  * Receiving push messages
	  */
	private static final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String newMessage = intent.getExtras().getString("message");			
				WakeLocker.acquire(mActivity.get().getApplicationContext());	
				if(newMessage != null){
					Log.d("GARLALIX_PUSH", newMessage);
				}
				WakeLocker.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	static AsyncTask<Void, Void, Void> mRegisterTask;

	public static void initGCM() {
		checkNotNull(mActivity.get().getString(R.string.base_pns_url), "SERVER_URL");
		checkNotNull(mActivity.get().getString(R.string.gcm_project_id), "SENDER_ID");

		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(mActivity.get());
		
		// Make sure the activity is not already registered. 
		// This method unregisters the receiver to be reregistered
		destroy(false);
		// Register custom Broadcast receiver to show messages on activity
		mActivity.get().registerReceiver(mHandleMessageReceiver,
				new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
		final String regId = GCMRegistrar.getRegistrationId(mActivity.get());

		if (regId.equals("")) {
			// Automatically registers application on startup.
			GCMRegistrar.register(mActivity.get(), mActivity.get().getString(R.string.gcm_project_id));
		} else {

			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(mActivity.get())) {
				// Already registered on the server; register with GCM again.
				Log.d("GARLALIX_PUSH", mActivity.get().getString(R.string.already_registered));				
				Log.d("GARLALIX_PUSH", "Re-register on Q-L");
				GCMRegistrar.register(mActivity.get(), mActivity.get().getString(R.string.gcm_project_id));
			} else {				
				// Try to register again, but not on the UI thread.
				final Context context = mActivity.get();
				mRegisterTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						boolean registered = ServerUtilities.register(context, regId);
						// At this point all attempts to register with the app
						// server failed, so we need to unregister the device
						// from GCM - the app will try to register again when
						// it is restarted. Note that GCM will send an
						// unregistered callback upon completion, but
						// GCMIntentService.onUnregistered() will ignore it.
						if (!registered) {
							GCMRegistrar.unregister(context);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						mRegisterTask = null;
					}

				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}

	/** Basic check method, to remenber it */
	private static void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(mActivity.get().getString(R.string.error_config, name));
		}
	}

}
