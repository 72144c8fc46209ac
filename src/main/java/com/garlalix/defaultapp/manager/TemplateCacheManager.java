/*
 * Keeps one TemplateCacheManager in a static field, created on the first getInstance call with
 * that call's activity. Later calls return it and ignore their argument.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;

public class TemplateCacheManager extends BaseManager {

	private static TemplateCacheManager sTemplateCacheManager;
	private Activity mActivity;

	private TemplateCacheManager(Activity activity) {
		mActivity = activity;
	}

	public TemplateCacheManager getInstance(Activity activity) {
		if (sTemplateCacheManager == null) {
			sTemplateCacheManager = new TemplateCacheManager(activity);
		}
		return sTemplateCacheManager;
	}

}
