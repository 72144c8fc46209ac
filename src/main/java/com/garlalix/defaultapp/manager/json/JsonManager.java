/*
 * Downloads category JSON from the app server, stores it through a Persistence backend, and
 * answers lookups over the stored categories, articles and skeleton tree. Every request goes
 * through downloadData, which starts an HttpTask and attaches failure parameters. By default those
 * restore cached data when a wait times out, and they reissue the same request on retry. The
 * launch path runs startJsonDownload → downloadSaveJsonData → jsonObjectDownlodCallback →
 * handleJsonResponse. That path parses and saves on a worker thread, then returns to the UI thread
 * to preload images or to notify the caller. Results reach callers as Handler messages using the
 * MSG_ codes, or through the refresh or download listeners. Shared state includes the singleton
 * instance, a weak activity reference that many calls replace, the static mAllDownloadCatIds list
 * read by startPreloadImages, and the caching-in-progress flag.
 */
package com.garlalix.defaultapp.manager.json;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.cache.JsonDataCacher;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.json.dto.SwipeCategoryInfo;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.manager.json.model.ModelFactory;
import com.garlalix.defaultapp.manager.json.persistence.Persistence;
import com.garlalix.defaultapp.manager.json.persistence.file.FileSystem;
import com.garlalix.defaultapp.net.HttpFailureParams;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.json.dto.JsonDownloadParams;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Process-wide singleton obtained through getInstance. Category data is not held in fields here;
 * it is read and written through mPersistenceManager.
 */
public class JsonManager extends BaseManager {
	private static final String TAG = JsonManager.class.getSimpleName();

	/**
	 * Values for Message.what sent to callers' Handlers. MSG_INCREMENTAL_FETCH and
	 * MSG_REFRESH_CATEGORY are also passed to HttpTask as request ids.
	 */
	public static final int MSG_JSON_OBJECT_DOWNLOADED = 202;
	public static final int MSG_INCREMENTAL_FETCH = 204;
	public static final int MSG_INCREMENTAL_FETCH_SUCCESS = 205;
	public static final int MSG_INCREMENTAL_FETCH_FAILED = 206;
	public static final int MSG_JSON_ARRAY_RESTORED = 207;
	public static final int MSG_ALL_JSON_IMAGES_CACHED = 208;
	public static final int MSG_REFRESH_CAT_SUCCESS = 209;
	public static final int MSG_REFRESH_CAT_FAILED = 210;
	public static final int MSG_REFRESH_CATEGORY = 211;
	public static final int MSG_REFRESH_CAT_SUCCESS_FOR_REFRESH = 212;
	public static final int MSG_CAT_IMAGES_DOWNLOADED = 214;
	public static final int MSG_ARTICLE_FETCH_SUCCESS = 215;
	public static final int MSG_CAT_FETCH_SUCCESS = 216;

	/**
	 * Request id for the per-category download in downloadSaveSpecifiedCatJsonData, not a message
	 * code.
	 */
	public static final int JSON_DATA_CAT_DOWNLOAD_REQUEST_ID = 217;
	public static final int MSG_CAT_IMAGES_DOWNLOADED_FAILED = 218;
	public static final int MSG_CATSTORE_CAT_DOWNLOADED = 1122;

	/**
	 * Request id for the launch and category JSON download issued by downloadSaveJsonData.
	 */
	private static final int JSON_DATA_DOWNLOAD_REQUEST_ID = 200;

	public static final String CATEGORY_ID = "category_id";
	public static final String CATEGORY_TITLE = "category_title";
	public static final String ARTICLE_COUNT = "article_count";
	public static final String TOTAL_RECORDS = "total_records";
	public static final String ITEM_TITLE = "item_title";
	public static final String ITEM_PUBLISH_DATE = "item_pubDate";
	/**
	 * Used as the category value that means the full JSON. When a download's category equals "-1",
	 * saveJsonData stores the data array as the full JSON rather than as one category, and the URL
	 * is built with category -1.
	 */
	public static final String MINUS_ONE = "-1";
	public static final String ITEM_ID_KEY = "item_id";

	/**
	 * Key of the bundle entry carrying the request URL in the message from
	 * notifyJsonObjectDownloaded.
	 */
	public static final String JSONURL = "JSONURL";
	/**
	 * SKELETON, JSON, SUBCATS and CID are keys read from server responses and stored category
	 * objects. SKELETON is also a special entry in mAllDownloadCatIds. CAT_ID is the bundle key
	 * for the category id in result messages.
	 */
	public static final String FULL_JSON = "full";
	public static final String SKELETON = "skeleton";
	public static final String SUBCATS = "subcats";
	public static final String JSON = "json";
	public static final String CAT_ID = "catid";
	public static final String CID = "cid";
	/**
	 * Ids of categories whose images should be preloaded. It is replaced by reference with the
	 * settings' preloadImages list in startJsonDownload and cacheJsonImages, and rebuilt from
	 * preferences in restoreCats. startPreloadImages iterates it, and an entry equal to "skeleton"
	 * means the skeleton alone should be cached.
	 */
	public static List<String> mAllDownloadCatIds = new ArrayList<String>();
	/**
	 * Weak so the singleton does not keep a finished activity alive. It is rebound by setActivity,
	 * by every downloadData call, and by cacheJsonImages when the old one is cleared. Most methods
	 * dereference get() directly, so an activity must be bound before they run.
	 */
	public WeakReference<Activity> mActivity;
	public JSONArray mMultiCatsJsonArray = null;
	private UrlManager mUrlManager;
	private Persistence mPersistenceManager;
	/**
	 * Set to true by restoreFromCache before the persisted data is restored.
	 */
	private boolean mIsJsonArrayDownloaded;
	public boolean mJsonDownloadInProgress = false;

	/**
	 * Set only once through setDownloadListener. notifyJsonObjectDownloaded calls it with code 3
	 * when no refresh listener is given. The refresh callbacks call it with 5, 1 and the category
	 * id.
	 */
	public DownloadManager.DownloadListener mDownloadListner;
	/**
	 * Set to true at the start of cacheCategoriesData. While it is true, startPreloadImages
	 * notifies instead of caching again, and cacheJsonImages does nothing.
	 */
	private boolean mCachingInProgress = false;
	private JsonDataCacher mCatJsonDataCacher;
	/**
	 * Maps category id to the category's JSON string. startPreloadImages clears and refills it,
	 * and getDownloadedCatJson exposes it.
	 */
	HashMap<String, String> mCatJsonMap = new HashMap<String, String>();

	/**
	 * Only getInstance calls this. It binds the URL manager and the file-system persistence to the
	 * first activity it receives.
	 */
	private JsonManager(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
		mUrlManager = UrlManager.getInstance(mActivity.get());
		mPersistenceManager = FileSystem.getInstance(activity);
	}

	public boolean isJsonArrayDownloaded() {
		return mIsJsonArrayDownloaded;
	}

	public void setJsonArrayDownloaded(boolean isJsonArrayDownloaded) {
		this.mIsJsonArrayDownloaded = isJsonArrayDownloaded;
	}

	private static JsonManager sJsonManager;

	/**
	 * The activity is used only when the instance is first created. Later calls return the
	 * existing instance still bound to its earlier activity, so callers must use setActivity to
	 * rebind it.
	 */
	public synchronized static JsonManager getInstance(Activity activity) {

		if (sJsonManager == null) {
			sJsonManager = new JsonManager(activity);
		}
		return sJsonManager;
	}

	/**
	 * Drops the static reference so the next getInstance builds a fresh instance. Tasks already
	 * started keep running.
	 */
	public static void destroy() {
		sJsonManager = null;
	}

