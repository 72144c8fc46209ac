/*
 * Builds the WebviewDto pages that show articles by merging slices of a JSON record array into
 * article templates, with the work done on an AsyncTask. createArticlesPages and
 * createArticlesSectionPage each start a task whose background step runs
 * createAndSaveArticlesPages. When the task finishes, the shared mWebviewDtos list is handed to
 * the merge or fetch listener with the code 2. A category id other than "0" reads category data
 * from JsonManager; "0" switches to favorite/tagged items from FavTaggedJsonManager, which are
 * downloaded first when the source URL carries an "items" query parameter. The record counts, the
 * page counter and the tag flag are instance state that a run writes and that later calls and
 * getters read.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.cache.JsonDataCacher;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.workspace.WorkspaceLoginActivity;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Class makes async call to create Articles pages
 */
public class ArticlesHTMLJSONMerger extends BaseManager {

	private static final String TAG = ArticlesHTMLJSONMerger.class
			.getSimpleName();

	/**
	 * Every mergeAndSaveTemplates call receives this list, whatever the orientation, and
	 * getPortraitPathList exposes it.
	 */
	private ArrayList<String> mPortraitFilePaths = new ArrayList<String>();

	/**
	 * Only exposed through getLandScapePathList; landscape pages are merged with
	 * mPortraitFilePaths as well.
	 */
	private ArrayList<String> mLandScapePaths = new ArrayList<String>();

	protected TemplateManager mTemplateManager;

	/**
	 * List of {@link WebviewDto} forming number of pages with merged templates
	 * of list type
	 */
	public List<WebviewDto> mWebviewDtos = new ArrayList<WebviewDto>();

	/**
	 * Page number used to build page ids. Each run seeds it from currentSize and each paged page
	 * increments it; adding 1000 gives the id suffix, so currentSize 2 makes the first page
	 * jsonId_1002.
	 */
	private int mPotraitPageCount;

	private MergerManager.FetchListener mFetchListener;

	/**
	 * Held weakly so the merger does not keep the activity alive; setActivity replaces it.
	 */
	protected WeakReference<Activity> mActivity;

	private JsonManager mJsonManager;

	protected UserSettingManager mUserSettingManager;

	/** Total records in json **/
	protected int mTotalRecordCount;

	/**
	 * Set to the record count, then overwritten by each mergeAndSaveTemplates call with the
	 * requested page size; mCurrentlyAvailableRecordCount keeps the full record count of the last
	 * non-empty array.
	 */
	protected int mAvailableRecordCount;
	protected int mCurrentlyAvailableRecordCount;

	protected MergerManager.MergeListener mMergeListener;

	/**
	 * True while a run serves favorite/tagged items (jsonID "0"). It selects the data source, the
	 * templateType 8 and the analytics event type, and it keeps its value for later
	 * createArticlesSectionPage calls.
	 */
	protected boolean mIsTagArticles = false;

	protected boolean mIsDeeplinkEnabled = false;

	/**
	 * @param threadSafeContext
	 */
	public ArticlesHTMLJSONMerger(Activity threadSafeContext) {
		mActivity = new WeakReference<Activity>(threadSafeContext);
		// TemplateManager and JsonManager come from getInstance and are given this activity;
		// setActivity later updates only mActivity, not them.
		mTemplateManager = TemplateManager.getInstance(threadSafeContext);
		mTemplateManager.setActivity(threadSafeContext);
		mJsonManager = JsonManager.getInstance(threadSafeContext);
		new JsonDataCacher(threadSafeContext);

		new DownloadManager(threadSafeContext);
		mJsonManager.setActivity(threadSafeContext);
		mUserSettingManager = UserSettingManager.getInstance(threadSafeContext);
	}

	public void setActivity(Activity threadSafeContext) {
		mActivity = new WeakReference<Activity>(threadSafeContext);
	}

	public ArrayList<String> getPortraitPathList() {
		return mPortraitFilePaths;
	}

