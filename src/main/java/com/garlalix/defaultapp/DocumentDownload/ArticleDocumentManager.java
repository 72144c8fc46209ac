/*
 * Downloads, refreshes and archives the files of one article of a category, driven by a source URL
 * whose query parameters (catId, artId, callback, failureCallback, forceRefresh) are parsed in
 * init. download and refresh both run init, look up the category JSON, report a begin event and
 * start the status timer, then build an article-to-files map, reconcile it against stored file
 * rows and hand the remaining files to the download manager. Per-file callbacks come back either
 * to this object or, on refresh, to an anonymous listener whose success path also moves temp files
 * into place and deletes files no longer listed. The final status is chosen by comparing the
 * completed count with the total, then written to the article row and reported. archive removes
 * the article's file rows, its files on disk, the article row and, when it is left empty, the
 * category row.
 */
package com.garlalix.defaultapp.DocumentDownload;

import android.app.Activity;
import android.os.Handler;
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

public class ArticleDocumentManager extends DocumentManager implements IResourceDownloadStatusListener
{

    public final static String TAG = ArticleDocumentManager.class.getSimpleName();

    /**
     * Listener handed to the download manager; init resets it to this object, and refresh replaces
     * it afterwards with getRefreshListener's listener, so the two entry points take different
     * callback paths.
     */
    private IResourceDownloadStatusListener iDownloadListener;

    private String mArticleTitle;

    private String mCategoryId;

    private String mArticleId;

    private String mDownloadCallback;

    private String mFailureCallback;

    /**
     * Article id to article item, each holding its file map; built by getArticleResourcesMap and
     * also holding category-level files under the key "-1".
     */
    private ConcurrentHashMap<String, DocumentResourceItem> mArticleResourcesMap;

    private ConcurrentHashMap<String, DocumentResourceItem> mCategoryResourcesMap;

    /**
     * Starts as the row returned by updateArticleDBStatus, then is replaced by the entry of
     * mArticleResourcesMap, so its file map is the same map that updateDBEntry prunes.
     */
    private DocumentResourceItem mCurrentDownloadingArticle;

    private DocumentResourceItem mCurrentDownloadingCategory;

    /**
     * File URL to file item, rebuilt in startDownload; completion and failure callbacks store
     * their returned items here under the same URL key.
     */
    private HashMap<String, DocumentResourceItem> mDocumentResourceItemList;

    /**
     * Incremented only by completion callbacks; compared with mTotalFilesToDownload when all
     * downloads end.
     */
    private int mNumberOfFilesDownloaded;

    /**
     * Size of the current article's file map after already-succeeded files were removed, so it
     * counts only files actually requested.
     */
    private int mTotalFilesToDownload;

    /**
     * Boolean.parseBoolean gives false for a missing parameter or any text other than "true" in
     * any case; it selects the refresh-style file reconciliation and is passed on to the download
     * request.
     */
    private boolean forceRefresh;

    public ArticleDocumentManager(final Activity activity, final WebView webView, final Handler handler)
    {
        super(activity, webView, handler);
    }

    /**
     * Performs a normal download; the failure branch is reached only when the category data lookup
     * returns null, because a null category id yields an empty array instead.
     */
    @Override
    public void download(String sourceUrl, IResourceDownloadStatusListener listener)
    {
        init(sourceUrl, listener);
        JSONArray objArr = getArticles(mCategoryId, mArticleId);

        // Runs before the null check, so the begin event and the status timer start even when the
        // article is missing; the failure branch cancels the timer again.
        setupBeforeStartDownload(objArr);

        if(objArr != null)
        {
            JSONArray objArticle = getArticle(mArticleId, objArr);
            downloadArticle(objArticle);
        }
        else
        {
            Log.d(TAG,">>>> Article not found");
            cancelStatusUpdateTimer();
            mRequestHandlerStatusListener.onDownloadFailed(mSourceUrl);
        }
    }

    /**
     * Re-downloads an article, refusing with the "multipleDownloadNotAllowed" failure callback
     * while the shared request handler reports a download in progress; the flag is set before any
     * work so a second refresh is turned away.
     */
    @Override
    public void refresh(String sourceUrl, IResourceDownloadStatusListener listener)
    {
        init(sourceUrl, listener);
        if (DocumentRequestHandler.getInstance(mActivity.get()).isDownloadInProgress == false)
        {
            DocumentRequestHandler.getInstance(mActivity.get()).setDownloadInProgress(true);
            // Must follow init, which had set the listener back to this object.
            iDownloadListener = getRefreshListener();

            JSONArray objArr = getArticles(mCategoryId, mArticleId);

            setupBeforeStartDownload(objArr);

            removeTempFolder();

            if(objArr != null)
            {
                JSONArray objArticle = getArticle(mArticleId, objArr);
                refreshArticle(objArticle);
            }
            else
            {
                Log.d(TAG,">>>> Article not found");
                cancelStatusUpdateTimer();
                mRequestHandlerStatusListener.onDownloadFailed(mSourceUrl);
            }
        }
        else
        {
            DocumentRequestHandler.getInstance(mActivity.get())
                .callFailureCallback(mSourceUrl, "multipleDownloadNotAllowed", mFailureCallback);
        }
    }

