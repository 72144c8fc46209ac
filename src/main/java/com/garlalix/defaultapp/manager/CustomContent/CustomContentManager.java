/*
 * Keeps a per-device cache of custom content entries in sync with a server, driven by requests
 * from a WebView page. Entries live in one JSONObject keyed by each entry's BITLY_ID value; it is
 * loaded from a file named by the MD5 hex of a per-device URL and rewritten whole after each
 * server change. Create and update first ask the page for its data through a JavaScript call, then
 * resume when setResult is called on the shared mTemplateCallBack field, and only then post to the
 * server. Delete and list read the cache directly. Each successful server reply updates the cache,
 * reports an analytics event and answers the page by running a named function on its oTmpl object.
 */
package com.garlalix.defaultapp.manager.CustomContent;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.androidquery.util.AQUtility;
import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.io.CustomContentHTMLJSONMerger;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Singleton: getInstance builds one instance and every caller shares its cache, cache URL and
 * pending template callback until destroy clears the static reference.
 */
public class CustomContentManager extends BaseManager {

    // request actions and response status key
    public static final String GET = "get";
    public static final String POST = "post";
    /**
     * A reply counts as successful only when this key is present and true; a missing key is
     * handled the same way as false.
     */
    public static final String SUCCESS = "success";

    //method parameters
    public static final String PARAM_ENTITY_ID="entityId";
    /**
     * The values under PARAM_DATA_PROVIDER and PARAM_EXTENDED_PARAMS name functions on the page's
     * oTmpl object, not data; templateCall turns each name into a JavaScript call.
     */
    public static final String PARAM_DATA_PROVIDER="dataProvider";
    public static final String PARAM_EXTENDED_PARAMS = "getExtendedParams";
    /**
     * getCustomContentList reads this value with Boolean.parseBoolean, so only "true", in any
     * letter case, forces a server download.
     */
    public static final String PARAM_REFRESH = "refresh";

    //method result parameters
    public static final String BITLY_ID="bitlyId";
    public static final String NAME="name";
    public static final String ID="id";
    private static final String ENTITY_TYPE = "entity_type";
    public static final String ENTITY_ID = "entity_id";
    public static final String PARENT_ID = "parent_id";
    public static final String OWN_BY = "ownBy";
    public static final String DATA = "data";
    public static final String ACTION = "action";
    public static final String OWNER_ID = "owner_id";
    public static final String MOD_DEV_ID = "modDevid";

    //custom content hashmap
    public static final String CUSTOM_CONTENT_MAP = "CUSTOM_CONTENT_MAP";

    /**
     * Stays set until destroy, so a later getInstance with a different activity still returns the
     * instance built for the first one.
     */
    private static CustomContentManager mInstance;

    /**
     * One slot shared by create, update and the extended-param step; each flow replaces it before
     * asking the page for data, so starting a second flow before the first one's setResult arrives
     * drops the first.
     */
    public TemplateCallBack mTemplateCallBack;

    private final String TAG= CustomContentManager.class.getSimpleName();

    /**
     * Held weakly so the singleton does not keep the activity reachable; every method reads it
     * through get() at the moment of use.
     */
    private WeakReference<Activity> mActivity;

    // data objects for all the content, each keyed by its unique bitly id
    private JSONObject mJsonData = new JSONObject();

    // data for custom content of articles
    private JSONArray mCustomContentData = new JSONArray();

    /**
     * Fixed per device at construction; its MD5 hex is the cache file name, so any change to how
     * it is built points the manager at a different file.
     */
    private final String mUrl;
    private final UrlManager mUrlManager;

    /**
     * The URL is the base app URL plus the custom_content resource formatted with the net id and
     * the device's uniqueId. The local cache is loaded at once, so the first getInstance already
     * returns the stored entries.
     */
    private CustomContentManager(Activity context) {
        mActivity = new WeakReference<>(context);
        mUrlManager = UrlManager.getInstance(mActivity.get());
        mUrl = ConfigurationManager.getBaseAppUrl(mActivity.get()) + mActivity.get().getString(R.string.custom_content, mUrlManager.getNetId(), GarlalixCruzActivity.uniqueId);
        loadLocalData();
    }

