package com.garlalix.localization;

import android.app.Activity;

import com.garlalix.defaultapp.manager.UserSettingManager;

public class LocalizationFactory {

	public static Localization localization;
	
	/**
	 * Creates one CustomLocalization, bound to the first Activity passed in, and shares it; later
	 * calls return that same object even when they pass a different activity.
	 */
	public static Localization getInstance(Activity activity) {
		UserSettingManager.getInstance(activity).getUserSettings();
		if (localization == null) {
			localization = new CustomLocalization(activity);
		}
		return localization;
	}

}