    /**
     * Stores the URL and listener and parses the parameters, then marks the article as downloading
     * in the database. A category row is looked up or created and placed in the category map only
     * when catId is present; otherwise mCurrentDownloadingCategory keeps whatever it held before.
     */
    private void init(String sourceUrl, IResourceDownloadStatusListener listener)
    {
        mSourceUrl = sourceUrl;
        mRequestHandlerStatusListener = listener;
        Map<String, String> params = DocumentDownloadUtils.getParams(mSourceUrl);
        mCategoryId = params.get("catId");
        mArticleId = params.get("artId");
        mDownloadCallback = params.get("callback");

        mFailureCallback = params.get("failureCallback");

        forceRefresh = Boolean.parseBoolean(params.get("forceRefresh"));

        mDocumentResourceItemList = new HashMap<String, DocumentResourceItem>();
        mCategoryResourcesMap = new ConcurrentHashMap<String, DocumentResourceItem>();
        mDocumentResourceItemList = new HashMap<String, DocumentResourceItem>();
        iDownloadListener = this;
        // If the stored article row has status "refreshRequired", that row is returned unchanged,
        // so that status survives the start of a download.
        mCurrentDownloadingArticle = updateArticleDBStatus(mCategoryId, mArticleId, "downloading");
        if(mCategoryId != null)
        {
            mCurrentDownloadingCategory = addCategoryInDB(mCategoryId);
            mCategoryResourcesMap = new ConcurrentHashMap<String, DocumentResourceItem>();
            mCategoryResourcesMap.put(mCategoryId, mCurrentDownloadingCategory);
        }
        Log.d(TAG,">>>> handleArticleDownload : articleId : " + mArticleId + " categoryId : " + mCategoryId);

    }

    /**
     * Takes the title from the matched article for analytics (empty when not found), reports BEGIN
     * and records the start time later used for the END event's elapsed time.
     */
    private void setupBeforeStartDownload(JSONArray objArr)
    {
        mArticleTitle =  getArticleTitle(getArticle(mArticleId, objArr));
        reportEvent(DocumentManager.Event.BEGIN, mCurrentDownloadingArticle);
        startStatusUpdateTimer();
        mDownloadStartTime = System.currentTimeMillis();
    }



    /**
     * Builds the article map, points category and current article at it, sets the category row to
     * partial, prunes files already on disk through updateDBEntry and starts the download. Only
     * articles without a succeeded row are put in the map unless forceRefresh is set.
     */
    public void downloadArticle(JSONArray objArticle)
    {
        mArticleResourcesMap = getArticleResourcesMap(mCategoryId, objArticle, forceRefresh);
        mCurrentDownloadingArticle = mArticleResourcesMap.get(mArticleId);
        if (mCategoryResourcesMap != null)
        {
            mCurrentDownloadingCategory.documentResourceItemHashMap = mArticleResourcesMap;
            mCategoryResourcesMap.put(mCategoryId, mCurrentDownloadingCategory);
            // Only this path updates the category status; refreshArticle leaves the category row
            // as it was.
            updateCategoryDBStatus();
        }
        // Must run before startDownload because it removes succeeded files from the shared map
        // whose size becomes the total.
        updateDBEntry();
        startDownload();
    }

    /**
     * Same as downloadArticle except that the category row's status is not changed.
     */
    public void refreshArticle(JSONArray objArticle)
    {
        mArticleResourcesMap = getArticleResourcesMap(mCategoryId, objArticle, forceRefresh);
        mCurrentDownloadingArticle = mArticleResourcesMap.get(mArticleId);
        if (mCategoryResourcesMap != null)
        {
            mCurrentDownloadingCategory.documentResourceItemHashMap = mArticleResourcesMap;
            mCategoryResourcesMap.put(mCategoryId, mCurrentDownloadingCategory);
        }
        updateDBEntry();
        startDownload();
    }

    /**
     * With nothing left to fetch it finishes at once as succeeded, passing the article item rather
     * than the URL to the listener. Offline, it sends the "offline" failure callback and clears
     * the in-progress flag without notifying the status listener; otherwise it flags a download in
     * progress and submits the request.
     */
    private void startDownload()
    {
        mTotalFilesToDownload = mCurrentDownloadingArticle.documentResourceItemHashMap.size();
        if (mTotalFilesToDownload > 0)
        {
            Map<String, String> params = DocumentDownloadUtils.getParams(mSourceUrl);
            String failureCallBack = params.get("failureCallback");
            if(!Utility.isNetworkAvailable(mActivity.get()))
            {
                cancelStatusUpdateTimer();
                DocumentRequestHandler.getInstance(mActivity.get()).callFailureCallback(mSourceUrl,
                    "offline" ,mFailureCallback);
                DocumentRequestHandler.getInstance(mActivity.get()).setDownloadInProgress(false);
            }
            else
            {
                DocumentRequestHandler.getInstance(mActivity.get()).setDownloadInProgress(true);
                // The request receives a fresh HashMap copied from the article's file map, keyed
                // by file URL.
                mDocumentResourceItemList = getAllDocumentResourceItems();
                mDocumentDownloadManager.start(new DownloadRequest(mSourceUrl)
                    .setDocuments(mDocumentResourceItemList)
                    .setResourceDownloadStatusListener(iDownloadListener)
                    .setRefresh(forceRefresh));
            }
        }
        else
        {
            cancelStatusUpdateTimer();
            processAfterArticleDownloadComplete("succeeded");
            mRequestHandlerStatusListener.onAllDownloadComplete(mCurrentDownloadingArticle);
        }
    }

