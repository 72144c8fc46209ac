package com.garlalix.defaultapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.workspace.AppsListActivity;

/**
 * Helpers of the workspace build, where one install runs the apps of a workspace
 * account one after the other.
 */
public class WorkspaceUtility {

	private static final String TAG = WorkspaceUtility.class.getSimpleName();
	private static final String HASH_KEY = "hashkey";

	/**
	 * Clears the preferences of the app that ran last, keeping those of the
	 * workspace: the account, the selected app and the workspace's hash.
	 */
	public static void backupWorkspacePreferences(Context context) {
		PreferencesManager preferencesManager = PreferencesManager.instance(context);
		String uname = preferencesManager.getWorkspaceUname();
		String pass = preferencesManager.getWorkspacePass();
		String appIndex = preferencesManager.getWorkspaceAppIndex();
		String netId = preferencesManager.getNetid();
		String masterNetId = preferencesManager.getMasterNetId();
		String appVersion = preferencesManager.getAppVersion();
		boolean singleApp = preferencesManager.hasSingleAppInGarlalixViewer();
		boolean tablet = preferencesManager.isTablet();
		boolean previewMsgDisplayed = preferencesManager.getWorkspacePreviewMsgDisplayed();
		String hashKey = preferencesManager.getHash(HASH_KEY);
		String hashValue = preferencesManager.getHash(hashKey);

		preferencesManager.clearData();
		Log.d(TAG, "Workspace preferences kept, app preferences cleared");

		preferencesManager.setWorkspaceUname(uname);
		preferencesManager.setWorkspacePass(pass);
		preferencesManager.setWorkspaceAppIndex(appIndex);
		preferencesManager.setNetid(netId);
		preferencesManager.setMasterNetId(masterNetId);
		preferencesManager.setAppVersion(appVersion);
		preferencesManager.setSingleAppInAccount(singleApp);
		preferencesManager.setTablet(tablet);
		preferencesManager.setWorkspacePreviewMsgDisplayed(previewMsgDisplayed);
		if (!TextUtils.isEmpty(hashKey)) {
			preferencesManager.addHash(HASH_KEY, hashKey);
			preferencesManager.addHash(hashKey, hashValue);
		}
	}

	/**
	 * Resets the workspace app in use: its data and preferences are removed and the
	 * apps list starts it again from the server (AppsListActivity restarts the
	 * selected app when the "reset from menu" flag is set).
	 */
	public static void workspaceMenuReset(Activity activity) {
		FileManager.deleteBaseDirectory(activity);
		backupWorkspacePreferences(activity);
		PreferencesManager preferencesManager = PreferencesManager.instance(activity);
		preferencesManager.setFirstLaunch(true);
		preferencesManager.setResetFromMenu(true);

		Intent intent = new Intent(activity, AppsListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}
