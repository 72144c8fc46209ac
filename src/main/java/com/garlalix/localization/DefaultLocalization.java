package com.garlalix.localization;

import android.app.Activity;

import java.util.Map;

public class DefaultLocalization implements Localization {

	private Activity mActivity;

	public DefaultLocalization(Activity activity) {
		mActivity = activity;
	}


	@Override
	public String getString(int resStringId) {
		return mActivity.getString(resStringId);
	}

	@Override
	public String getString(int resStringId, Object... args) {
		return mActivity.getString(resStringId, args);
	}
	/*
	 * Use to set any custom strings.
	 */
	@Override
	public void setLocalizationStrings(Map<String, String> values) {
         // Override this method if needed any custom app strings.
	}

}
