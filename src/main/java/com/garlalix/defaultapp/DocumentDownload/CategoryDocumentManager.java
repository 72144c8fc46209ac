/*
 * Downloads, refreshes and archives all document files of one article category, and reports
 * progress and outcome to a page callback, to database rows and to analytics. Each request URL's
 * parameters (catId, callback, failureCallback, forceRefresh, forceDownloadJson) set per-request
 * state in init. The category's article list comes from JsonManager and is fetched from the server
 * first when isCategoryJsonDownloadRequired asks for it. A worker thread builds the
 * article-to-file maps, reconciles them with database rows and flattens them into one map keyed by
 * file URL. It then posts to downloadHandler, so startDownload runs on the handler's thread, and
 * per-file callbacks update file, article and category rows until the all-complete callback
 * classifies the result as succeeded, partial or failed.
 */
package com.garlalix.defaultapp.DocumentDownload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.DocumentDownload.DownloadManager.DownloadRequest;
import com.garlalix.defaultapp.dto.DocumentResourceItem;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.RefreshManager.ContentRefresh;
import com.garlalix.defaultapp.manager.RefreshManager.IRefreshListener;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * The instance is its own download listener by default; refresh swaps in the listener from
 * getRefreshListener, so the same manager routes file callbacks down either the download or the
 * refresh path.
 */
public class CategoryDocumentManager extends DocumentManager implements IResourceDownloadStatusListener {
	
	private final static String TAG = CategoryDocumentManager.class.getSimpleName();
	/**
	 * The category being worked on, set by updateCategoryDBStatus during init. Its
	 * documentResourceItemHashMap maps article id to article item, and each article item maps file
	 * URL to file item; per-file callbacks look articles up in it.
	 */
	private DocumentResourceItem mCurrentDownloadingCategory;
	/**
	 * Flat map from file URL to file item that is handed to the download manager.
	 * updateFileInfoOnDownload replaces entries with updated clones, so getFailedResourcesList
	 * reads the final per-file statuses from here.
	 */
	private HashMap<String, DocumentResourceItem> mDocumentResourceItemList;
	/**
	 * Per-article counts of failed and succeeded file callbacks, keyed by article id and recreated
	 * empty in init for each request.
	 */
	private HashMap<String, Integer> mArticleFailed;
	private HashMap<String, Integer> mArticleSucceeded;
	/**
	 * Local broadcast action, and its boolean extra, that finish a fully successful download which
	 * was waiting for the application template cache.
	 */
	public static final String APPLICATION_CACHE_COMPLETE = "application_cache_complete";
	public static final String APPLICATION_CACHE_STATUS = "app_cache_status";
	
