/*
 * Receives GCM callbacks and turns incoming push messages into system notifications that open
 * GarlalixCruzActivity. Registration and unregistration are forwarded to ServerUtilities, while
 * errors and deleted-message counts are only shown through CommonUtilities. A message with a
 * params extra goes through handleDeeplinkParam, which builds a launch URL from its deeplink
 * field; a plain message notifies without one, and either kind may then be stored. The two static
 * methods let other code post a push-style notification or check stored deeplink data for a rating
 * flag.
 */
package com.garlalix.defaultapp.gcm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.NotificationManager.NotificationManager;
import com.garlalix.defaultapp.util.Utility;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = "GARLALIX_PUSH";
	/**
	 * Extra key shared by the incoming GCM intent and the notification's launch intent, and the
	 * key read back out of stored deeplink data.
	 */
	public static final String DEEPLINK_PARAMS = "params";
	private static final String DEEPLINK = "deeplink";

	public GCMIntentService() {
		super();
	}
	@Override
	protected String[] getSenderIds(Context context) {
		String[] ids = {getString(R.string.gcm_project_id)};
		return ids;
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		ServerUtilities.register(context, registrationId);
	}

	/**
	 * Method called on device un registred
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Unregistering device..");
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
		} else {
			// This callback results from the call to unregister made on
			// ServerUtilities when the registration to the server failed.
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");			
		Log.i(TAG, "Received message: " + message);
		String params = intent.getStringExtra(DEEPLINK_PARAMS);
		// A params extra marks the push as a deeplink; without it, url and params stay null, so
		// the notification just opens the activity.
		if(params != null){
			handleDeeplinkParam(context, message, params);
		}else{
			CommonUtilities.displayMessage(context, message);
			generateNotification(context, message, null, params);
		}
		
		// Runs after either branch, so each received message is offered to the store whatever way
		// it was displayed.
		storeNotification(context, intent);
	}

	

	private void storeNotification(Context context, Intent intent) {
		// Store the notification to the queue.
		String setting = Utility.getUserSetting(context);
		// No saved user settings means nothing is stored; otherwise the settings JSON decides
		// through NotificationStoreRequired.
		if (setting != null) {
			Gson gson = new Gson();
			UserSettings userSettings = gson.fromJson(setting,UserSettings.class);
			if (userSettings.NotificationStoreRequired) {
				try {
					Bundle bundel = intent.getExtras();
					JSONObject jObj = new JSONObject();
					// Copies every extra, not only message and params, so the stored JSON mirrors
					// the whole push payload.
					for (String key : bundel.keySet()) {
						jObj.put(key, bundel.get(key));
					}
					NotificationManager.getInstance().storeNotification(jObj, context);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}


	private void handleDeeplinkParam(Context context, String message,
			String params) {
		try {
			String url = null;
			JSONObject deeplinkObj = new JSONObject(params);
			if(deeplinkObj.has(DEEPLINK)){
			 PreferencesManager mPreferencesManager = PreferencesManager.instance(this);
			 String deeplink = deeplinkObj.getString(DEEPLINK);
			 // A deeplink that already starts with http is used unchanged as the launch URL;
			 // anything else becomes an app-scheme URI.
			 if(deeplink.startsWith("http")){
				 url = deeplink;
			 }else{
			
			 String baseUrl = "gw"+ mPreferencesManager.getNetid() + "://" + ConfigurationManager.getBaseAppUrl(this).replace("http://", "");
	         String[] values=deeplinkObj.getString(DEEPLINK).split("/");
	         String catId = values[0];
	         if(!Utility.ARTICLES_GROUP.contains(catId) && !Utility.ARTICLE_GROUP.contains(catId)){
	        	 String articleId = values[1];
	        	 mPreferencesManager = PreferencesManager.instance(this);
		         deeplink = "article"+"/" + mPreferencesManager.getNetid() + "/" + catId + "/" +articleId;	        	 
	         }
	          url = baseUrl + deeplink;
			 }
			}
			// Reached with url still null when params has no deeplink key; an exception before
			// this point skips both display and notification.
			CommonUtilities.displayMessage(context, message);
			generateNotification(context, message, url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Method called on receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		String message = getString(R.string.gcm_deleted, total);
		CommonUtilities.displayMessage(context, message);
		// notifies user
		generateNotification(context, message,null,null);
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		CommonUtilities.displayMessage(context,
				getString(R.string.gcm_recoverable_error, errorId));
		return super.onRecoverableError(context, errorId);
	}
	public static void generateNotification(Context context, String message,String deeplinkUrl,String params) {
		 // Looks up an app-specific notification_icon drawable by name; getIdentifier returns 0
		 // when it is absent, so the library launcher icon is used.
		 int icon = context.getResources().getIdentifier("notification_icon","drawable", context.getPackageName());
		 if (icon == 0) {
			 icon = R.drawable.launcher;
		 }
		 long when = System.currentTimeMillis();
		 android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		 String title = Utility.getAppLable(context); 
		 Intent notificationIntent = new Intent(context, GarlalixCruzActivity.class);
		 //Deeplink url to launch in garlalix app
		 if(deeplinkUrl != null){
			 notificationIntent.setData(Uri.parse(deeplinkUrl));
		 }
		 notificationIntent.putExtra("deeplinkSource", context.getString(R.string.push_notification));
		 // NEW_TASK is needed because the context may not be an activity; CLEAR_TOP brings an
		 // existing GarlalixCruzActivity forward instead of stacking another.
		 notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 notificationIntent.putExtra("PUSH_MESSAGE", true);
		 if(params != null){
			 notificationIntent.putExtra(DEEPLINK_PARAMS, params);
		 }
		 PendingIntent intent = PendingIntent.getActivity(context, 0,notificationIntent, 0);
		 Notification notification = Utility.notification(context, title, icon,when, intent, title,message, 0, 0);
		 notification.flags |= Notification.FLAG_AUTO_CANCEL;
		 notification.defaults |= Notification.DEFAULT_SOUND;
		 notification.defaults |= Notification.DEFAULT_VIBRATE;
		 // Notification id 0 is fixed, so each new push replaces the one currently shown rather
		 // than adding another.
		 notificationManager.notify(0, notification);
	}
	/**
	 * Reads the stored deeplink data, whose params entry is itself a JSON string, and returns true
	 * only when that inner object has rating equal to "1"; missing data, missing keys, other
	 * values or parse errors all give false.
	 */
	public static boolean isRatingParamAvailable(Context context) {
		PreferencesManager mPreferencesManager = PreferencesManager.instance(context);
        if(mPreferencesManager.getDeeplinkData() != null){
           String deeplinkData = mPreferencesManager.getDeeplinkData();
           try {
				JSONObject jDeeplinkObj = new JSONObject(deeplinkData);
				if(jDeeplinkObj.has(DEEPLINK_PARAMS)){	
					JSONObject paramObject = new JSONObject(jDeeplinkObj.getString(DEEPLINK_PARAMS));
					if(paramObject.has("rating") && paramObject.getString("rating").equals("1")){
						return true;
					}
				}
           } catch (Exception e) {
				e.printStackTrace();
           }
        }        
		return false;
	}

}
