/*
 * Refreshes article data for categories already downloaded, or for one category on request. For a
 * bulk refresh, category ids are read from a comma-separated preference, those whose stored JSON
 * reports 20 records or fewer are dropped, and each remaining one is fetched through its own
 * HttpTask on a fixed pool of five threads. One shared per-category listener removes each id from
 * a working list as its download ends. Once that list is empty it tells the caller's listener that
 * the refresh has finished.
 */
package com.garlalix.defaultapp.manager.RefreshManager;

import android.app.Activity;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.manager.json.model.ModelFactory;
import com.garlalix.defaultapp.net.HttpFailureParams;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.json.dto.JsonDownloadParams;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;

public class ContentRefresh {

    private final String TAG = ContentRefresh.class.getSimpleName();
    private Activity mActivity;
    /**
     * Working list of category ids still awaiting a download result; callbacks remove ids from it,
     * and it is rebuilt on each bulk refresh.
     */
    private ArrayList<String> mUpdatedCategoryIdList;
    private ArrayList<String> mUpdatedCategoryIdListBkUp;
    /**
     * Bulk category downloads run here, so at most MAX_THREAD of them run at the same time.
     */
    private ExecutorService mExecutor;
    public static final int MAX_THREAD = 5;

    public ContentRefresh(Activity activity) {
        mActivity = activity;
        mExecutor = Executors.newFixedThreadPool(MAX_THREAD);
    }

    public void updateCategory(String catId, IRefreshListener updateCategoryListener) {
        // maxArticles is a string; Integer.valueOf throws NumberFormatException if it is not a
        // number.
        int maxArticleSize = Integer.valueOf(UserSettingManager.getInstance(mActivity).getUserSettings().maxArticles);
        JsonDownloadParams params = new JsonDownloadParams(catId, null, 0, false).setBackgroundImageCaching(false)
                .setDisplayProgressBar(false).setFetchArticleSize(maxArticleSize).setProgressCallback(null);
        params.setMultiCatDownload(false).setBackgroundImageCaching(false);
        params.setFailureParams(null);
        params.setRefreshListener(updateCategoryListener);
        // Unlike the bulk path, this single-category refresh goes through the model layer and
        // passes the caller's listener straight into the download parameters.
        ModelFactory.getModelInstance(mActivity).downloadSaveJsonData(mActivity, null, params);
    }

    /**
     * Re-downloads every downloaded category that needs it and notifies the
     * listener once all of them have finished.
     */
    public void updateDownloadedIssues(IRefreshListener iRefreshListener) {

        Log.d(TAG, ">>>> updateDownloadedIssues() is called");
        if (PreferencesManager.instance(mActivity).getAllCatsDownloaded() != null) {
            mUpdatedCategoryIdList = getAllDownloadedCategories();

            // Drops categories that need no download; the i-- after remove keeps the next element
            // from being skipped when later entries shift down one place.
            for (int i = 0; i < mUpdatedCategoryIdList.size(); i++) {
                String id = mUpdatedCategoryIdList.get(i);
                JSONArray jcategories = JsonManager.getInstance(mActivity).getArticlesBasedOnCategoryId(id);

                if (!isCategoryJsonDownloadRequired(jcategories)) {
                    mUpdatedCategoryIdList.remove(i);
                    i--;
                }
            }

            // If every category was filtered out, the caller is told the refresh is complete
            // without any request being made.
            if (mUpdatedCategoryIdList != null && mUpdatedCategoryIdList.size() > 0) {

                IRefreshCategoryDownloadListener updateCategoryListener = getDownloadedCategoryListener(iRefreshListener);
                for (int i = 0; i < mUpdatedCategoryIdList.size(); i++) {
                    downloadCategory(mUpdatedCategoryIdList.get(i), updateCategoryListener);
                }

            } else {
                iRefreshListener.onDownloadComplete();
            }

        } else {
            iRefreshListener.onDownloadComplete();
        }
    }

    /**
     * Callbacks for the result of one category, used to count down the outstanding ids.
     */
    interface IRefreshCategoryDownloadListener {
        public void onDownloadComplete(String categoryId);

        public void onDownloadFailed(String categoryId);
    }

