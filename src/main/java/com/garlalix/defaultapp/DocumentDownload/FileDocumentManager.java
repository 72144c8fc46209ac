/*
 * Downloads single-file documents requested through a parameterised source URL, opens them in a
 * viewer, and archives them by removing database rows and local files. download() parses the URL
 * and checks the database. It either reuses a finished file or starts a download through
 * mDocumentDownloadManager, with this object as the status listener. The download state is shared
 * through a flag on the DocumentRequestHandler singleton. download() stores the viewer, the
 * callback name and the current item in fields, and the completion and failure callbacks read them
 * later, so download() must run before those callbacks. archive() deletes the file entries first
 * and then recomputes the article and category status. Begin, end and archive events go to
 * analytics.
 */
package com.garlalix.defaultapp.DocumentDownload;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.defaultapp.DocumentDownload.DownloadManager.DownloadRequest;
import com.garlalix.defaultapp.dto.DocumentResourceItem;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Acts as its own download listener, so the download manager reports results back to the same
 * instance that started the request.
 */
public class FileDocumentManager extends DocumentManager implements
		IResourceDownloadStatusListener {
	public static final String TAG = FileDocumentManager.class.getSimpleName();
	/**
	 * Value of the "viewer" parameter. When null, success is reported through the callback instead
	 * of opening the document, and "browser" skips the download entirely.
	 */
	private String mViewer;
	/**
	 * Callback name from the last download request, reused by the completion and failure handlers.
	 */
	private String mDownloadCallback;
	/**
	 * Rebuilt on each downloadFile call and holds exactly one url-to-item entry.
	 */
	private HashMap<String, DocumentResourceItem> mDocumentResourceItemList;
	/**
	 * Item of the request in progress. It is set in download before downloadFile runs, and
	 * downloadFile and onAllDownloadComplete both dereference it.
	 */
	private DocumentResourceItem mCurrentDownloadingFile;

	/**
	 * Handles downloading and archiving of single file documents.
	 * 
	 * @param activity
	 * @param webView
	 * @param uiHandler
	 */
	public FileDocumentManager(Activity activity, WebView webView,
			Handler uiHandler) {
		super(activity, webView, uiHandler);
	}

	@Override
	public void download(String sourceUrl, IResourceDownloadStatusListener iResourceDownloadStatusListener) {
		// Start time that reportEvent(END) subtracts to get the elapsed download time.
		this.mDownloadStartTime = System.currentTimeMillis();
		this.mSourceUrl = sourceUrl;

		this.mRequestHandlerStatusListener = iResourceDownloadStatusListener;

		Map<String, String> params = DocumentDownloadUtils.getParams(mSourceUrl);
		String categoryId = params.get("catId");
		String articleId = params.get("artId");

		String url = params.get("url");
		// The encoded url is the key for the database lookup, the local path and the download map.
		String fileUrl = Utility.getEncodedUrl(url);

		mDownloadCallback = params.get("callback");
		String failureCallback = params.get("failureCallback");
		mViewer = params.get("viewer");
		String fileName = params.get("name");
		
		DocumentResourceItem requestedDocumentResourceItem = new DocumentResourceItem();
		requestedDocumentResourceItem.fileUrl = fileUrl;
		requestedDocumentResourceItem.artId = articleId;
		requestedDocumentResourceItem.catId = categoryId;
		requestedDocumentResourceItem.filePath = DocumentDownloadUtils
				.getLocalPathInSplashData(mActivity.get(), fileUrl, fileName);

		DocumentResourceItem fileDocumentResourceItem = mDatabaseManager
				.getFile(requestedDocumentResourceItem);

		// No download happens when a finished record exists or when the viewer is "browser". In
		// the browser case this holds even if nothing was ever stored.
		if ((fileDocumentResourceItem != null && fileDocumentResourceItem.status
				.equals("succeeded"))
				|| (mViewer != null && mViewer.equals("browser"))) {
			// Document is already downloaded or is opened in the browser
			DocumentResourceItem exactDocumentResourceItem = mDatabaseManager
					.getExactFile(requestedDocumentResourceItem);

			// The file is already on disk under another record, so its path, creation time and
			// size are copied into a new succeeded record carrying this request's ids. BEGIN and
			// END are reported with no transfer in between.
			if (exactDocumentResourceItem == null
					&& fileDocumentResourceItem != null
					&& fileDocumentResourceItem.status.equals("succeeded")) {
				reportEvent(
						DocumentManager.Event.BEGIN, requestedDocumentResourceItem);
				requestedDocumentResourceItem.filePath = fileDocumentResourceItem.filePath;
				requestedDocumentResourceItem.createdTime = fileDocumentResourceItem.createdTime;
				requestedDocumentResourceItem.fileSize = fileDocumentResourceItem.fileSize;
				requestedDocumentResourceItem.status = "succeeded";
				storeInDatabase(requestedDocumentResourceItem,
						"DownloadedFileInfo");
				reportEvent(
						DocumentManager.Event.END, requestedDocumentResourceItem);
			}

			// Without a viewer, success goes to the page callback. Otherwise the stored record is
			// preferred, because it holds the real file path.
			if (mViewer == null) {
				updateDownloadStatus(true, null, mDownloadCallback);
			} else {
				DocumentDownloadUtils.openDocument(mActivity.get(),
						fileDocumentResourceItem != null ? fileDocumentResourceItem
								: requestedDocumentResourceItem, mViewer);
			}
		} else {
			// Network is available and no download is in Progress
			if (Utility.isNetworkAvailable(mActivity.get())) {
				// Only one download runs at a time. The shared flag is set before any further
				// check, and it is cleared again on the restricted and offline paths.
				if (!DocumentRequestHandler.getInstance(mActivity.get()).isDownloadInProgress) {
					DocumentRequestHandler.getInstance(mActivity.get()).setDownloadInProgress(true);
					if (!DocumentDownloadUtils
							.isFileRestrictedToDownload(mActivity.get(), requestedDocumentResourceItem.filePath)) {
						// The progress dialog shown here is hidden in onAllDownloadComplete.
						Utility.displayDialog((FragmentActivity) mActivity.get());
						// A new request gets a fresh "downloading" row. An existing record is
						// updated in place and replaces the requested item, so later updates hit
						// that same row.
						if (fileDocumentResourceItem == null) {
							requestedDocumentResourceItem.filePath = DocumentDownloadUtils
									.getLocalPathInSplashData(
											mActivity.get(), fileUrl, fileName);
							requestedDocumentResourceItem.status = "downloading";
							storeInDatabase(requestedDocumentResourceItem,
									"DownloadedFileInfo");
						} else {
							fileDocumentResourceItem.status = "downloading";
							updateDatabase(fileDocumentResourceItem,
									"DownloadedFileInfo");
							requestedDocumentResourceItem = fileDocumentResourceItem;
						}
						// Must be assigned before downloadFile, which reads its catId and artId.
						mCurrentDownloadingFile = requestedDocumentResourceItem;
						reportEvent(
								Event.BEGIN,
								requestedDocumentResourceItem);
						downloadFile(fileUrl);
					} else {
						Log.d(TAG, ">>> File is restricted to download.");

						DocumentRequestHandler.getInstance(mActivity.get())
								.callFailureCallback(sourceUrl,
										"requestedFileIsRestrictedToDownload",
										failureCallback);
						DocumentRequestHandler.getInstance(mActivity.get())
								.setDownloadInProgress(false);
					}

				} else {
					// When another download is running, the request fails with
					// "multipleDownloadNotAllowed" and the in-progress flag is left as it is.
					DocumentRequestHandler.getInstance(mActivity.get())
							.callFailureCallback(sourceUrl,
									"multipleDownloadNotAllowed",
									failureCallback);
				}

			} else {
				// Device is not online
				DocumentRequestHandler.getInstance(mActivity.get())
						.callFailureCallback(sourceUrl, "offline",
								failureCallback);
				DocumentRequestHandler.getInstance(mActivity.get()).setDownloadInProgress(
						false);
			}
		}
	}

	/**
	 * Marks the category and article "partial", then starts the download manager with a
	 * single-entry map and this listener. mCurrentDownloadingFile must be non-null.
	 */
	public void downloadFile(String fileUrl) {
		if(mCurrentDownloadingFile.catId != null){
			updateCategoryDBStatus(mCurrentDownloadingFile.catId, "partial");
		}
		if(mCurrentDownloadingFile.artId != null){
			updateArticleDBStatus(mCurrentDownloadingFile.catId,mCurrentDownloadingFile.artId, "partial");
		}
		
		mDocumentResourceItemList = new HashMap<String, DocumentResourceItem>();
		mDocumentResourceItemList.put(fileUrl, mCurrentDownloadingFile);
		mDocumentDownloadManager.start(new DownloadRequest(mSourceUrl)
				.setDocuments(mDocumentResourceItemList)
				.setResourceDownloadStatusListener(this));
	}

	/**
	 * Creates the category row with the given status if none exists. Otherwise it overwrites the
	 * status unless it is "refreshRequired" or "partial", so those states survive; for example,
	 * "succeeded" becomes "partial", but "refreshRequired" stays.
	 */
	private void updateCategoryDBStatus(String categoryId, String status){
		DocumentResourceItem categoryDocumentResourceItem = new DocumentResourceItem();
		categoryDocumentResourceItem.catId = categoryId;	
		DocumentResourceItem downloadedResourceItem = mDatabaseManager.getCategory(categoryDocumentResourceItem);
		if(downloadedResourceItem == null){
			categoryDocumentResourceItem.createdTime = (new Date()).toString();
			// updatedTime comes from the stored category timestamp, not from the current time.
			categoryDocumentResourceItem.updatedTime = TimeStampChecker.instance(mActivity.get()).getCategoryTimestamp(categoryId);
			categoryDocumentResourceItem.status = status;
			storeInDatabase(categoryDocumentResourceItem, "DownloadedCategoryInfo");
		}else if(!downloadedResourceItem.status.equals("refreshRequired") && !downloadedResourceItem.status.equals("partial")){
			downloadedResourceItem.status = status;
			updateDatabase(downloadedResourceItem,"DownloadedCategoryInfo");
		}
	}

	/**
	 * Same rule as updateCategoryDBStatus, applied to the row keyed by category and article.
	 */
	private void updateArticleDBStatus(String categoryId, String articleId, String status){
		DocumentResourceItem articleDocumentResourceItem = new DocumentResourceItem();
		articleDocumentResourceItem.catId = categoryId;
		articleDocumentResourceItem.artId = articleId;

		DocumentResourceItem downloadedResourceItem = mDatabaseManager.getArticle(articleDocumentResourceItem);
		if(downloadedResourceItem == null){
			articleDocumentResourceItem.createdTime = (new Date()).toString();
			articleDocumentResourceItem.status = status;
			storeInDatabase(articleDocumentResourceItem, "DownloadedArticleInfo");
		}else if(!downloadedResourceItem.status.equals("refreshRequired") && !downloadedResourceItem.status.equals("partial")){
			downloadedResourceItem.status = status;
			updateDatabase(downloadedResourceItem, "DownloadedArticleInfo");
		}
	}
	
	@Override
	public void onAllDownloadComplete(Object objectData) {
		updateDownloadStatus(true, 100, new JSONObject(), mDownloadCallback);
		this.mRequestHandlerStatusListener.onAllDownloadComplete(objectData);
		Utility.hideProgressDialog(true);
		if (mCurrentDownloadingFile.status.equals("succeeded") && mViewer != null) {
			DocumentDownloadUtils.openDocument(mActivity.get(), mCurrentDownloadingFile, mViewer);
		}
		reportEvent(
				Event.END, mCurrentDownloadingFile);

	}

	@Override
	public void onDownloadComplete(Object objectData) {
		// Persists the per-file record sent by the download manager, which is assumed to be a
		// DocumentResourceItem.
		DocumentResourceItem documentResourceItem = (DocumentResourceItem) objectData;

		updateDatabase(documentResourceItem, "DownloadedFileInfo");

	}

	@Override
	public void onDownloadFailed(Object objectData) {
		// Reports failure with progress 100 to the page, persists the failed record, then forwards
		// the failure to the outer listener.
		updateDownloadStatus(false, 100, new JSONObject(), mDownloadCallback);
		
		DocumentResourceItem documentResourceItem = (DocumentResourceItem) objectData;
		updateDatabase(documentResourceItem, "DownloadedFileInfo");
		this.mRequestHandlerStatusListener.onDownloadFailed(objectData);
	}

	/**
	 * Progress, cancel, partial and network-failure notifications are accepted and have no effect
	 * here.
	 */
	@Override
	public void onProgressUpdate(Object objectData) {

	}

	@Override
	public void onDownloadCancelled() {

	}
	
	@Override
	public void onPartialDownload(Object objectData) {
		
	}
	
	
	@Override
	public void onNetworkFailure(Object objectData) {
	}

	/**
	 * Builds a url-to-item map of an article's files that still need downloading. Unknown files
	 * get the extracted path and status "downloading". Stored files are included only if not
	 * "succeeded", or always when refresh is true. For example, a succeeded file is skipped with
	 * refresh false and included with refresh true.
	 */
	public ConcurrentHashMap<String, DocumentResourceItem> getFileResourcesMap(
			String categoryId, String articleId, JSONObject articleJsonData, boolean refresh) {
		ConcurrentHashMap<String, DocumentResourceItem> parentDocumentResourceItem = new ConcurrentHashMap<String, DocumentResourceItem>();
		HashMap<String, String> urlHaspMap = DocumentDownloadUtils.extractImageUrls(
				mActivity.get(), articleJsonData);

		Set<Map.Entry<String, String>> set = urlHaspMap.entrySet();
		Iterator<Map.Entry<String, String>> iterator = set.iterator();
		
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			String fileUrl = entry.getKey();
			String filePath = entry.getValue();
			DocumentResourceItem fileDocumentResourceItem = new DocumentResourceItem();
			fileDocumentResourceItem.catId = categoryId;
			fileDocumentResourceItem.artId = articleId;
			fileDocumentResourceItem.fileUrl = fileUrl;
			DocumentResourceItem downloadedResourceItem = mDatabaseManager
					.getExactFile(fileDocumentResourceItem);
			if (downloadedResourceItem == null) {
				fileDocumentResourceItem.filePath = filePath;
				fileDocumentResourceItem.status = "downloading";
				parentDocumentResourceItem.put(fileUrl, fileDocumentResourceItem);
			}else if(!downloadedResourceItem.status.equals("succeeded") || refresh){
				parentDocumentResourceItem.put(fileUrl, downloadedResourceItem);
			}
		}

		return parentDocumentResourceItem;
	}

	/**
	 * Same selection as getFileResourcesMap for every skeleton article of the category, without a
	 * refresh option. Every item is tagged with the given articleId, and a url seen twice keeps
	 * the later entry.
	 */
	public ConcurrentHashMap<String, DocumentResourceItem> getFilesFromCatSkeleton(
			String categoryId, String articleId) {
		
		ConcurrentHashMap<String, DocumentResourceItem> parentDocumentResourceItem = new ConcurrentHashMap<String, DocumentResourceItem>();
		try {
			JSONArray skeletonJsonArray = JsonManager.getInstance(mActivity.get()).getSkeletonArticles(categoryId);
			
			for(int i=0;i < skeletonJsonArray.length(); i++ ){
				JSONObject skeletonJsonObject = skeletonJsonArray.getJSONObject(i);
				HashMap<String, String> urlHaspMap = DocumentDownloadUtils.extractCatLevelImageUrls(mActivity.get(), skeletonJsonObject);
				
				Set<Map.Entry<String, String>> set = urlHaspMap.entrySet();
				Iterator<Map.Entry<String, String>> iterator = set.iterator();

				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					String fileUrl = entry.getKey();
					String filePath = entry.getValue();
					DocumentResourceItem fileDocumentResourceItem = new DocumentResourceItem();
					fileDocumentResourceItem.catId = categoryId;
					fileDocumentResourceItem.artId = articleId;
					fileDocumentResourceItem.fileUrl = fileUrl;
					DocumentResourceItem downloadedResourceItem = mDatabaseManager
							.getExactFile(fileDocumentResourceItem);
					if (downloadedResourceItem == null) {
						fileDocumentResourceItem.filePath = filePath;
						fileDocumentResourceItem.status = "downloading";
						parentDocumentResourceItem.put(fileUrl, fileDocumentResourceItem);
					}else if(!downloadedResourceItem.status.equals("succeeded")){
						parentDocumentResourceItem.put(fileUrl, downloadedResourceItem);
					}
				}
							
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return parentDocumentResourceItem;
	}
	
	@Override
	public void archive(String sourceUrl) {
        // Start time that reportEvent(ARCHIVE) subtracts to get the elapsed archive time.
        this.mArchiveStartTime = System.currentTimeMillis();
		this.mSourceUrl = sourceUrl;

		Map<String, String> params = DocumentDownloadUtils.getParams(sourceUrl);
		String callback = params.get("callback");
		String categoryId = params.get("catId");
		String articleId = params.get("artId");

		String url = params.get("url");
		String fileUrl = Utility.getEncodedUrl(url);
		DocumentResourceItem fileDocumentResourceItem = new DocumentResourceItem();
		fileDocumentResourceItem.fileUrl = fileUrl;
		fileDocumentResourceItem.catId = categoryId;
		fileDocumentResourceItem.artId = articleId;
		// deleteFile must run before updateArticleAndCategoryStatus, which counts the files left
		// for the article. Any exception skips the callback and reports "ArchiveFailed".
		try {
			deleteFile(fileDocumentResourceItem);
			updateArticleAndCategoryStatus(fileDocumentResourceItem);
			updateDownloadStatus(true, getArchivedFileInfo(fileDocumentResourceItem), callback);
			reportEvent(Event.ARCHIVE, fileDocumentResourceItem, "Archived");
		} catch (Exception e) {
			e.printStackTrace();
			reportEvent(Event.ARCHIVE, fileDocumentResourceItem, "ArchiveFailed");
		}
		
	}

	
	/**
	 * Looks up every entry for this file. With several entries, only the exact row goes and the
	 * file stays on disk. With one entry, that row and the local file are both removed. With none,
	 * nothing changes and null is returned.
	 */
	public DocumentResourceItem deleteFile(
			DocumentResourceItem fileDocumentResourceItem) {
		ArrayList<DocumentResourceItem> filesDbEntries = mDatabaseManager
				.getFileDownloadedEntries(fileDocumentResourceItem);
		DocumentResourceItem exactFileDbEntries = mDatabaseManager.getExactFile(fileDocumentResourceItem);
		int rowDeleted;
		DocumentResourceItem deletedFileDbEntry = null;
		if(filesDbEntries.size() != 0){
			if(filesDbEntries.size() > 1){
				// Other entries still use the file, so only this entry is removed
				rowDeleted = mDatabaseManager.delete(exactFileDbEntries, "DownloadedFileInfo");
				if(rowDeleted > 0){
					Log.d(TAG, ">>> archive : deleted url : " + exactFileDbEntries.fileUrl);
				}
				deletedFileDbEntry = exactFileDbEntries;
			}else{
				rowDeleted = mDatabaseManager.delete(filesDbEntries.get(0), "DownloadedFileInfo");
				if(rowDeleted > 0){
					Log.d(TAG, ">>> archive : deleted url : " + filesDbEntries.get(0).fileUrl);
				}
				deletedFileDbEntry = filesDbEntries.get(0);
						
				if(deletedFileDbEntry != null){
					String filePath = deletedFileDbEntry.filePath;
					File file = new File(filePath);
					if(file.exists()){
						file.delete();
					}	
					Log.d(TAG, ">>> archive : deleted file : " + filePath);
				}
			}
		}
		
		return deletedFileDbEntry;
	}

	
	/**
	 * If the article has no files left, its article and category rows are deleted. Otherwise a
	 * "succeeded" article, and then a "succeeded" category, drop to "partial".
	 */
	private void updateArticleAndCategoryStatus(
			DocumentResourceItem fileDocumentResourceItem) {
		ArrayList<DocumentResourceItem> fileEntries = mDatabaseManager
				.getAllArticleFiles(fileDocumentResourceItem);
		if (fileEntries.size() == 0) {
			mDatabaseManager.delete(fileDocumentResourceItem, "DownloadedArticleInfo");
			Log.d(TAG, ">>> archive : deleted article : "
					+ fileDocumentResourceItem.artId);

			mDatabaseManager.delete(fileDocumentResourceItem, "DownloadedCategoryInfo");
			Log.d(TAG, ">>> archive : deleted article : "
					+ fileDocumentResourceItem.catId);
		} else {
			DocumentResourceItem articleDowDocumentResourceItem = mDatabaseManager
					.getArticle(fileDocumentResourceItem);
			if (articleDowDocumentResourceItem != null
					&& articleDowDocumentResourceItem.status.equals("succeeded")) {
				articleDowDocumentResourceItem.status = "partial";
				updateDatabase(articleDowDocumentResourceItem, "DownloadedArticleInfo");

				DocumentResourceItem categoryDowDocumentResourceItem = mDatabaseManager
						.getCategory(fileDocumentResourceItem);
				if (categoryDowDocumentResourceItem.status.equals("succeeded")) {
					categoryDowDocumentResourceItem.status = "partial";
					updateDatabase(categoryDowDocumentResourceItem,
							"DownloadedCategoryInfo");
				}
			}

		}

	}

	/**
	 * Includes only the ids that are present; an item with only a fileUrl yields {"fileUrl": ...}.
	 */
	private JSONObject getArchivedFileInfo(DocumentResourceItem fileDocumentResourceItem) {
		JSONObject result = new JSONObject();
		
		try{
			if(fileDocumentResourceItem.fileUrl != null){
				result.put("fileUrl", fileDocumentResourceItem.fileUrl);				
			}
			if(fileDocumentResourceItem.catId != null){
				result.put("categoryId", fileDocumentResourceItem.catId);			
			}
			if(fileDocumentResourceItem.artId != null){
				result.put("articleId", fileDocumentResourceItem.artId);			
			}
			
		}catch(JSONException e){
			e.printStackTrace();
		}
		return result;
	}

    /**
     * BEGIN sends the url and ids. END adds the item's status and the milliseconds since
     * mDownloadStartTime. ARCHIVE adds the given status string and the milliseconds since
     * mArchiveStartTime.
     */
    private void reportEvent(
            Event event,
            DocumentResourceItem documentResourceItem,
            String downloadStatus)
    {
        Hashtable<String, Object> documentAnalyticsData;

        switch (event) {
            case BEGIN:
                documentAnalyticsData = getDefaultDocumentAnalyticsData(
                        documentResourceItem);

                AnalyticsFactory.getAnalyticsInstance().reportDocumentDownloadEvent(
                        "GarlalixEventFileDownloadBegin",
                        documentAnalyticsData);

                break;

            case END:
                documentAnalyticsData = getDefaultDocumentAnalyticsData(
                        documentResourceItem);

                documentAnalyticsData.put(
                        "GarlalixEventDownloadStatus",
                        documentResourceItem.status);

                // For example, a start of 1000 and a now of 4500 give a GarlalixEventTimeSpent of
                // 3500 ms.
                long now = System.currentTimeMillis();
                long elapsedTime = now - mDownloadStartTime;
                documentAnalyticsData.put(
                        "GarlalixEventTimeSpent",
                        elapsedTime);

                AnalyticsFactory.getAnalyticsInstance().reportDocumentDownloadEvent(
                        "GarlalixEventFileDownload",
                        documentAnalyticsData);

                break;

            case ARCHIVE:
                documentAnalyticsData = getDefaultDocumentAnalyticsData(
                        documentResourceItem);

                documentAnalyticsData.put(
                        "GarlalixEventDownloadStatus",
                        downloadStatus);
                
                now = System.currentTimeMillis();
                elapsedTime = now - mArchiveStartTime;
                documentAnalyticsData.put(
                		"GarlalixEventTimeSpent",
                        elapsedTime);

                AnalyticsFactory.getAnalyticsInstance().reportDocumentDownloadEvent(
                        "GarlalixEventFileArchive",
                        documentAnalyticsData);

                break;
        }
    }

    /**
     * Passes an empty status, which only the ARCHIVE case reads.
     */
    private void reportEvent(
            Event event,
            DocumentResourceItem documentResourceItem) {
            reportEvent(event, documentResourceItem, "");
    }
    
	/**
	 * Hashtable rejects null values, so fileUrl must be set, and the ids are added only when
	 * non-null.
	 */
	private Hashtable<String, Object> getDefaultDocumentAnalyticsData(DocumentResourceItem documentResourceItem) {
		final Hashtable<String, Object> documentAnalyticsData = new Hashtable<String, Object>();

        documentAnalyticsData.put(
                "GarlalixEventFileUrl",
                documentResourceItem.fileUrl);

        if( documentResourceItem.artId != null ) {
        	documentAnalyticsData.put(
        			"GarlalixEventArticleId",
        			documentResourceItem.artId);

        }

        if ( documentResourceItem.catId != null ) {
	        documentAnalyticsData.put(
	                "GarlalixEventCategoryId",
	                documentResourceItem.catId);
        }

        return documentAnalyticsData;
	}
	
}
