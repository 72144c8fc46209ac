package com.garlalix.defaultapp.manager.json.persistence;

import android.os.Handler;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONObject;

/**
 * Store of the JSON data: skeleton, full JSON and one entry per category.
 */
public interface Persistence {

	/**
	 * Stores data of a category: with incremental, the articles in data are
	 * added to the category's articles; otherwise data holds the category
	 * object that replaces the stored one.
	 */
	public void setCategoryData(String catId, JSONArray data, boolean incremental);

	public void setCategory(String catId, JSONObject category);

	/**
	 * Loads the stored data and sends JsonManager.MSG_JSON_ARRAY_RESTORED to
	 * the handler, if any.
	 */
	public void restore(Handler handler);

	public void setSkeleton(JSONArray skeleton);

	public JSONArray getSkeleton();

	public void setFullJson(JSONArray json);

	public String getFullJson();

	public JSONObject getCategory(String catId);

	public String getCategoryString(String catId);

	public boolean isCategoryExist(String catId);

	public void delete(String catId);
}
