/*
 * Fetches ad JSON from the server, caches it on disk and publishes it in the static sAdJson,
 * telling the caller through handler messages. downloadGarlalixAdsData starts an HttpTask whose
 * reply reaches callback, which parses and saves the body on a background thread and then posts a
 * downloaded or refresh message; restoreFromCache loads the saved file instead. The request URL is
 * rebuilt in three places and serves as the cache key, so all three builds must stay identical for
 * a saved file to be found again.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Utility;

import java.lang.ref.WeakReference;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class GarlalixAdsManager extends BaseManager implements HttpTask.HttpCallback {

    /**
     * Request code passed to HttpTask for the ad download.
     */
    public static final int MSG_GARLALIX_ADS = 6004;

    /**
     * Posted after ads are downloaded or restored from cache, and when offline after the first
     * launch.
     */
    public static final int MSG_GARLALIX_ADS_DOWNLOADED = 6005;

    /**
     * Posted instead of the downloaded message when the download was started with isRefresh true.
     */
    public static final int MSG_GARLALIX_ADS_REFRESH = 6006;

    private Handler mHandler;

    /**
     * Shared by all instances, and reset to an empty object at the start of each parse in
     * callback.
     */
    public static JSONObject sAdJson;

    /**
     * Set per download call and read later in callback, so a second call made before the reply
     * arrives decides which message the first reply posts.
     */
    private boolean mIsRefresh;

    private WeakReference<Activity> mActivity;

    private UrlManager mUrlManager;

    public GarlalixAdsManager(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
        mUrlManager = UrlManager.getInstance(mActivity.get());
    }

    public void downloadGarlalixAdsData(Handler handler, boolean isRefresh) {
        mIsRefresh = isRefresh;
        mHandler = handler;
        if (Utility.isNetworkAvailable(mActivity.get())) {
            if (mActivity != null && mActivity.get() != null) {
                HttpTask.HttpRequest adRequest = constructAdRequest();
                HttpTask adTask = new HttpTask(MSG_GARLALIX_ADS, this,
                        Utility.getUserAgent(mActivity.get()), mHandler, mActivity.get());
                adTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adRequest);
                mAsyncTasks.add(adTask);
            }
        } else {
            // Offline, the downloaded message is posted right away, except on first launch, when
            // the handler gets nothing from this call.
            if (!PreferencesManager.instance(mActivity.get()).isFirstLaunch()) {
                mHandler.sendEmptyMessage(MSG_GARLALIX_ADS_DOWNLOADED);
            }
        }
    }

    private HttpTask.HttpRequest constructAdRequest() {
        HttpTask.HttpRequest request = new HttpTask.HttpRequest();
        // Phones get the smart-phone query parameter appended; tablets use the bare ads URL with
        // the net id filled in.
        if (!BaseActivity.IS_TABLET) {
            request.url = ConfigurationManager.getBaseAppUrl(mActivity.get())
                    + mActivity.get().getString(R.string.garlalix_ads_url, mUrlManager.getNetId())
                    + mActivity.get().getString(R.string.smart_phone_query_param);
        } else {
            request.url = ConfigurationManager.getBaseAppUrl(mActivity.get())
                    + mActivity.get().getString(R.string.garlalix_ads_url, mUrlManager.getNetId());
        }
        return request;
    }

    @Override
    public void callback(int requestCode, HttpTask.HttpResponse response) {
        // A null response or body ends here without any message to the handler.
        if (response != null && response.response != null) {
            if (mActivity != null && mActivity.get() != null) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Cleared first, so a body that is not valid JSON leaves it empty. The
                            // parse inside the save call then throws before anything is written,
                            // yet onPostExecute still posts its message.
                            sAdJson = new JSONObject();
                            String url;
                            if (!BaseActivity.IS_TABLET) {
                                url = ConfigurationManager.getBaseAppUrl(mActivity.get())
                                        + mActivity.get().getString(R.string.garlalix_ads_url,
                                                mUrlManager.getNetId())
                                        + mActivity.get().getString(R.string.smart_phone_query_param);
                            } else {
                                url = ConfigurationManager.getBaseAppUrl(mActivity.get())
                                        + mActivity.get().getString(R.string.garlalix_ads_url,
                                                mUrlManager.getNetId());
                            }
                            // Saved in the ads directory under the MD5 hex of the request URL.
                            FileManager.saveJsonFile(FileManager
                                    .getGarlalixAdsDirectory(mActivity.get()), AQUtility
                                    .getMD5Hex(url), new JSONObject(response.response));
                            sAdJson = new JSONObject(response.response);
                        } catch (JSONException e) {

                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        if (!mIsRefresh) {
                            mHandler.sendEmptyMessage(MSG_GARLALIX_ADS_DOWNLOADED);
                        } else {
                            mHandler.sendEmptyMessage(MSG_GARLALIX_ADS_REFRESH);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Leaves sAdJson unchanged when no data is cached or the data fails to parse, and posts the
     * downloaded message in every case.
     */
    public void restoreFromCache(Handler handler) {
        String jsonData = getGarlalixAdsData();
        try {
            if (!TextUtils.isEmpty(jsonData)) {
                sAdJson = new JSONObject(jsonData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(MSG_GARLALIX_ADS_DOWNLOADED);
    }

    public String getGarlalixAdsData() {
        String url;
        if (!BaseActivity.IS_TABLET) {
            url = ConfigurationManager.getBaseAppUrl(mActivity.get())
                    + mActivity.get().getString(R.string.garlalix_ads_url, mUrlManager.getNetId())
                    + mActivity.get().getString(R.string.smart_phone_query_param);
        } else {
            url = ConfigurationManager.getBaseAppUrl(mActivity.get())
                    + mActivity.get().getString(R.string.garlalix_ads_url, mUrlManager.getNetId());
        }
        // Looks up the cached file by the same URL that callback used to name the saved file.
        return FileManager.getGarlalixAdsFile(url, mActivity.get());
    }
}
