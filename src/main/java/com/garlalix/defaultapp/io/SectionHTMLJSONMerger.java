/*
 * Builds a section page's HTML: the section template's markup has every "{jsonStr}" placeholder
 * replaced by JSON picked from the template's fetchData and ignoreCategory text flags and whether
 * a category id was given. Device id, device info and, when a localization URL is set,
 * localization scripts are then inserted before "</head>". The activity is held weakly and read at
 * each step, so it must stay alive while createAndMergeSectionPage runs. A JSONException ends the
 * work and the page text built so far is returned.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.manager.json.model.ModelFactory;
import com.garlalix.defaultapp.util.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class SectionHTMLJSONMerger extends BaseManager {

	private static final String TAG = SectionHTMLJSONMerger.class.getSimpleName();
	private static final String TRUE = "true";
	private static final String FALSE = "false";
	private static final String SKELETON = "skeleton";
	private WeakReference<Activity> mActivity;
	private ArrayList<String> paths; 

	public SectionHTMLJSONMerger(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
		paths = new ArrayList<String>();
	}

	public String createAndMergeSectionPage(String mCategoriesJsonID) {
		
		Template template = TemplateManager.getInstance(mActivity.get())
				.getSectionTemplate();
		String sectionData = "";
		try {
			// Without section settings or a fetchData value there is nothing to merge, so an empty
			// page is returned before any script injection.
			if (template.sectionSetting == null || TextUtils.isEmpty(template.sectionSetting.fetchData)) return "";

			// Flags are compared as text ignoring case, so "False" counts as false; with both
			// flags false, an empty or null id gives the model skeleton and a given id gives only
			// the category's "subcats" array.
			if (template.sectionSetting.fetchData.equalsIgnoreCase(FALSE)	&& 	template.sectionSetting.ignoreCategory.equalsIgnoreCase(FALSE)
					&& TextUtils.isEmpty(mCategoriesJsonID)) {
				sectionData = template.data.replace("{jsonStr}", ModelFactory.getModelInstance(mActivity.get()).getSkeleton().toString()) ;

			}else if (template.sectionSetting.fetchData.equalsIgnoreCase(FALSE)	&& template.sectionSetting.ignoreCategory.equalsIgnoreCase(FALSE)
					&& !TextUtils.isEmpty(mCategoriesJsonID)) {
				JSONObject jsonDataForMerging = JsonManager.getInstance(mActivity.get()).getCategory(mCategoriesJsonID);
				if (jsonDataForMerging != null) {
					// getJSONArray throws JSONException when the category has no "subcats" array,
					// which jumps to the catch and yields an empty page.
					String dataToMerge = jsonDataForMerging.getJSONArray("subcats").toString();

					sectionData = template.data.replace("{jsonStr}",  dataToMerge );
				}
			}else if (template.sectionSetting.fetchData.equalsIgnoreCase(FALSE)	&& template.sectionSetting.ignoreCategory.equalsIgnoreCase(TRUE)) {
				// With fetchData false and ignoreCategory true the skeleton is used whether or not
				// an id is given.
				sectionData = template.data.replace("{jsonStr}", ModelFactory.getModelInstance(mActivity.get()).getSkeleton().toString()) ;

			}else if (template.sectionSetting.fetchData.equalsIgnoreCase(FALSE)	&& template.sectionSetting.ignoreCategory.equalsIgnoreCase(TRUE)) {
				sectionData = template.data.replace("{jsonStr}", JsonManager.getInstance(mActivity.get()).getSkeleton().toString()) ;

			}else if (template.sectionSetting.fetchData.equalsIgnoreCase(TRUE)		&& template.sectionSetting.ignoreCategory.equalsIgnoreCase(FALSE)
					&& TextUtils.isEmpty(mCategoriesJsonID)) {
				// FETCHDATA: true, IGNORECAT : false, WITH NO CATID
				sectionData = template.data.replace("{jsonStr}", ModelFactory.getModelInstance(mActivity.get()).getFullJson());

			}else if (template.sectionSetting.fetchData.equalsIgnoreCase(TRUE)		&& template.sectionSetting.ignoreCategory.equalsIgnoreCase(FALSE)
					&& !TextUtils.isEmpty(mCategoriesJsonID)) {
				// With fetchData true, ignoreCategory false and an id, the whole category object
				// is inserted; if getCategory finds nothing, sectionData stays empty.
				JSONObject jsonDataForMerging = JsonManager.getInstance(mActivity.get()).getCategory(mCategoriesJsonID);
				if (jsonDataForMerging != null) {
					sectionData = template.data.replace("{jsonStr}", jsonDataForMerging.toString());
				}

			}else if (template.sectionSetting.fetchData.equalsIgnoreCase(TRUE)		&& template.sectionSetting.ignoreCategory.equalsIgnoreCase(TRUE)
					&&	TextUtils.isEmpty(mCategoriesJsonID)) {
				// With both flags true the full model JSON is used for an empty and a given id
				// alike.
				sectionData = template.data.replace("{jsonStr}", ModelFactory.getModelInstance(mActivity.get()).getFullJson());

			}else if (template.sectionSetting.fetchData.equalsIgnoreCase(TRUE)		&& template.sectionSetting.ignoreCategory.equalsIgnoreCase(TRUE)
					&&	!TextUtils.isEmpty(mCategoriesJsonID)) {
				sectionData = template.data.replace("{jsonStr}", ModelFactory.getModelInstance(mActivity.get()).getFullJson());

			}
			// inject device id
			sectionData = sectionData.replace("</head>", mActivity.get().getString(R.string.fetch_deviceId_script , GarlalixCruzActivity.uniqueId) + " </head>");

			// inject device information 
			sectionData = sectionData.replace("</head>", mActivity.get().getString(R.string.fetch_deviceId_info_script , Utility.getDeviceInfo(mActivity.get())) + "</head>");

			// Each injection places its script just before every "</head>", so scripts land in
			// call order: "<head></head>" becomes "<head>S1 S2</head>" after the device id and
			// device info steps, and the localization script follows only when a localization URL
			// is set.
			if(UserSettingManager.getInstance(mActivity.get()).getUserSettings().localizationUrl != null){
				sectionData = sectionData.replace("</head>", mActivity.get().getString(R.string.fetch_localize_message_script , Utility.getLocalizationData(mActivity.get())) + "</head>");
			}

		} catch (JSONException e) {

		}
		// If no branch matched, e.g. fetchData "yes", sectionData was still empty and the
		// injections changed nothing, so an empty string is returned.
		return sectionData;
	}
}
