/*
 * Connects web views to the notification store through NotificationManager. Its methods read a
 * serialized map from a Bundle to answer a JavaScript callback or toggle read state, or start an
 * HTTP download whose response replaces the stored list. A lazily created singleton holds the
 * activity weakly. It decides once, at construction, whether the user settings require a
 * notification store, and every public method but cleanup returns without effect when they do not.
 * cleanup clears the singleton, so the next getInstance reads the setting again.
 */
package com.garlalix.defaultapp.manager.NotificationManager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.net.HttpTask.HttpCallback;
import com.garlalix.defaultapp.net.HttpTask.HttpRequest;
import com.garlalix.defaultapp.net.HttpTask.HttpResponse;
import com.garlalix.defaultapp.util.Utility;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class NotificationDataManager extends BaseManager{

	public static final String RESET_COUNTER = "resetCounter";
	
	private static NotificationDataManager mNotificationDataManager = null;
	private WeakReference<Activity> mActivity;
	/**
	 * Fixed in the constructor from the user settings, and stays false if the settings manager or
	 * its settings object is null.
	 */
	private boolean isNotificationStoreRequired =false;
	
	private NotificationDataManager( Activity activity) {
	
		mActivity = new WeakReference<Activity>( activity);
		if (UserSettingManager.getInstance(activity) != null && UserSettingManager.getInstance(activity).getUserSettings() !=null && 
			UserSettingManager.getInstance(activity).getUserSettings().NotificationStoreRequired)
		{
			isNotificationStoreRequired  = true;
		}
	}
	
	/**
	 * The activity argument matters only on the first call; later calls return the same instance
	 * until cleanup nulls it.
	 */
	public synchronized static NotificationDataManager getInstance( Activity activity) {
		if( mNotificationDataManager == null) {
			mNotificationDataManager = new NotificationDataManager( activity);
		}
		return mNotificationDataManager;
	}
	
	
	public void getNotifications(Bundle bundle) {
		
		if (!isNotificationStoreRequired)
			return;
		@SuppressWarnings("unchecked")
		Map<String, String> map =  (Map<String, String>) bundle.getSerializable("NOTIFICATION_MAP");
		// The NOTIFICATION_MAP entry supplies the JavaScript callback name and the reset flag.
		// parseBoolean yields true only for the text "true" in any letter case, and false when the
		// key is absent.
		String callback = map.get("callback");
		boolean resetCounter = Boolean.parseBoolean(map.get(RESET_COUNTER));		
		WebView webView = (WebView) bundle.getSerializable("webview_type");
		JSONArray notificationArray = NotificationManager.getInstance(mActivity.get()).getAllNotification();
		
		// The badge counter is reset only when stored notifications exist; with no stored data the
		// callback still runs and receives the literal empty array.
		if(resetCounter && (notificationArray!=null))
			NotificationManager.getInstance(mActivity.get()).resetCounter();
		String js = mActivity.get().getString( R.string.js_otmpl_callback, callback, notificationArray!=null?notificationArray.toString():"[]");
		Utility.executejavaScript(js, webView, mActivity.get());
	}
	
	public void toggleReadStatus(Bundle bundle) {
		
		if (!isNotificationStoreRequired)
			return;
		@SuppressWarnings("unchecked")
		Map<String, String> map =  (Map<String, String>) bundle.getSerializable("NOTIFICATION_MAP");
		String notificationId = map.get("id");
		NotificationManager.getInstance(mActivity.get()).toggleReadStatus(notificationId);
	}
	
	/**
	 * Downloads all the notifications
	 */
	public void downloadNotifications() {
		
		if (!isNotificationStoreRequired)
			return;
		HttpCallback callback = getNotificationDownloadCallback();
		HttpRequest httpRequest = new HttpRequest();
		httpRequest.method = 1;
		try {
			// The endpoint is the base URL resource followed by a formatted path that embeds the
			// network id.
			httpRequest.url = mActivity.get().getString(R.string.base_pns_url)+mActivity.get().getString(R.string.getnotification_url, GarlalixCruzActivity.mNetID);
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
			// Without a stored user id the request identifies the device by its URL-encoded unique
			// id; otherwise it sends the user id as is.
			if (TextUtils.isEmpty(Utility.getUserId(mActivity.get())))
				nameValuePair.add(new BasicNameValuePair("deviceIds", URLEncoder.encode(GarlalixCruzActivity.uniqueId, "UTF-8")));
			else
				nameValuePair.add(new BasicNameValuePair("userIds", Utility.getUserId(mActivity.get())));
			httpRequest.entity = new UrlEncodedFormEntity(nameValuePair);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The task runs on the shared thread pool and is recorded in the mAsyncTasks list
		// inherited from BaseManager.
		HttpTask httpTask = new HttpTask(-1, callback, Utility.getUserAgent(mActivity.get()), null, mActivity.get(), false);
		httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
		mAsyncTasks.add(httpTask);
	}
	
	/**
	 * This callback is called after successfull execution of download notification services.
	 */
	private HttpCallback getNotificationDownloadCallback(){
		
		HttpCallback  callback = new HttpCallback() {
			
			@Override
			public void callback(int msgId, HttpResponse httpResponse) {
							
				// A null response is ignored. A body that parses as a JSON object with a status
				// key counts as an error reply. Any other body, including one that fails to parse
				// as an object such as a JSON array, is handed to updateAllNotification.
				if(httpResponse == null)
				return;
				
				boolean isErrorCode =false;
				try{
					JSONObject json = new JSONObject(httpResponse.response);
					if (json.has("status"))
						isErrorCode=true;
				}
				catch(JSONException e)
				{					
				}
				// Response should not have http message code
				if (!isErrorCode) {
					NotificationManager.getInstance(mActivity.get()).updateAllNotification(httpResponse.response);
				}
			}
		};
		return callback;
	}
	
	public void loadBadgeCount() {
		
		if (isNotificationStoreRequired)
			NotificationManager.getInstance(mActivity.get()).updateNotificationBadgesOnViews();
	}
	
	@Override
	public void cleanup() {
		
		super.cleanup();
		// Nulling the static instance makes the next getInstance build a fresh manager with the
		// then current activity and settings.
		mNotificationDataManager = null;
	}
	
}
