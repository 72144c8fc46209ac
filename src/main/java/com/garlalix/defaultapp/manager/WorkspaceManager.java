/*
 * Runs the workspace's two form POSTs, login and password-reset mail, on the thread pool and turns
 * each answer into a message for the caller's Handler. One instance serves the app; every
 * getInstance call points it at the latest Activity, which is held weakly and read again when an
 * answer comes back. post builds the request and the network-failure path, and each public method
 * adds only its form and its callback. The login callback also writes the account list to a
 * private file and may store the credentials in PreferencesManager.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.net.HttpFailureParams;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.workspace.AppsListActivity;
import com.garlalix.workspace.WorkspaceLoginActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Workspace Manager: logs in to the workspace, which answers the accounts and
 * apps of the user, and asks for password reset mails.
 */
public class WorkspaceManager extends BaseManager {
	private static final String TAG = WorkspaceManager.class.getSimpleName();

	/**
	 * Id given to every HttpTask of this manager; the callbacks receive it as id but do not look
	 * at it.
	 */
	public static final int WORKSPACE_REQUEST_ID = 980;

	public static final int MSG_WORKSPACE_LIST_DOWNLOADED = 981;

	public static final int MSG_WORKSPACE_INVALID_LOGIN = 982;

	public static final int MSG_PASSWORD_MAIL_SENT = 983;

	public static final int MSG_NO_SUCH_ACCOUNT = 984;

	public static final int MSG_FORGOT_PASSWORD_NETWORK_ERROR = 985;

	/**
	 * Login network failures arrive as 506, whereas a reset-mail request that fails on the network
	 * arrives as 985.
	 */
	public static final int MSG_BAD_NETWORK = 506;

	/**
	 * Bundle key under which the 981 message carries the raw login answer.
	 */
	public static final String RESPONSE_DATA = "ResponseData";

	/**
	 * The single instance, created by the first getInstance call.
	 */
	private static WorkspaceManager sWorkspaceManager;

	/**
	 * A weak reference keeps a finished screen from being held alive by a pending request;
	 * callbacks may therefore find it null.
	 */
	private WeakReference<Activity> mActivity;

	private WorkspaceManager(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * Synchronized so two threads cannot each create an instance; later calls only swap the
	 * activity reference.
	 */
	public static synchronized WorkspaceManager getInstance(Activity activity) {
		if (sWorkspaceManager == null) {
			sWorkspaceManager = new WorkspaceManager(activity);
		} else {
			sWorkspaceManager.mActivity = new WeakReference<Activity>(activity);
		}
		return sWorkspaceManager;
	}

	/**
	 * Posts the form to the workspace url (a string resource relative to
	 * base_url); failing, sends networkErrorMessage to the handler.
	 */
	private void post(int urlId, List<NameValuePair> form, HttpTask.HttpCallback callback,
			final Handler handler, final int networkErrorMessage) {
		// The activity from the latest getInstance is expected to be alive here, since its strings
		// are read without a null check.
		Activity activity = mActivity.get();
		HttpTask.HttpRequest request = new HttpTask.HttpRequest();
		request.url = activity.getString(R.string.base_url) + activity.getString(urlId);
		request.method = HttpTask.HttpRequest.METHOD_POST;
		// Declares the same encoding as the UrlEncodedFormEntity set below.
		request.postHeader = new BasicHeader("Content-Type", "application/x-www-form-urlencoded");
		try {
			// UTF-8 keeps non-ASCII user names and passwords intact; Java always supports it, so
			// the catch is not expected to run.
			request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpTask task = new HttpTask(WORKSPACE_REQUEST_ID, callback, Utility.getUserAgent(activity), null, activity);
		HttpFailureParams failureParams = new HttpFailureParams();
		failureParams.setCancelOnWaitTimeout(true);
		// On a wait timeout the caller's handler gets networkErrorMessage, which differs for login
		// and reset mail.
		failureParams.setWaitCallback(new HttpFailureParams.HttpFailureCallback() {

			@Override
			public void callback(HttpTask.HttpResponse response, long timeTaken) {
				handler.sendEmptyMessage(networkErrorMessage);
			}
		});
		task.setFailureParams(failureParams);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		// Kept in the inherited task list with the manager's other requests.
		mAsyncTasks.add(task);
	}

	/**
	 * Logs in; the answer, a JSON array of the user's accounts with their
	 * "applications", is written to the file that AppsListActivity draws and
	 * sent under "ResponseData" with 981; a user's own login is kept as the
	 * workspace's account. Anything else is a bad login: 982.
	 */
	public void downloadListOfApps(String user, String password, final Handler handler) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("username", user));
		form.add(new BasicNameValuePair("password", password));
		post(R.string.workspace_login, form, new HttpTask.HttpCallback() {

			@Override
			public void callback(int id, HttpTask.HttpResponse response) {
				// Read at answer time, because the screen may have gone while the request ran.
				Activity activity = mActivity.get();
				JSONArray accounts = null;
				try {
					// Any body that is not a JSON array, such as an error object, throws here and
					// leaves accounts null.
					accounts = new JSONArray(response.response);
				} catch (JSONException e) {
					Log.d(TAG, "Workspace login refused: " + response.response);
				}
				// A refused login and a vanished activity are reported alike, as 982.
				if (accounts == null || activity == null) {
					handler.sendEmptyMessage(MSG_WORKSPACE_INVALID_LOGIN);
					return;
				}
				// In featured-apps mode the credentials are not stored.
				if (!WorkspaceLoginActivity.mIsFeaturedApps) {
					PreferencesManager.instance(activity).setWorkspaceUname(user);
					PreferencesManager.instance(activity).setWorkspacePass(password);
				}
				try {
					// MODE_PRIVATE replaces the previous file; featured and normal lists go to
					// different files.
					FileOutputStream output = activity.openFileOutput(WorkspaceLoginActivity.mIsFeaturedApps
							? AppsListActivity.WORKSPACE_FEATURED_JSON : AppsListActivity.WORKSPACE_DATA_JSON,
							Context.MODE_PRIVATE);
					output.write(response.response.getBytes("UTF-8"));
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Message message = new Message();
				message.what = MSG_WORKSPACE_LIST_DOWNLOADED;
				Bundle data = new Bundle();
				data.putString(RESPONSE_DATA, response.response);
				message.setData(data);
				handler.sendMessage(message);
			}
		}, handler, MSG_BAD_NETWORK);
	}

	/**
	 * Asks for a password reset mail; the answer's "success" tells whether
	 * the account exists: 983 when the mail is sent, else 984.
	 */
	public void forgotPassword(String email, final Handler handler) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("email", email));
		post(R.string.workspace_forgot_password, form, new HttpTask.HttpCallback() {

			@Override
			public void callback(int id, HttpTask.HttpResponse response) {
				// Starts false, so an unparsable body, or one whose "success" is missing or not a
				// boolean, ends as 984: {"success":true} gives 983, {"error":"x"} gives 984.
				boolean sent = false;
				try {
					sent = new JSONObject(response.response).getBoolean("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(sent ? MSG_PASSWORD_MAIL_SENT : MSG_NO_SUCH_ACCOUNT);
			}
		}, handler, MSG_FORGOT_PASSWORD_NETWORK_ERROR);
	}
}