    /**
     * Reads "item_title" of the first object; a null or empty array, or a JSON error, gives an
     * empty string.
     */
    private String getArticleTitle(JSONArray articles)
    {
        try
        {
            if(articles != null && articles.length() > 0)
            {
                return articles.getJSONObject(0).getString("item_title");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Copies each entry of the current article's file map, keeping the file URL keys, into a new
     * HashMap.
     */
    private HashMap<String, DocumentResourceItem> getAllDocumentResourceItems()
    {
        HashMap<String, DocumentResourceItem> allDocumentResourceItemList = new HashMap<String, DocumentResourceItem>();
        Set<Map.Entry<String, DocumentResourceItem>> fileSet = mCurrentDownloadingArticle.documentResourceItemHashMap.entrySet();
        Iterator<Map.Entry<String, DocumentResourceItem>> fileIterator = fileSet.iterator();
        while (fileIterator.hasNext())
        {
            Map.Entry<String, DocumentResourceItem> entrySet = fileIterator.next();
            String fileUrl = entrySet.getKey();
            DocumentResourceItem fileDocumentResourceItem = entrySet.getValue();
            allDocumentResourceItemList.put(fileUrl, fileDocumentResourceItem);
        }

        return allDocumentResourceItemList;
    }


    /**
     * Returns the stored category row unchanged when one exists; otherwise stores a new row with
     * status downloading, the current time as createdTime and the category timestamp from
     * TimeStampChecker as updatedTime.
     */
    private DocumentResourceItem addCategoryInDB(String catId)
    {
        DocumentResourceItem categoryDocumentResourceItem = new DocumentResourceItem();
        categoryDocumentResourceItem.catId = catId;
        categoryDocumentResourceItem.status = "downloading";

        DocumentResourceItem downloadedResourceItem = mDatabaseManager.getCategory(categoryDocumentResourceItem);
        if (downloadedResourceItem == null)
        {
            categoryDocumentResourceItem.createdTime = new Date().toString();
            categoryDocumentResourceItem.updatedTime = TimeStampChecker.instance(mActivity.get())
                .getCategoryTimestamp(catId);
            storeInDatabase(categoryDocumentResourceItem, "DownloadedCategoryInfo");
        }
        else
        {
            categoryDocumentResourceItem = downloadedResourceItem;
        }

        return categoryDocumentResourceItem;
    }

    /**
     * Scans for the object whose "item_id" equals articleId and wraps it in a one-element array.
     * The match uses Object.equals, so an id stored as a JSON number never equals the string; a
     * JSON error, such as an item with no "item_id", stops the scan and gives null, as does no
     * match.
     */
    private JSONArray getArticle(String articleId, JSONArray objArr)
    {
        try
        {
            for (int i = 0; objArr != null && i < objArr.length(); i++)
            {
                JSONObject itemObj = objArr.getJSONObject(i);
                if(itemObj.get("item_id").equals(articleId))
                {
                    JSONArray newArray = new JSONArray();
                    newArray.put(objArr.getJSONObject(i));
                    return newArray;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns an empty array when categoryId is null, otherwise whatever JsonManager holds for the
     * category, which the callers treat as possibly null.
     */
    private JSONArray getArticles(String categoryId, String articleId)
    {
        JSONArray objArr = new JSONArray();
        if(categoryId != null)
        {
            JsonManager mJsonManager = JsonManager.getInstance(mActivity.get());
            objArr = mJsonManager.getCategoryData(categoryId);
        }

        return objArr;
    }


    /**
     * Sets the current category to partial unless it is marked "refreshRequired", which is left
     * untouched.
     */
    private void updateCategoryDBStatus()
    {
        if(mCurrentDownloadingCategory != null)
        {
            if (!mCurrentDownloadingCategory.status.equals("refreshRequired"))
            {
                mCurrentDownloadingCategory.status = "partial";
                updateDatabase(mCurrentDownloadingCategory, "DownloadedCategoryInfo");
            }
        }
    }

    /**
     * Reconciles the file rows of every article in the map, including the "-1" category entry,
     * choosing the refresh variant when forceRefresh is set.
     */
    private void updateDBEntry()
    {

        Set<Map.Entry<String, DocumentResourceItem>> articleSet = mArticleResourcesMap.entrySet();
        Iterator<Map.Entry<String, DocumentResourceItem>> articleIterator = articleSet.iterator();
        while (articleIterator.hasNext())
        {
            Map.Entry<String, DocumentResourceItem> entrySet = articleIterator.next();
            DocumentResourceItem articleDocumentResourceItem = entrySet.getValue();
            ConcurrentHashMap<String, DocumentResourceItem> fileMap = articleDocumentResourceItem.documentResourceItemHashMap;
            if(!forceRefresh)
            {
                updateFileStatus(fileMap);
            }
            else
            {
                updateFileStatusOnRefresh(fileMap);
            }
        }
    }

    /**
     * Creates the article row with the given status when none exists; an existing row is
     * overwritten with the status unless it is "refreshRequired", in which case it is returned
     * without a write.
     */
    private DocumentResourceItem updateArticleDBStatus(String categoryId, String articleId, String status)
    {
        DocumentResourceItem articleDocumentResourceItem = new DocumentResourceItem();
        articleDocumentResourceItem.catId = categoryId;
        articleDocumentResourceItem.artId = articleId;
        DocumentResourceItem downloadedResourceItem = mDatabaseManager.getArticle(articleDocumentResourceItem);
        if (downloadedResourceItem == null)
        {
            articleDocumentResourceItem.createdTime = new Date().toString();
            articleDocumentResourceItem.status = status;
            storeInDatabase(articleDocumentResourceItem, "DownloadedArticleInfo");
        }
        else
        {
            if (downloadedResourceItem.status.equals("refreshRequired"))
                return downloadedResourceItem;
            downloadedResourceItem.status = status;
            updateDatabase(downloadedResourceItem, "DownloadedArticleInfo");
            articleDocumentResourceItem = downloadedResourceItem;
        }

        return articleDocumentResourceItem;
    }

    /**
     * For each file: with no getFile row it is stored as new. With a getExactFile row, a succeeded
     * one drops the file from the map and any other is marked downloading. With only a getFile
     * row, a succeeded one is copied as a succeeded row for this file and the file is dropped;
     * otherwise the file is stored as new.
     */
    private void updateFileStatus(ConcurrentHashMap<String, DocumentResourceItem> fileMap)
    {
        Set<Map.Entry<String, DocumentResourceItem>> fileSet = fileMap.entrySet();
        Iterator<Map.Entry<String, DocumentResourceItem>> fileIterator = fileSet.iterator();
        while (fileIterator.hasNext())
        {
            Map.Entry<String, DocumentResourceItem> entrySet = fileIterator.next();
            DocumentResourceItem fileDocumentResourceItem = entrySet.getValue();
            DocumentResourceItem downloadedResourceItem = mDatabaseManager.getFile(fileDocumentResourceItem);
            if (downloadedResourceItem == null)
            {
                storeInDatabase(fileDocumentResourceItem, "DownloadedFileInfo");
            }
            else
            {
                DocumentResourceItem downloadedExactResourceItem = mDatabaseManager.getExactFile(fileDocumentResourceItem);
                if (downloadedExactResourceItem != null)
                {
                    if (downloadedExactResourceItem.status.equals("succeeded"))
                    {
                        // Removing through the entry-set iterator shrinks the shared map; for
                        // example 5 files with 2 exact succeeded rows leave a total of 3 to
                        // download.
                        fileIterator.remove();
                    }
                    else
                    {
                        downloadedExactResourceItem.status = "downloading";
                        updateDatabase(downloadedExactResourceItem, "DownloadedFileInfo");
                    }
                }
                else
                {
                    if (downloadedResourceItem.status.equals("succeeded"))
                    {
                        fileDocumentResourceItem.status = "succeeded";
                        storeInDatabase(fileDocumentResourceItem, "DownloadedFileInfo");
                        fileIterator.remove();
                    }
                    else
                    {
                        storeInDatabase(fileDocumentResourceItem, "DownloadedFileInfo");
                    }
                }
            }
        }


    }

    /**
     * Never removes files, so every file is fetched again on refresh; it only adds rows for files
     * that lack an exact row, copying status, createdTime and fileSize from the getFile row.
     */
    private void updateFileStatusOnRefresh(ConcurrentHashMap<String, DocumentResourceItem> fileMap)
    {
        Set<Map.Entry<String, DocumentResourceItem>> fileSet = fileMap.entrySet();
        Iterator<Map.Entry<String, DocumentResourceItem>> fileIterator = fileSet.iterator();
        while (fileIterator.hasNext())
        {
            Map.Entry<String, DocumentResourceItem> entrySet = fileIterator.next();
            DocumentResourceItem fileDocumentResourceItem = entrySet.getValue();
            DocumentResourceItem downloadedResourceItem = mDatabaseManager.getFile(fileDocumentResourceItem);
            if (downloadedResourceItem == null)
            {
                storeInDatabase(fileDocumentResourceItem, "DownloadedFileInfo");
            }
            else
            {
                DocumentResourceItem downloadedExactResourceItem = mDatabaseManager.getExactFile(fileDocumentResourceItem);
                if (downloadedExactResourceItem == null)
                {
                    fileDocumentResourceItem.status = downloadedResourceItem.status;
                    fileDocumentResourceItem.createdTime = downloadedResourceItem.createdTime;
                    fileDocumentResourceItem.fileSize = downloadedResourceItem.fileSize;
                    storeInDatabase(fileDocumentResourceItem, "DownloadedFileInfo");
                }

            }
        }
    }

    /**
     * Builds article items for each JSON item: a new item when no row exists, the stored row set
     * to downloading when it is not succeeded or refresh is true, and nothing for a succeeded
     * article without refresh. objArr must not be null, since length() is called unchecked; a JSON
     * error stops the loop, skips the "-1" entry and returns what was built so far.
     */
    public ConcurrentHashMap<String, DocumentResourceItem> getArticleResourcesMap(String catId, JSONArray objArr,
        boolean refresh)
    {
        ConcurrentHashMap<String, DocumentResourceItem> articleMap = new ConcurrentHashMap<String, DocumentResourceItem>();
        try
        {
            for (int i = 0; i < objArr.length(); i++)
            {
                JSONObject itemObj = objArr.getJSONObject(i);
                String artId = itemObj.getString("item_id");
                DocumentResourceItem articleDocumentResourceItem = new DocumentResourceItem();
                articleDocumentResourceItem.catId = catId;
                articleDocumentResourceItem.artId = artId;
                // Only new articles get a fresh createdTime; reused database rows keep their own.
                articleDocumentResourceItem.createdTime = new Date().toString();
                articleDocumentResourceItem.status = "downloading";
                DocumentResourceItem downloadedItem = mDatabaseManager.getArticle(articleDocumentResourceItem);
                if (downloadedItem == null)
                {
                    FileDocumentManager fileDocumentManager = new FileDocumentManager(mActivity.get(), mWebView,
                        mHandler);
                    articleDocumentResourceItem.documentResourceItemHashMap = fileDocumentManager.getFileResourcesMap(
                        catId, artId, itemObj, refresh);
                    articleMap.put(artId, articleDocumentResourceItem);
                }
                else if (!downloadedItem.status.equals("succeeded") || refresh)
                {
                    downloadedItem.status = "downloading";
                    FileDocumentManager fileDocumentManager = new FileDocumentManager(mActivity.get(), mWebView,
                        mHandler);

                    downloadedItem.documentResourceItemHashMap = fileDocumentManager
                        .getFileResourcesMap(catId, artId, itemObj, refresh);
                    articleMap.put(artId, downloadedItem);
                }
            }

            // Category-level resources are kept under the "-1" article key
            articleMap.put("-1", getCategoryResources(catId, "-1"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return articleMap;
    }

    /**
     * Makes a pseudo-article item for the given artId whose files come from the category skeleton
     * rather than from an article's JSON.
     */
    public DocumentResourceItem getCategoryResources(String catId, String artId)
    {
        DocumentResourceItem articleDocumentResourceItem = new DocumentResourceItem();
        articleDocumentResourceItem.catId = catId;
        articleDocumentResourceItem.artId = artId;
        articleDocumentResourceItem.createdTime = new Date().toString();
        articleDocumentResourceItem.status = "downloading";
        FileDocumentManager fileDocumentManager = new FileDocumentManager(mActivity.get(), mWebView, mHandler);
        articleDocumentResourceItem.documentResourceItemHashMap = fileDocumentManager
            .getFilesFromCatSkeleton(catId, artId);

        return articleDocumentResourceItem;
    }

    /**
     * Picks the final status from the counters: none completed gives failed, all completed gives
     * succeeded, anything in between gives partial; for example 3 of 4 completed reports partial.
     */
    @Override
    public void onAllDownloadComplete(Object object)
    {
        cancelStatusUpdateTimer();
        if(mNumberOfFilesDownloaded == 0)
        {
            processAfterArticleDownloadComplete("failed");
            mRequestHandlerStatusListener.onDownloadFailed(mSourceUrl);
        }
        else if (mNumberOfFilesDownloaded == mTotalFilesToDownload)
        {
            processAfterArticleDownloadComplete("succeeded");
            mRequestHandlerStatusListener.onAllDownloadComplete(mSourceUrl);
        }
        else
        {
            processAfterArticleDownloadComplete("partial");
            mRequestHandlerStatusListener.onPartialDownload(mSourceUrl);
        }
    }

    /**
     * Counts the file, records it and updates its row; the article row is set to partial on the
     * first completion only, since later calls see that status already set.
     */
    @Override
    public void onDownloadComplete(Object object)
    {
        mNumberOfFilesDownloaded++;
        DocumentResourceItem docItem = (DocumentResourceItem) object;
        mDocumentResourceItemList.put(docItem.fileUrl, docItem);
        updateDatabase(docItem, "DownloadedFileInfo");
        if (!mCurrentDownloadingArticle.status.equals("partial"))
        {
            mCurrentDownloadingArticle.status = "partial";
            updateDatabase(mCurrentDownloadingArticle, "DownloadedArticleInfo");
        }

    }

    /**
     * Keeps at most the first five failed URLs for the END analytics event, but still records and
     * updates every failed item; failures are not counted, which is how partial outcomes arise.
     */
    @Override
    public void onDownloadFailed(Object object)
    {
        DocumentResourceItem docItem = (DocumentResourceItem) object;
        if(mFailedResourceUrls.size() < 5)
        {
            mFailedResourceUrls.add(docItem.fileUrl);
        }
        mDocumentResourceItemList.put(docItem.fileUrl, docItem);
        updateDatabase(docItem, "DownloadedFileInfo");

    }

    @Override
    public void onDownloadCancelled()
    {

    }

    @Override
    public void onPartialDownload(Object object)
    {

    }

    @Override
    public void onNetworkFailure(Object object)
    {

    }

    /**
     * The object must be an Integer; 100 is not forwarded here because
     * processAfterArticleDownloadComplete sends the final 100 with the settled status.
     */
    @Override
    public void onProgressUpdate(Object object)
    {
        mCurrentProgress = (Integer) object;
        if(mCurrentProgress != 100) {
            updateDownloadStatus(true,  (Integer) object,
                getArticleInfo(mCurrentDownloadingArticle), mDownloadCallback);
        }
    }

    /**
     * Listener used by refresh. Unlike this object's own handlers, failures are only collected for
     * analytics, completions leave the article status alone, and a zero or partial outcome
     * notifies the listener without writing a status or reporting END. Full success writes
     * succeeded, moves temp files into place, then deletes files no longer listed.
     */
    public IResourceDownloadStatusListener getRefreshListener()
    {
        IResourceDownloadStatusListener iDownloadListener = new IResourceDownloadStatusListener()
        {
            @Override
            public void onNetworkFailure(Object object)
            {
                ArticleDocumentManager.this.onNetworkFailure(object);
            }

            @Override
            public void onPartialDownload(Object object)
            {
                ArticleDocumentManager.this.onPartialDownload(object);
            }

            @Override
            public void onProgressUpdate(Object object)
            {
                ArticleDocumentManager.this.onProgressUpdate(object);
            }

            @Override
            public void onDownloadCancelled()
            {
                ArticleDocumentManager.this.onDownloadCancelled();
            }

            @Override
            public void onDownloadFailed(Object object)
            {
                DocumentResourceItem docItem = (DocumentResourceItem) object;
                if (mFailedResourceUrls.size() < 5)
                {
                    mFailedResourceUrls.add(docItem.fileUrl);
                }

            }

            @Override
            public void onDownloadComplete(Object object)
            {
                mNumberOfFilesDownloaded++;
                DocumentResourceItem docItem = (DocumentResourceItem) object;
                mDocumentResourceItemList.put(docItem.fileUrl, docItem);
                updateDatabase(docItem, "DownloadedFileInfo");
            }

            @Override
            public void onAllDownloadComplete(Object object)
            {
                ArticleDocumentManager.this.cancelStatusUpdateTimer();
                if (mNumberOfFilesDownloaded == 0)
                {
                    mRequestHandlerStatusListener.onDownloadFailed(mSourceUrl);
                }
                else if (mNumberOfFilesDownloaded == mTotalFilesToDownload)
                {
                    processAfterArticleDownloadComplete("succeeded");
                    // Reads the article from mCurrentDownloadingCategory's map, which
                    // refreshArticle pointed at the article map, so a category id is needed here.
                    moveUpdatedArticleFiles(mCurrentDownloadingArticle.artId);
                    cleanupJunkFiles(mCurrentDownloadingArticle);
                    mRequestHandlerStatusListener.onAllDownloadComplete(mSourceUrl);
                }
                else
                {
                    mRequestHandlerStatusListener.onPartialDownload(mSourceUrl);
                }

            }
        };
        return iDownloadListener;
    }

    /**
     * For each file of the article, a file present at its temp path is renamed to its local path;
     * files with no temp copy are left as they are.
     */
    private void moveUpdatedArticleFiles(String artId)
    {
        DocumentResourceItem articleResourceItem = mCurrentDownloadingCategory.documentResourceItemHashMap.get(artId);
        Set<Map.Entry<String, DocumentResourceItem>> fileSet = articleResourceItem.documentResourceItemHashMap.entrySet();
        Iterator<Map.Entry<String, DocumentResourceItem>> fileIterator = fileSet.iterator();
        while (fileIterator.hasNext())
        {
            Map.Entry<String, DocumentResourceItem> entrySet = fileIterator.next();
            DocumentResourceItem docItem = entrySet.getValue();

            File tempFile = new File(DocumentDownloadUtils.getTempPathInSplashData(
                mActivity.get(),docItem.fileUrl));
            if(tempFile.exists()) {

                File localFile = new File(DocumentDownloadUtils.getLocalPathInSplashData(
                    mActivity.get(), docItem.fileUrl));
                tempFile.renameTo(localFile);

            }

        }
    }

    /**
     * The status is set before reporting END because that event reads it to decide whether failed
     * URLs are sent; it also pushes progress 100 with the stored article info to the download
     * callback.
     */
    private void processAfterArticleDownloadComplete(String status)
    {
        mCurrentDownloadingArticle.status = status;
        updateDatabase(mCurrentDownloadingArticle, "DownloadedArticleInfo");
        updateDownloadStatus(true, 100, getArticleInfo(mCurrentDownloadingArticle), mDownloadCallback);
        reportEvent(Event.END, mCurrentDownloadingArticle);

    }

    /**
     * Reports the stored state for the URL's ids through its callback with progress 100, without
     * downloading anything.
     */
    @Override
    public void getDownloadedResourceInfo(String sourceUrl)
    {
        Map<String, String> params = DocumentDownloadUtils.getParams(sourceUrl);
        String catId = params.get("catId");
        String artId = params.get("artId");
        String callback = params.get("callback");

        updateDBTimestampsIfDirty();
        DocumentResourceItem item = new DocumentResourceItem();
        item.artId = artId;
        item.catId = catId;
        updateDownloadStatus(true, 100, getArticleInfo(item), callback);

    }

    /**
     * Builds {catId: {downloadStatus, timestamp, artId: {downloadStatus, timestamp}}} from the
     * stored rows; for example category "7" partial with article "12" succeeded gives
     * {"7":{"downloadStatus":"partial",…,"12":{"downloadStatus":"succeeded",…}}}. Without a
     * category row the inner object is keyed by the item's own catId.
     */
    public JSONObject getArticleInfo(DocumentResourceItem documentResourceItem)
    {
        JSONObject objResponsePara = new JSONObject();
        try
        {
            DocumentResourceItem catItem =  mDatabaseManager.getCategory(documentResourceItem);
            DocumentResourceItem artItem =  mDatabaseManager.getArticle(documentResourceItem);
            JSONObject objArticle = new JSONObject();
            if(catItem != null) {
                objArticle.put("downloadStatus", catItem.status);
                objArticle.put("timestamp", catItem.createdTime);
            }

            if(artItem != null)
            {
                JSONObject arti = new JSONObject();
                arti.put("downloadStatus", artItem.status);
                arti.put("timestamp", artItem.createdTime);
                objArticle.put(artItem.artId, arti);
            }


            if(catItem != null)
            {
                objResponsePara.put(catItem.catId, objArticle);
            }
            else
            {
                objResponsePara.put(documentResourceItem.catId, objArticle);
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return objResponsePara;
    }

    /**
     * Resolves the title for analytics, deletes the article's stored data and reports the archived
     * ids; any exception from deletion or reporting instead sends an ArchiveFailed event.
     */
    @Override
    public void archive(String sourceUrl)
    {
        mArchiveStartTime = System.currentTimeMillis();
        this.mSourceUrl = sourceUrl;
        Map<String, String> params = DocumentDownloadUtils.getParams(sourceUrl);
        String callBackMethodName = params.get("callback");
        String catId = params.get("catId");
        String artId = params.get("artId");
        mArticleTitle = getArticleTitle(getArticle(artId, getArticles(catId, artId)));
        DocumentResourceItem categoryDocumentResourceItem = new DocumentResourceItem();
        categoryDocumentResourceItem.catId = catId;
        DocumentResourceItem articleDocumentResourceItem = new DocumentResourceItem();
        articleDocumentResourceItem.artId = artId;
        articleDocumentResourceItem.catId = catId;
        try
        {
            delete(categoryDocumentResourceItem, articleDocumentResourceItem);
            updateDownloadStatus(true, getArchivedArticleInfo(articleDocumentResourceItem), callBackMethodName);
            reportEvent(Event.ARCHIVE, articleDocumentResourceItem, "Archived");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            reportEvent(Event.ARCHIVE, articleDocumentResourceItem, "ArchiveFailed");
        }

    }

    /**
     * Deletes file rows and files first while the article row still identifies them, then the
     * article row; the category row is deleted once no articles remain, otherwise it is set to
     * partial unless marked "refreshRequired".
     */
    public void delete(DocumentResourceItem categoryDocumentResourceItem,
        DocumentResourceItem articleDocumentResourceItem)
    {
        DocumentResourceItem categoryDbEntry = mDatabaseManager.getCategory(categoryDocumentResourceItem);
        DocumentResourceItem articleDbEntry = mDatabaseManager.getArticle(articleDocumentResourceItem);
        int archivedFilesCount = archiveFilesOfArticle(articleDbEntry);
        Log.d(TAG, ">>> archive : deleted files : " + archivedFilesCount);
        int row = mDatabaseManager.delete(articleDbEntry, "DownloadedArticleInfo");
        if (row > 0)
        {
            Log.d(TAG, ">>> archive : deleted article : " + articleDbEntry.artId);
        }
        if (categoryDbEntry != null)
        {
            int availableArticlesCount = mDatabaseManager.getArticleCountBasedOnCategory(categoryDbEntry);
            if (availableArticlesCount == 0)
            {
                if (mDatabaseManager.delete(categoryDbEntry, "DownloadedCategoryInfo") > 0)
                {
                    Log.d(TAG, ">>> archive : deleted category : " + categoryDbEntry.catId);
                }
            }
            else
            {
                Log.d(TAG, ">>> archive : made category status = partial : " + categoryDbEntry.catId);
                if (!categoryDbEntry.status.equals("refreshRequired"))
                {
                    categoryDbEntry.status = "partial";
                    updateDatabase(categoryDbEntry, "DownloadedCategoryInfo");
                }

            }
        }
    }

    private JSONObject getArchivedArticleInfo(DocumentResourceItem articleDocumentResourceItem)
    {
        JSONObject objResponsePara = new JSONObject();
        try
        {
            if (articleDocumentResourceItem.catId != null)
                objResponsePara.put("categoryId", articleDocumentResourceItem.catId);

            objResponsePara.put("articleId", articleDocumentResourceItem.artId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return objResponsePara;
    }

    /**
     * The count is taken before deleting each row, and the file on disk is deleted only when that
     * count was 1. Returns the number of rows listed, not the number actually deleted.
     */
    public int archiveFilesOfArticle(DocumentResourceItem articleDocumentResourceItem)
    {
        ArrayList<DocumentResourceItem> filesList = mDatabaseManager.getAllArticleFiles(articleDocumentResourceItem);
        for (int i = 0; i < filesList.size(); i++)
        {
            DocumentResourceItem docItem = filesList.get(i);
            int countOfFiles = mDatabaseManager.getFileCount(docItem);
            int row = mDatabaseManager.delete(docItem, "DownloadedFileInfo");
            if (row > 0)
            {
                Log.d(TAG, ">>> archive : deleted url : " + docItem.fileUrl);
            }
            if (countOfFiles == 1)
            {
                String filePath = docItem.filePath;
                File file = new File(filePath);
                if (file.exists())
                {
                    file.delete();
                }
                Log.d(TAG, ">>> archive : deleted file : " + filePath);
            }
        }

        return filesList.size();
    }

    /**
     * Re-sends the last recorded progress, skipping 100 for the same reason as onProgressUpdate.
     */
    @Override
    public void updateCurrentProgress()
    {
        Log.d(TAG,">>> updateCurrentProgress : article >>> " + mCurrentProgress);
        if(mCurrentProgress != 100) {
            updateDownloadStatus(true, mCurrentProgress, getArticleInfo(mCurrentDownloadingArticle), mDownloadCallback);
        }
    }

    /**
     * BEGIN sends the base data; END adds the item's status, milliseconds since mDownloadStartTime
     * and the failed URLs (an empty string once succeeded); ARCHIVE adds the passed status and
     * milliseconds since mArchiveStartTime.
     */
    private void reportEvent(DocumentManager.Event event, DocumentResourceItem articleDocumentResourceItem, String status)
    {
        Hashtable<String, Object> defaultDocumentAnalyticsData = null;
        switch (event)
        {
            case BEGIN:
                defaultDocumentAnalyticsData = getDefaultDocumentAnalyticsData(articleDocumentResourceItem);
                AnalyticsFactory.getAnalyticsInstance().reportDocumentDownloadEvent("GarlalixEventArticleDownloadBegin",
                    defaultDocumentAnalyticsData);
                break;
            case END:
                defaultDocumentAnalyticsData = getDefaultDocumentAnalyticsData(articleDocumentResourceItem);
                defaultDocumentAnalyticsData.put("GarlalixEventDownloadStatus",
                    articleDocumentResourceItem.status);
                defaultDocumentAnalyticsData.put("GarlalixEventTimeSpent",
                    (System.currentTimeMillis() - mDownloadStartTime));
                defaultDocumentAnalyticsData.put("GarlalixEventDownloadFailedURLs",
                    articleDocumentResourceItem.status.equals("succeeded") ? "" : mFailedResourceUrls);
                AnalyticsFactory.getAnalyticsInstance().reportDocumentDownloadEvent("GarlalixEventArticleDownload",
                    defaultDocumentAnalyticsData);
                break;
            case ARCHIVE:
                defaultDocumentAnalyticsData = getDefaultDocumentAnalyticsData(articleDocumentResourceItem);
                defaultDocumentAnalyticsData.put("GarlalixEventDownloadStatus", status);
                defaultDocumentAnalyticsData.put("GarlalixEventTimeSpent",
                    (System.currentTimeMillis() - mArchiveStartTime));
                AnalyticsFactory.getAnalyticsInstance().reportDocumentDownloadEvent("GarlalixEventArticleArchive",
                    defaultDocumentAnalyticsData);
                break;
            default:
                break;
        }

    }
    /**
     * Passes an empty status; BEGIN and END ignore it, as they read the status from the item.
     */
    private void reportEvent(DocumentManager.Event event, DocumentResourceItem articleDocumentResourceItem)
    {
        reportEvent(event, articleDocumentResourceItem, "");
    }

    /**
     * The title comes from mArticleTitle, so callers set it before reporting; the category id is
     * left out when null.
     */
    private Hashtable<String, Object> getDefaultDocumentAnalyticsData(
        DocumentResourceItem articleDocumentResourceItem)
    {
        Hashtable<String, Object> defaultDocumentAnalyticsData = new Hashtable<String, Object>();
        defaultDocumentAnalyticsData.put("GarlalixEventArticleId", articleDocumentResourceItem.artId);
        if (articleDocumentResourceItem.catId != null)
            defaultDocumentAnalyticsData.put("GarlalixEventCategoryId", articleDocumentResourceItem.catId);

        defaultDocumentAnalyticsData.put("GarlalixEventArticleTitle", mArticleTitle);
        return defaultDocumentAnalyticsData;
    }

    /**
     * Deletes each stored file of the article whose URL is no longer a key of the new file map;
     * for example stored a, b and c against a new map of a and c deletes b.
     */
    public void cleanupJunkFiles(DocumentResourceItem articleResourceItem)
    {
        ConcurrentHashMap<String, DocumentResourceItem> newFileMap = articleResourceItem.documentResourceItemHashMap;
        ArrayList<DocumentResourceItem> oldFilesList = mDatabaseManager.getAllArticleFiles(articleResourceItem);
        for(int i=0;i<oldFilesList.size(); i++) {
            DocumentResourceItem docItem = oldFilesList.get(i);
            if (newFileMap.get(docItem.fileUrl) == null) {
                FileDocumentManager fileDocumentManager = new FileDocumentManager(mActivity.get(), null, null);
                fileDocumentManager.deleteFile(docItem);
            }
        }

    }

}
