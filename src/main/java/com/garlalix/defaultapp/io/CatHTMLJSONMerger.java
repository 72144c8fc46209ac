/*
 * Builds the category page as a WebviewDto by merging a categories template with JSON data inside
 * an AsyncTask run on BaseApplication.MAIN_THREAD_EXECUTOR. createCatPages and
 * createCateorySectionPage both run createAndSaveCategoriesPages. That method clears mWebviewDtos,
 * looks up the template, and merges the full JSON if the template pages, or else the category
 * JSON. The task then hands mWebviewDtos to the MergeListener or the FetchListener. mOrientation,
 * mTemplate and mCatId are instance state that each run overwrites and its helpers read, and each
 * run also replaces the previous output list.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.defaultapp.cache.JsonDataCacher;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.manager.json.model.ModelFactory;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CatHTMLJSONMerger extends BaseManager {
	
	/**
	 * A weak reference means this merger does not keep the activity alive, so mActivity.get() can
	 * return null once the activity is gone.
	 */
	private WeakReference<Activity> mActivity;
	private TemplateManager mTemplateManager = null;
	private JsonManager mJsonManager;
	private JsonDataCacher mJsonDataCacher;
	private String mMergedTemplate;
	private Template mTemplate;
	/**
	 * A value of 0 selects portrait; any other value selects landscape.
	 */
	private int mOrientation;
	private ArrayList<String> mPortraitFilePaths = new ArrayList<String>();
	private ArrayList<String> mLandScapePaths = new ArrayList<String>();
	private MergerManager.FetchListener mFetchListener;
	/**
	 * The background step fills this list, which is then passed as the same object to the
	 * listeners. Because each run clears it first, a listener holding the list will see later runs
	 * change it.
	 */
	public List<WebviewDto> mWebviewDtos = new ArrayList<WebviewDto>();
	private int mLandScapePageCount;
	private int mPotraitPageCount;
	private String mCatId;
	private MergerManager.MergeListener mMergeListener;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
		}
	};
	
	

	/**
	 * TemplateManager and JsonManager are shared instances, so setting the activity here changes
	 * it for every other user of them.
	 */
	public CatHTMLJSONMerger(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
		mTemplateManager = TemplateManager.getInstance(activity);
		mTemplateManager.setActivity(activity);
		mJsonManager = JsonManager.getInstance(activity);
		mJsonDataCacher = new JsonDataCacher(activity);
		mJsonManager.setActivity(activity);
	}
	
	public ArrayList<String> getPortraitPathList() {
		return mPortraitFilePaths;
	}

	public ArrayList<String> getLandScapePathList() {
		return mLandScapePaths;
	}

	public void createCatPages(String templatePageName, int orientation,
			MergerManager.MergeListener mergeListener, String categoryId, String sourceUrl) {
		// A null or empty name falls back to the default page name for "categories".
		if (TextUtils.isEmpty(templatePageName)) {
			templatePageName = mTemplateManager
					.getDefalutPageName("categories");
		}
		mOrientation = orientation;
		mMergeListener = mergeListener;
	    MergeTask mMergeTask = new MergeTask();
		// The argument order must match params[0], params[1] and params[2] in doInBackground.
		mMergeTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, templatePageName, categoryId, sourceUrl);
		mAsyncTasks.add(mMergeTask);
	}

	private void createAndSaveCategoriesPages(final String templatePageName, final String categoryId, final String sourceUrl) {
		// Clearing first ensures the list holds only this run's pages.
		mWebviewDtos.clear();
		mCatId = categoryId;
		mTemplate = mTemplateManager.getTemplateBy(
				"categories", templatePageName);
		// A paging template merges the whole JSON and sizes pages by the object count for the
		// current orientation; otherwise one page is merged for the category.
		if (mTemplate.setting != null && mTemplate.setting.isPaging) {// if
																		// Paging
																		// is
																		// enabled
			if (mOrientation == 0) {
				mPotraitPageCount = calculatePageCount(0);
				mergeAndSaveTemplates(mPotraitPageCount,
						"",
						mTemplate.setting.portraitObjCount,
						mPortraitFilePaths, sourceUrl);
				

			} else {
				mLandScapePageCount = calculatePageCount(1);
				mergeAndSaveTemplates(mLandScapePageCount,
						"",
						mTemplate.setting.landScapeObjCount,
						mLandScapePaths, sourceUrl);

			}

		} else {
			if (mOrientation == 0) {
				mergeAndSaveTemplate( "",
						mPortraitFilePaths, categoryId, sourceUrl);
			} else {
				mergeAndSaveTemplate("",
						mLandScapePaths, categoryId, sourceUrl);
			}
		}
	}

	private void mergeAndSaveTemplate(String templatePath, ArrayList<String> paths, String catId, 
			String sourceUrl) {
		Log.d("PRELOAD", "mergeAndSaveTemplate() got called");
		
		// This stays null if the URL is malformed or cannot be decoded, and that null is what gets
		// passed to setOIPParams.
		String queryParamJson = null;
		try {
			URL mURL = new URL(sourceUrl);
			Map<String, String> queryParameterMap = Utility.parseUrl(mURL.getQuery());
			Gson gson = new Gson();
			queryParamJson = (gson.toJson(queryParameterMap));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String mJsonData = "";
		// A category id such as "12" loads that category's JSON, while "0" or an empty id loads
		// the full model JSON. A non-numeric id throws NumberFormatException, which the calling
		// task catches.
		if (!TextUtils.isEmpty(catId) && Integer.parseInt(catId) != 0) {
			mJsonData = mJsonManager.getCategoryString(catId);
		} else {
			mJsonData = ModelFactory.getModelInstance(mActivity.get())
					.getFullJson();
		}
		String mergedData = mTemplateManager.getMergedData(mTemplate, mJsonData);
		mergedData = mTemplateManager.setOIPParams(
				queryParamJson, mergedData);
		WebviewDto dto = new WebviewDto();
		dto.mergedTemplateData = mergedData;
		dto.jsonData = mJsonData;
		// The array field receives the model skeleton, not the category JSON used in the merge.
		dto.jsonArray = ModelFactory.getModelInstance(mActivity.get())
				.getSkeleton();
		dto.templateName = mTemplate.name;
		dto.templateType = mTemplate.type;
		dto.categoryId = catId;
		dto.url = sourceUrl;
		addAnalyticsParamsForCategoriesPage(dto, catId, "", mTemplate.name);
		
		mWebviewDtos.add(dto);
	}
	
	
	private void addAnalyticsParamsForCategoriesPage(final WebviewDto dto, final String catId, final String catTitle, final String templateName) {
		dto.analyticsInfo.setParam("GarlalixEventCategoryId", catId);
		dto.analyticsInfo.setParam("GarlalixEventCategoryTitle", catTitle);
		dto.analyticsInfo.setType("GarlalixCategoryDisplay");
		if (!TextUtils.isEmpty(templateName)) {
			dto.analyticsInfo.setParam("GarlalixEventTemplateName", templateName);
		}
	}

	private void mergeAndSaveTemplates(int pageCount, String templatePath, int podmValue, ArrayList<String> paths, 
			String sourceUrl) {

		// When the home page URL qualifies for image caching, cached JSON is restored first, so
		// getFullJson below reads that cached data.
		if (Utility.shouldCacheImages(PreferencesManager.instance(
				mActivity.get()).getHomePageUrl())) {
			JsonManager.getInstance(mActivity.get()).restoreFromCache(null);
		}
		
		// A malformed sourceUrl skips everything below, so no dto is added, and MergeTask then
		// skips notifying its listener.
		try {
			URL mURL = new URL(sourceUrl);
			
			Map<String, String> queryParameterMap = Utility
					.parseUrl(mURL.getQuery());
			Gson gson = new Gson();
			String queryParamJson = (gson.toJson(queryParameterMap));

			String jsonData = JsonManager.getInstance(mActivity.get())
					.getFullJson();

			String mergedData = mTemplateManager.getMergedData(mTemplate,
					jsonData);
			mergedData = mTemplateManager.setOIPParams(
					queryParamJson, mergedData);

			WebviewDto dto = new WebviewDto();
			dto.mergedTemplateData = mergedData;
			dto.jsonData = jsonData;
			dto.jsonArray = JsonManager.getInstance(mActivity.get())
					.getSkeleton();
			dto.templateName = mTemplate.name;
			dto.templateType = mTemplate.type;
			dto.url = sourceUrl;
			mWebviewDtos.add(dto);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This computes the rounded-up number of pages. For example, 23 records at 10 objects per page
	 * gives 2 full pages plus a remainder of 3, so 3 pages.
	 */
	private int calculatePageCount(int orientation) {
		int offsetValue = 0;
		int jsonArraySize = mJsonManager.getJsonArraySize();
		int pageCorrection = 0;
		int pageCount = 0;
		if (orientation == 0) {
			offsetValue = mTemplate.setting.portraitObjCount;
		} else {
			offsetValue = mTemplate.setting.landScapeObjCount;
		}
		pageCount = jsonArraySize / offsetValue;
		pageCorrection = jsonArraySize % offsetValue;
		if (pageCorrection > 0) { // one more page for the remaining records
			pageCount++;
		}

		
		return pageCount;
	}

	/**
	 * Runs the BaseManager cleanup and then drops the built pages.
	 */
	public void clear() {
		cleanup();
		mWebviewDtos.clear();
	}

	/**
	 * This uses the same build step as createCatPages, but the result goes to the fetch listener,
	 * and jsonId is passed through as the category id.
	 */
	public void createCateorySectionPage(String jsonId, MergerManager.FetchListener fetchListener, int offset,
			int currentSize, String templateName, String url) {
		mFetchListener = fetchListener;
		FetchTask mFetchtask = new FetchTask();
		mFetchtask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, templateName, jsonId, url);
		mAsyncTasks.add(mFetchtask);
	}
	
	private class FetchTask extends
	AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(
				String... params) {
			// Any exception here is dropped, and onPostExecute still reports whatever mWebviewDtos
			// holds at that point.
			try {
				createAndSaveCategoriesPages(params[0], params[1], params[2]);
			} catch (Exception e) {
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void Job) {
			// The fetch listener is called even when the list is empty or the task was cancelled.
			mFetchListener.onFetch(
					3, mWebviewDtos);
			super.onPostExecute(Job);
		}
	
		
	}
	
	class MergeTask extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(
				String... params) {
			try {
				createAndSaveCategoriesPages(params[0], params[1], params[2]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The merge listener is notified only if the task was not cancelled and at least one
			// page was built; otherwise it hears nothing.
			if (!isCancelled() && mWebviewDtos.size() > 0) {
				mMergeListener.onMergeFinished(
						3, mWebviewDtos);
			}
		}
		
	}
	
	

}
