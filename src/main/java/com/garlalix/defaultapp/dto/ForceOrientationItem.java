package com.garlalix.defaultapp.dto;

import android.app.Activity;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.ui.BaseActivity;

public class ForceOrientationItem {

	public String android = "";

	public String getOrientation(Activity activity) {
		if (activity.getResources().getBoolean(R.bool.enable_workspace_app) && !BaseActivity.IS_TABLET) {
			android = "portrait";
		}
		return android;
	}
}