	public ArrayList<String> getLandScapePathList() {
		return mLandScapePaths;
	}

	/**
	 * Set number of total records
	 * 
	 * @param size
	 */
	private void setTotalRecordCount(int size) {
		mTotalRecordCount = size;
	}

	/**
	 * Get total record count for current json
	 * 
	 * @return mTotalRecordCount
	 */
	public int getTotalRecordCount() {
		return mTotalRecordCount;
	}

	public void setAvailableRecordCount(int availableRecordCount) {
		mAvailableRecordCount = availableRecordCount;
	}

	public int getAvailableRecordCount() {
		return mAvailableRecordCount;
	}

	public void createArticlesPages(String jsonID, String articleJsonId,
			MergerManager.MergeListener l, int limit, int currentSize, String pageName,
			String sourceUrl, boolean isDeeplinkEnabled) {

		// The progress dialog is shown only when neither workspace flag is set.
		if (!WorkspaceLoginActivity.mFromWSLogin
				&& !GarlalixCruzActivity.mFromWorkspace)
			Utility.displayProgressDailog(mActivity.get());

		mMergeListener = l;
		mIsDeeplinkEnabled = isDeeplinkEnabled;
		// "0" marks favorite/tagged articles; any other value is treated as a category id.
		if (!jsonID.equals("0")) {
			mIsTagArticles = false;
			callMergeTask(jsonID, articleJsonId, limit, currentSize, pageName,
					sourceUrl);
		} else {
			mIsTagArticles = true;
			// check if fav/tag items are received from server then use them to
			// create/format/filter json
			// else only items from local storage will be used
			Uri sourceUri = Uri.parse(sourceUrl);
			String itemIds = sourceUri.getQueryParameter("items");
			// With an "items" parameter the merge waits for the download callback; otherwise it
			// starts at once on data held locally.
			if (itemIds != null) {
				// queue fav/tagged items for download
				downloadFavTagItems(jsonID, articleJsonId, limit, currentSize,
						pageName, sourceUrl, itemIds);

			} else {
				// create json locally
				callMergeTask(jsonID, articleJsonId, limit, currentSize,
						pageName, sourceUrl);
			}
		}
	}

	/**
	 * Background merge for createArticlesPages. Its params are the category id and the article
	 * JSON id; the first constructor argument is the start offset into the records, and
	 * callMergeTask fills it with limit.
	 */
	class MergeTask extends AsyncTask<String, Void, String> {

		private int mArticleOffset;
		private int mCurrentSize;
		private String mPageName;
		private String mSoureUrl;

		public MergeTask(int currentOffset, int currentSize,
				String templateName, String url) {
			mArticleOffset = currentOffset;
			mCurrentSize = currentSize;
			mPageName = templateName;
			mSoureUrl = url;
		}

		@Override
		protected String doInBackground(String... params) {
			String categoryId = params[0];
			String articleJsonId = params[1];
			// Stores the latest merged category id in the static field, which all instances share.
			sPreviousJsonId = categoryId;
			createAndSaveArticlesPages(categoryId, articleJsonId,
					mArticleOffset, mCurrentSize, mPageName, mSoureUrl);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A cancelled task does not notify; the listener receives the shared list itself,
			// which the next run clears and refills.
			if (!isCancelled()) {
				mMergeListener.onMergeFinished(2, mWebviewDtos);
			}
		}
	};

