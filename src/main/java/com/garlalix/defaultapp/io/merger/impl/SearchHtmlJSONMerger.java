/*
 * Builds the search results page by merging the search template with a JSON search response and
 * hands the result to a merge listener as a single WebviewDto. prepareSearchPage resets state,
 * loads the search template and rewrites the URL to its ajax form. It then either fetches JSON
 * through HttpTask, whose callback starts MergerTask, or starts MergerTask directly with no
 * response. MergerTask parses the response and calls getWebviewDto, which merges the template,
 * injects query parameters and analytics, then reports the list via onMergeFinished. All state
 * lives in one lazily created instance reused across searches until clear() drops it.
 */
package com.garlalix.defaultapp.io.merger.impl;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;

/**
 * Search HTML & JSON merger.
 */
public class SearchHtmlJSONMerger extends BaseManager
{
    /**
     * Created by the first getInstance call; the activity passed on later calls is ignored until
     * clear() resets this.
     */
    private static SearchHtmlJSONMerger instance = null;
    private URL mUrl;
    private Template mSearchTemplate;
    private MergerManager.MergeListener mMergeListener;
    private DownloadManager mDownloadManager;
    private  ArrayList<WebviewDto> mWebviewDtos = new  ArrayList<WebviewDto>();
    private JSONArray mJsonArray;
    private String mLastSearchUrl;
    private String mLastSearchResponse;
    /**
     * Held weakly so the merger does not keep a finished activity alive; get() can therefore
     * return null.
     */
    private WeakReference<Activity> mActivity;

    public SearchHtmlJSONMerger(Activity activity) 
    {
    	mActivity = new WeakReference<Activity>(activity);
    }

    public static SearchHtmlJSONMerger getInstance(Activity activity) 
    {
        if (instance == null) 
        {
            instance = new SearchHtmlJSONMerger(activity);
        }
        return instance;
    }

    public JSONArray getData() {
        // Callers never receive null, only an empty array before any parse.
        return (mJsonArray == null) ? new JSONArray() : mJsonArray;
    }

    public void clear() {
        mWebviewDtos.clear();
        // Dropping the singleton lets the next getInstance build a fresh merger bound to the
        // current activity.
        instance = null;
    }

    /**
     * Fetches the search data if needed, merges it in a background task and notifies the listener on completion.
     *
     * @param listener
     * @param url
     * @param handler
     */
    public void prepareSearchPage(MergerManager.MergeListener listener, String url, Handler handler) {
        mWebviewDtos.clear();
        this.mMergeListener = listener;
        this.mLastSearchUrl = url;
        // Defaults to an empty JSON array so the template is still merged when fetching is
        // disabled or the request fails.
        mLastSearchResponse = "[]";
        this.mJsonArray = new JSONArray();
        TemplateManager templateManager = TemplateManager.getInstance(mActivity.get());
        mSearchTemplate = templateManager.getSearchTemplate();
        // With an empty URL nothing runs and the listener is never notified.
        if (!TextUtils.isEmpty(mLastSearchUrl)) {
            try {
                mUrl = new URL(mLastSearchUrl.replace("search/", "ajax/search/"));
                // The template's fetchJson flag decides whether the ajax endpoint is called at
                // all.
                if (mSearchTemplate.sectionSetting.fetchJson) {
                    callSearchApi(mUrl.toString(), getSearchResultCallback());
                } else {
                    callMergeTask(null);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Calls merger task to do the merger in the background thread
     *
     * @param jsonResp
     */
    private void callMergeTask(String jsonResp) {
        MergerTask mergerTask = new MergerTask();
        // Both this task and the HTTP task run on BaseApplication.MAIN_THREAD_EXECUTOR.
        mergerTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, jsonResp);

    }

    /**
     * Async task to call the search url in the background thread.
     *
     * @param url
     * @param httpCallback
     */
    public void callSearchApi(String url, HttpTask.HttpCallback httpCallback){
        HttpTask.HttpRequest request = new HttpTask.HttpRequest();
        request.url = url;
        request.method = 0;
        HttpTask httpTask = new HttpTask(0, httpCallback, null, null , mActivity.get());
        httpTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, request);
    }

    public HttpTask.HttpCallback getSearchResultCallback(){
        return new HttpTask.HttpCallback() {
            @Override
            public void callback(int i, HttpTask.HttpResponse httpResponse) {
                // A missing response still triggers a merge with null, so the listener is always
                // reached once the request calls back.
                if (httpResponse != null && httpResponse.response != null) {
                    callMergeTask(httpResponse.response);
                } else {
                    callMergeTask(null);
                }
            }
        };
    }  

  /**
  * Async task to merge the search template with json in the background thread.
  *
  */
    class MergerTask extends AsyncTask<String, Void, Void> {
        /**
         * Params contains single value, the search JSON response or null.
         */

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // Null keeps the "[]" defaults set in prepareSearchPage.
                if (strings[0] != null) {
                    mLastSearchResponse = strings[0];
                    // If parsing fails, mLastSearchResponse already holds the bad text, mJsonArray
                    // stays empty and no dto is added, so the listener receives an empty list.
                    mJsonArray = new JSONArray(mLastSearchResponse);
                }
               WebviewDto webviewDto = getWebviewDto(mUrl, mSearchTemplate);
               mWebviewDtos.add(webviewDto);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Called whether or not the merge succeeded; listeners must handle an empty list.
            mMergeListener.onMergeFinished(7, mWebviewDtos);
        }
    }

    /**
     * Returns the live list, which the next prepareSearchPage or clear empties.
     */
    public ArrayList<WebviewDto> getMergedTemplate() {
        return mWebviewDtos;
    }
    
    /**
     * Merges the JSON with the HTML data according to the Template Data.
     *
     * @return WebviewDto holding the merged HTML
     */

    private WebviewDto getWebviewDto(URL url, Template template) throws UnsupportedEncodingException {
        WebviewDto webviewDto = new WebviewDto();
        TemplateManager templateManager = TemplateManager.getInstance(mActivity.get());
        String result = templateManager.getMergedData(template, mLastSearchResponse);
       
        //set OIP json params
         Map<String, String> queryParams = Utility.parseUrl(url.getQuery());
         // The search term is the last path segment, e.g. "/ajax/search/shoes" gives "shoes",
         // stored alongside the parsed query parameters.
         String[] url_segments = url.getPath().split("/");
         queryParams.put("searchterm", url_segments[url_segments.length -1]);
         Gson gson = new Gson();
         String json = gson.toJson(queryParams);
         // The parameters are serialized to JSON with Gson and injected into the merged HTML.
         result = templateManager.setOIPParams(json, result);
       
        webviewDto.mergedTemplateData = result;
        webviewDto.jsonData = mLastSearchResponse;
        webviewDto.jsonArray = mJsonArray;
        webviewDto.url = mLastSearchUrl;
        webviewDto.templateName = template.name;
        webviewDto.templateType = template.type;
        // Must follow setting templateName, since the analytics step reads it.
        addSearchAnalyticsInfo(webviewDto, mLastSearchUrl);
        return webviewDto;
    }
    
    protected void addSearchAnalyticsInfo(WebviewDto webviewDto, String url)
    {
		 webviewDto.analyticsInfo.setParam("GarlalixSearchTerm", FilenameUtils.getName(url));
		 webviewDto.analyticsInfo.setType("GarlalixSearchDisplay");
		 // The template name is recorded only when one is set.
		 if (!TextUtils.isEmpty(webviewDto.templateName)) {
	            webviewDto.analyticsInfo.setParam("GarlalixEventTemplateName", webviewDto.templateName);
	        }
    }
}
