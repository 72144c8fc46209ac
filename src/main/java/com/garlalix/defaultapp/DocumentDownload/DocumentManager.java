/*
 * Keeps download records for categories, articles and files in the database and reports them as
 * JSON to a named callback through the host activity and its WebView. Requests arrive as URLs
 * whose parameters are read with DocumentDownloadUtils.getParams, and the "callback" parameter
 * names the receiver of the reply. Before category and article statuses are reported,
 * updateDBTimestampsIfDirty compares stored category timestamps with the latest ones and marks
 * stale rows as refreshRequired. Every reply goes through updateDownloadStatus, which wraps
 * status, progress and data in one object. A java.util.Timer can also call updateCurrentProgress
 * at a fixed rate on its own background thread.
 */
package com.garlalix.defaultapp.DocumentDownload;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.Database.DatabaseManager;
import com.garlalix.defaultapp.DocumentDownload.DownloadManager.DocumentDownloadManager;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.DocumentResourceItem;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.util.Log;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class DocumentManager {
	/**
	 * Keys of the JSON objects sent back to the callback; the category/article reply uses
	 * DOWNLOAD_STATUS and TIMESTAMP, and the file list uses the rest.
	 */
	public static final String FILE_URL = "fileUrl";
	public static final String DOWNLOAD_STATUS = "downloadStatus";
	public static final String CATEGORY_ID = "categoryId";
	public static final String ARTICLE_ID = "articleId";
	public static final String FILE_SIZE = "fileSize";
	public static final String CREATED_AT = "createdAt";
	public static final String FILE_LOCAL_PATH = "fileLocalPath";

	/**
	 * Values kept in DocumentResourceItem.status; STATUS_REFRESH_REQUIRED is the only one this
	 * class writes.
	 */
	public static final String STATUS_DOWNLOADING = "downloading";
	public static final String STATUS_SUCCEEDED = "succeeded";
	public static final String STATUS_FAILED = "failed";
	public static final String STATUS_PARTIAL = "partial";
	public static final String STATUS_CANCELLED = "cancelled";
	public static final String STATUS_REFRESH_REQUIRED = "refreshRequired";
	public static final String STATUS_RESTRICTED = "restricted";

	public static final String TIMESTAMP = "timestamp";
	public static final String STATUS = "status";
	
	private static final String TAG = DocumentManager.class.getSimpleName();
	public int mCurrentProgress;
	/**
	 * Held weakly so this manager does not keep the activity from being garbage collected; each
	 * use goes through get().
	 */
	public WeakReference<Activity> mActivity;
	/**
	 * Static, so every instance shares it and the most recently constructed manager sets it; when
	 * true, a stale category also flags its newer downloaded articles.
	 */
	protected static boolean isPersistArticleDownload;
	public Timer mTimer;
	/**
	 * Runs on the Timer's own thread, not the UI thread, once startStatusUpdateTimer has scheduled
	 * it.
	 */
	public TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			updateCurrentProgress();
		}
	};
	public HashMap<String, Integer> mSucceededDownloadedItems;
	public HashMap<String, Integer> mFailedDownloadedItems;
	public static final int REQUEST_CODE_FOR_DOCUMENT = 3;
	public static final String ANALYTICS_ARCHIVE_SUCCESS = "Archived";
	public static final String ANALYTICS_ARCHIVE_FAILED = "ArchiveFailed";
	/**
	 * Milliseconds between timer runs.
	 */
	public static final int PERIOD = 2000;
	IResourceDownloadStatusListener mRequestHandlerStatusListener;
	public DatabaseManager mDatabaseManager;
	DocumentDownloadManager mDocumentDownloadManager;
	public Handler mHandler;
	public WebView mWebView;
	public String mSourceUrl;
	protected long mArchiveStartTime;
	protected long mDownloadStartTime;
	protected List mFailedResourceUrls;
	public enum DocumentType {
		CATEGORY, ARTICLE, FILE
	}
	public enum Event {
		BEGIN, END, ARCHIVE, CANCEL
	}
	
	/**
	 * The activity must be non-null, because its resources are read directly to load the
	 * persistArticleDownload flag.
	 */
	public DocumentManager(Activity activity, WebView webView,
			Handler handler) {
		mWebView = webView;
		mHandler = handler;
		mActivity = new WeakReference<Activity>(activity);
		mDatabaseManager = DatabaseManager.getInstance(mActivity.get());
		mDocumentDownloadManager = DocumentDownloadManager.getInstance(mActivity.get());
		mSucceededDownloadedItems = new HashMap<String, Integer>();
		mFailedDownloadedItems = new HashMap<String, Integer>();
		isPersistArticleDownload = activity.getResources().getBoolean(R.bool.persistArticleDownload);
		mFailedResourceUrls = new ArrayList();
	}
	
	public void storeInDatabase(DocumentResourceItem resourceItem, String table) {
		Log.d(TAG," >>> insert >>> table : "+ table+ ">>> " +resourceItem.toString());
		mDatabaseManager.insert(resourceItem, table);
	}

	public void updateDatabase(DocumentResourceItem resourceItem, String table) {
		Log.d(TAG," >>> update >>> table : "+ table+ ">>> " +resourceItem.toString());
		mDatabaseManager.update(resourceItem, table);
	}


	/**
	 * JS Exposed API for downloading a document resource
	 * @param url
	 * @param iResourceDownloadStatus
	 */
	public void download(String url,IResourceDownloadStatusListener iResourceDownloadStatus) {}
	
	
	/**
	 * JS Exposed  API for refreshing download.
	 * @param url
	 * @param iResourceDownloadStatus
	 */
	public void refresh(String url,IResourceDownloadStatusListener iResourceDownloadStatus) {}
	
	/**
	 * JS Exposed  API for archiving a download.
	 * @param url 
	 */
	public void archive(String url) {}

	/**
	 * Builds one object keyed by category id, and each category object holds its own
	 * downloadStatus and timestamp beside one nested object per article, keyed by article id.
	 */
	public void getDownloadedResourceInfo(String url) {
		Map<String, String> params = DocumentDownloadUtils.getParams(url);
		String callbackMethodName = params.get("callback");
		boolean isResultPass = true;
		int progress = 100;
		JSONObject jsonObject = new JSONObject();
		try {
			// Runs first so that categories and articles that have gone stale are already reported
			// as refreshRequired in this reply.
			updateDBTimestampsIfDirty();
			ArrayList<DocumentResourceItem> categoryResourceItems = mDatabaseManager
					.getAllCategory();
			
			for (int i = 0; i < categoryResourceItems.size(); i++) {
				DocumentResourceItem categoryDocumentResourceItem = categoryResourceItems
						.get(i);
				String categoryId = categoryDocumentResourceItem.catId;
				ArrayList<DocumentResourceItem> articleResourceItems = mDatabaseManager
						.getAllArticleBasedOnCategoryId(categoryDocumentResourceItem);
				JSONObject categoryIdObj = new JSONObject();
				categoryIdObj.put(DOWNLOAD_STATUS, 
						categoryDocumentResourceItem.status);
				categoryIdObj.put(TIMESTAMP, 
						categoryDocumentResourceItem.createdTime);
				
				for (int j = 0; j < articleResourceItems.size(); j++) {
					DocumentResourceItem articleDocumentResourceItem = articleResourceItems
							.get(j);
					JSONObject artitcleIdObj = new JSONObject();
					artitcleIdObj.put(DOWNLOAD_STATUS,
							articleDocumentResourceItem.status);
					artitcleIdObj.put(TIMESTAMP,
							articleDocumentResourceItem.createdTime);
					// Article ids share the key space of the category object with "downloadStatus"
					// and "timestamp".
					categoryIdObj.put(articleDocumentResourceItem.artId,
							artitcleIdObj);
				}
				jsonObject.put(categoryId, categoryIdObj);
			}
			
		} catch (JSONException e) {
			// On a JSON error the object built so far is still sent, and the reply still reports
			// success.
			e.printStackTrace();
		}
		// Always reports success with progress 100.
		updateDownloadStatus(isResultPass, progress, jsonObject,callbackMethodName);
	}
	
	/**
	 * Looks up file rows matching the catId and artId parameters and returns them as an array with
	 * one object per file.
	 */
	public void getDownloadedFileList(String url) {
		
		Map<String, String> params = DocumentDownloadUtils.getParams(url);
		String callbackMethodName = params.get("callback");
		String categoryId = params.get("catId");
		String articleId = params.get("artId");
		
		boolean isResultPass = true;
		int progress = 100;
		JSONArray jsonArray= new JSONArray();
		try {
			DocumentResourceItem docResouce = new DocumentResourceItem();
			docResouce.catId = categoryId;
			docResouce.artId = articleId;
			ArrayList<DocumentResourceItem> fileItems = mDatabaseManager.getAllFileEntries(docResouce);
			
			for (int i = 0; i < fileItems.size(); i++) {
				JSONObject fileObj = new JSONObject();
				fileObj.put(ARTICLE_ID, fileItems.get(i).artId);
				fileObj.put(CATEGORY_ID, fileItems.get(i).catId);
				fileObj.put(CREATED_AT, fileItems.get(i).createdTime);
				fileObj.put(FILE_LOCAL_PATH, fileItems.get(i).filePath);
				fileObj.put(FILE_SIZE, fileItems.get(i).fileSize);
				fileObj.put(DOWNLOAD_STATUS, fileItems.get(i).status);
				fileObj.put(FILE_URL, fileItems.get(i).fileUrl);
				jsonArray.put(fileObj);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		updateDownloadStatus(isResultPass, progress, jsonArray,callbackMethodName);
		
	}
	
	/**
	 * Shortcut for a finished operation, with progress fixed at 100.
	 */
	public void updateDownloadStatus(boolean result, JSONObject data ,String callbackMethodName) {
		updateDownloadStatus(result, 100, data, callbackMethodName);
	}
	
	/**
	 * Wraps the result as {"status", "progress", "data"}; for example (false, 40, null) yields
	 * status false, progress 40 and no data key. The activity must be a GarlalixCruzActivity, or
	 * the cast throws.
	 */
	public void updateDownloadStatus(boolean result,int percentage , Object data ,String callbackMethodName) {
		try {
			JSONObject resultJsonObject = new JSONObject();
			resultJsonObject.put("status", false);
			if (result) {
				resultJsonObject.put("status", result);
			}
			resultJsonObject.put("progress", percentage);
			if (data != null) {
				resultJsonObject.put("data", data);
			}
			
			((GarlalixCruzActivity)mActivity.get()).updateViews(resultJsonObject.toString() , callbackMethodName,mWebView);
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Compares the stored timestamp of each downloaded category with the latest
	 * timestamp of the category and its sub categories. If they differ, the
	 * category (and, when articles are persisted, its newer articles) is marked
	 * 'refreshRequired'.
	 */
	public void updateDBTimestampsIfDirty() {
		// A JSONException from any article list stops the whole pass, so categories after it are
		// not checked in this call.
		try {
			ArrayList<DocumentResourceItem> categoryResourceItems = mDatabaseManager
					.getAllCategory();
			for (int i = 0; i < categoryResourceItems.size(); i++) {
				DocumentResourceItem categoryDocumentResourceItem = categoryResourceItems
						.get(i);
				// Categories already marked are skipped, so they stay marked without their
				// timestamps being recomputed.
				if(!categoryDocumentResourceItem.status.equals(STATUS_REFRESH_REQUIRED)) {
					//Get category root based timestamp
					List<String> catIdsWithSubCatIds = JsonManager.getInstance(mActivity.get()).getAllCategoryAndSubCategoryIdsForRootCatId(categoryDocumentResourceItem.catId);
					Log.d(TAG, ">>> List of categories of the root cat : " + catIdsWithSubCatIds.toString());
					// Latest timestamp across the root category and all its subcategories; if none
					// parses this is null, and a non-null stored value then counts as different.
					String categoryLatestTimestamp = getLatestUpdateTimeForCategoryIds(catIdsWithSubCatIds);
					//get category timestamp in db
					String categoryDbTimestamp = categoryDocumentResourceItem.updatedTime;
					if(!TextUtils.equals(categoryDocumentResourceItem.updatedTime, categoryLatestTimestamp)) {
						
						if(isPersistArticleDownload) {
							JSONArray articles =  JsonManager.getInstance(mActivity.get()).getArticlesBasedOnCategoryId(categoryDocumentResourceItem.catId, true);
							ArrayList<String>updatedArticleIds = getUpdatedArticleIds(categoryDbTimestamp, articles);
							updatedArticleStatus(categoryDocumentResourceItem, updatedArticleIds);
						}
						//The category itself is marked whenever its stored timestamp differs from the latest one
						categoryDocumentResourceItem.status = STATUS_REFRESH_REQUIRED;
						// Only status is changed here, so the stored updatedTime is left as it
						// was.
						updateDatabase(categoryDocumentResourceItem, "DownloadedCategoryInfo");
						Log.d(TAG, ">>> Category updadated : " + categoryDocumentResourceItem.catId + 
								" categoryDbTimestamp : " + categoryDbTimestamp + " categoryLatestTimestamp : " + categoryLatestTimestamp);
					}
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses each category's timestamp as "yyyy-MM-dd HH:mm:ss", skips any that are missing or
	 * unparseable, and returns the raw string of the latest one. With timestamps A < B < C in any
	 * order the result is C; on a tie the first seen is kept. An empty list returns null.
	 */
	public String getLatestUpdateTimeForCategoryIds(List<String> categories) {
		String maxDateTimeStampStr = null;
		Date maxDate;
		for (int i = 0; i < categories.size(); i++) {
			String category = categories.get(i);
			String timeStamp = TimeStampChecker.instance(mActivity.get()).getCategoryTimestamp(category);
			Date date = getDateBasedOnFormat(timeStamp, "yyyy-MM-dd HH:mm:ss");
			if(date == null) {
				continue;
			}
			// The first parseable timestamp seeds the maximum; comparing it with itself is not
			// "after", so it is not replaced in the same step.
			if(maxDateTimeStampStr == null) {
				maxDateTimeStampStr = timeStamp;
			}
			// The current maximum is parsed again on each pass, because only its string is kept.
			maxDate = getDateBasedOnFormat(maxDateTimeStampStr, "yyyy-MM-dd HH:mm:ss");
			if(date.after(maxDate)) {
				Log.d(TAG, ">>> category : " + category + " categoryDate " + date + " latestDate : " + maxDateTimeStampStr);
				maxDateTimeStampStr = timeStamp;
			}
		}
		return maxDateTimeStampStr;
	}

	/**
	 * Returns the item_id of every article whose item_pubDate is later than the category's stored
	 * timestamp. A missing key throws JSONException to the caller, and a null array gives an empty
	 * list.
	 */
	private ArrayList<String> getUpdatedArticleIds(String categoryDbTimestamp,
			JSONArray articles) throws JSONException {
		ArrayList<String> updatedArticleList = new ArrayList<String>();
		if(articles != null) {
			for (int j = 0; j < articles.length(); j++) {
				String articleUpdatedTimestampFromDb = articles.getJSONObject(j).getString("item_pubDate");
				String articleId =  articles.getJSONObject(j).getString("item_id");
				
				if(isArticleUpdated(articleUpdatedTimestampFromDb, categoryDbTimestamp)) {
					updatedArticleList.add(articleId);
				}
			}
		}
		return updatedArticleList;
	}
	

	/**
	 * Only downloaded article rows whose artId appears in the list are changed; ids with no
	 * downloaded row are ignored.
	 */
	private void updatedArticleStatus(
			DocumentResourceItem categoryDocumentResourceItem, ArrayList<String> updatedArticlesIds) throws JSONException {
		ArrayList<DocumentResourceItem> articleResourceItems = mDatabaseManager
				.getAllArticleBasedOnCategoryId(categoryDocumentResourceItem);
		for (int j = 0; j < articleResourceItems.size(); j++) {
			DocumentResourceItem articleDocumentResourceItem = articleResourceItems
					.get(j);
			if(updatedArticlesIds.contains(articleDocumentResourceItem.artId)) {
				articleDocumentResourceItem.status = STATUS_REFRESH_REQUIRED;
				updateDatabase(articleDocumentResourceItem, "DownloadedArticleInfo");
			}
		}
	}
	
	/**
	 * The category stamp has a fixed "-07:00" offset appended and is parsed with a zone pattern,
	 * while the article date is parsed as "EEE, dd MMM yyyy HH:mm:ss zzz". If either fails to
	 * parse, or the two are equal, the result is false; only a strictly later article date returns
	 * true.
	 */
	boolean isArticleUpdated(String articleUpdatedTimeStampFromDb, String categoryTimeStampFromJson) {
		Date categoryDate = getDateBasedOnFormat(categoryTimeStampFromJson +"-07:00", "yyyy-MM-dd HH:mm:ssZ");
		Date articleDate  = getDateBasedOnFormat(articleUpdatedTimeStampFromDb, "EEE, dd MMM yyyy HH:mm:ss zzz");
		
		Log.d(TAG, ">>>> Date : category date " + (categoryDate != null ? categoryDate.toString() : "") );
		Log.d(TAG, ">>>> Date : article  date " + (articleDate != null ? articleDate.toString() : "") );
		
		if(categoryDate != null && articleDate != null && articleDate.after(categoryDate)) {
			Log.d(TAG, ">>>> Date : article date updated : ");
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null for a null input or a parse failure, after logging the stack trace. A new
	 * formatter is made on each call and uses the default locale, so day and month names must
	 * match that locale.
	 */
	private Date getDateBasedOnFormat(String timeStamp, String format) {
		Date date = null;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		if(timeStamp != null) {
			try {
				date = simpleDateFormat.parse(timeStamp);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	/**
	 * To start and stop the status update timer responsible for updating the progress for the zip download dialog
	 */
	public void startStatusUpdateTimer() {
		// The null check keeps repeated calls from adding a second timer; the first run comes 1000
		// ms after the start, then every PERIOD at a fixed rate.
		if (mTimer == null) {
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(mTimerTask, 1000, PERIOD);
		}
	}

	/**
	 * Cancels and clears both the timer and its task, so after this call mTimerTask is null.
	 */
	public void cancelStatusUpdateTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * Called periodically by the status update timer.
	 */
	public void updateCurrentProgress() {

	}


	/**
	 * Deletes the splash downloads temp folder.
	 */
	protected void removeTempFolder() {
		// Deletes the whole directory returned by getSplashTempFolder for the current activity.
		FileManager.deleteDirectory(DocumentDownloadUtils.getSplashTempFolder(mActivity.get()));
	}
}