	/**
	 * A Handler built with no Looper is bound to the thread that creates this manager. Any message
	 * sent here runs startDownload on that thread, which is how the worker threads hand control
	 * back.
	 */
	private Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			startDownload();
		}
	};

	private String mCategoryId;

	/**
	 * Keyed by category id, but only the current category is ever put in, by the worker threads
	 * and by ArchiveTask.
	 */
	private ConcurrentHashMap<String, DocumentResourceItem> mCategoryResourcesMap;
	/**
	 * Incremented each time an article's succeeded count reaches its file count.
	 */
	private int mNumberOfArticleDownloadSuccess;
	/**
	 * Number of articles still holding files after database reconciliation has removed the already
	 * complete ones.
	 */
	private int mTotalArticleToDownload;
	private String mDownloadCallback;
	private IResourceDownloadStatusListener iDownloadListener;
	private String mCategoryTitle;
	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case; a missing parameter
	 * (null) or any other text gives false.
	 */
	private boolean forceRefresh;
	private String mFailureCallback;

	/**
	 * Registered only when a download ended with no failed files but the template was not yet
	 * cached. It unregisters itself after the first broadcast, so the category is finished once.
	 */
	private BroadcastReceiver mAppCacheCompleteBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.d(TAG, ">>>> Application cache completed");
			
			// A broadcast without the extra reads as false and finishes the category as failed.
			boolean isAppCached = intent.getBooleanExtra(APPLICATION_CACHE_STATUS, false);
			
			if (isAppCached) {
				processAfterOnSuccessfulDownload();
			} else {
				processAfterCategoryDownloadComplete("failed");
				mRequestHandlerStatusListener.onDownloadFailed(mSourceUrl);
			}
			
			LocalBroadcastManager.getInstance(mActivity.get()).unregisterReceiver(this);
		}
	};
	
	public CategoryDocumentManager(Activity activity, WebView webView, Handler handler) {
		super(activity, webView, handler);
	}
	
	/**
	 * Method to handle all download related operation
	 * 
	 * @param url						: Url to download from server
	 * @param iResourceDownloadStatus	: Listener to notify about download status
	 */
	@Override
	public void download(String url, IResourceDownloadStatusListener iResourceDownloadStatus) {
		// init must run first: it resets the per-request maps and counters, parses catId and the
		// callbacks, and loads or creates the category row that every later step reads.
		init(url, iResourceDownloadStatus);
		
		JSONArray articlesArray = JsonManager.getInstance(mActivity.get()).getArticlesBasedOnCategoryId(mCategoryId,
				true);
		
		// The status timer and start clock begin before the branch, so each later path (offline,
		// server failure, completion) has a timer to cancel and a start time for the END event.
		setupBeforeStartDownload(articlesArray);
		
		// Local JSON is used directly only when forceRefresh is off and the article list looks
		// complete; otherwise the category JSON is fetched from the server first, if the network
		// is up.
		if (!forceRefresh && !isCategoryJsonDownloadRequired(url, articlesArray)) {
			initiateCategoryDocumentDownload(mCategoryId, articlesArray);
		} else {
			if (!Utility.isNetworkAvailable(mActivity.get())) {
				handleOffline();
			} else {
				downloadCategory(url, mCategoryId, articlesArray);
			}
		}
		
	}
	
	@Override
	public void refresh(String url, IResourceDownloadStatusListener iResourceDownloadStatus) {
		// The guard below uses the shared in-progress flag on DocumentRequestHandler: a refresh
		// while another download runs is rejected with "multipleDownloadNotAllowed" and nothing
		// else is started.
		init(url, iResourceDownloadStatus);
		
		if (!DocumentRequestHandler.getInstance(mActivity.get()).isDownloadInProgress) {
			
			DocumentRequestHandler.getInstance(mActivity.get()).setDownloadInProgress(true);

			// Replaces the this-listener that init installed, so file callbacks go through
			// processFileDownloadOnRefresh and successful articles get their files moved out of
			// the temp folder.
			iDownloadListener = getRefreshListener();

			JSONArray articlesArray = JsonManager.getInstance(mActivity.get())
					.getArticlesBasedOnCategoryId(mCategoryId, true);

			setupBeforeStartDownload(articlesArray);

			// delete temp folder if exists;
			removeTempFolder();

			if (!forceRefresh && !isCategoryJsonDownloadRequired(url, articlesArray)) {
				// Download not needed
				initiateRefreshCategory(mCategoryId, articlesArray);
				
			} else {
				
				if (!Utility.isNetworkAvailable(mActivity.get())) {
					handleOffline();
				} else {
					refreshCategory(url, mCategoryId, articlesArray);
				}
			}
			
		} else {
			DocumentRequestHandler.getInstance(mActivity.get()).callFailureCallback(mSourceUrl,
					"multipleDownloadNotAllowed", mFailureCallback);
		}
		
	}
	
	/**
	 * Ends a request with no network: cancels the timer, stores the category as failed, calls the
	 * page's failure callback with "offline" and clears the in-progress flag. The status listener
	 * is not called on this path.
	 */
	private void handleOffline() {
		cancelStatusUpdateTimer();
		mCurrentDownloadingCategory.status = "failed";
		updateDatabase(mCurrentDownloadingCategory, "DownloadedCategoryInfo");
		Map<String, String> params = DocumentDownloadUtils.getParams(mSourceUrl);
		String failureCallback = params.get("failureCallback");
		
		DocumentRequestHandler.getInstance(mActivity.get()).callFailureCallback(mSourceUrl, "offline",
				failureCallback);
		DocumentRequestHandler.getInstance(mActivity.get()).setDownloadInProgress(false);	
	}

	/**
	 * Resets all per-request state from the URL. The order matters: mCategoryId is assigned before
	 * updateCategoryDBStatus, whose new-row branch looks up subcategories with it. New empty maps
	 * here drop anything left from an earlier request on this manager.
	 */
	private void init(String url, IResourceDownloadStatusListener iResourceDownloadStatus) {
		mSourceUrl = url;
		mRequestHandlerStatusListener = iResourceDownloadStatus;
		mArticleSucceeded = new HashMap<String, Integer>();
		mArticleFailed = new HashMap<String, Integer>();
		Map<String, String> params = DocumentDownloadUtils.getParams(url);
		mCategoryId = params.get("catId");
		mDownloadCallback = params.get("callback");
		forceRefresh = Boolean.parseBoolean(params.get("forceRefresh"));
		mFailureCallback = params.get("failureCallback");
		
		updateCategoryDBStatus(mCategoryId);
		
		mDocumentResourceItemList = new HashMap<String, DocumentResourceItem>();
		mCategoryResourcesMap = new ConcurrentHashMap<String, DocumentResourceItem>();
		
		// Default file listener; refresh overrides it right after init returns.
		iDownloadListener = this;
		
		Log.d(TAG, ">>>> handle Category download : categoryId : " + mCategoryId);
	}
	
	/**
	 * The title is read before the BEGIN event because getDefaultDocumentAnalyticsData takes it
	 * from mCategoryTitle.
	 */
	private void setupBeforeStartDownload(JSONArray articlesArray) {
		mCategoryTitle = getCategoryTitle(articlesArray);
		
		reportEvent(Event.BEGIN, mCurrentDownloadingCategory);
		startStatusUpdateTimer();
		mDownloadStartTime = System.currentTimeMillis();
	}


	/**
	 * Method to download articles contained inside a category for new content.
	 * 
	 * @param categoryId
	 *            : Download Category with given categoryId
	 * @param articlesArray
	 *            : Articles of the category
	 */
	private void initiateCategoryDocumentDownload(final String categoryId, final JSONArray articlesArray) {
		// Builds resources and touches the database off the calling thread, then sends an empty
		// message so startDownload runs on the handler's thread. The category is put into
		// mCategoryResourcesMap before updateDBEntry, because updateDBEntry reads it from there.
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				ArticleDocumentManager articleDocumentManager = new ArticleDocumentManager(mActivity.get(), mWebView, mHandler);
				//Just get Resources
				mCurrentDownloadingCategory.documentResourceItemHashMap = articleDocumentManager.getArticleResourcesMap(categoryId, articlesArray, forceRefresh);
				
				mCategoryResourcesMap.put(categoryId, mCurrentDownloadingCategory);
				
				// Reconciliation prunes files already stored as succeeded and articles left with
				// no files, so the count and the flat map below cover only what still has to be
				// fetched.
				if (isPersistArticleDownload) {
					updateDBEntry(categoryId);
				}
				
				mTotalArticleToDownload = mCategoryResourcesMap.get(mCategoryId).documentResourceItemHashMap.size();
	
				// Flattens article to file into file URL to item, merging files shared by several
				// articles into one download.
				mDocumentResourceItemList = getAllDocumentResourceItems(mCategoryId);
				downloadHandler.sendEmptyMessage(0);
			}

		}).start();
	}
	
	/**
	 * Refresh counterpart of initiateCategoryDocumentDownload. Its reconciliation never drops
	 * files, so each file of each article that has files is downloaded again; only articles with
	 * no files at all are removed.
	 */
	private void initiateRefreshCategory(final String categoryId, final JSONArray articlesArray) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				ArticleDocumentManager articleDocumentManager = new ArticleDocumentManager(mActivity.get(), mWebView, mHandler);
				//Just get Resources
				mCurrentDownloadingCategory.documentResourceItemHashMap = articleDocumentManager.getArticleResourcesMap(categoryId, articlesArray, forceRefresh);
				
				mCategoryResourcesMap.put(categoryId, mCurrentDownloadingCategory);
				
				if (isPersistArticleDownload) {
					updateDBEntryOnRefresh(mCategoryId);
				}
				
				mTotalArticleToDownload = mCategoryResourcesMap.get(mCategoryId).documentResourceItemHashMap.size();
				mDocumentResourceItemList = getAllDocumentResourceItems(mCategoryId);
				downloadHandler.sendEmptyMessage(0);
			}

		}).start();
	}
	
	
	/**
	 * Runs on the handler's thread once the flat map is ready. With files to fetch it checks the
	 * network again, then starts the download manager with the flat map, the current listener and
	 * the forceRefresh flag. With nothing to fetch it finishes at once as a success.
	 */
	private void startDownload() {
		final int totalResourcesToDownload = mDocumentResourceItemList.size();
		Log.d(TAG, ">>> totalResourcesToDownload : " + totalResourcesToDownload);
		
		if (totalResourcesToDownload > 0) {
			Map<String, String> params = DocumentDownloadUtils.getParams(mSourceUrl);
			String failureCallback = params.get("failureCallback");
			
			if (!Utility.isNetworkAvailable(mActivity.get())) {
				cancelStatusUpdateTimer();
				DocumentRequestHandler.getInstance(mActivity.get()).callFailureCallback(mSourceUrl, 
						"offline", failureCallback);
				DocumentRequestHandler.getInstance(mActivity.get()).setDownloadInProgress(false);
			} else {
				// The flag is set here for the download path too, which never sets it earlier;
				// refresh has already set it before building resources.
				DocumentRequestHandler.getInstance(mActivity.get()).setDownloadInProgress(true);
				mDocumentDownloadManager.start(new DownloadRequest(mSourceUrl).setDocuments(mDocumentResourceItemList)
						.setResourceDownloadStatusListener(iDownloadListener)
						.setRefresh(forceRefresh));
			}
			
		} else {
			cancelStatusUpdateTimer();
			// Only on the nothing-to-fetch path: removes articles no longer present in the
			// category JSON and cleans each article's junk files before the category is marked
			// succeeded.
			cleanupAfterRefresh(mCurrentDownloadingCategory);
			mCurrentDownloadingCategory.status = "succeeded"; // Nothing to download thus setting category status to successful
			updateDatabase(mCurrentDownloadingCategory, "DownloadedCategoryInfo");
			updateDownloadStatus(true, 100, getCategoryInfo(mCurrentDownloadingCategory), mDownloadCallback);
			reportEvent(Event.END, mCurrentDownloadingCategory);
			mRequestHandlerStatusListener.onAllDownloadComplete(mSourceUrl);
		}
	}
	
	/**
	 * Merges files shared by articles. Example: a URL used by articles A and B. Whichever is
	 * visited first, say A, has A added to its own articlesIds and is stored; when B's item for
	 * the same URL is reached, B is appended to the stored item's articlesIds, so one download
	 * later updates both articles.
	 */
	private HashMap<String, DocumentResourceItem> getAllDocumentResourceItems(String categoryId) {
		HashMap<String, DocumentResourceItem> documentResourceItems = new HashMap<String, DocumentResourceItem>();

		Set<Entry<String, DocumentResourceItem>> articleSet = mCategoryResourcesMap.get(categoryId).documentResourceItemHashMap.entrySet();

		Iterator<Entry<String, DocumentResourceItem>> articleIterator = articleSet.iterator();
		while (articleIterator.hasNext()) {
			Entry<String, DocumentResourceItem> articleEntry = articleIterator.next();
			DocumentResourceItem articleDocumentResourceItem = articleEntry.getValue();
			
			ConcurrentHashMap<String, DocumentResourceItem> fileMap = articleDocumentResourceItem.documentResourceItemHashMap;
			
			Set<Entry<String, DocumentResourceItem>> fileSet = fileMap.entrySet();
			Iterator<Entry<String, DocumentResourceItem>> fileIterator = fileSet.iterator();
			while (fileIterator.hasNext()) {
				Entry<String, DocumentResourceItem> entry = fileIterator.next();
				String fileUrl = entry.getKey();
				
				DocumentResourceItem fileDocumentResourceItem = entry.getValue();
				fileDocumentResourceItem.articlesIds.add(fileDocumentResourceItem.artId);
				
				if (!documentResourceItems.containsKey(fileDocumentResourceItem.fileUrl)) {					
					
					documentResourceItems.put(fileUrl, fileDocumentResourceItem);
				} else {					
					documentResourceItems.get(fileUrl).articlesIds.add(fileDocumentResourceItem.artId);
				}					
			}
		}
		
		return documentResourceItems;
	}

	/**
	 * Reconciles each article's files with the database through updateFileStatus, which removes
	 * files that need no download. An article left with no files is marked succeeded and removed
	 * through the iterator; ConcurrentHashMap iterators allow this during the walk. Any other
	 * article is marked downloading.
	 */
	private void updateDBEntry(String categoryId) {
		
		Set<Entry<String, DocumentResourceItem>> articleSet = mCategoryResourcesMap.get(categoryId).documentResourceItemHashMap.entrySet();

		Iterator<Entry<String, DocumentResourceItem>> articleIterator = articleSet.iterator();

		while (articleIterator.hasNext()) {
			Entry<String, DocumentResourceItem> entry = articleIterator.next();
			String articleId = entry.getKey();
			DocumentResourceItem articleDocumentResourceItem = entry.getValue();
			
			ConcurrentHashMap<String, DocumentResourceItem> fileMap = articleDocumentResourceItem.documentResourceItemHashMap;
			updateFileStatus(fileMap);

			
			if (fileMap.size() == 0) {
				updateArticleDBStatus(categoryId, articleId, "succeeded");
				articleIterator.remove();
			} else {
				//Update the Article Db Status
				updateArticleDBStatus(categoryId, articleId, "downloading");
			}
		}
	}
	
	/**
	 * Refresh reconciliation: an article with no files is marked succeeded and dropped. For the
	 * others a new article row is stored only when none exists, so existing rows keep their
	 * current status, including "refreshRequired".
	 */
	private void updateDBEntryOnRefresh(String categoryId) {
		
		Set<Entry<String, DocumentResourceItem>> articleSet = mCategoryResourcesMap.get(categoryId).documentResourceItemHashMap.entrySet();

		Iterator<Entry<String, DocumentResourceItem>> articleIterator = articleSet.iterator();

		while (articleIterator.hasNext()) {
			Entry<String, DocumentResourceItem> entry = articleIterator.next();
			String articleId = entry.getKey();
			DocumentResourceItem articleDocumentResourceItem = entry.getValue();
			
			ConcurrentHashMap<String, DocumentResourceItem> fileMap = articleDocumentResourceItem.documentResourceItemHashMap;
			updateFileStatusOnRefresh(fileMap);

			
			if (fileMap.size() == 0) {
				updateArticleDBStatus(categoryId, articleId, "succeeded");
				articleIterator.remove();
			} else {
				// Store the article in DB if not present
				DocumentResourceItem downloadedResourceItem = mDatabaseManager.getArticle(articleDocumentResourceItem);
				
				if (downloadedResourceItem == null) {
					articleDocumentResourceItem.createdTime = new Date().toString();
					storeInDatabase(articleDocumentResourceItem, "DownloadedArticleInfo");
				}
			}
		}
	}
	
	/**
	 * Insert a row in category item. if there is a row already , obtain status and then update it.
	 */
	private void updateCategoryDBStatus(String categoryId) {
		
		mCurrentDownloadingCategory = new DocumentResourceItem();
		mCurrentDownloadingCategory.catId = categoryId;
		DocumentResourceItem categoryDocumentResourceItem = mDatabaseManager.getCategory(mCurrentDownloadingCategory);
		
		if (categoryDocumentResourceItem != null) {
			if (categoryDocumentResourceItem.status.equals("refreshRequired")) {
				mCurrentDownloadingCategory = categoryDocumentResourceItem;
			} else {
				mCurrentDownloadingCategory = categoryDocumentResourceItem;
				mCurrentDownloadingCategory.status = "downloading";
				updateDatabase(mCurrentDownloadingCategory, "DownloadedCategoryInfo");
			}
		} else {
			mCurrentDownloadingCategory.createdTime = new Date().toString();
			List<String> catWithSubCats = JsonManager.getInstance(mActivity.get()).getAllCategoryAndSubCategoryIdsForRootCatId(mCategoryId);
			mCurrentDownloadingCategory.updatedTime = getLatestUpdateTimeForCategoryIds(catWithSubCats);
			mCurrentDownloadingCategory.status = "downloading";
			
			storeInDatabase(mCurrentDownloadingCategory, "DownloadedCategoryInfo");
		}
	}

	/**
	 * Insert a row in article DB. If there is a row, retrieve status and update it
	 */
	private void updateArticleDBStatus(final String categoryId, final String articleId, String status) {
		
		DocumentResourceItem articleDocumentResourceItem = new DocumentResourceItem();
		articleDocumentResourceItem.catId = categoryId;
		articleDocumentResourceItem.artId = articleId;
		DocumentResourceItem downloadedResourceItem = mDatabaseManager.getArticle(articleDocumentResourceItem);
		
		if (downloadedResourceItem == null) {
			articleDocumentResourceItem.createdTime = new Date().toString();
			articleDocumentResourceItem.status = status;
			
			storeInDatabase(articleDocumentResourceItem, "DownloadedArticleInfo");
		} else {
			downloadedResourceItem.status = status;
			updateDatabase(downloadedResourceItem, "DownloadedArticleInfo");
		}
	}

	/**
	 * Decides per file whether a download is needed, using two lookups: getFile finds any row for
	 * the file, and getExactFile finds a row for this exact item. No row: store one and keep the
	 * file. Exact row succeeded: drop. Exact row in another state: set downloading and keep. Only
	 * a non-exact row, succeeded: copy its status, createdTime and fileSize into a new row for
	 * this item and drop the file, so a file already fetched for another article is not fetched
	 * again. Only a non-exact row, not succeeded: store a row and keep.
	 */
	private void updateFileStatus(ConcurrentHashMap<String, DocumentResourceItem> fileMap) {
		
		Set<Entry<String, DocumentResourceItem>> fileSet = fileMap.entrySet();
		Iterator<Entry<String, DocumentResourceItem>> fileIterator = fileSet.iterator();
		while (fileIterator.hasNext()) {
			Entry<String, DocumentResourceItem> entry = fileIterator.next();
			DocumentResourceItem fileDocumentResourceItem = entry.getValue();
			
			DocumentResourceItem downloadedResourceItem = mDatabaseManager.getFile(fileDocumentResourceItem);
			
			//If DB entry does not exist
			if (downloadedResourceItem == null) {
				storeInDatabase(fileDocumentResourceItem, "DownloadedFileInfo");
			} else {		
				DocumentResourceItem exactDocumentResourceItem = mDatabaseManager.getExactFile(fileDocumentResourceItem);
				
				// If an exact DB entry exists
				if (exactDocumentResourceItem != null) {
					
					if (exactDocumentResourceItem.status.equals("succeeded")) {
						// if file path matches and status is successful, remove from map.
						fileIterator.remove();
					} else {
						exactDocumentResourceItem.status = "downloading";
						updateDatabase(exactDocumentResourceItem, "DownloadedFileInfo");
					}
					
				} else {			
					if (downloadedResourceItem.status.equals("succeeded")) {
						// if file path matches and status is successful, remove from map.
						fileDocumentResourceItem.status = "succeeded";
						fileDocumentResourceItem.createdTime = downloadedResourceItem.createdTime;
						fileDocumentResourceItem.fileSize = downloadedResourceItem.fileSize;
						
						storeInDatabase(fileDocumentResourceItem, "DownloadedFileInfo");
						
						fileIterator.remove();
						
					} else {
						storeInDatabase(fileDocumentResourceItem, "DownloadedFileInfo");
					}
				}						
			}
		}
	}
	
	/**
	 * Refresh version of updateFileStatus: it only adds rows and never removes files. A file with
	 * no row gets one. A file known only under another article or category gets a row copying that
	 * row's status, createdTime and fileSize. An exact row is left unchanged.
	 */
	private void updateFileStatusOnRefresh(ConcurrentHashMap<String, DocumentResourceItem> fileMap) {
		
		Set<Entry<String, DocumentResourceItem>> fileSet = fileMap.entrySet();
		Iterator<Entry<String, DocumentResourceItem>> fileIterator = fileSet.iterator();
		while (fileIterator.hasNext()) {
			Entry<String, DocumentResourceItem> entry = fileIterator.next();
			DocumentResourceItem fileDocumentResourceItem = entry.getValue();
			
			DocumentResourceItem downloadedResourceItem = mDatabaseManager.getFile(fileDocumentResourceItem);
			
			//If DB entry does not exist
			if (downloadedResourceItem == null) {
				storeInDatabase(fileDocumentResourceItem, "DownloadedFileInfo");
			} else {
				
				DocumentResourceItem exactDocumentResourceItem = mDatabaseManager.getExactFile(fileDocumentResourceItem);
				
				// If DB Entry is different in catId or artId
				if (exactDocumentResourceItem == null) {		
						
					//set proper status and timestamp
					fileDocumentResourceItem.status = downloadedResourceItem.status;
					fileDocumentResourceItem.createdTime = downloadedResourceItem.createdTime;
					fileDocumentResourceItem.fileSize = downloadedResourceItem.fileSize;
					
					storeInDatabase(fileDocumentResourceItem, "DownloadedFileInfo");
				} 
			}
		}
	}
	
	/**
	 * Returns "" when the array is null or empty, or when its first object has no category_title
	 * (the JSONException is caught).
	 */
	private String getCategoryTitle(JSONArray articlesArray) {
		try {
			if (articlesArray != null && articlesArray.length() > 0) {
				return articlesArray.getJSONObject(0).getString("category_title");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Fetches the category JSON from the server. On success the article list is re-read from
	 * JsonManager rather than taken from the articlesArray argument. On failure the category is
	 * stored as failed, the page gets "bad_network", and the listener receives the category item
	 * instead of the source URL.
	 */
	public void downloadCategory(final String url, final String categoryId, final JSONArray articlesArray) {
		downloadCategoryJsonFromServer(url, categoryId, articlesArray, new IRefreshListener() {
			
			@Override
			public void onDownloadComplete() {
				// Progress floor after the JSON step: onProgressUpdate accepts only values at or
				// above mCurrentProgress, so a later report of 5 is ignored and one of 12 is sent.
				mCurrentProgress = 10;

				JsonManager jsonManager = JsonManager.getInstance(mActivity.get());
				initiateCategoryDocumentDownload(categoryId, jsonManager.getArticlesBasedOnCategoryId(categoryId, true));
				
			}
			
			@Override
			public void onDownloadFailed() {
				cancelStatusUpdateTimer();
				mCurrentDownloadingCategory.status = "failed";
				updateDatabase(mCurrentDownloadingCategory, "DownloadedCategoryInfo");
				
				DocumentRequestHandler.getInstance(mActivity.get()).callFailureCallback(mSourceUrl,
						"bad_network", mFailureCallback);
				mRequestHandlerStatusListener.onDownloadFailed(mCurrentDownloadingCategory);
				
			}
		});
		
	}
	
	/**
	 * Refresh counterpart of downloadCategory: the same failure handling, but success continues
	 * with initiateRefreshCategory.
	 */
	public void refreshCategory(final String url, final String categoryId, final JSONArray articlesArray) {
		
		downloadCategoryJsonFromServer(url, categoryId, articlesArray, new IRefreshListener() {

			@Override
			public void onDownloadComplete() {
				mCurrentProgress = 10;

				JsonManager jsonManager = JsonManager.getInstance(mActivity.get());
				initiateRefreshCategory(categoryId, jsonManager.getArticlesBasedOnCategoryId(categoryId, true));
			}
			
			@Override
			public void onDownloadFailed() {
				cancelStatusUpdateTimer();
				mCurrentDownloadingCategory.status = "failed";
				updateDatabase(mCurrentDownloadingCategory, "DownloadedCategoryInfo");
				DocumentRequestHandler.getInstance(mActivity.get()).callFailureCallback(mSourceUrl,
						"bad_network", mFailureCallback);

				mRequestHandlerStatusListener.onDownloadFailed(mCurrentDownloadingCategory);
			}
		});
	}
	
	/**
	 * Adapts a ContentRefresh.updateCategory result to the caller's listener; the failure branch
	 * cancels the status timer before forwarding.
	 */
	public void downloadCategoryJsonFromServer(String url, final String categoryId, 
			JSONArray articlesArray,
			final IRefreshListener iRefreshListener) {
	    ContentRefresh contentRefresh	=	new	ContentRefresh(mActivity.get());
	    
		contentRefresh.updateCategory(categoryId, new IRefreshListener() {
		
			@Override
			public void onDownloadComplete() {
				Log.d(TAG, ">>>> Category download success from server");
				JsonManager.getInstance(mActivity.get());

				iRefreshListener.onDownloadComplete();
			}
			
			@Override
			public void onDownloadFailed() {
				Log.d(TAG, ">>>> Category download failed from server");
				cancelStatusUpdateTimer();

				iRefreshListener.onDownloadFailed();
			}
		});
	}
	
	
	@Override
	public void onAllDownloadComplete(Object object) {
		Log.d(TAG, ">>> Failed resource list : " + getFailedResourcesList().toString());
		cancelStatusUpdateTimer();
		
		int totalResources = mDocumentResourceItemList.size();
		// getFailedResourcesList returns an ArrayList typed as Object, so the cast is needed to
		// get its size.
		int failedResources = ((ArrayList) getFailedResourcesList()).size();
		Log.d(TAG, ">>> Time : totalResources : " + totalResources);
		Log.d(TAG, ">>> Time : failedResources : " + failedResources);
		
		if (failedResources == 0) {
			
			boolean isApplicationCached = PreferencesManager.instance(mActivity.get()).isTemplateCached();
			
			// Full success is finished only once the template cache is ready. Otherwise the
			// receiver waits for APPLICATION_CACHE_COMPLETE and finishes the category as succeeded
			// or failed from that broadcast.
			if (isApplicationCached) {
				processAfterOnSuccessfulDownload();
			} else { // wait for appliaction cache complete
				LocalBroadcastManager.getInstance(mActivity.get()).registerReceiver(mAppCacheCompleteBroadcastReceiver,
						new IntentFilter(APPLICATION_CACHE_COMPLETE));
			}
			
		} else if (failedResources == totalResources) {
			
			processAfterCategoryDownloadComplete("failed");
			
			mRequestHandlerStatusListener.onDownloadFailed(mSourceUrl);
		} else {
			
			// Some resources Failed
			processAfterCategoryDownloadComplete("partial");
			mRequestHandlerStatusListener.onPartialDownload(mSourceUrl);
		}
	}

	/**
	 * Adds the category id to the list kept by Utility.addDownloadedCat, stores the category as
	 * succeeded with its 100% status and END event, then tells the request handler that everything
	 * completed.
	 */
	private void processAfterOnSuccessfulDownload() {
		String catId = mCurrentDownloadingCategory.catId;
		Utility.addDownloadedCat(mActivity.get(), catId);
		
		processAfterCategoryDownloadComplete("succeeded");
		
		mRequestHandlerStatusListener.onAllDownloadComplete(mSourceUrl);
	}
	
	@Override
	public void onDownloadComplete(Object object) {
		processOnFileDownload(object);
	}
	
	/**
	 * Keeps at most 5 failed URLs for the END analytics event; every failure is still counted
	 * against its articles through processOnFileDownload.
	 */
	@Override
	public void onDownloadFailed(Object object) {
		DocumentResourceItem documentResourceItem = (DocumentResourceItem) object;
		
		if (mFailedResourceUrls.size() < 5) {
			mFailedResourceUrls.add(documentResourceItem.fileUrl);
		}
		
		processOnFileDownload(object);
	}
	
	@Override
	public void onDownloadCancelled() {
	}
	
	@Override
	public void onPartialDownload(Object object) {
		
	}
	
	@Override
	public void onNetworkFailure(Object object) {
		Log.d(TAG, ">>> Download failed because of network failure");
		cancelStatusUpdateTimer();
		processAfterCategoryDownloadComplete("failed");
		mRequestHandlerStatusListener.onNetworkFailure(mSourceUrl);
	}
	
	@Override
	public void onProgressUpdate(Object object) {
		int progress = (Integer)object;
		if (mCurrentProgress <= progress ) {
			mCurrentProgress = progress;
			if (mCurrentProgress != 100) {
				updateDownloadStatus(true, (Integer) object, getCategoryInfo(mCurrentDownloadingCategory), mDownloadCallback);
			}
		}
		
	}
	
	/**
	 * The database row is written before updateDownloadStatus because getCategoryInfo reads the
	 * category and its articles back from the database. updatedTime is refreshed only on succeeded
	 * or partial, so a failed category keeps its earlier update time.
	 */
	private void processAfterCategoryDownloadComplete(String status) {
		mCurrentDownloadingCategory.status = status;
		if (status.equals("succeeded") || status.equals("partial")) {
			List<String> catWithSubCats = JsonManager.getInstance(mActivity.get()).getAllCategoryAndSubCategoryIdsForRootCatId(mCategoryId);
			mCurrentDownloadingCategory.updatedTime = getLatestUpdateTimeForCategoryIds(catWithSubCats);
		}
		
		updateDatabase(mCurrentDownloadingCategory, "DownloadedCategoryInfo");
		updateDownloadStatus(true, 100, getCategoryInfo(mCurrentDownloadingCategory), mDownloadCallback);
		reportEvent(Event.END, mCurrentDownloadingCategory);
	}
	
	/**
	 * Download path only: when isPersistArticleDownload is off, per-file callbacks change neither
	 * rows nor counters.
	 */
	private void processOnFileDownload(Object object) {
		
		if (isPersistArticleDownload) {
			DocumentResourceItem documentResourceItem = (DocumentResourceItem) object;
			updateFileInfoOnDownload(documentResourceItem);
			updateArticleAndCategoryInfoOnDownload(documentResourceItem);
		}
	}

	/**
	 * For each article id sharing the file, writes a clone carrying that article id to the
	 * database and to the flat map under the file URL, and bumps that article's counter. Example:
	 * a succeeded file with articlesIds [A, B] adds 1 to the succeeded counts of both A and B.
	 */
	private void updateFileInfoOnDownload(DocumentResourceItem documentResourceItem) {
		
		for (int i = 0; i < documentResourceItem.articlesIds.size(); i++) {
			String articleId = documentResourceItem.articlesIds.get(i).toString();
			DocumentResourceItem downloadedFile = (DocumentResourceItem) documentResourceItem.clone();
			downloadedFile.artId = articleId;
			
			mDocumentResourceItemList.put(downloadedFile.fileUrl, downloadedFile);
			updateDatabase(downloadedFile, "DownloadedFileInfo");
			
			if (documentResourceItem.status.equals("succeeded")) {
				int succeededCount = (mArticleSucceeded.get(downloadedFile.artId) != null ? mArticleSucceeded.get(downloadedFile.artId) : 0);
				mArticleSucceeded.put(downloadedFile.artId, succeededCount + 1);
			} else {
				int failedCount = (mArticleFailed.get(downloadedFile.artId) != null ? mArticleFailed.get(downloadedFile.artId) : 0);
				mArticleFailed.put(downloadedFile.artId, failedCount + 1);
			}
		}
	}

	/**
	 * Runs the article status check once per article sharing the file, using a clone carrying that
	 * article id.
	 */
	private void updateArticleAndCategoryInfoOnDownload(DocumentResourceItem documentResourceItem) {
		for (int i = 0; i < documentResourceItem.articlesIds.size(); i++) {
			String articleId = documentResourceItem.articlesIds.get(i).toString();
			DocumentResourceItem downloadedFile = (DocumentResourceItem) documentResourceItem.clone();
			downloadedFile.artId = articleId;
			
			processToUpdateOnDownload(downloadedFile);
		}
	}
	
	/**
	 * Compares an article's succeeded and failed counters with its file count left after pruning.
	 * The first callback moves the article to "partial". It becomes "succeeded" when every file
	 * succeeded and "failed" when every file failed. Example: 3 files with 2 succeeded and 1
	 * failed stays partial.
	 */
	private void processToUpdateOnDownload(DocumentResourceItem downloadedFile) {
		
		DocumentResourceItem articleDocumentResourceItem = mCurrentDownloadingCategory.documentResourceItemHashMap.get(downloadedFile.artId);
		int totalResourcesInArticle = articleDocumentResourceItem.documentResourceItemHashMap.size();
		
		int numberOfFilesDownloaded = 0;
		if (mArticleSucceeded.get(downloadedFile.artId) != null) {
			numberOfFilesDownloaded = mArticleSucceeded.get(downloadedFile.artId);
		}
		
		int numberOfFilesFailed = 0;
		if (mArticleFailed.get(downloadedFile.artId) != null) {
			numberOfFilesFailed = mArticleFailed.get(downloadedFile.artId);
		}
		
		if (!articleDocumentResourceItem.status.equals("partial")) {
			articleDocumentResourceItem.status = "partial";
			updateDatabase(articleDocumentResourceItem, "DownloadedArticleInfo");
		}

		if (numberOfFilesDownloaded == totalResourcesInArticle) {
			++mNumberOfArticleDownloadSuccess;
			articleDocumentResourceItem.status = "succeeded";
			updateDatabase(articleDocumentResourceItem, "DownloadedArticleInfo");

		} else if (numberOfFilesFailed == totalResourcesInArticle) {
			articleDocumentResourceItem.status = "failed";
			updateDatabase(articleDocumentResourceItem, "DownloadedArticleInfo");
			
		}
	}
	
	/**
	 * Listener used by refresh. File callbacks go to the refresh processing, which, unlike
	 * processOnFileDownload, does not check isPersistArticleDownload. Progress, cancel, partial
	 * and network failure are forwarded to this manager. The all-complete callback classifies the
	 * result the same way as onAllDownloadComplete.
	 */
	public IResourceDownloadStatusListener getRefreshListener() {
		return new IResourceDownloadStatusListener() {

			@Override
			public void onDownloadFailed(Object object) {
				DocumentResourceItem documentResourceItem = (DocumentResourceItem) object;

				if (mFailedResourceUrls.size() < 5) {
					mFailedResourceUrls.add(documentResourceItem.fileUrl);
				}

				processFileDownloadOnRefresh(object);
			}

			@Override
			public void onDownloadComplete(Object object) {
				processFileDownloadOnRefresh(object);
			}

			@Override
			public void onProgressUpdate(Object object) {
				CategoryDocumentManager.this.onProgressUpdate(object);
			}

			@Override
			public void onDownloadCancelled() {
				CategoryDocumentManager.this.onDownloadCancelled();
			}

			@Override
			public void onAllDownloadComplete(Object object) {
				cancelStatusUpdateTimer();
				Log.d(TAG, ">>> Failed resource list : " + getFailedResourcesList().toString());
				
				int totalResources = mDocumentResourceItemList.size();
				int failedResources = ((ArrayList) getFailedResourcesList()).size();
				Log.d(TAG, ">>> Time : totalResources : " + totalResources);
				Log.d(TAG, ">>> Time : failedResources : " + failedResources);
				
				if (failedResources == 0) {
					
					boolean isApplicationCached = PreferencesManager.instance(mActivity.get()).isTemplateCached();
					
					if (isApplicationCached) {
						processAfterOnSuccessfulDownload();
					} else { // wait for appliaction cache complete
						LocalBroadcastManager.getInstance(mActivity.get()).registerReceiver(mAppCacheCompleteBroadcastReceiver,
								new IntentFilter(APPLICATION_CACHE_COMPLETE));
					}
					
				} else if (failedResources == totalResources) {
					
					processAfterCategoryDownloadComplete("failed");
					
					mRequestHandlerStatusListener.onDownloadFailed(mSourceUrl);
				} else {
					
					// Some resources Failed
					processAfterCategoryDownloadComplete("partial");
					mRequestHandlerStatusListener.onPartialDownload(mSourceUrl);
				}
			}

			@Override
			public void onPartialDownload(Object object) {
				CategoryDocumentManager.this.onPartialDownload(object);
			}

			@Override
			public void onNetworkFailure(Object object) {
				CategoryDocumentManager.this.onNetworkFailure(object);
			}
		};
	}
	
	/**
	 * Called only when a request has nothing left to download.
	 */
	private void cleanupAfterRefresh(DocumentResourceItem categoryDocumentResourceItem) {
		deleteArticleIfRemoved(categoryDocumentResourceItem);
		cleanupJunkFiles(categoryDocumentResourceItem);
	}

	/**
	 * Deletes articles that have rows but are no longer in the category JSON, via set difference.
	 * Example: database ids [1, 2, 3] and JSON ids [2, 3, 4] leave [1], so only article 1 is
	 * deleted. Article 4, which has no row, is not touched here.
	 */
	private void deleteArticleIfRemoved(DocumentResourceItem categoryDocumentResourceItem) {		
		ArrayList<DocumentResourceItem> articleDBItems = mDatabaseManager.getAllArticleBasedOnCategoryId(categoryDocumentResourceItem);
		ArrayList<String> articleIdsFromDB = getArticleIdsFromDatabase(articleDBItems);
		
		JSONArray articlesArray = JsonManager.getInstance(mActivity.get()).getArticlesBasedOnCategoryId(
				categoryDocumentResourceItem.catId, true);
		ArrayList<String> articleIdsFromJson = getArticleIdsFromJson(articlesArray);
		
		articleIdsFromDB.removeAll(articleIdsFromJson);
		
		//Now the articles remaining Id's are the ones to delete
		for (String article : articleIdsFromDB) {
			Log.d(TAG, ">>> Delete article id >>> " + article);
			ArticleDocumentManager articleDocumentManager = new ArticleDocumentManager(mActivity.get(), null, null);
		
			DocumentResourceItem articleDocumentResourceItem = new DocumentResourceItem();
			articleDocumentResourceItem.artId = article;
			articleDocumentResourceItem.catId = categoryDocumentResourceItem.catId;
			
			articleDocumentManager.delete(categoryDocumentResourceItem, articleDocumentResourceItem);
		}
	}
	
	/**
	 * Delegates junk-file cleanup to a fresh ArticleDocumentManager for each article in the
	 * category's resource map.
	 */
	private void cleanupJunkFiles(DocumentResourceItem categoryDocumentResourceItem) {
		Set<Entry<String, DocumentResourceItem>> articleSet = categoryDocumentResourceItem.documentResourceItemHashMap
				.entrySet();

		Iterator<Entry<String, DocumentResourceItem>> articleIterator = articleSet.iterator();
		while (articleIterator.hasNext()) {
			Entry<String, DocumentResourceItem> entry = articleIterator.next();
			DocumentResourceItem articleDocumentResourceItem = entry.getValue();
			
			
			ArticleDocumentManager articleDocumentManager = new ArticleDocumentManager(mActivity.get(), null, null);
			articleDocumentManager.cleanupJunkFiles(articleDocumentResourceItem);
		}
	}
	
	/**
	 * A null list yields an empty id list.
	 */
	private ArrayList<String> getArticleIdsFromDatabase(ArrayList<DocumentResourceItem> articleDBItems) {
		
		ArrayList<String> articleIds = new ArrayList<String>();
		
		if (articleDBItems != null) {
			for (int i = 0; i < articleDBItems.size(); i++) {
				articleIds.add(articleDBItems.get(i).artId);
			}
		}
		
		return articleIds;
	}
	
	/**
	 * A JSONException ends the loop, so only the ids read before the first entry lacking item_id
	 * are returned.
	 */
	private ArrayList<String> getArticleIdsFromJson(JSONArray articlesArray) {
		
		ArrayList<String> articleIds = new ArrayList<String>();
		
		if (articlesArray != null) {
			try {
				for (int i = 0; i < articlesArray.length(); i++) {
					String articleId = articlesArray.getJSONObject(i).getString("item_id");
					articleIds.add(articleId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return articleIds;
	}

	/**
	 * Refresh file callback: updates file rows and counters exactly as the download path does,
	 * then applies the refresh rules for each article.
	 */
	private void processFileDownloadOnRefresh(Object object) {
		DocumentResourceItem documentResourceItem = (DocumentResourceItem) object;

		updateFileInfoOnDownload(documentResourceItem);
		updateArticleAndCategoryInfoInDbOnRefresh(documentResourceItem);
	}

	private void updateArticleAndCategoryInfoInDbOnRefresh(DocumentResourceItem documentResourceItem) {
		for (int i = 0; i < documentResourceItem.articlesIds.size(); i++) {
			String articleId = documentResourceItem.articlesIds.get(i).toString();
			DocumentResourceItem downloadedFile = (DocumentResourceItem) documentResourceItem.clone();
			downloadedFile.artId = articleId;

			processToUpdateOnRefresh(downloadedFile);
		}
	}

	/**
	 * Refresh article check with no "partial" step. Once every file of the article has succeeded,
	 * it is marked succeeded and its files are moved out of the temp folder. When every file
	 * failed, it is marked failed unless its status is "refreshRequired", which is kept so the
	 * article still counts as needing a refresh.
	 */
	private void processToUpdateOnRefresh(DocumentResourceItem downloadedFile) {

		DocumentResourceItem articleDocumentResourceItem = mCurrentDownloadingCategory.documentResourceItemHashMap
				.get(downloadedFile.artId);
		int totalResourcesInArticle = articleDocumentResourceItem.documentResourceItemHashMap.size();

		int numberOfFilesDownloaded = 0;
		if (mArticleSucceeded.get(downloadedFile.artId) != null) {
			numberOfFilesDownloaded = mArticleSucceeded.get(downloadedFile.artId);
		}

		int numberOfFilesFailed = 0;
		if (mArticleFailed.get(downloadedFile.artId) != null) {
			numberOfFilesFailed = mArticleFailed.get(downloadedFile.artId);
		}

		if (numberOfFilesDownloaded == totalResourcesInArticle) {
			++mNumberOfArticleDownloadSuccess;
			articleDocumentResourceItem.status = "succeeded";
			updateDatabase(articleDocumentResourceItem, "DownloadedArticleInfo");
			
			moveUpdatedArticleFiles(downloadedFile.artId);
		} else if (numberOfFilesFailed == totalResourcesInArticle) {
			if (!articleDocumentResourceItem.status.equals("refreshRequired")) {
				articleDocumentResourceItem.status = "failed";
				updateDatabase(articleDocumentResourceItem, "DownloadedArticleInfo");
			}
		}
	}

	/**
	 * Moves each file of a fully refreshed article from its temp path to its local path with
	 * File.renameTo; files missing from the temp path are skipped.
	 */
	private void moveUpdatedArticleFiles(String articleId) {
		DocumentResourceItem articleDocumentResourceItem = mCurrentDownloadingCategory.documentResourceItemHashMap
				.get(articleId);

		Set<Entry<String, DocumentResourceItem>> fileSet = articleDocumentResourceItem.documentResourceItemHashMap
				.entrySet();

		Iterator<Entry<String, DocumentResourceItem>> iterator = fileSet.iterator();

		while (iterator.hasNext()) {
			Entry<String, DocumentResourceItem> entry = iterator.next();

			DocumentResourceItem fileDocumentResourceItem = entry.getValue();

			File sourceFile = new File(DocumentDownloadUtils.getTempPathInSplashData(mActivity.get(), fileDocumentResourceItem.fileUrl));

			if (sourceFile.exists()) {
				File destinationFile = new File(DocumentDownloadUtils.getLocalPathInSplashData(mActivity.get(), fileDocumentResourceItem.fileUrl));
				sourceFile.renameTo(destinationFile);
			}
		}
	}


	@Override
	public void getDownloadedResourceInfo(String url) {
		Map<String, String> params = DocumentDownloadUtils.getParams(url);
		String categoryId = params.get("catId");
		String callback = params.get("callback");
		
		updateDBTimestampsIfDirty();
		
		DocumentResourceItem documentResourceItem = new DocumentResourceItem();
		documentResourceItem.catId = categoryId;
		
		updateDownloadStatus(true, 100, getCategoryInfo(documentResourceItem), callback);
	}
	
	/**
	 * Builds {categoryId: {downloadStatus, timestamp, articleId: {downloadStatus, timestamp},
	 * ...}} from the database. Article entries sit beside the category's own keys. Without a
	 * category row, the object is keyed by the requested catId and holds only article entries.
	 */
	public JSONObject getCategoryInfo(DocumentResourceItem documentResourceItem) {
		JSONObject category = new JSONObject();
		
		try {
			
			DocumentResourceItem categoryItem		= mDatabaseManager.getCategory(documentResourceItem);
			ArrayList<DocumentResourceItem> articles= mDatabaseManager.getAllArticleBasedOnCategoryId(
																								documentResourceItem
																						  ); 
			JSONObject categoryInfo = new JSONObject();
			
			if (categoryItem != null) {
				categoryInfo.put("downloadStatus", categoryItem.status);
				categoryInfo.put("timestamp", categoryItem.createdTime);
			}			
			
			for (int i = 0; i < articles.size(); i++) {
				DocumentResourceItem article = articles.get(i);
				
				JSONObject articleJson = new JSONObject();
				articleJson.put("downloadStatus", article.status);
				articleJson.put("timestamp", article.createdTime);
								
				categoryInfo.put(article.artId, articleJson);
			}
			
			if (categoryItem != null) {
				category.put(categoryItem.catId, categoryInfo);				
			} else {
				category.put(documentResourceItem.catId, categoryInfo);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return category;
	}
	
	@Override
	public void archive(String url) {
		mArchiveStartTime = System.currentTimeMillis();
		mSourceUrl = url;
		
		Map<String, String> params = DocumentDownloadUtils.getParams(url);
		
		final String callbackMethodName = params.get("callback");
		final String categoryId = params.get("catId");
		
		JSONArray articlesArray = JsonManager.getInstance(mActivity.get()).getArticlesBasedOnCategoryId(
				categoryId, true);	
		mCategoryTitle = getCategoryTitle(articlesArray);
		
		if (!isPersistArticleDownload) {
			ArchiveTask archiveTask = new ArchiveTask(categoryId, callbackMethodName);
			archiveTask.execute();
		} else {
			
			DocumentResourceItem categoryDocumentResourceItem = new DocumentResourceItem();
			categoryDocumentResourceItem.catId = categoryId;
			DocumentResourceItem categoryDbEntry;
			try {
				categoryDbEntry = mDatabaseManager.getCategory(categoryDocumentResourceItem);
				
				if (categoryDbEntry != null) {
					ArrayList<DocumentResourceItem> articlesDbEntries = mDatabaseManager.getAllArticleBasedOnCategoryId(categoryDbEntry);
					
					for (int i = 0; i < articlesDbEntries.size(); i++) {
						DocumentResourceItem articleDbEntry = articlesDbEntries.get(i);
						
						if (!articleDbEntry.artId.equals("-1")) {
							ArticleDocumentManager articleDocumentManager = new ArticleDocumentManager(mActivity.get(),
									mWebView, mHandler);
							
							int noOfFilesDeleted = articleDocumentManager.archiveFilesOfArticle(articleDbEntry);
							Log.d(TAG, ">>> archive : deleted files : " + noOfFilesDeleted);
						
							int rowDeleted = mDatabaseManager.delete(articleDbEntry, "DownloadedArticleInfo");
							if(rowDeleted > 0){
								Log.d(TAG, ">>> archive : deleted article : " + articleDbEntry.artId);
							}
						}
					}
					
					int rowDeleted = mDatabaseManager.delete(categoryDbEntry, "DownloadedCategoryInfo");
					
					Utility.removeDowloadedCat(mActivity.get(), categoryDbEntry.catId);
					
					if (rowDeleted > 0) {
						Log.d(TAG, ">>> archive : deleted category : " + categoryDbEntry.catId);
					}
					
					updateDownloadStatus(true, getArchivedCategoryInfo(categoryDocumentResourceItem), callbackMethodName);
					reportEvent(Event.ARCHIVE, categoryDocumentResourceItem, "Archived");
				} else {
					updateDownloadStatus(false, getArchivedCategoryInfo(categoryDocumentResourceItem), callbackMethodName);
					reportEvent(Event.ARCHIVE, categoryDocumentResourceItem, "ArchiveFailed");
				}
			} catch (Exception e) {
				e.printStackTrace();
				reportEvent(Event.ARCHIVE, categoryDocumentResourceItem, "ArchiveFailed");
			}
		}
	}

	/**
	 * Runs the non-persisted archive behind a non-cancellable progress dialog. The background step
	 * rebuilds the category's resource maps from JSON, overwriting mCurrentDownloadingCategory and
	 * mCategoryResourcesMap. It deletes each existing file at its filePath, skipping articles
	 * whose artId is "-1", then deletes only the category row. onPostExecute always reports
	 * success and closes the dialog.
	 */
	class ArchiveTask extends AsyncTask<String, Void, Void> {
		
		/**
		 * Created when the task object is built, on the thread that calls archive.
		 */
		private ProgressDialog dialog = new ProgressDialog(mActivity.get());
		
		private String categoryId;
		private String callbackMethodName;
		
		public ArchiveTask(String categoryId, String callbackMethodName) {
			this.categoryId = categoryId;
			this.callbackMethodName = callbackMethodName;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage(mActivity.get().getString(R.string.please_wait_msg));
	        dialog.show();
	        dialog.setCancelable(false);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			int deleteCount = 0;
			
			mCurrentDownloadingCategory = new DocumentResourceItem();
			mCategoryResourcesMap = new ConcurrentHashMap<String, DocumentResourceItem>();
			
			ArticleDocumentManager articleDocumentManager = new ArticleDocumentManager(mActivity.get(), mWebView, mHandler);
			// Uses whatever forceRefresh value the last init left in place; on a fresh manager it
			// is false.
			mCurrentDownloadingCategory.documentResourceItemHashMap = articleDocumentManager.getArticleResourcesMap(categoryId, 
					JsonManager.getInstance(mActivity.get()).getArticlesBasedOnCategoryId(categoryId, true), forceRefresh);

			mCategoryResourcesMap.put(categoryId, mCurrentDownloadingCategory);
			
			HashMap<String, DocumentResourceItem> documentResourceItemList = new HashMap<String, DocumentResourceItem>();
			
			Set<Entry<String, DocumentResourceItem>> articleSet = mCategoryResourcesMap.get(categoryId).documentResourceItemHashMap.entrySet();
			
			Iterator<Entry<String, DocumentResourceItem>> articleIterator = articleSet.iterator();
			while (articleIterator.hasNext()) {
				Entry<String, DocumentResourceItem> articleEntry = articleIterator.next();
				DocumentResourceItem articleDocumentResourceItem = articleEntry.getValue();
				
				if (!articleDocumentResourceItem.artId.equals("-1")) {
					
					ConcurrentHashMap<String, DocumentResourceItem> fileMap = articleDocumentResourceItem.documentResourceItemHashMap;
					
					Set<Entry<String, DocumentResourceItem>> fileSet = fileMap.entrySet();
					Iterator<Entry<String, DocumentResourceItem>> fileIterator = fileSet.iterator();
					while (fileIterator.hasNext()) {
						Entry<String, DocumentResourceItem> entry = fileIterator.next();
						DocumentResourceItem fileDocumentResourceItem = entry.getValue();
						
						String filePath = fileDocumentResourceItem.filePath;
						
						try {
							File file = new File(filePath);
							
							if (file.exists()) {
								file.delete();
								
								deleteCount++;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			Log.d(TAG, ">>> deleteCount : " + deleteCount);
			
			DocumentResourceItem categoryDocumentResourceItem = new DocumentResourceItem();
			categoryDocumentResourceItem.catId = categoryId;
			
			DocumentResourceItem categoryDbEntry = mDatabaseManager.getCategory(categoryDocumentResourceItem);
			
			if (categoryDbEntry != null) {
				
				int rowDeleted = mDatabaseManager.delete(categoryDbEntry, "DownloadedCategoryInfo");
				
				Utility.removeDowloadedCat(mActivity.get(), categoryDbEntry.catId);
				
				if (rowDeleted > 0) {
					Log.d(TAG, ">>> archive : deleted category : " + categoryDbEntry.catId);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			DocumentResourceItem categoryDocumentResourceItem = new DocumentResourceItem();
			categoryDocumentResourceItem.catId = categoryId;
			updateDownloadStatus(true, getArchivedCategoryInfo(categoryDocumentResourceItem), callbackMethodName);
			reportEvent(Event.ARCHIVE, categoryDocumentResourceItem, "Archived");
			
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
	
	/**
	 * Minimal archive result holding only the category id.
	 */
	private JSONObject getArchivedCategoryInfo(DocumentResourceItem categoryDocumentResourceItem) {
		JSONObject result = new JSONObject();
		
		try {
			result.put("categoryId", categoryDocumentResourceItem.catId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Function checks whether the category json has to be downloaded from server.
	 */
	private boolean isCategoryJsonDownloadRequired(String url, JSONArray articlesArray) {
		
		try {
			Map<String, String> params = DocumentDownloadUtils.getParams(url);
			boolean forceDownloadJson = Boolean.parseBoolean(params.get("forceDownloadJson"));
			
			if (forceDownloadJson) {
				return true;
			}
			
			if (articlesArray != null && articlesArray.length() > 0 && articlesArray.getJSONObject(0) != null) {
				
				int totalRecords = articlesArray.getJSONObject(0).getInt("total_records");
				
				if (totalRecords <= 20 || totalRecords == articlesArray.length()) {
					return false;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return true;
	}

	@Override
	public void updateCurrentProgress() {
		Log.d(TAG, ">>> updateCurrentProgress : category >>> " + mCurrentProgress);
		if (mCurrentProgress != 100) {
			updateDownloadStatus(true, mCurrentProgress, getCategoryInfo(mCurrentDownloadingCategory), mDownloadCallback);
		}
	}

	/**
	 * Sends one analytics event. BEGIN sends only the category id and title. END adds the category
	 * status, the milliseconds since mDownloadStartTime and the failed URL list (up to 5), or ""
	 * when the category succeeded. ARCHIVE adds the given status and the time since
	 * mArchiveStartTime. Other event values send nothing.
	 */
	private void reportEvent(Event event, DocumentResourceItem documentResourceItem, String status) {
	    Hashtable<String, Object> analyticsData;
	    
	    switch (event) {
		case BEGIN: {
			analyticsData = getDefaultDocumentAnalyticsData(documentResourceItem);
			AnalyticsFactory.getAnalyticsInstance().reportDocumentDownloadEvent("GarlalixEventCategoryDownloadBegin", analyticsData);
			break;
		}
		
		case END: {
			analyticsData = getDefaultDocumentAnalyticsData(documentResourceItem);
			analyticsData.put("GarlalixEventDownloadStatus", documentResourceItem.status);
			analyticsData.put("GarlalixEventTimeSpent", System.currentTimeMillis() - mDownloadStartTime);
			analyticsData.put("GarlalixEventDownloadFailedURLs", documentResourceItem.status.equals("succeeded") ? 
					"" : mFailedResourceUrls);
			AnalyticsFactory.getAnalyticsInstance().reportDocumentDownloadEvent("GarlalixEventCategoryDownload",
					analyticsData);
			break;
		}
			
		case ARCHIVE: {
			analyticsData = getDefaultDocumentAnalyticsData(documentResourceItem);
			analyticsData.put("GarlalixEventDownloadStatus", status);
			analyticsData.put("GarlalixEventTimeSpent", System.currentTimeMillis() - mArchiveStartTime);
			AnalyticsFactory.getAnalyticsInstance().reportDocumentDownloadEvent("GarlalixEventCategoryArchive",
					analyticsData);
			break;
		}

		default:
			break;
		}
	}
	
	/**
	 * Used for BEGIN and END, which ignore the status argument.
	 */
	private void reportEvent(Event event, DocumentResourceItem documentResourceItem) {
		reportEvent(event, documentResourceItem, "");
	}

	/**
	 * The title comes from the mCategoryTitle field, so it reflects the most recent
	 * setupBeforeStartDownload or archive call.
	 */
	private Hashtable<String, Object> getDefaultDocumentAnalyticsData(DocumentResourceItem documentResourceItem) {
		Hashtable<String, Object> analyticsData = new Hashtable<String, Object>();
		analyticsData.put("GarlalixEventCategoryId", documentResourceItem.catId);
		analyticsData.put("GarlalixEventCategoryTitle", mCategoryTitle);
		return analyticsData;
	}
	
	/**
	 * Lists the flat-map URLs whose status is anything but "succeeded". A file that never got a
	 * callback and is still "downloading" therefore counts as failed.
	 */
	private Object getFailedResourcesList() {
		List<String> failedResourcesList = new ArrayList<>();
		
		Set<Entry<String, DocumentResourceItem>> keySet = mDocumentResourceItemList.entrySet();
		Iterator<Entry<String, DocumentResourceItem>> iterator = keySet.iterator();
		
		while (iterator.hasNext()) {
			Entry<String, DocumentResourceItem> entry = iterator.next();
			String url = entry.getKey();
			DocumentResourceItem documentResourceItem = entry.getValue();
			
			if (!documentResourceItem.status.equals("succeeded")) {
				failedResourcesList.add(url);
			}
		}
		
		return failedResourcesList;
	}
}
