package com.garlalix.defaultapp.dto;

import android.text.TextUtils;

import com.garlalix.analytics.dto.AnalyticsInfo;

import org.json.douglascrockford.JSONArray;

/**
 * It will hold all the information required to customize the webview data.
 */
public class WebviewDto {
	/**
	 * User friendly title of the template.
	 */
	public String templateName = "";
	/**
	 * Template type.
	 */
	public int templateType;
	/**
	 * Json data that need to be inserted in the template.
	 */
	public String jsonData;
	/**
	 * After reading json and url and the merging those with active template this
	 * variable will hold the data that is merged.
	 */
	public String mergedTemplateData;
	/**
	 * url which the webview trying to load.
	 */
	public String url = "";
	/**
	 * this is api url from where the data is fetched.
	 */
	public String sourceUrl = "";

	/**
	 * This will contain the analytics information like current contentId,
	 * sectionId etc.
	 */
	public AnalyticsInfo analyticsInfo = new AnalyticsInfo();

	public String categoryId;
	/**
	 * we are using this for template inclusion.
	 */
	public JSONArray jsonArray;
	/**
	 * Time at which this dto was created.
	 */
	public long startTime = System.currentTimeMillis();

	public String getSourceUrl() {
		return (!TextUtils.isEmpty(sourceUrl)) ? sourceUrl : url;
	}
}