    public IRefreshCategoryDownloadListener getDownloadedCategoryListener(final IRefreshListener iRefreshListener) {

        return new IRefreshCategoryDownloadListener() {

            @Override
            public void onDownloadComplete(String categoryId) {
                Log.d(TAG, ">>> Issue download complete : " + categoryId);
                // Locks the shared list because results from several download tasks remove ids
                // from it.
                synchronized (mUpdatedCategoryIdList) {
                    mUpdatedCategoryIdList.remove(categoryId);
                    // Whichever result empties the list decides the outcome: with ids [a, b], a
                    // completing and then b failing reports onDownloadFailed to the caller.
                    if (mUpdatedCategoryIdList.size() == 0) {
                        iRefreshListener.onDownloadComplete();
                    }

                }
            }

            @Override
            public void onDownloadFailed(String categoryId) {
                Log.d(TAG, ">>> Issue download failed : " + categoryId);
                synchronized (mUpdatedCategoryIdList) {
                    mUpdatedCategoryIdList.remove(categoryId);

                    if (mUpdatedCategoryIdList.size() == 0) {
                        iRefreshListener.onDownloadFailed();
                    }

                }
            }
        };
    }

    private void downloadCategory(String categoryId, final IRefreshCategoryDownloadListener downloadListener) {

        String url = ConfigurationManager.getBaseAppUrl(mActivity)
                + mActivity.getString(R.string.refresh_cat_all_articles_url,
                UrlManager.getInstance(mActivity).getNetId(), categoryId);
        HttpTask.HttpRequest request = new HttpTask.HttpRequest();
        request.url = url;
        // Request id 0 and this method value are passed through to HttpTask unchanged.
        request.method = 1;

        HttpTask downloadTask = new HttpTask(0, getHttpCallback(categoryId, downloadListener),
                Utility.getUserAgent(mActivity), null, mActivity);
        HttpFailureParams failureParams = getJsonDownloadFailureParams(categoryId, downloadListener);
        downloadTask.setFailureParams(failureParams);
        downloadTask.executeOnExecutor(mExecutor, new HttpTask.HttpRequest[] { request });
    }

    public HttpTask.HttpCallback getHttpCallback(final String categoryId, final IRefreshCategoryDownloadListener downloadListener) {

        return new HttpTask.HttpCallback() {

            @Override
            public void callback(int id, HttpTask.HttpResponse response) {

                // The body is saved only when present, but completion is reported either way, so
                // an empty response still counts as done.
                if (response != null && response.response != null) {
                    FileManager.saveCategoryToIssuesFolder(categoryId, response.response, mActivity);
                }
                downloadListener.onDownloadComplete(categoryId);
            }
        };
    }

    private HttpFailureParams getJsonDownloadFailureParams(final String categoryId,
                                                           final IRefreshCategoryDownloadListener downloadListener) {

        HttpFailureParams params = new HttpFailureParams();
        boolean isCacheDataExist = FileManager.isCatCacheDataExist(mActivity);
        // Cancelling on a wait timeout is enabled only when cached category data already exists on
        // disk.
        params.setCancelOnWaitTimeout(isCacheDataExist);
        params.setWaitCallback(new HttpFailureParams.HttpFailureCallback() {

            @Override
            public void callback(HttpTask.HttpResponse paramHttpResponse, long paramLong) {
                downloadListener.onDownloadFailed(categoryId);
            }
        });
        // Both the wait and the retry failure paths report the category as failed, so each one
        // still empties the working list.
        params.setRetryCallback(new HttpFailureParams.HttpFailureCallback() {

            @Override
            public void callback(HttpTask.HttpResponse paramHttpResponse, long paramLong) {
                downloadListener.onDownloadFailed(categoryId);
            }
        });

        return params;
    }

    private boolean isCategoryJsonDownloadRequired(JSONArray jcategories) {

        // A null array, or a first element without an integer total_records, falls through to
        // true; for example 35 records needs a download, 12 does not.
        if (jcategories != null) {
            try {
                if (jcategories.getJSONObject(0) != null) {
                    int noOfArcticles = jcategories.getJSONObject(0).getInt("total_records");
                    if (noOfArcticles <= 20) {
                        return false;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public ArrayList getAllDownloadedCategories() {

        ArrayList listOfDownloadedCategories = new ArrayList();
        if (PreferencesManager.instance(mActivity).getAllCatsDownloaded() != null) {
            // A preference value "12,40" becomes the ids "12" and "40", kept in stored order.
            String[] ArrayIds = PreferencesManager.instance(mActivity).getAllCatsDownloaded().split(",");
            for (int i = 0; i < ArrayIds.length; i++) {
                listOfDownloadedCategories.add(ArrayIds[i]);
            }
        }
        return listOfDownloadedCategories;
    }
}
