package com.garlalix.defaultapp.manager.json.model;

import android.app.Activity;

import com.garlalix.defaultapp.manager.json.JsonManager;

/**
 * Gives the model that serves the app's JSON data.
 */
public class ModelFactory {

	public static JsonManager getModelInstance(Activity activity) {
		return JsonManager.getInstance(activity);
	}

	public static void destroy() {
		JsonManager.destroy();
	}
}