	protected void callMergeTask(String jsonID, String articleJsonId,
			int limit, int currentSize, String pageName, String sourceUrl) {
		// The task is added to the inherited mAsyncTasks list after it is started on
		// BaseApplication.MAIN_THREAD_EXECUTOR.
		MergeTask task = new MergeTask(limit, currentSize, pageName, sourceUrl);

		task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, jsonID,
				articleJsonId);
		mAsyncTasks.add(task);
	}

	// ///////////////////
	// Fav/tagged Items
	// ///////////////////
	private void downloadFavTagItems(final String jsonID,
			final String articleJsonId, final int limit, final int currentSize,
			final String pageName, final String sourceUrl, String itemIds) {
		// Download
		// Get json data for items and process
		HttpTask.HttpCallback callback = getFavoriteItemDownloadCallback(jsonID,
				articleJsonId, limit, currentSize, pageName, sourceUrl, itemIds);
		FavTaggedJsonManager favJsonManager = FavTaggedJsonManager
				.getInstance(mActivity.get());
		favJsonManager.downloadFavTagItems(itemIds, callback);
	}

	private HttpTask.HttpCallback getFavoriteItemDownloadCallback(
			final String jsonID, final String articleJsonId, final int limit,
			final int currentSize, final String pageName, final String sourceUrl, String itemIds) {
		// Only a non-null response leads to a merge. Parsed items are stored through
		// updateFavJsonData under articleJsonId, and getJsonArray reads them back with getData. If
		// parsing fails, the stored data is reset to an empty array and the merge still runs, so
		// it ends in the no-content branch.
		HttpTask.HttpCallback callback = new HttpTask.HttpCallback() {

			@Override
			public void callback(int notificationId, HttpTask.HttpResponse httpResponse) {
				JSONArray jsonArrray;
				if (httpResponse != null) {
					String json = httpResponse.response;

					try {
						jsonArrray = new JSONArray(json);
						FavTaggedJsonManager favJsonManager = FavTaggedJsonManager
								.getInstance(mActivity.get());
						favJsonManager.updateFavJsonData(articleJsonId,
								jsonArrray);
						callMergeTask(jsonID, articleJsonId, limit, currentSize,
								pageName, sourceUrl);
					} catch (JSONException e) {
						e.printStackTrace();
						FavTaggedJsonManager.getInstance(mActivity.get()).setData(new JSONArray());
						callMergeTask(jsonID, articleJsonId, limit, currentSize,
								pageName, sourceUrl);
					}
				}

			}
		};
		return callback;
	}

	/**
	 * Fills mWebviewDtos for one run: one DTO per page of records, or a single no-content DTO when
	 * there are no records.
	 */
	private void createAndSaveArticlesPages(String jsonId,
			String articleJsonId, int offset, int currrentSize,
			String templateName, String sourceUrl) {

		// Clearing the list before adding data
		mWebviewDtos.clear();

		// The query of sourceUrl is turned into a map by Utility.parseUrl and serialized with Gson
		// for setOIPParams. It stays null if the URL is malformed or decoding fails.
		String oipArgument = null;
		try {
			URL url = new URL(sourceUrl);
			String query = url.getQuery();
			Map<String, String> parseUrlMap = Utility.parseUrl(query);

			Gson gson = new Gson();
			oipArgument = gson.toJson(parseUrlMap);

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {

			// create merged data for articles using json
			JSONArray jsonArray = getJsonArray(jsonId, articleJsonId, sourceUrl,
					true);
			mPotraitPageCount = currrentSize;

			if (jsonArray != null && jsonArray.length() > 0) {
				setAvailableRecordCount(jsonArray.length());
				setCurrentlyAvailableRecordCount(jsonArray.length());
				// total_records is read only from the first record.
				if (jsonArray.getJSONObject(0).has("total_records")) {
					setTotalRecordCount(jsonArray.getJSONObject(0).getInt(
							"total_records"));
				}
				Template loadTemplate = null;
				// i advances inside the body by the template's page size, and the template is
				// resolved again on each pass. With 25 records, offset 0 and portraitObjCount 10,
				// pages start at i=0, 10 and 20; the last page holds 5 records because
				// mergeAndSaveTemplates clamps the slice.
				for (int i = offset; i < jsonArray.length();) {
					if (!TextUtils.isEmpty(templateName)) {
						loadTemplate = mTemplateManager.getTemplateBy(
								"articles", templateName);
					} else {
						String name = mJsonManager
								.getZerothTemplate(jsonId,
										"articles",
										jsonArray, null);
						Log.d("tmple_name", name);
						loadTemplate = mTemplateManager.getTemplateBy(
								"articles", name);
					}
					if (loadTemplate != null) {
						// A non-paging template yields one page that starts at record 0 rather
						// than offset and holds objCount records, the same in both orientations,
						// and then ends the loop. Its id suffix is length+1000, so 7 records give
						// jsonId_1007.
						if (!loadTemplate.setting.isPaging) {
							if (mActivity.get().getResources()
									.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
								mergeAndSaveTemplates(sourceUrl, loadTemplate,
										jsonArray, jsonId
												+ "_"
												+ (jsonArray.length() + 1000),
										0, loadTemplate.setting.objCount,
										mPortraitFilePaths, oipArgument);
								i = i + loadTemplate.setting.objCount;
							} else {
								mergeAndSaveTemplates(sourceUrl, loadTemplate,
										jsonArray, jsonId
												+ "_"
												+ (jsonArray.length() + 1000),
										0, loadTemplate.setting.objCount,
										mPortraitFilePaths, oipArgument);
								i = i + loadTemplate.setting.objCount;
							}
							break;
						}

						// Checking for orientation values
						if (mActivity.get().getResources()
								.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							Log.d(TAG, "*****Article Template******"
									+ loadTemplate.setting.landScapeObjCount);
							mergeAndSaveTemplates(sourceUrl, loadTemplate,
									jsonArray, jsonId + "_"
											+ (mPotraitPageCount + 1000), i,
									loadTemplate.setting.landScapeObjCount,
									mPortraitFilePaths, oipArgument);
							i = i + loadTemplate.setting.landScapeObjCount;
							mPotraitPageCount++;
						} else {
							Log.d(TAG, "*****Article Template******"
									+ loadTemplate.setting.portraitObjCount);
							mergeAndSaveTemplates(sourceUrl, loadTemplate,
									jsonArray, jsonId + "_"
											+ (mPotraitPageCount + 1000), i,
									loadTemplate.setting.portraitObjCount,
									mPortraitFilePaths, oipArgument);
							i = i + loadTemplate.setting.portraitObjCount;
							mPotraitPageCount++;
						}

					} else {
						// no template found, nothing more can be merged
						break;
					}

				}
			} else {
				// Covers a null or empty array. mAvailableRecordCount is not set in this branch,
				// so it holds the value from an earlier run (initially 0). Only when it is 0 and
				// no template name was given does the user's noContentTemplate, if any, become the
				// template.
				if (mAvailableRecordCount == 0 && TextUtils.isEmpty(templateName)) {
					if(!TextUtils.isEmpty(mUserSettingManager.getUserSettings().noContentTemplate)) {
						templateName = mUserSettingManager.getUserSettings().noContentTemplate;
					}	
				}
				Template loadTemplate = null;
				loadTemplate = mTemplateManager
						.getTemplateBy(
								"articles",templateName);
				// If no template is found, the list stays empty and the listener receives an empty
				// list.
				if(loadTemplate != null) {
					WebviewDto dto = new WebviewDto();
					try {
						// Analytics read the first record. For an empty array that read throws
						// inside the callee and is caught there, leaving only the event type set.
						addAnalyticsParamsForArticlesPage(dto, jsonArray, templateName);
					} catch (Exception e) {
						e.printStackTrace();
					}
					String mergedTemplateData = mTemplateManager
							.getMergedData(loadTemplate, "[]");
					mergedTemplateData = mTemplateManager.setOIPParams(oipArgument,
							mergedTemplateData);
					dto.mergedTemplateData = mergedTemplateData;
					dto.jsonData = "[]";
					dto.jsonArray = new JSONArray();
					dto.url = sourceUrl;
					dto.categoryId = jsonId;
					dto.templateName = templateName;
					
					// Category pages get type 2 and tagged pages get 8, matching the types given
					// to merged pages.
					if(!mIsTagArticles) {
						dto.templateType = 2;
					} else {
						dto.templateType = 8;
					}
					mWebviewDtos.add(dto);
				}
			}

		} catch (JSONException eJsonException) {
			eJsonException.printStackTrace();
		}
	}

	/**
	 * Category runs read JsonManager data for jsonId; tag runs read the FavTaggedJsonManager data.
	 */
	protected JSONArray getJsonArray(String jsonId, String articleJsonId,
			String sourceUrl, boolean force) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		if (!mIsTagArticles) {
			jsonArray = mJsonManager.getCategoryData(jsonId);
		} else {
			// check local storage for item ids
			Uri sourceUri = Uri.parse(sourceUrl);
			String itemIds = sourceUri.getQueryParameter("items");
			if (itemIds != null) {
				FavTaggedJsonManager favJsonManager = FavTaggedJsonManager
						.getInstance(mActivity.get());
				// The download callback has already stored the fetched items, so they are read
				// back as they are.
				jsonArray = favJsonManager.getData();
			} else {
				FavTaggedJsonManager favJsonManager = FavTaggedJsonManager
						.getInstance(mActivity.get());
				// Without downloaded items, the ids stored for the tag articleJsonId are loaded
				// and set, and the resulting data is filtered or updated through
				// updateFavJsonData.
				JSONArray itemIdsArray = favJsonManager
						.getItemIdsForTag(articleJsonId);
				favJsonManager.setFavoriteTagDataForItemIds(itemIdsArray);
				// create/filter/update json
				jsonArray = favJsonManager.getData();
				jsonArray = favJsonManager.updateFavJsonData(articleJsonId,
						jsonArray);
			}
		}
		return jsonArray;
	}

	/**
	 * Fills analytics params from the first record: category id, title and book name when present,
	 * item ids for tag runs, and the template name when it is not empty. A JSONException skips the
	 * remaining params, but the event type is still set.
	 */
	public void addAnalyticsParamsForArticlesPage(WebviewDto webviewDto,
			JSONArray jsonArray, String url, String templateName) {
		if (jsonArray != null) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				if (jsonObject.has("category_id")) {
					webviewDto.analyticsInfo
							.setParam(
									"GarlalixEventCategoryId",
									jsonObject
											.getString("category_id"));
				}
				if (jsonObject.has("category_title")) {
					webviewDto.analyticsInfo
							.setParam(
									"GarlalixEventCategoryTitle",
									jsonObject
											.getString("category_title"));
				}
				if (jsonObject.has("book_name")) {
					webviewDto.analyticsInfo
							.setParam(
									"GarlalixEventBookName",
									jsonObject
											.getString("book_name"));
				}

				if (mIsTagArticles) {
					String articleIds = getBookArticleIds(url, jsonArray);
					webviewDto.analyticsInfo.setParam(
							"GarlalixEventItemIds",
							articleIds != null ? articleIds : "");
				}

				if (!TextUtils.isEmpty(templateName)) {
					webviewDto.analyticsInfo.setParam(
							"GarlalixEventTemplateName",
							templateName);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!mIsTagArticles) {
			webviewDto.analyticsInfo
					.setType("GarlalixArticlesDisplay");
		} else {
			webviewDto.analyticsInfo
					.setType("GarlalixBookView");
		}

	}

	/**
	 * Delegates to the four-argument overload with no URL.
	 */
	protected void addAnalyticsParamsForArticlesPage(WebviewDto webviewDto,
			JSONArray jsonArray, String templateName) {
		addAnalyticsParamsForArticlesPage(webviewDto, jsonArray, null,
				templateName);

	}

	/**
	 * Returns the "items" query value verbatim when the URL has one. Otherwise it joins each
	 * record's item_id with commas and trims the trailing comma, so items 12 and 15 give "12,15",
	 * and an empty array gives "".
	 */
	protected String getBookArticleIds(String url, JSONArray jsonArray)
			throws JSONException {
		String articleIds = "";
		Uri sourceUri = Uri.parse(url);
		if (sourceUri.getQueryParameter("items") != null) {
			articleIds = sourceUri.getQueryParameter("items");
		} else {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				articleIds += jsonObject.get("item_id")
						+ ",";
			}

			if (articleIds.endsWith(",")) {
				articleIds = articleIds.substring(0, articleIds.length() - 1);
			}
		}

		return articleIds;
	}

	/**
	 * Slices jsonArray from startOffset, merges the slice into the template with the OIP params,
	 * and appends one DTO.
	 */
	protected void mergeAndSaveTemplates(String sourceUrl, Template template,
			JSONArray jsonArray, String filePath, int startOffset,
			int elementSize, ArrayList<String> fileNamesList,
			String oipArgument) {

		try {
			// The requested size is stored, not the slice length, so a last slice of 5 under a
			// page size of 10 still records 10.
			setAvailableRecordCount(elementSize);

			JSONArray pageArray = new JSONArray();
			// The end is clamped to the array length: start 20, size 10 and length 25 give records
			// 20 to 24.
			int end = Math.min(startOffset + elementSize, jsonArray.length());
			for (int j = startOffset; j < end; j++) {
				pageArray.put(jsonArray.get(j));
			}
			jsonArray = pageArray;

			String jsonData = jsonArray.toString();
			String mergedTemplateData = mTemplateManager.getMergedData(
					template, jsonData);
			mergedTemplateData = mTemplateManager.setOIPParams(oipArgument,
					mergedTemplateData);

			WebviewDto dto = new WebviewDto();
			addAnalyticsParamsForArticlesPage(dto, jsonArray, sourceUrl,
					template.name);

			// optJSONObject returns null for an empty slice, and categoryId then stays unset.
			JSONObject json = jsonArray.optJSONObject(0);
			dto.mergedTemplateData = mergedTemplateData;
			dto.jsonData = jsonData;
			dto.jsonArray = jsonArray;
			dto.templateName = template.name;
			if (!mIsTagArticles) {
				dto.templateType = template.type;
			} else {
				dto.templateType = 8;
			}
			dto.url = sourceUrl;

			if ((json != null) && json.has("category_id")) {
				dto.categoryId = json.optString("category_id");
			}
			mWebviewDtos.add(dto);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delegates to the inherited cleanup.
	 */
	public void clear() {
		cleanup();
	}

	/**
	 * Runs the same page build with offset 0 and page counter 0. FetchTask does not read the
	 * fourth param (the article JSON id) and passes null instead. The data source follows whatever
	 * mIsTagArticles the last createArticlesPages call left.
	 */
	public void createArticlesSectionPage(String jsonId,
			MergerManager.FetchListener fetchListener, int limit, int currentSize,
			String templateName, String sourceUrl, String mArticleJsonID) {
		mFetchListener = fetchListener;
		FetchTask task = new FetchTask();
		task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, jsonId,
				templateName, sourceUrl, mArticleJsonID);
		mAsyncTasks.add(task);
	}

	private class FetchTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String jsonId = params[0];
			String templateName = params[1];
			String sourceUrl = params[2];
			createAndSaveArticlesPages(jsonId, null, 0, 0, templateName,
					sourceUrl);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Unlike MergeTask, this notifies without checking isCancelled.
			mFetchListener.onFetch(2, mWebviewDtos);
			super.onPostExecute(result);
		}
	}

	public int getCurrentlyAvailableRecordCount() {
		return mCurrentlyAvailableRecordCount;
	}

	public void setCurrentlyAvailableRecordCount(
			int currentlyAvailableRecordCount) {
		this.mCurrentlyAvailableRecordCount = currentlyAvailableRecordCount;
	}

	/**
	 * Each MergeTask writes it on its background step.
	 */
	public static String sPreviousJsonId;

}
