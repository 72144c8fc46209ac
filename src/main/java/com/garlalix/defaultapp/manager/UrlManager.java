/*
 * Resolves the network id used when building URLs and shares one UrlManager bound to the first
 * activity passed to getInstance. getNetId prefers the stored preference and falls back to the
 * net_id integer in the manifest metadata, saving that value back. cleanup clears the activity and
 * the shared instance, so the next getInstance creates a new one.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.util.Log;

public class UrlManager extends BaseManager{

	private static UrlManager sUrlManager;
	private Activity mActivity;
	
	public UrlManager(Activity activity) {
		mActivity = activity;
	}
	
	public static UrlManager getInstance(Activity activity){
		if(sUrlManager == null) {
			sUrlManager = new UrlManager(activity);
		}
		return sUrlManager;
	}
	
	public String getNetId(){
		String netId;
		// After cleanup mActivity is null, so the id is read from the activity's shared
		// preferences manager when that manager holds one.
		if(mActivity == null && GarlalixCruzActivity.mPreferencesManager.getNetid() != null ) {
			Log.d("Workspace", "mActivity in getNetId() is null 1 :"+ GarlalixCruzActivity.mPreferencesManager.getNetid());
			return GarlalixCruzActivity.mPreferencesManager.getNetid();
		}
		netId = PreferencesManager.instance(mActivity).getNetid();
		if(netId==null){
			try {
				ApplicationInfo lApplicationInfo = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
				// getInt returns 0 when the key is absent. The string form is saved so later calls
				// find it in preferences.
				netId = Integer.toString(lApplicationInfo.metaData.getInt("net_id"));
				PreferencesManager.instance(mActivity).setNetid(netId);
			} catch (PackageManager.NameNotFoundException e) {
				// If the package lookup fails, netId stays null and null is returned.
				e.printStackTrace();
			}
		}
		return netId;
	}

	@Override
	public void cleanup() {
		// Clearing the static instance keeps it from holding a finished activity.
		mActivity = null;
		sUrlManager = null;
		super.cleanup();
	}
	
}
