package com.garlalix.defaultapp.animation.viewpager;

import android.app.Activity;
import android.view.View;

import com.garlalix.defaultapp.animation.viewpager.impl.SlideAndFadeTransformer;
import com.garlalix.defaultapp.customview.pager.ViewPager;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.manager.UserSettingManager;

import java.util.HashMap;
import java.util.Map;

public class TransitionFactory {

	/**
	 * return the appropriate transition class (implementation of PageTransformer) based on the
	 * configured article swipe transition, or null if there is none.
	 */
	public static ViewPager.PageTransformer getTransition (Activity activity, View rootView) {
		UserSettings userSettings = UserSettingManager.getInstance(activity).getUserSettings();
		Map config = userSettings.transitions.config.get(userSettings.transitions.articleSwipeTransition);
		if (userSettings.transitions.articleSwipeTransition.equalsIgnoreCase("SlideAndFade")) {
			return new SlideAndFadeTransformer(rootView, config != null ? config : new HashMap());
		}
		return null;
	}
}