    /**
     * The context is used only when the instance is first created; later calls ignore it.
     */
    public static CustomContentManager getInstance(Activity context){
        if(mInstance==null){
            mInstance = new CustomContentManager(context);
        }
        return mInstance;
    }

    /**
     * After this, the next getInstance builds a fresh instance and reloads the cache from file.
     */
    public static void destroy() {
        mInstance = null;
    }

    /**
     * Replaces mJsonData only when the file exists and parses; on a read or parse failure the
     * exception is only logged and the previous map, an empty object on first load, stays in
     * place.
     */
    public void loadLocalData(){
        try {
            if(FileManager.isCustomContentAvailable(mActivity.get())) {
                mJsonData = new JSONObject(getFileData());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the file named by the MD5 hex of mUrl from the custom content directory.
     */
    public String getFileData() {
        String fileName = AQUtility.getMD5Hex(mUrl);
        File file = new File(FileManager.getCustomContentDirectory(mActivity.get()), fileName);
        String data = FileManager.getFileFromCache(file);
        return data;
    }

    /**
     * A null additionalDataJSON sends the request with no body; otherwise the text goes as a UTF-8
     * JSON body. The task runs on BaseApplication.MAIN_THREAD_EXECUTOR and hands its result to
     * httpCallback.
     */
    public void callCustomContentServerApi(String serverUrl, String additionalDataJSON, HttpTask.HttpCallback httpCallback, Handler mHandler) {
        HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest();
        httpRequest.url = serverUrl;
        httpRequest.method = 1;

        if (additionalDataJSON != null) {
            StringEntity stringEntity = null;
            try {
                // UTF-8 is a charset every Java runtime must support, so the catch below should
                // not be reached in practice.
                stringEntity = new StringEntity(additionalDataJSON, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            httpRequest.setEntity(stringEntity);
        }

        httpRequest.postHeader = new BasicHeader("Content-type", "application/json");

        Log.d(TAG, ">>> Request custom content url : " + serverUrl);
        HttpTask httpTask = new HttpTask(0, httpCallback, null, mHandler, mActivity.get());
        httpTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, httpRequest);
    }

    /**
     * Sequence: ask the page's data-provider function for its data, wait for setResult, check the
     * network, add ownership fields, optionally make a second page round trip for extended
     * attributes, post to the server, then cache the returned entry and answer the page.
     */
    public void createCustomContent(Bundle bundle, final Handler handler) {

        // The bundle must carry the parameter map under CUSTOM_CONTENT_MAP and the WebView under
        // "webview_type"; a missing map fails with a NullPointerException on the next line.
        final Map<String, String> map = (Map<String, String>) bundle.getSerializable(CUSTOM_CONTENT_MAP);
        final String extendedParam = map.get(PARAM_EXTENDED_PARAMS);
        final String entityId = map.get(PARAM_ENTITY_ID);
        final String callback = map.get("callback");
        final WebView webView = (WebView) bundle.getSerializable("webview_type");

        //setting callback function and setting its value on completion
        mTemplateCallBack = null;
        // Runs when the page answers the data-provider call; additionalData is the page's JSON
        // text, or null.
        mTemplateCallBack = new TemplateCallBack() {
            @Override
            public void setResult(String additionalData) {
                try {
                    // When offline, the page's callback is told success false before the alert
                    // appears, so the page never waits for a reply that will not come.
                    if(Utility.isNetworkAvailable(mActivity.get())) {
                        // The entity id goes into the custom_content_url resource together with
                        // the net id; update and delete fill the same resource with a bitly id
                        // instead.
                        String serverUrl = mActivity.get().getString(R.string.base_url) + mActivity.get().getString(R.string.custom_content_url, GarlalixCruzActivity.mNetID, entityId);
                        JSONObject jsonData  = getJsonDataWithAdditionalParam(additionalData);
                        HttpTask.HttpCallback httpCallback = getCreateHttpCallBack(entityId, callback, webView);
                        // Either posts at once or first fetches extended attributes, depending on
                        // whether the map named an extended-params function.
                        handleWithExtendedParam(serverUrl, jsonData, httpCallback, handler,callback,extendedParam, webView);
                    } else {
                        callCallback(false, entityId, callback, webView);
                        Utility.displayAlert(mActivity.get(),R.string.connection_error,R.string.connection_error_msg,R.string.ok,null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        String dataProviderMethodName = map.get(PARAM_DATA_PROVIDER);

        // An empty argument list makes, for a provider named getData, the script
        // oTmpl["getData"]().
        String url = templateCall(dataProviderMethodName, "");

        Utility.executejavaScript(url, webView, mActivity.get());

    }

    /**
     * Starts from the page's JSON when given and then overwrites action, ownBy and modDevid, so
     * values the page sent under those keys are replaced. Text that is not a JSON object throws
     * JSONException, which the caller in setResult only logs.
     */
    private JSONObject getJsonDataWithAdditionalParam(String additionalDataJSON) throws JSONException {
        JSONObject jsonData = new JSONObject();

        if (additionalDataJSON != null) {
            jsonData = new JSONObject(additionalDataJSON);
        }
        jsonData.put(ACTION, POST);
        jsonData.put(OWN_BY, getOwnerType());
        jsonData.put(MOD_DEV_ID, GarlalixCruzActivity.uniqueId);

        return jsonData;
    }

    /**
     * Only the first element of the reply's data array is cached. A reply with success false, or
     * with an empty data array, answers the page with nothing; a parse error answers it with
     * success false.
     */
    private HttpTask.HttpCallback getCreateHttpCallBack(final String entityId, final String callback, final WebView webView) {
        HttpTask.HttpCallback httpCallback = new HttpTask.HttpCallback() {
            @Override
            public void callback(int code, HttpTask.HttpResponse httpResponse) {
                if (httpResponse != null && httpResponse.response != null) {
                    try {
                        JSONObject responseJsonObject = new JSONObject(httpResponse.response);
                        if (responseJsonObject.has(SUCCESS) && responseJsonObject.getBoolean(SUCCESS)) {
                            JSONArray data = responseJsonObject.getJSONArray(DATA);
                            if (data.length() > 0) {
                                JSONObject customContentData = data.getJSONObject(0);
                                String bitlyId = customContentData.getString(BITLY_ID);
                                // Stored under the id the server returned, so the new entry can
                                // later be found by getCustomContentBasedOnBitlyld and deleted.
                                addCustomContentToCache(bitlyId, customContentData);
                                // The page's callback receives the whole server reply, not only
                                // the cached entry.
                                String url = templateCall(callback, responseJsonObject.toString());
                                Utility.executejavaScript(url, webView, mActivity.get());
                                reportCustomContentEvent(null,"GarlalixPresentationCreate",customContentData);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callCallback(false, entityId, callback, webView);
                    }
                }
            }
        };
        return httpCallback;
    }

    /**
     * Follows the createCustomContent flow, except that the map supplies a bitly id instead of an
     * entity id and no extended-attributes round trip is made.
     */
    public void updateCustomContent(Bundle bundle, final Handler handler) {

        final Map<String, String> map = (Map<String, String>) bundle.getSerializable(CUSTOM_CONTENT_MAP);
        final String extendedParam = map.get(PARAM_EXTENDED_PARAMS);
        final String bityId = map.get(BITLY_ID);
        final String callback = map.get("callback");
        final WebView webView = (WebView) bundle.getSerializable("webview_type");

        //setting callback function and setting its value on completion
        mTemplateCallBack = null;
        mTemplateCallBack = new TemplateCallBack() {
            @Override
            public void setResult(String additionalData) {
                try {
                    if(Utility.isNetworkAvailable(mActivity.get())) {
                        // The bitly id takes the place of the entity id in custom_content_url, so
                        // the server applies the change to that entry.
                        String serverUrl = mActivity.get().getString(R.string.base_url) + mActivity.get().getString(R.string.custom_content_url, GarlalixCruzActivity.mNetID, bityId);
                        JSONObject jsonObject = getJsonDataWithAdditionalParam(additionalData);
                        HttpTask.HttpCallback httpCallback = getUpdateHttpCallBack(bityId, callback, webView);
                        callCustomContentServerApi(serverUrl, jsonObject.toString(), httpCallback, handler);
                    } else {
                        callCallback(false, bityId, callback, webView);
                        Utility.displayAlert(mActivity.get(),R.string.connection_error,R.string.connection_error_msg,R.string.ok,null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        String dataProviderMethodName = map.get(PARAM_DATA_PROVIDER);

        String url = templateCall(dataProviderMethodName, "");

        Utility.executejavaScript(url, webView, mActivity.get());

    }

    /**
     * The reply's entry is cached under the bitlyId that was requested, whatever id the reply
     * itself carries.
     */
    private HttpTask.HttpCallback getUpdateHttpCallBack(final String bitlyId, final String callback, final WebView webView) {
        HttpTask.HttpCallback httpCallback = new HttpTask.HttpCallback() {
            @Override
            public void callback(int code, HttpTask.HttpResponse httpResponse) {
                if (httpResponse != null && httpResponse.response != null) {
                    try {
                        JSONObject responseJsonObject = new JSONObject(httpResponse.response);
                        if (responseJsonObject.has(SUCCESS) && responseJsonObject.getBoolean(SUCCESS)) {
                            JSONArray data = responseJsonObject.getJSONArray(DATA);
                            if (data.length() > 0) {
                                JSONObject jsonObject = data.getJSONObject(0);
                                updateCustomContentToCache(bitlyId, jsonObject);
                                String url = templateCall(callback, responseJsonObject.toString());
                                Utility.executejavaScript(url, webView, mActivity.get());
                                reportCustomContentEvent(null,"GarlalixPresentationEdit",jsonObject);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callCallback(false, bitlyId, callback, webView);
                    }
                }
            }
        };

        return httpCallback;
    }

    /**
     * Needs the cached entry because the owner id sent to the server comes from it; an unknown
     * bitly id is answered with success false without any request.
     */
    public void deleteCustomContent(Bundle bundle, Handler mHandler) {
        final Map<String, String> map = (Map<String, String>) bundle.getSerializable(CUSTOM_CONTENT_MAP);
        final String bitlyId = map.get(BITLY_ID);
        final String callback = map.get("callback");
        final WebView webView = (WebView) bundle.getSerializable("webview_type");
        if (getCustomContentBasedOnBitlyld(bitlyId) == null) {
            callCallback(false, bitlyId, callback, webView);
        } else if(Utility.isNetworkAvailable(mActivity.get())) {
            deleteCustomContentServerCall(mHandler, bitlyId, getDeleteCustomContentServerHttpCallback(bitlyId, callback, webView));
        } else {
            callCallback(false, bitlyId, callback, webView);
            Utility.displayAlert(mActivity.get(),R.string.connection_error,R.string.connection_error_msg,R.string.ok,null);
        }
    }

    /**
     * For a cached owner_id of 42, the URL ends in ?owner_id=42 and the same value is also sent as
     * a JSON body. A cached entry without owner_id throws JSONException, which is logged, and then
     * no request is sent. This request runs on AsyncTask.THREAD_POOL_EXECUTOR, unlike the others
     * here.
     */
    private void deleteCustomContentServerCall(Handler mHandler, String bitlyId, HttpTask.HttpCallback httpCallback) {
        try {
            String serverUrl = mActivity.get().getString(R.string.base_url) + mActivity.get().getString(R.string.custom_content_url, GarlalixCruzActivity.mNetID, bitlyId) + "?" + OWNER_ID + "=" + getCustomContentBasedOnBitlyld(bitlyId).getString(OWNER_ID);


            HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest();
            httpRequest.url = serverUrl;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(OWNER_ID, getCustomContentBasedOnBitlyld(bitlyId).getString(OWNER_ID));

            if (jsonObject != null) {
                StringEntity stringEntity = null;
                try {
                    stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                httpRequest.setEntity(stringEntity);
            }
            httpRequest.method = 3;

            Log.d(TAG,"request custom content deletion "+serverUrl);

            HttpTask httpTask = new HttpTask(0, httpCallback, null, mHandler, mActivity.get());
            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The cached entry is read before it is removed so the analytics event can still report its
     * fields. If the entry is no longer cached, getJSONObject throws and the page gets success
     * false.
     */
    private HttpTask.HttpCallback getDeleteCustomContentServerHttpCallback(final String bitlyId, final String callback, final WebView webView) {
        HttpTask.HttpCallback httpCallback = new HttpTask.HttpCallback() {
            @Override
            public void callback(int code, HttpTask.HttpResponse httpResponse) {
                if (httpResponse != null && httpResponse.response != null) {
                    try {
                        JSONObject removedCustomContentJsonData = mJsonData.getJSONObject(bitlyId);
                        JSONObject responseJsonObject = new JSONObject(httpResponse.response);
                        if (responseJsonObject.has(SUCCESS) && responseJsonObject.getBoolean(SUCCESS)) {
                            deleteCustomContentFromCache(bitlyId);
                            // On success the page receives the deleted bitly id as "tag" together
                            // with success true.
                            callCallback(true, bitlyId, callback, webView);
                            reportCustomContentEvent(null,"GarlalixPresentationDelete",removedCustomContentJsonData);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callCallback(false, bitlyId, callback, webView);
                    }
                }
            }
        };

        return httpCallback;
    }

    /**
     * The file is rewritten even when the key was already absent.
     */
    private void deleteCustomContentFromCache(String bitlyId) {
        if (mJsonData.has(bitlyId)) {
            mJsonData.remove(bitlyId);
        }
        FileManager.cacheCustomContentFile(mUrl, mJsonData.toString(), mActivity.get());
    }

    /**
     * With refresh on, the reply goes to the page from the server; without it, the reply is built
     * from the local cache. Either way the page receives a JSON array, which is empty when nothing
     * matches.
     */
    public void getCustomContentList(Bundle bundle, final Handler handler) {
        final Map<String, String> map = (Map<String, String>) bundle.getSerializable(CUSTOM_CONTENT_MAP);
        final String entityId = map.get(PARAM_ENTITY_ID);
        final String callback = map.get("callback");
        final WebView webView = (WebView) bundle.getSerializable("webview_type");
        boolean refresh = map.containsKey(PARAM_REFRESH) ? Boolean.parseBoolean(map.get(PARAM_REFRESH).toString()) : false;
        if(refresh) {
            // The entity id is passed in the bitlyId slot: a non-null id selects the per-entity
            // download and null selects the full download that also replaces the cache.
            downloadCustomContentData(entityId,true,callback,webView,null);
        } else {
            JSONArray currentCustomContentArray = new JSONArray();
            JSONObject jsonObject = null;
            try {
                // Keeps entries whose entity_id equals entityId; entries without that field are
                // skipped. A null entityId keeps every cached entry.
                if (mJsonData != null && mJsonData.length() != 0) {
                    for (int i = 0; i < mJsonData.names().length(); i++) {
                        String key = mJsonData.names().get(i).toString();
                        jsonObject = mJsonData.getJSONObject(key);
                        if (entityId != null) {
                            if (jsonObject.has(ENTITY_ID) && jsonObject.getString(ENTITY_ID).equals(entityId)) {
                                currentCustomContentArray.put(jsonObject);
                            }
                        } else {
                            currentCustomContentArray.put(jsonObject);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callCallback(currentCustomContentArray, callback, webView);
        }
    }

    /**
     * Linear scan of the cache keys; returns null when the id is absent or the cache is empty. The
     * length check comes first because names() is not used on an empty object here.
     */
    public JSONObject getCustomContentBasedOnBitlyld(String bitlyId) {
        JSONObject jsonObject = null;
        try {
            if (mJsonData != null && mJsonData.length() > 0) {
                for (int i = 0; i < mJsonData.names().length(); i++) {
                    String mKey = mJsonData.names().get(i).toString();
                    if (mKey.equals(bitlyId)) {
                        return mJsonData.getJSONObject(bitlyId);
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * A non-null extendedParam is the name of a page function to call before posting; a null one
     * sends the body as it is.
     */
    private void handleWithExtendedParam(final String url, final JSONObject jsonObject, final HttpTask.HttpCallback httpCallback, final Handler handler, final String callback, final String extendedParam, final WebView webView) {
        if (extendedParam != null) {
            handleExtendedParam(url, jsonObject, httpCallback, handler, callback, extendedParam, webView);
        } else {
            callCustomContentServerApi(url, jsonObject.toString(), httpCallback, handler);
        }

    }

    /**
     * Called from inside the first setResult, this replaces mTemplateCallBack again so that the
     * page's next answer carries the extended attributes and not the content data.
     */
    private void handleExtendedParam(final String url, final JSONObject jsonObject,final HttpTask.HttpCallback httpCallback, final Handler handler,final String callback, final String extendedParamMethodName, final WebView webView) {

        //setting callback function and setting its value on completion
        mTemplateCallBack = null;
        mTemplateCallBack = new TemplateCallBack() {
            @Override
            public void setResult(String extendedAttributes) {

                String articlesWithExtendedParam = getDataWithExtendedParam(extendedAttributes, jsonObject);
                callCustomContentServerApi(url, articlesWithExtendedParam, httpCallback, handler);
            }
        };

        String js = templateCall(extendedParamMethodName, "");

        Utility.executejavaScript(js, webView, mActivity.get());
    }


    /**
     * With extendedParams {"a":1} and articles {"name":"x"}, the result is an object holding
     * extended_attributes {"a":1} and customize_content {"name":"x"}. When extendedParams is not
     * valid JSON, the exception is only logged and the result is an empty object, because the
     * first put fails. A null extendedParams returns the articles unchanged.
     */
    public String getDataWithExtendedParam(String extendedParams, JSONObject articles) {
        String finalStringData;

        if (extendedParams != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("extended_attributes", new JSONObject(extendedParams));
                jsonObject.put("customize_content", articles);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            finalStringData = jsonObject.toString();
        } else {
            finalStringData = articles.toString();
        }

        return finalStringData;
    }

    /**
     * put replaces any entry with the same key, then the whole map is written to the file for
     * mUrl.
     */
    public void addCustomContentToCache(String key, JSONObject jsonObject) {
        try {
            mJsonData.put(key, jsonObject);
            FileManager.cacheCustomContentFile(mUrl, mJsonData.toString(), mActivity.get());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same end state as addCustomContentToCache, since put already replaces an existing key.
     */
    private void updateCustomContentToCache(String key, JSONObject jsonObject) {

        if (mJsonData.has(key)) {
            mJsonData.remove(key);
        }
        addCustomContentToCache(key, jsonObject);

    }

    /**
     * Returns the live cache object, not a copy; setData swaps it in without writing to file.
     */
    public JSONObject getData() {
        return mJsonData;
    }

    public void setData(JSONObject data) {
        this.mJsonData = data;
    }

    /**
     * Full download that replaces the cache and reports only to the listener, with no page update.
     */
    public void downloadCustomContentData(CustomContentHTMLJSONMerger.DownloadCustomContentListener listener) {
        downloadCustomContentData(null,false,null,null,listener);
    }

    /**
     * A null id downloads everything and replaces the cache; otherwise only matching entries are
     * fetched and passed to the page without touching the cache, and the listener is not used in
     * that case.
     */
    public void downloadCustomContentData(String bitlyId, final boolean isUpdateWebView, final String callback, final WebView webView, CustomContentHTMLJSONMerger.DownloadCustomContentListener listener) {

        if (bitlyId == null) {
            downloadAllCustomContentData(isUpdateWebView,callback,webView,listener);
        } else {
            HttpTask.HttpCallback httpCallback = getArticleCustomContentDownloadCallback(callback,webView,listener);
            downloadCustomContentBasedOnEntityId(bitlyId, httpCallback);
        }
    }

    /**
     * The request carries the same GET-action body as the per-entity download; no handler is given
     * to the task.
     */
    private void downloadAllCustomContentData(final boolean isUpdateWebView, final String callback, final WebView webView, final CustomContentHTMLJSONMerger.DownloadCustomContentListener listener) {
        String serverUrl = mActivity.get().getString(R.string.base_url) + mActivity.get().getString(R.string.get_all_custom_content_url, GarlalixCruzActivity.mNetID);

        HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest();
        httpRequest.url = serverUrl;

        httpRequest.method = 1;
        StringEntity stringEntity = getAdditionalPostParams();
        httpRequest.setEntity(stringEntity);

        HttpTask.HttpCallback httpCallback = getAllCustomContentCallBack(isUpdateWebView, callback, webView, listener);

        HttpTask httpTask = new HttpTask(0, httpCallback, null, null, mActivity.get());
        httpTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, httpRequest);
    }

    /**
     * The id is formatted into the get_article_based_custom_content_url resource together with the
     * net id; getCustomContentList reaches this path with an entity id.
     */
    public void downloadCustomContentBasedOnEntityId(String bitlyId, HttpTask.HttpCallback httpCallback) {
        String serverUrl = mActivity.get().getString(R.string.base_url) + mActivity.get().getString(R.string.get_article_based_custom_content_url, GarlalixCruzActivity.mNetID, bitlyId);

        HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest();
        httpRequest.url = serverUrl;

        httpRequest.method = 1;

        StringEntity stringEntity = getAdditionalPostParams();

        httpRequest.setEntity(stringEntity);

        HttpTask httpTask = new HttpTask(0, httpCallback, null, null, mActivity.get());
        httpTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, httpRequest);
    }

    /**
     * Any missing reply or parse error reports onDownloadFailed; otherwise onDownloadComplete
     * runs, even when the server returned success false.
     */
    private HttpTask.HttpCallback getAllCustomContentCallBack(final boolean isUpdateWebView, final String callback, final WebView webView, final CustomContentHTMLJSONMerger.DownloadCustomContentListener listener) {
        HttpTask.HttpCallback httpCallback = new HttpTask.HttpCallback() {
            @Override
            public void callback(int code, HttpTask.HttpResponse httpResponse) {
                if (httpResponse == null || httpResponse.response == null) {
                    if(listener != null) {
                        listener.onDownloadFailed();
                    }
                    return;
                }
                JSONObject data = new JSONObject();
                JSONArray currentCustomContentArray = new JSONArray();

                try {
                    JSONObject responseJsonObject = new JSONObject(httpResponse.response);
                    if (responseJsonObject.has(SUCCESS) && responseJsonObject.getBoolean(SUCCESS)) {
                        JSONArray customediContent = responseJsonObject.getJSONArray(DATA);
                        if (customediContent != null && customediContent.length() > 0) {
                            for (int i = 0; i < customediContent.length(); i++) {
                                JSONObject jsonObject = customediContent.getJSONObject(i);
                                String bitlyId = jsonObject.getString(BITLY_ID);
                                // If two entries share a bitly id, the one later in the array
                                // wins.
                                data.put(bitlyId, jsonObject);
                            }
                            currentCustomContentArray=customediContent;
                        }
                        // Assigned only after the loop finishes, so a parse error partway through
                        // leaves the old cache untouched. A successful reply with an empty data
                        // array clears the cache and the file.
                        mJsonData = data;

                        FileManager.cacheCustomContentFile(mUrl, mJsonData.toString(), mActivity.get());
                    }

                    // The page gets an empty array when the reply's success flag was not true.
                    if (isUpdateWebView) {
                        callCallback(currentCustomContentArray, callback, webView);
                    }

                    if(listener != null) {
                        listener.onDownloadComplete();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if(listener != null) {
                        listener.onDownloadFailed();
                    }
                }
            }
        };
        return httpCallback;
    }

    /**
     * Read-only path: the reply's entries go straight to the page and the cache is not changed. A
     * missing reply is ignored without answering the page.
     */
    private HttpTask.HttpCallback getArticleCustomContentDownloadCallback(final String callback,final WebView webView, final CustomContentHTMLJSONMerger.DownloadCustomContentListener listener) {
        HttpTask.HttpCallback httpCallback = new HttpTask.HttpCallback() {
            @Override
            public void callback(int code, HttpTask.HttpResponse httpResponse) {
                if (httpResponse == null || httpResponse.response == null) {
                    return;
                }
                JSONArray currentCustomContentArray = new JSONArray();

                try {
                    JSONObject responseJsonObject = new JSONObject(httpResponse.response);
                    if (responseJsonObject.has(SUCCESS) && responseJsonObject.getBoolean(SUCCESS)) {
                        JSONArray customediContent = responseJsonObject.getJSONArray(DATA);
                        if (customediContent != null && customediContent.length() > 0) {
                            currentCustomContentArray = customediContent;
                        }
                    }

                    callCallback(currentCustomContentArray, callback, webView);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        return httpCallback;
    }

    /**
     * The body holds action get, the user id as owner_id and the device's uniqueId; on any
     * exception it returns null and the request is sent with that null entity.
     */
    private StringEntity getAdditionalPostParams() {
        StringEntity stringEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(ACTION, GET);
            jsonObject.put(OWNER_ID, Utility.getUserId(mActivity.get()));
            jsonObject.put(MOD_DEV_ID, GarlalixCruzActivity.uniqueId);

            stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stringEntity;
    }

    /**
     * Holds an article array that is separate from the keyed cache; nothing in this class writes
     * it to file.
     */
    public void setCustomContentArticleData(JSONArray customContentArticleArray) {
        mCustomContentData = customContentArticleArray;
    }

    public JSONArray getCustomContentArticleData() {
        return mCustomContentData;
    }

    /**
     * Implemented inline by each flow and stored in mTemplateCallBack; setResult receives the
     * page's answer as JSON text.
     */
    public interface TemplateCallBack {
        void setResult(String result);
    }

    /**
     * Copies only the fields present in the entry into the analytics map, so absent fields are
     * omitted, not sent empty. Every call here passes a null operation, which leaves that key out.
     */
    private void reportCustomContentEvent(String operation,String event,JSONObject jsonObject) {
        try {
            Map<String, String> map = new HashMap<>();
            if(operation != null) {
                map.put("GarlalixEventOperation",operation);
            }

            if (jsonObject.has(BITLY_ID)) {
                map.put("GarlalixEventBitlyID", jsonObject.getString(BITLY_ID));
            }
            if (jsonObject.has(ID)) {
                map.put("GarlalixEventPresentationId", jsonObject.getString(ID));
            }

            if (jsonObject.has(NAME)) {
                map.put("GarlalixEventPresentationTitle", jsonObject.getString(NAME));
            }

            if(jsonObject.has(ENTITY_TYPE)) {
                map.put("GarlalixEventEntityType",jsonObject.getString(ENTITY_TYPE));
            }

            if (jsonObject.has(ENTITY_ID)) {
                map.put("GarlalixEventArticleId",jsonObject.getString(ENTITY_ID));
            }

            if(jsonObject.has(PARENT_ID)) {
                map.put("GarlalixEventCategoryId", jsonObject.getString(PARENT_ID));
            }

            AnalyticsFactory.getAnalyticsInstance().reportCustomContentEvent(event, map);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * For status true and name abc, the page function receives an object with tag abc and success
     * true; on failure the tag is omitted and only success false is sent.
     */
    private void callCallback(boolean status,String customContentName,final String callback, final WebView webView) {
        try {
            JSONObject resultJsonObject = new JSONObject();
            if (status) {
                resultJsonObject.put("tag", customContentName);
            }

            resultJsonObject.put("success", status);
            String url = templateCall(callback, resultJsonObject.toString());
            Utility.executejavaScript(url, webView,mActivity.get());

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the array as the function's single argument; an empty array produces
     * oTmpl["name"]([]).
     */
    private void callCallback(JSONArray customContentArray,final String callback, final WebView webView) {
        String url = templateCall(callback, customContentArray.toString());
        Utility.executejavaScript(url, webView, mActivity.get());
    }

    /**
     * Returns "1" when a user id is stored and "0" otherwise; getJsonDataWithAdditionalParam sends
     * it as ownBy.
     */
    private String getOwnerType() {
        return !TextUtils.isEmpty(Utility.getUserId(mActivity.get())) ? "1" : "0";
    }

    /**
     * JSONObject.quote escapes the name so quotes in it cannot break the script, while args is
     * inserted as it is and must already be valid JavaScript, such as JSON text or an empty
     * string.
     */
    private static String templateCall(String methodName, String args) {
        return "oTmpl[" + JSONObject.quote(methodName) + "](" + args + ")";
    }

}
