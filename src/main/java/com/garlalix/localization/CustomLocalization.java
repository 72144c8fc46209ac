/*
 * Returns strings from a supplied map keyed by Android resource entry name, such as "ok" for
 * R.string.ok. It falls back to DefaultLocalization when no map is set or the map lacks that name.
 */
package com.garlalix.localization;

import android.app.Activity;

import java.util.Map;

/*
 * Use this custom class for any customization of Strings.
 * Default settings taken from string.xml for strings not available from custom strings.xml
 */
public class CustomLocalization extends DefaultLocalization {

	public Activity mActivity;
	public Map<String, String> mAndroidLablesMap;

	public CustomLocalization(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	@Override
	public String getString(int resStringId) {
		String resource_name = mActivity.getResources()
				.getResourceEntryName(resStringId);
		return (mAndroidLablesMap != null && mAndroidLablesMap
				.containsKey(resource_name)) ? mAndroidLablesMap
				.get(resource_name) : super.getString(resStringId);
	}

	@Override
	public String getString(int resStringId, Object... args) {
		String resource_name = mActivity.getResources()
				.getResourceEntryName(resStringId);
		// A map value is used as a String.format pattern, so it needs format specifiers that match
		// the args passed.
		return (mAndroidLablesMap != null && mAndroidLablesMap
				.containsKey(resource_name)) ? String
				.format(mAndroidLablesMap.get(resource_name), args) : super
				.getString(resStringId, args);
	}

	@Override
	public void setLocalizationStrings(Map<String, String> values) {
		// The map is stored by reference; passing null turns the overrides off again.
		mAndroidLablesMap = values;
	}

}