	public void setActivity(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * After this the persistence field is null, so any later call on this instance that reads or
	 * writes data throws NullPointerException. Callers must get a new instance through
	 * getInstance.
	 */
	@Override
	public void cleanup() {
		super.cleanup();
		if (mPersistenceManager != null) {
			mPersistenceManager = null;
		}
		sJsonManager = null;
	}

	/**
	 * returns the position of the article in category.
	 *
	 * @param currentArticleId
	 * @param category         - category id
	 */
	public int getArticlePosition(String category, String currentArticleId) {
		// Returns -1 when the id is not found or when loading or scanning the stored category
		// throws, for example when no data is stored for that category.
		int articlePosition = -1;
		try {
			JSONArray articleArray = getCategoryData(category);
			articlePosition = getArticlePositionFromArray(currentArticleId, articleArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return articlePosition;
	}

	/**
	 * Returns the given position unchanged unless it is -1 or the array is null. For example,
	 * (array, "x", 4) returns 4 without checking the array, while (array, "x", -1) searches it.
	 */
	public int getArticlePosition(JSONArray articleJsonArray, String currentArticleId, int mArticlePosition) {
		if (!(mArticlePosition == -1 || articleJsonArray == null)) {
			return mArticlePosition;
		}
		return getArticlePositionFromArray(currentArticleId, articleJsonArray);
	}

	/**
	 * Linear scan with a case-insensitive id match; the first match wins. An element without
	 * item_id, or one that is not a JSONObject, throws. The outer catch then ends the whole search
	 * with -1, even if a later element would have matched.
	 */
	public int getArticlePositionFromArray(String currentArticleId, JSONArray articleArray) {

		try {
			if (articleArray != null && articleArray.length() > 0) {
				for (int i = 0; i < articleArray.length(); i++) {
					JSONObject articleObject = (JSONObject) articleArray.get(i);
					if (articleObject != null) {
						String articleId = articleObject.getString(ITEM_ID_KEY);
						// compare currentArticleid and articleIds in
						// articleJsonArray
						if (articleId != null && articleId.equalsIgnoreCase(currentArticleId)) {
							// Got the articles position
							return i;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Searches the favorites array with a case-sensitive match. Because the try sits inside the
	 * loop, an element that fails to parse is skipped and the scan continues. The method falls
	 * back to 0 when no id matches.
	 */
	public int getfavoriteArticlePosition(String currentArticleId) {
		JSONArray articleArray = FavoriteHtmlJsonManager.getInstance(mActivity.get()).getmJsonData();
		for (int i = 0; i < articleArray.length(); i++) {
			JSONObject articleObject;
			try {
				articleObject = (JSONObject) articleArray.get(i);

				String articleId = articleObject.getString(ITEM_ID_KEY);
				// compare currentArticleid and articleIds in
				// articleJsonArray
				if (articleId.equals(currentArticleId)) {
					return i;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	/*
	 * @param catid - id of the category to be fetched
	 * @param startIndex - start count of records to be fetched
	 * @param count - number of records to be fetched
	 *
	 */
	public void incrementalFetch(final Activity activity, final Handler handler, final String catId, int startIndex,
			int count, final String callback) {

		// On a response, appends the records to the stored category and then reports to the
		// handler. With a JavaScript callback name the message is MSG_ARTICLE_FETCH_SUCCESS
		// carrying that name; otherwise it is MSG_INCREMENTAL_FETCH_SUCCESS. Both carry the
		// category id. A null response sends MSG_INCREMENTAL_FETCH_FAILED with no data.
		HttpTask.HttpCallback httpcallback = new HttpTask.HttpCallback() {

			@Override
			public void callback(int id, com.garlalix.defaultapp.net.HttpTask.HttpResponse mResponse) {
				if (mResponse != null && mResponse.response != null) {
					// add the fetched records to the existing json array and
					// save the updated array

					addIncrementalFetchData(catId, mResponse.response);
					Message mMsg = new Message();
					Bundle b = new Bundle();

					// add callback if available
					if (callback != null) {
						mMsg.what = MSG_ARTICLE_FETCH_SUCCESS;
						b.putString("callback", callback);
					} else {
						mMsg.what = MSG_INCREMENTAL_FETCH_SUCCESS;
					}

					b.putString(CAT_ID, catId);
					mMsg.setData(b);
					handler.sendMessage(mMsg);
				} else {
					handler.sendEmptyMessage(MSG_INCREMENTAL_FETCH_FAILED);
				}
			}
		};
		incrementalFetchArticles(activity, handler, catId, startIndex, count, httpcallback);
	}

	/**
	 * Increamental fetchs Articles
	 *
	 * @param activity
	 * @param handler
	 * @param catId
	 * @param startIndex
	 * @param count
	 * @param httpcallback
	 */
	public void incrementalFetchArticles(Activity activity, Handler handler, String catId, int startIndex, int count,
			HttpTask.HttpCallback httpcallback) {
		// Same as the full overload, with pull-to-refresh off.
		incrementalFetchArticles(activity, handler, catId, startIndex, count, httpcallback, false);
	}

	/**
	 * Increamental fetchs Articles
	 * 
	 * @param activity
	 * @param handler
	 * @param catId
	 * @param startIndex
	 * @param count
	 * @param httpcallback
	 * @param hasPullToRefresh
	 */
	public void incrementalFetchArticles(Activity activity, Handler handler, String catId, int startIndex, int count,
			HttpTask.HttpCallback httpcallback, boolean hasPullToRefresh) {
		// The format arguments fill the path resource's placeholders in this order: net id,
		// category id, start index, count. Changing the order changes the request.
		final String URL = ConfigurationManager.getBaseAppUrl(activity)
				+ activity.getString(R.string.get_more_articles_path, mUrlManager.getNetId(), catId, startIndex, count);
		// With no JsonDownloadParams, downloadData builds default failure parameters whose retry
		// reissues this same URL.
		downloadData(activity, handler, null, URL, MSG_INCREMENTAL_FETCH, httpcallback, hasPullToRefresh);
	}

	/*
	 * @param catid - id of the category to be fetched
	 * @param articleId - id of the article in the category to be fetched
	 *
	 */
	public void fetchArticle(Activity activity, Handler handler, String catId, String Articleid,
			HttpTask.HttpCallback httpcallback, boolean hasPullToRefresh) {
		// Uses the same request id as an incremental fetch, so the result is handled only by the
		// supplied callback.
		final String URL = ConfigurationManager.getBaseAppUrl(activity)
				+ activity.getString(R.string.get_article_json_path, mUrlManager.getNetId(), catId, Articleid);
		downloadData(activity, handler, null, URL, MSG_INCREMENTAL_FETCH, httpcallback, hasPullToRefresh);
	}

	/**
	 * Copies the first num elements in order. If num exceeds the array length, getJSONObject
	 * throws on the first missing index and the partial copy is returned. For example, num 5 on a
	 * 3-element array gives 3 elements. A non-object element also stops the copy at that point.
	 */
	public JSONArray getSpecifiedArticles(JSONArray sourceArray, int num) {
		JSONArray returnValue = new JSONArray();
		try {
			for (int i = 0; i < num; i++) {
				returnValue.put(sourceArray.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/*
	 * @param catid - id of the category to be fetched
	 * @catData - serialized JSON object containing the data
	 *
	 */
	public void addIncrementalFetchData(String catId, String catData) {
		JSONArray mCatData;
		try {
			mCatData = new JSONArray(catData);
			mPersistenceManager.setCategoryData(catId, mCatData, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebinds the manager to the calling activity before anything else. If that activity is null,
	 * no request is sent and no callback fires. Failure parameters come from jsonDownloadParams
	 * when it supplies them; otherwise a default set is built.
	 */
	private void downloadData(Activity activity, Handler handler, JsonDownloadParams jsonDownloadParams,
			final String URL, int requestId, HttpTask.HttpCallback httpCallback, boolean hasPullToRefresh) {
		mActivity = new WeakReference<Activity>(activity);
		if (mActivity != null && mActivity.get() != null) {
			HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest();
			httpRequest.url = URL;
			httpRequest.method = 1;

			HttpTask httpTask = new HttpTask(requestId, httpCallback, Utility.getUserAgent(mActivity.get()), handler,
					mActivity.get(), hasPullToRefresh);
			HttpFailureParams failureParams;

			if (jsonDownloadParams != null && jsonDownloadParams.getFailureParams() != null) {
				failureParams = jsonDownloadParams.getFailureParams();
			} else {
				failureParams = getJsonDownloadFailureParams(activity, handler, jsonDownloadParams, URL, requestId,
						httpCallback, hasPullToRefresh);
			}

			httpTask.setFailureParams(failureParams);
			// Runs on the shared thread pool, so this request runs in parallel with other
			// AsyncTasks instead of queuing behind them.
			httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);

			// Keeps the task in BaseManager's task list.
			mAsyncTasks.add(httpTask);
		}
	}

	/**
	 * Builds the fallback used when a request fails or stalls. The flag passed to
	 * setCancelOnWaitTimeout is true only when cached category data exists on disk.
	 */
	private HttpFailureParams getJsonDownloadFailureParams(final Activity activity, final Handler handler,
			final JsonDownloadParams jsonDownloadParams, final String URL, final int requestId,
			final HttpTask.HttpCallback httpCallback, final boolean hasPullToRefresh) {

		HttpFailureParams failureParams = new HttpFailureParams();
		boolean cacheDataExist = FileManager.isCatCacheDataExist(mActivity.get());
		failureParams.setCancelOnWaitTimeout(cacheDataExist);
		failureParams.setWaitCallback(new HttpFailureParams.HttpFailureCallback() {

			@Override
			public void callback(HttpTask.HttpResponse response, long elapsedMillis) {

				// The wait callback restores persisted data without a handler, then rebuilds
				// templates from the "activeTemplate" file saved in an earlier session. After that
				// it either tells the refresh listener the download failed or sends
				// MSG_JSON_ARRAY_RESTORED. A null handler skips the message.
				restoreFromCache(null);

				// construct the template with existing value from previous
				// session
				String templateJson = FileManager.getTemplateFile("activeTemplate", mActivity.get());
				if (!TextUtils.isEmpty(templateJson)) {
					try {
						TemplateManager.getInstance(mActivity.get()).constructTemplates(templateJson);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (jsonDownloadParams != null && jsonDownloadParams.getRefreshListener() != null) {
					jsonDownloadParams.getRefreshListener().onDownloadFailed();
				} else {
					if (handler != null) {
						handler.sendEmptyMessage(MSG_JSON_ARRAY_RESTORED);
					}
				}
			}
		});
		failureParams.setRetryCallback(new HttpFailureParams.HttpFailureCallback() {

			@Override
			public void callback(HttpTask.HttpResponse response, long elapsedMillis) {
				// Retries with the same arguments. When jsonDownloadParams carries no failure
				// parameters, each retry builds a fresh default set through this method again.
				downloadData(activity, handler, jsonDownloadParams, URL, requestId, httpCallback, hasPullToRefresh);
			}
		});
		return failureParams;
	}

	private void downloadData(Activity activity, Handler handler, JsonDownloadParams jsonDownloadParams,
			final String URL, int requestId, HttpTask.HttpCallback httpCallback) {
		downloadData(activity, handler, jsonDownloadParams, URL, requestId, httpCallback, false);

	}

	/**
	 * Handles the single-category download. The response object's "json" value may be an array or
	 * a single value; a single value is appended to the initially empty tempArray.
	 */
	private HttpTask.HttpCallback jsonCatDownlodCallback(final Handler handler, final String catCallback) {

		HttpTask.HttpCallback httpcallback = new HttpTask.HttpCallback() {
			String cid = null;
			JSONArray tempArray = new JSONArray();

			@Override
			public void callback(int id, com.garlalix.defaultapp.net.HttpTask.HttpResponse mResponse) {
				if (mResponse != null && mResponse.response != null) {
					try {
						JSONObject tempJsonObject = new JSONObject(mResponse.response);
						try {
							Object jsonValue = tempJsonObject.get(JSON);
							if (jsonValue instanceof JSONArray) {
								tempArray = (JSONArray) jsonValue;
							} else {
								tempArray.put(jsonValue);
							}
						} catch (JSONException e) {

							// If the "json" key is missing, this repeated get throws again and the
							// outer catch handles it, so no file is saved and no message is sent.
							tempArray = (JSONArray) tempJsonObject.get(JSON);

						}
						// Saving the file happens on a pool thread. onPostExecute then runs on the
						// main thread and posts MSG_CAT_FETCH_SUCCESS with the callback name and
						// the category id.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... pParams) {

								try
								{
									if (tempArray != null && tempArray.length() != 0) {

										JSONObject obj;

										obj = (JSONObject) tempArray.get(0);
										// The file is named after the "cid" of the first element,
										// read as an int and turned into a string. cid stays null
										// when the array is empty or the read fails, and the
										// success message is still sent with a null id.
										cid = Integer.toString(obj.getInt(CID));

										FileManager.saveJsonIncrementalDataFile(tempArray.toString(), mActivity.get(), cid);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void aVoid) {
								if (handler != null) {
									Message mMsg = new Message();
									mMsg.what = MSG_CAT_FETCH_SUCCESS;
									Bundle b = new Bundle();
									b.putString("callback", catCallback);
									b.putString(CAT_ID, cid);
									mMsg.setData(b);
									handler.sendMessage(mMsg);
								}
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				}
			}

		};
		return httpcallback;
	}

	/**
	 * This method used for getting content on app launch.
	 *
	 * @param mHandler
	 */
	public void startJsonDownload(final Handler mHandler) {
		Log.d("REFRESHED", "startJsonDownload() is called");
		try {
			UserSettingManager.getInstance(mActivity.get()).restoreFromCache(null);
			UserSettings settingsData = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
			String firstCid = Utility.getCatIDfromURL(PreferencesManager.instance(mActivity.get()).getHomePageUrl());
			boolean cacheImages = Utility.shouldCacheImages(PreferencesManager.instance(mActivity.get()).getHomePageUrl());
			JsonDownloadParams jsonDownloadParams = new JsonDownloadParams(firstCid, null, MSG_JSON_OBJECT_DOWNLOADED, cacheImages);
			// A non-empty preloadImages list turns on multi-category download. That list object
			// itself becomes mAllDownloadCatIds.
			if (settingsData.preloadImages != null && settingsData.preloadImages.size() > 0) {
				jsonDownloadParams.setMultiCatDownload(true);
				mAllDownloadCatIds = settingsData.preloadImages;
			}
			// The type of contentOnLaunch selects the branch. Null downloads the home category. A
			// number downloads the full JSON limited to that many articles, capped at 100. The
			// strings "none" and "latest" download the home category, and any other string
			// downloads the full JSON. A list downloads the home category plus each other listed
			// id. Any other type downloads nothing.
			if (settingsData.contentOnLaunch == null) {
				downloadSaveJsonData(mActivity.get(), mHandler, jsonDownloadParams);

			} else if (settingsData.contentOnLaunch instanceof Double) {
				// intValue truncates, then the cap applies. For example, 30.7 gives 30 and 250.0
				// gives 100.
				jsonDownloadParams.setFetchArticleSize(Math.min(((Double) settingsData.contentOnLaunch).intValue(), 100));
				downloadSaveJsonData(mActivity.get(), mHandler, jsonDownloadParams.setCategory(MINUS_ONE));
			} else if (settingsData.contentOnLaunch instanceof String) {
				String contentOnLaunchVal = (String) settingsData.contentOnLaunch;
				if (contentOnLaunchVal.equalsIgnoreCase("none") || contentOnLaunchVal.equalsIgnoreCase("latest")) {
					downloadSaveJsonData(mActivity.get(), mHandler, jsonDownloadParams);
				} else {
					downloadSaveJsonData(mActivity.get(), mHandler, jsonDownloadParams.setCategory(MINUS_ONE));
				}
			} else if (settingsData.contentOnLaunch instanceof ArrayList) {
				ArrayList<String> contentOnLaunchArray = (ArrayList<String>) settingsData.contentOnLaunch;
				downloadSaveJsonData(mActivity.get(), mHandler, jsonDownloadParams);
				for (int i = 0; i < contentOnLaunchArray.size(); i++) {
					// The case-insensitive compare skips the home category, which the download
					// above already covers. Extra categories go through the per-category path with
					// no handler or callback.
					if (!firstCid.equalsIgnoreCase(contentOnLaunchArray.get(i))) {
						downloadSaveSpecifiedCatJsonData(mActivity.get(), contentOnLaunchArray.get(i), null, null);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method is used to get JSON for specified category.
	 */
	public void downloadSaveJsonData(Activity activity, Handler handler, final JsonDownloadParams jsonDownloadParams) {

		final String previewString = Utility.isPreviewMode(activity) ? "?preview=true" : "";
		final String baseUrl = ConfigurationManager.getBaseAppUrl(activity);
		UserSettings settingsData = UserSettingManager.getInstance(mActivity.get()).getUserSettings();

		String URL;
		if (jsonDownloadParams.getCategory() != null) {
			if (settingsData != null && settingsData.fetch != null) {
				// Integer.parseInt requires a numeric category. "-1" gives -1, and a non-numeric
				// id throws NumberFormatException to the caller. File.separator is "/" on Android,
				// so it serves here as the URL path separator.
				URL = baseUrl
						+ mActivity.get().getString(
								R.string.json_object_url,
								mUrlManager.getNetId(),
								Integer.parseInt(jsonDownloadParams.getCategory()) + File.separator + "0" + File.separator
										+ settingsData.fetch) + previewString;
			} else if (jsonDownloadParams.getFetchArticleSize() != -1) {
				final String fetch = jsonDownloadParams.getFetchArticleSize() + "";
				URL = baseUrl
						+ mActivity.get().getString(
								R.string.json_object_url,
								mUrlManager.getNetId(),
								Integer.parseInt(jsonDownloadParams.getCategory()) + File.separator + "0" + File.separator
										+ fetch) + previewString;
			} else {
				URL = baseUrl
						+ mActivity.get().getString(R.string.json_object_url, mUrlManager.getNetId(),
								Integer.parseInt(jsonDownloadParams.getCategory())) + previewString;
			}
		} else {
			URL = baseUrl
					+ mActivity.get().getString(R.string.json_object_url, mUrlManager.getNetId(),
							0) + File.separator + "0" + File.separator
					+ "0" + previewString;
		}

		downloadData(activity, handler, jsonDownloadParams, URL, JSON_DATA_DOWNLOAD_REQUEST_ID, jsonObjectDownlodCallback(
				handler, jsonDownloadParams));
	}

	/**
	 * This method is used to get JSON for specified category.
	 */
	public void downloadSaveSpecifiedCatJsonData(Activity activity, final String catId, final Handler handler, final String catCallback) {

		final String previewString = Utility.isPreviewMode(activity) ? "?preview=true" : "";
		final String baseUrl = ConfigurationManager.getBaseAppUrl(activity);

		String URL;
		URL = baseUrl
				+ mActivity.get().getString(R.string.json_object_url, mUrlManager.getNetId(),
						Integer.parseInt(catId)) + previewString;

		downloadData(activity, null, null, URL, JSON_DATA_CAT_DOWNLOAD_REQUEST_ID, jsonCatDownlodCallback(handler,
				catCallback));
	}

	/**
	 * Responses are dropped when the bound activity is gone or finishing, and a null response is
	 * ignored. In either case nothing is sent from this callback.
	 */
	private HttpTask.HttpCallback jsonObjectDownlodCallback(final Handler handler, final JsonDownloadParams jsonDownloadParams) {
		HttpTask.HttpCallback httpcallback = new HttpTask.HttpCallback() {

			@Override
			public void callback(int id, com.garlalix.defaultapp.net.HttpTask.HttpResponse mResponse) {

				if (mResponse != null && mResponse.response != null && mActivity.get() != null
						&& !mActivity.get().isFinishing()) {
					handleJsonResponse(mResponse, jsonDownloadParams, handler);
				}
			}

		};
		return httpcallback;
	}

	/**
	 * Parsing and saving run on a new plain thread to keep the UI thread free. startJsonCaching
	 * runs after the save, even when parsing fails, so the caller is still notified. It must run
	 * after saveJsonData because startPreloadImages reads the categories that were just persisted.
	 */
	private void handleJsonResponse(final HttpTask.HttpResponse mResponse, final JsonDownloadParams jsonDownloadParams,
			final Handler handler) {
		new Thread(new Runnable() {

			public void run() {
				try {
					JSONArray jsonArray = new JSONArray();
					JSONObject jsonObject = new JSONObject();
					JSONArray skeletonArray;
					try {
						// The usual response is an object with a "skeleton" array and a "json"
						// array or single value. A bare array is taken as the skeleton alone,
						// leaving the data array and context object empty. Text that is neither
						// throws from the second parse into the outer catch, and nothing is saved.
						jsonObject = new JSONObject(mResponse.response);
						skeletonArray = jsonObject.getJSONArray(SKELETON);

						try {
							jsonArray = jsonObject.getJSONArray(JSON);
						} catch (JSONException e) { // JSON key contains
							// not JSON-array ... single
							// JSON
							// not array
							jsonArray = new JSONArray();
							jsonArray.put(jsonObject.get(JSON));
						}

					} catch (JSONException e) {
						/* It may be json array */
						skeletonArray = new JSONArray(mResponse.response);
					}
					saveJsonData(skeletonArray, jsonArray, jsonObject, jsonDownloadParams);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				startJsonCaching(jsonDownloadParams, handler);

			}
		}).start();
	}

	/**
	 * Must run on the UI thread. With a progress bar it preloads category images first; otherwise
	 * it notifies the caller directly.
	 */
	private void startJsonCaching(final JsonDownloadParams jsonDownloadParams, final Handler handler) {
		mActivity.get().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (jsonDownloadParams.isDisplayProgressBar()) {
					try {
						startPreloadImages(handler, jsonDownloadParams);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					notifyJsonObjectDownloaded(handler, jsonDownloadParams);
				}
			}
		});
	}

	/**
	 * jsonArray is the skeleton and mJsonArray is the data. The category decides what is stored:
	 * "-1" stores the full JSON, any other id stores the first data object under that id, and null
	 * stores no category data. The skeleton is always replaced. A "context" object in the response
	 * updates the auth provider info.
	 */
	private void saveJsonData(JSONArray jsonArray, JSONArray mJsonArray, JSONObject jsonObject,
			final JsonDownloadParams jsonDownloadParams) throws JSONException {

		if (MINUS_ONE.equalsIgnoreCase(jsonDownloadParams.getCategory())) {
			setFullJson(mJsonArray);
		} else if (jsonDownloadParams.getCategory() != null) {
			mPersistenceManager.setCategory(jsonDownloadParams.getCategory(), mJsonArray.optJSONObject(0));
		}
		setSkeleton(jsonArray);
		JSONObject jsonContextObject = jsonObject.optJSONObject("context");
		if (jsonContextObject != null) {
			Utility.updateAuthProviderInfo(mActivity.get(), jsonObject.getJSONObject("context"));
		}
		TimeStampChecker.instance(mActivity.get()).saveTimestamp("3", MINUS_ONE);
		TimeStampChecker.instance(mActivity.get()).saveTimestamp("5", MINUS_ONE);
	}

	/**
	 * This method is used to cache the images of the downloaded categories.
	 */
	private void cacheCategoriesData(final Handler handler, final JsonDownloadParams jsonDownloadParams,
			final JSONArray jsonArray) {
		setCachingInProgress(true);

		final Handler cachingHandler = new Handler() {
			public void handleMessage(final Message msg) {
				// In background-caching mode the images-downloaded message is ignored here. A
				// failure message is forwarded to the caller's handler whichever mode is in use.
				if (msg.what == MSG_CAT_IMAGES_DOWNLOADED && !jsonDownloadParams.isBackgroundImageCaching()) {
					notifyJsonObjectDownloaded(handler, jsonDownloadParams);
				} else if (msg.what == MSG_CAT_IMAGES_DOWNLOADED_FAILED) {
					handler.sendEmptyMessage(msg.what);
				}
			}
		};
		android.os.AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Log.d("APPLAUNCHTIME", "JSON Downloaded");
				// When images are not cached, the caller is notified straight from the pool
				// thread.
				if (jsonDownloadParams.isCacheImages()) {
					startCachingImages(jsonArray, cachingHandler, jsonDownloadParams);
				} else {
					notifyJsonObjectDownloaded(handler, jsonDownloadParams);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Log.d("JSON Caching", "Caching complete");
			}
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Rebuilds the static id list from the comma-separated preference; the regex also trims
	 * spaces, so "12, 15 ,20" gives ["12","15","20"]. Ids whose parent category is absent from the
	 * skeleton are removed from the stored downloaded list. The others have their backup JSON file
	 * copied into the JSON data directory when a backup directory exists. A failed copy is logged
	 * and the loop continues.
	 */
	private void restoreCats() {
		mAllDownloadCatIds = new ArrayList<String>();
		String allCats = PreferencesManager.instance(mActivity.get()).getAllCatsDownloaded();
		if (allCats != null && !TextUtils.isEmpty(allCats)) {
			mAllDownloadCatIds = new ArrayList<String>(Arrays.asList(allCats.split("\\s*,\\s*")));
		}

		if (mAllDownloadCatIds != null && mAllDownloadCatIds.size() > 0) {
			for (int i = 0; i < mAllDownloadCatIds.size(); i++) {
				String firstLevelCat = Utility.getParentCategory(ModelFactory.getModelInstance(mActivity.get())
						.getSkeleton(), mAllDownloadCatIds.get(i));
				if (firstLevelCat == null) { // if null/doesnt exist, remove cat
					// from list
					Utility.removeDowloadedCat(mActivity.get(), mAllDownloadCatIds.get(i));
				} else {
					if (FileManager.getBackupJsonDataDirectory(mActivity.get()) != null
							&& FileManager.getBackupJsonDataDirectory(mActivity.get()).exists()) {
						File backupJsonFile = new File(FileManager.getBackupJsonDataDirectory(mActivity.get())
								.getPath() + File.separator + mAllDownloadCatIds.get(i));
						File destJsonFile = new File(FileManager.getJsonDataDirectory(mActivity.get()).getPath()
								+ File.separator + mAllDownloadCatIds.get(i));
						try {
							FileUtils.copyFile(backupJsonFile, destJsonFile);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Picks exactly one target, in this order: the refresh listener, then the download listener
	 * with code 3, then a Handler message. The message's what comes from the params, obj is the
	 * category, and the bundle holds the URL under JSONURL. The last branch needs a non-null
	 * handler.
	 */
	private void notifyJsonObjectDownloaded(final Handler handler, final JsonDownloadParams jsonDownloadParams) {
		DownloadManager downloadManager = new DownloadManager(mActivity.get());
		downloadManager.setOrientation();

		if (jsonDownloadParams != null && jsonDownloadParams.getRefreshListener() != null) {
			jsonDownloadParams.getRefreshListener().onDownloadComplete();
		} else if (mDownloadListner != null) {
			mDownloadListner.onDownload(3, 0, null);
		} else {
			Message message = new Message();
			message.what = jsonDownloadParams.getMessage();
			message.obj = jsonDownloadParams.getCategory();
			Bundle b = new Bundle();
			b.putString(JSONURL, jsonDownloadParams.getUrl());
			message.setData(b);
			handler.sendMessage(message);
		}

	}

	/**
	 * Counts only the top-level entries of the skeleton.
	 */
	public int getJsonArraySize() {
		return getSkeleton().length();
	}

	public JSONArray getCategoryBy(String category) {
		return getCategoryData(category);
	}

	/**
	 * The downloaded flag is set before the restore, and the handler may be null.
	 */
	public void restoreFromCache(Handler handler) {
		setJsonArrayDownloaded(true);
		mPersistenceManager.restore(handler);
	}

	/**
	 * The parameter shadows the field, so this.mActivity is the stored reference and it is
	 * replaced only when cleared. Caching starts only with a network connection, no caching
	 * already running, and the preference saying the images are not yet cached. A non-empty
	 * preloadImages list is also required. The params use the full-JSON category "-1" with image
	 * caching and multi-category download turned on.
	 */
	public void cacheJsonImages(Activity mActivity, Handler handler) {
		if (this.mActivity == null || this.mActivity.get() == null) {
			this.mActivity = new WeakReference<Activity>(mActivity);
		}

		if (Utility.isNetworkAvailable(mActivity) && !isCachingInProgress()
				&& !PreferencesManager.instance(mActivity).isJsonImagesCached()) {
			final UserSettings settingsData = UserSettingManager.getInstance(this.mActivity.get()).getUserSettings();
			if (settingsData.preloadImages != null && settingsData.preloadImages.size() > 0) {
				final JsonDownloadParams jsonDownloadParams = new JsonDownloadParams(MINUS_ONE, null,
						MSG_JSON_OBJECT_DOWNLOADED, true).setMultiCatDownload(true);
				mAllDownloadCatIds = settingsData.preloadImages;
				try {
					startPreloadImages(handler, jsonDownloadParams);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Uses the all-articles URL for a category already marked downloaded, otherwise the plain
	 * refresh URL. The callback stores the data before posting MSG_REFRESH_CAT_SUCCESS with the id
	 * in obj. A null response posts MSG_REFRESH_CAT_FAILED. It also replaces the shared URL
	 * manager with the one for the given activity.
	 */
	public void refreshCategory(Activity activity, final Handler handler, final String catId) {
		Log.d("REFRESHED", "refreshCategory() got called");
		mUrlManager = UrlManager.getInstance(activity);

		String URL = ConfigurationManager.getBaseAppUrl(activity)
				+ activity.getString(R.string.refresh_cat_url, mUrlManager.getNetId(), catId);
		if (Utility.isCategoryDownloaded(mActivity.get(), catId)) {
			URL = ConfigurationManager.getBaseAppUrl(activity)
					+ activity.getString(R.string.refresh_cat_all_articles_url, mUrlManager.getNetId(), catId);
		}

		HttpTask.HttpCallback httpcallback = new HttpTask.HttpCallback() {

			@Override
			public void callback(int id, com.garlalix.defaultapp.net.HttpTask.HttpResponse mResponse) {
				if (mResponse != null && mResponse.response != null) {
					addCategory(catId, mResponse.response);
					TimeStampChecker.instance(mActivity.get()).saveTimestamp("5", catId);
					Message message = new Message();
					message.obj = catId;
					message.what = MSG_REFRESH_CAT_SUCCESS;
					handler.sendMessage(message);
					if (mDownloadListner != null) {
						mDownloadListner.onDownload(5, 1, catId);
					}
				} else {
					handler.sendEmptyMessage(MSG_REFRESH_CAT_FAILED);
				}
			}
		};
		downloadData(activity, handler, null, URL, MSG_REFRESH_CATEGORY, httpcallback);
	}

	/**
	 * Same flow as refreshCategory, but it posts MSG_REFRESH_CAT_SUCCESS_FOR_REFRESH and then runs
	 * cacheJsonImages. That second step does nothing when caching is running or the images are
	 * marked as cached.
	 */
	public void refreshCategoryUponRefresh(final Activity activity, final Handler handler, final String catId) {
		Log.d("REFRESHED", "refreshCategoryUponRefresh() got called");
		mUrlManager = UrlManager.getInstance(activity);

		String URL = ConfigurationManager.getBaseAppUrl(activity)
				+ activity.getString(R.string.refresh_cat_url, mUrlManager.getNetId(), catId);
		if (Utility.isCategoryDownloaded(mActivity.get(), catId)) {
			URL = ConfigurationManager.getBaseAppUrl(activity)
					+ activity.getString(R.string.refresh_cat_all_articles_url, mUrlManager.getNetId(), catId);
		}

		HttpTask.HttpCallback httpcallback = new HttpTask.HttpCallback() {

			@Override
			public void callback(int id, com.garlalix.defaultapp.net.HttpTask.HttpResponse mResponse) {
				if (mResponse != null && mResponse.response != null) {
					addCategory(catId, mResponse.response);
					TimeStampChecker.instance(mActivity.get()).saveTimestamp("5", catId);
					Message message = new Message();
					message.obj = catId;
					message.what = MSG_REFRESH_CAT_SUCCESS_FOR_REFRESH;
					handler.sendMessage(message);
					if (mDownloadListner != null) {
						mDownloadListner.onDownload(5, 1, catId);
					}
					// Cache the JSON images once the category is refreshed
					cacheJsonImages(activity, handler);
				} else {
					handler.sendEmptyMessage(MSG_REFRESH_CAT_FAILED);
				}
			}
		};
		downloadData(activity, handler, null, URL, MSG_REFRESH_CATEGORY, httpcallback);
	}

	/**
	 * The append flag false replaces the stored category, unlike addIncrementalFetchData. Text
	 * that is not a JSON array stores nothing.
	 */
	private void addCategory(String catId, String catData) {
		Log.d("REFRESHED", "addCategory() got called");
		JSONArray mCatData;
		try {
			mCatData = new JSONArray(catData);

			mPersistenceManager.setCategoryData(catId, mCatData, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first listener set stays. Later calls are ignored until the public field is cleared, and
	 * passing null while unset leaves it unset.
	 */
	public void setDownloadListener(DownloadManager.DownloadListener downloadListener) {
		if (mDownloadListner == null) {

			this.mDownloadListner = downloadListener;
		}
	}

	/**
	 * Returns zeroth articles template for a category
	 * 
	 * @param catId
	 * @param templateType
	 * @param catJson
	 * @param itemTmpl
	 * @return
	 */
	public String getZerothTemplate(String catId, String templateType, JSONArray catJson, String itemTmpl) {
		String temp = null;
		try {
			if (catJson == null)
				catJson = getCategoryData(catId);
			if (catJson != null && catJson.length() > 0) {
				JSONObject zerothObj = catJson.optJSONObject(0);
				if (zerothObj != null) {
					if (templateType.equalsIgnoreCase("articles")) {
						temp = zerothObj.getString("articles_tmpl");
					} else if (templateType.equalsIgnoreCase("article")) {
						temp = zerothObj.getString("article_tmpl");
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return temp;
	}

	/**
	 * Throws JSONException when article_tmpl is missing, unlike getZerothTemplate.
	 */
	public String getArticleTemplateName(JSONObject jsonObject) throws JSONException {
		return jsonObject.getString("article_tmpl");
	}

	/**
	 * A non-empty array is cached through JsonDataCacher, which reports to cachingHandler. An
	 * empty array restores the downloaded categories, signals completion unless background caching
	 * is on, and then caches with no handler and the final flag true. Background mode signals
	 * completion at once and runs the work on a one-thread scheduled executor after 3 seconds.
	 * Foreground mode sets the activity's consume flag and runs the work on the UI thread.
	 */
	private void startCachingImages(final JSONArray jsonArray, final Handler cachingHandler,
			final JsonDownloadParams jsonDownloadParams) {
		Runnable runnbleImageCaching = new Runnable() {

			@Override
			public void run() {
				GarlalixCruzActivity.mInvokeCatDownloadCallback = true;
				boolean displayProgressBar = jsonDownloadParams.isDisplayProgressBar();

				if (jsonArray != null && jsonArray.length() > 0) {
					mCatJsonDataCacher = new JsonDataCacher(mActivity.get());
					mCatJsonDataCacher.startJsonDataCache(jsonArray, mPersistenceManager.getSkeleton(), cachingHandler,
							jsonDownloadParams.setDisplayProgressBar(displayProgressBar), false);
				} else {
					restoreCats();
					if (!jsonDownloadParams.isBackgroundImageCaching()) {
						cachingHandler.sendEmptyMessage(MSG_CAT_IMAGES_DOWNLOADED);
					}
					mCatJsonDataCacher = new JsonDataCacher(mActivity.get());
					mCatJsonDataCacher.startJsonDataCache(null, mPersistenceManager.getSkeleton(), null,
							jsonDownloadParams, true);
				}
			}
		};
		if (jsonDownloadParams.isBackgroundImageCaching()) {
			cachingHandler.sendEmptyMessage(MSG_CAT_IMAGES_DOWNLOADED);
			ScheduledThreadPoolExecutor mExec;
			try {
				mExec = new ScheduledThreadPoolExecutor(1);
				Thread imageCacheThread = new Thread(runnbleImageCaching);
				imageCacheThread.setPriority(Thread.MIN_PRIORITY);
				mExec.schedule(imageCacheThread, 3, TimeUnit.SECONDS);
			} catch (Exception e) {

			}
		} else {
			GarlalixCruzActivity.sConsumeEvent = true;
			mActivity.get().runOnUiThread(runnbleImageCaching);
		}
	}

	public boolean isCachingInProgress() {
		return mCachingInProgress;
	}

	public void setCachingInProgress(boolean cachingInProgress) {
		this.mCachingInProgress = cachingInProgress;
	}

	/**
	 * Collects stored categories from mAllDownloadCatIds into jsonArray and mCatJsonMap. For
	 * example, with [12, skeleton, 99] where 12 is stored and 99 is not: foreground mode returns
	 * at 99 with nothing cached and no notification. Background mode caches category 12 with the
	 * skeleton flag set.
	 */
	public void startPreloadImages(final Handler handler, final JsonDownloadParams jsonDownloadParams)
			throws JSONException {

		boolean isSkeletonAdded = false;
		JSONArray jsonArray = new JSONArray();
		mCatJsonMap.clear();
		for (int i = 0; i < mAllDownloadCatIds.size(); i++) {
			if (isCategoryExist(mAllDownloadCatIds.get(i))) {
				jsonArray.put(getCategory(mAllDownloadCatIds.get(i)));
				mCatJsonMap.put(mAllDownloadCatIds.get(i), getCategory(mAllDownloadCatIds.get(i)).toString());
			} else if (SKELETON.equalsIgnoreCase(mAllDownloadCatIds.get(i))) {
				isSkeletonAdded = true;
			} else {
				if (!jsonDownloadParams.isBackgroundImageCaching()) {
					return;
				}
			}
		}
		// Caching starts only when something was collected and no caching is running; otherwise
		// the caller is notified right away.
		if ((jsonArray.length() > 0 || isSkeletonAdded) && !isCachingInProgress()) {
			cacheCategoriesData(handler, jsonDownloadParams, jsonArray);
		} else {
			notifyJsonObjectDownloaded(handler, jsonDownloadParams);
		}

	}

	/**
	 * Returns the live map that the next startPreloadImages clears.
	 */
	public HashMap<String, String> getDownloadedCatJson() {
		return mCatJsonMap;
	}

	/**
	 * Flattens a category's articles into a list, optionally adding its subcategories' articles
	 * depth-first. For example, category 10 with subcats [11] gives 10's articles followed by
	 * 11's. A missing key throws to the caller.
	 */
	public List<JSONObject> getMergerdJsonArray(String categoryId, boolean isIncludeSubCatArticles) throws Exception {

		List<JSONObject> jsonArray = new ArrayList<JSONObject>();
		JSONObject jsonObj = getCategory(categoryId);
		this.mergeJsonArray(categoryId, jsonArray, jsonObj, isIncludeSubCatArticles);
		return jsonArray;
	}

	/**
	 * Each category object holds its articles under its own id and its children under "subcats",
	 * each child keyed by its own "cid". getJSONArray throws when either key is absent, and
	 * "subcats" is read only when subcategories are included.
	 */
	private List<JSONObject> mergeJsonArray(String catID, List<JSONObject> jsonArray, JSONObject jsonObj, boolean isIncludeSubCats)
			throws Exception {
		if (jsonObj != null) {
			JSONArray tempArray = jsonObj.getJSONArray(catID);
			Utility.appendToJsonArray(jsonArray, tempArray, null, null);
			if (isIncludeSubCats) {
				for (int i = 0; i < jsonObj.getJSONArray(SUBCATS).length(); i++) {
					JSONObject temp = jsonObj.getJSONArray(SUBCATS).optJSONObject(i);
					if (temp != null)
						mergeJsonArray(temp.optString(CID), jsonArray, temp, isIncludeSubCats);
				}

			}
		}
		return jsonArray;
	}

	/**
	 * Adds the merged articles of every listed category, subcategories included, to the caller's
	 * list. One filter map is shared by all categories when applying the duplicate key. A category
	 * that fails is logged and skipped. Sorting happens only when a sorting key is set.
	 */
	public void getSwipeArticlesFor(final SwipeCategoryInfo swipeCategoryInfo, final List<JSONObject> downloadedArticles)
			throws Exception {

		Map<String, Boolean> filterContentMap = new HashMap<String, Boolean>();

		for (int i = 0; i < swipeCategoryInfo.categoryIdArray.size(); i++) {
			try {
				List<JSONObject> newJsonArray = getMergerdJsonArray(swipeCategoryInfo.categoryIdArray.get(i), true);
				if (newJsonArray != null && newJsonArray.size() > 0)
					Utility.appendToJsonArray(downloadedArticles, newJsonArray, swipeCategoryInfo.duplicateFilterKey,
							filterContentMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (swipeCategoryInfo.sortingKey != null) {
			sortJSONArticles(downloadedArticles, swipeCategoryInfo);
		}
	}

	private void sortJSONArticles(List<JSONObject> downloadedArticles, SwipeCategoryInfo swipeCategoryInfo) {
		Collections.sort(downloadedArticles, new SortingComparator(swipeCategoryInfo.sortingKey,
				swipeCategoryInfo.sortingKeyType, swipeCategoryInfo.sortingOrder));

	}

	/**
	 * Inside this class MINUS_ONE is the int -1, which hides the outer string "-1".
	 */
	private class SortingComparator implements Comparator<JSONObject> {

		private String mKey;
		private String mType;
		private String mOrder;
		public static final int MINUS_ONE = -1;

		SortingComparator(String key, String type, String order) {
			mKey = key;
			mType = type;
			mOrder = order;
		}

		/**
		 * Compares the key's string values, using "" when the key is missing, and negates the
		 * result for "desc". Ordering is lexicographic, so "10" sorts before "9". mOrder must not
		 * be null.
		 */
		private int compareString(JSONObject tempJsonObject1, JSONObject tempJsonObject2) {

			int sortingOrder = mOrder.equalsIgnoreCase("desc") ? MINUS_ONE : 1;
			return (tempJsonObject1.optString(mKey).compareTo(tempJsonObject2.optString(mKey)) * sortingOrder);
		}

		/**
		 * With a non-null type other than "string", every pair compares equal. Collections.sort is
		 * stable, so the merged order is kept. A null type or "string" uses the string comparison.
		 */
		@Override
		public int compare(final JSONObject obj1, final JSONObject obj2) {
			int comparedValue = 0;
			boolean isSortingTypeString = (mType != null && !mType.equalsIgnoreCase("string"));

			if (isSortingTypeString) {
				comparedValue = 0;
			} else {
				comparedValue = compareString(obj1, obj2);
			}
			return comparedValue;
		}
	}

	/**
	 * Moves temporary data back into place. When temp JSON exists, it becomes the full JSON, the
	 * JSON data is deleted, and the saved issue files are re-added. The temp skeleton is restored
	 * separately. Any exception skips the remaining steps; for example, bad temp JSON also leaves
	 * the skeleton unrestored. The contents are then logged.
	 */
	public void restoreFromTemp() {
		String json = null;
		String skeleton = null;
		try {
			json = FileManager.getTempJsonData(mActivity.get());
			skeleton = FileManager.getTempJsonSkeleton(mActivity.get());
			if (json != null) {
				Log.d(getClass().getSimpleName(), "Restoring json data from Temp to JsonData folder");
				setFullJson(new JSONArray(json));
				FileManager.deleteJsonData(mActivity.get());
				addDownloadedIssuesData();
			}
			if (skeleton != null) {
				setSkeleton(new JSONArray(skeleton));
				Log.d(getClass().getSimpleName(), "Restoring skeleton data from Temp to JsonData folder");
			}

		} catch (Exception ex) {
			Log.d(getClass().getSimpleName() + " Restore", "Exception during restoring json");
			Log.d(getClass().getSimpleName() + " Restore", "Json data is: " + json);
			Log.d(getClass().getSimpleName() + " Restore", "Skeleton data is: " + skeleton);
			ex.printStackTrace();
		}

	}

	/**
	 * Restore Each issues json data to jsonData folder
	 */
	private void addDownloadedIssuesData() {
		if (FileManager.getIssuesDirectory(mActivity.get()).exists()
				&& FileManager.getIssuesDirectory(mActivity.get()).list().length > 0) {
			String[] files = FileManager.getIssuesDirectory(mActivity.get()).list();
			if (files != null && files.length > 0) {
				for (int index = 0; index < files.length; index++) {
					File file = new File(FileManager.getIssuesDirectory(mActivity.get()), files[index]);
					String newContent = FileManager.getFileFromCache(file);
					addCategory(files[index], newContent);
					file.delete();
				}
			}
		}
	}

	/**
	 * Callback fired by JsonDataCacher.extractAllImages once a category's images are gone, so
	 * archiveCategory can remove the category after that.
	 */
	public interface IImageDeletion {

		public void onImageDeletionComplete();
	}

	/**
	 * The "deleteImages" query value is parsed with Boolean.parseBoolean, so only a
	 * case-insensitive "true" keeps it true. When the key is absent it defaults to true. A
	 * malformed URL leaves the params map and callback null and keeps image deletion on. With
	 * deletion on and no stored file, or with unparsable JSON, nothing is removed and no callback
	 * runs.
	 */
	public void archiveCategory(final Activity activity, String urlStr) {
		final String catId = Utility.getCatIDfromURL(urlStr);
		boolean deleteImages = true;
		Map<String, String> paramsMap = null;
		try {
			URL url = new URL(urlStr);
			paramsMap = Utility.parseUrl(url.getQuery());
			if (paramsMap.containsKey("deleteImages")) {
				deleteImages = Boolean.parseBoolean(paramsMap.get("deleteImages"));
			} else {
				deleteImages = true;
			}

		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String callback = paramsMap != null ? paramsMap.get("callback") : null;
		if (deleteImages) {
			try {
				File file = new File(FileManager.getJsonDataDirectory(activity).getPath() + File.separator + catId);
				if (file.exists()) {
					JSONObject jsonObject = new JSONObject(FileManager.getJsonFile(file));
					JSONArray jsonArray = new JSONArray();
					jsonArray.put(jsonObject);
					JsonDataCacher cacher = new JsonDataCacher(mActivity.get());
					cacher.extractAllImages(jsonArray, new IImageDeletion() {

						@Override
						public void onImageDeletionComplete() {
							removeCategory(activity, catId, callback);

						}
					});
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			removeCategory(activity, catId, callback);
		}

	}

	/**
	 * Deletes the stored data, removes the id from the downloaded list, and then calls the
	 * JavaScript archive callback with "true". The activity must be a GarlalixCruzActivity or the
	 * cast throws.
	 */
	private void removeCategory(Activity activity, String catId, String callback) {
		deleteCategory(activity, catId);
		Utility.removeDowloadedCat(activity, catId);
		((GarlalixCruzActivity) activity).callArchiveCallback(activity.getString(R.string.js_cat_archive_callback, callback, "true"));
	}

	/**
	 * Copies the merged article list into a JSONArray. It returns null when merging throws, for
	 * example when the category lacks its article key.
	 */
	public JSONArray getArticlesBasedOnCategoryId(String categoryId, boolean isIncludeSubCategoryArticles) {
		final JSONArray jsonArray;
		try {
			List<JSONObject> newJsonArray = getMergerdJsonArray(categoryId, isIncludeSubCategoryArticles);
			jsonArray = new JSONArray();
			if (newJsonArray != null) {
				for (JSONObject streamItem : newJsonArray) {
					jsonArray.put(streamItem);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return jsonArray;
	}

	public JSONArray getArticlesBasedOnCategoryId(String categoryId) {
		return getArticlesBasedOnCategoryId(categoryId, false);
	}

	/**
	 * The accessors below delegate directly to the persistence backend.
	 */
	private void setSkeleton(JSONArray skeleton) {
		mPersistenceManager.setSkeleton(skeleton);
	}

	public JSONArray getSkeleton() {
		return mPersistenceManager.getSkeleton();
	}

	private void setFullJson(JSONArray json) {
		mPersistenceManager.setFullJson(json);
	}

	public String getFullJson() {
		return mPersistenceManager.getFullJson();
	}

	public JSONObject getCategory(String category) {
		return mPersistenceManager.getCategory(category);
	}

	public String getCategoryString(String category) {
		return mPersistenceManager.getCategoryString(category);
	}

	/**
	 * A stored category object holds its articles under its own id, so the method returns that
	 * array. It returns null when the category or that key is missing. The lookup time is logged.
	 */
	public JSONArray getCategoryData(String category) {
		/** Logs how long the category lookup takes */
		long startTimeTmp = System.currentTimeMillis();
		JSONObject retval = mPersistenceManager.getCategory(category);
		Log.d(getClass().getSimpleName(), "getCategoryData for " + category + " Took " + (System.currentTimeMillis() - startTimeTmp) + " ms");
		return retval != null ? retval.optJSONArray(category) : null;
	}

	public boolean isCategoryExist(String category) {
		long startTimeTmp = System.currentTimeMillis();
		boolean isCatExist = mPersistenceManager.isCategoryExist(category);
		Log.d(getClass().getSimpleName(), "isCategoryExist Took " + (System.currentTimeMillis() - startTimeTmp) + " ms");
		return isCatExist;

	}

	private void deleteCategory(Activity activity, String category) {
		mPersistenceManager.delete(category);
	}

	/**
	 * Collects ids in preorder, root first. For example, root 10 with subcats 11 (which has child
	 * 12) and 13 gives [10, 11, 12, 13]. A node without "subcats" hits the catch: its descendants
	 * are skipped, and ids already added stay in the list.
	 */
	public List<String> getAllCategoryAndSubCategoryIdsForRootCatId(String categoryId) {

		List<String> catIdList = new ArrayList<String>();
		JSONObject jsonObj = getCategory(categoryId);
		appendCatIdInList(catIdList, jsonObj);
		return catIdList;
	}

	private List<String> appendCatIdInList(List<String> catIdList, JSONObject jsonObj) {
		if (jsonObj != null) {
			catIdList.add(jsonObj.optString(CID));
			try {
				for (int i = 0; i < jsonObj.getJSONArray(SUBCATS).length(); i++) {
					JSONObject temp = jsonObj.getJSONArray(SUBCATS).optJSONObject(i);
					if (temp != null)
						appendCatIdInList(catIdList, temp);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return catIdList;
	}

	/**
	 * Returns the skeleton node for the id plus all its descendant nodes in preorder, not article
	 * lists. categoryId must be numeric. An unknown id yields an empty object, whose missing
	 * "subcats" makes this method throw.
	 */
	public JSONArray getSkeletonArticles(String categoryId) throws Exception {

		JSONObject tempSkeleton = getSkeletonJson(Integer.parseInt(categoryId));
		List<JSONObject> jsonArrayList = new ArrayList<JSONObject>();
		this.mergeSkeletonJsonArray(categoryId, jsonArrayList, tempSkeleton);
		JSONArray jsonArray = new JSONArray();
		for (JSONObject json : jsonArrayList) {
			jsonArray.put(json);
		}
		return jsonArray;
	}

	private List<JSONObject> mergeSkeletonJsonArray(String catID, List<JSONObject> jsonArray, JSONObject jsonObj) throws Exception {
		if (jsonObj != null) {
			jsonArray.add(jsonObj);
			for (int i = 0; i < jsonObj.getJSONArray(SUBCATS).length(); i++) {
				JSONObject temp = jsonObj.getJSONArray(SUBCATS).optJSONObject(i);
				if (temp != null)
					mergeSkeletonJsonArray(temp.optString(CID), jsonArray, temp);
			}
		}
		return jsonArray;
	}

	/**
	 * Searches only the top-level skeleton entries, matching "cid" as an int. Entries without a
	 * numeric cid are logged and skipped. It returns an empty object rather than null when nothing
	 * matches.
	 */
	public JSONObject getSkeletonJson(int catId) {
		JSONObject jsonObject;
		JSONArray jsonArray = mPersistenceManager.getSkeleton();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				jsonObject = jsonArray.getJSONObject(i);
				int keyValue = jsonObject.getInt(CID);
				if (catId == keyValue) {
					return jsonObject;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new JSONObject();
	}
}
