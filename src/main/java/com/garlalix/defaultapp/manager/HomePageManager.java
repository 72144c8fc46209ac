/*
 * Turns a server reply into the home page URL, stores it in preferences and posts it, parsed into
 * a bundle, to a handler. Only one instance exists at a time: getInstance creates it on the first
 * call, and cleanup drops it so the next getInstance builds a new one. Parsing runs on a
 * background thread, while storing and messaging happen in onPostExecute. restoreFromCache posts
 * the stored URL with the same success message.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.lang.ref.WeakReference;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * HomePage Manager class handling getting homepage Url and caching them.
 */
public class HomePageManager extends BaseManager {

    /**
     * Download request id's
     */
    public static final int HOME_PAGE_URL_DOWNLOAD_REQUEST_ID = 300;

    /**
     * Posted with the parsed URL bundle after a download or a cache restore.
     */
    public static final int MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS = 301;

    public static final int MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS_REFRESH = 302;

    private static HomePageManager sHomePageManager;

    private Handler mHandler;

    /**
     * JSON key read for the URL; a reply like {"home":"x"} yields x.
     */
    protected static final String HOME = "home";

    private boolean mIsUrlDownloaded;

    private WeakReference<Activity> mActivity;

    private UrlManager mUrlManager;

    /**
     * @return the mIsUrlDownloaded
     */
    public boolean isHomePageUrlDownloaded() {
        return mIsUrlDownloaded;
    }

    /**
     * @param sucess the mIsUrlDownloaded to set
     */
    public void setHomePageUrlDownloaded(boolean sucess) {
        mIsUrlDownloaded = sucess;
    }

    /**
     * @return the shared instance, created on first use
     */
    public static HomePageManager getInstance(Activity activity) {
        // Only the first caller's activity is kept; later activities are ignored until cleanup
        // clears the instance.
        if (sHomePageManager == null) {
            sHomePageManager = new HomePageManager(activity);
        }
        return sHomePageManager;
    }

    /**
     * Constructor
     */
    private HomePageManager(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
        mUrlManager = UrlManager.getInstance(mActivity.get());
    }

    /**
     * @param response JSON holding the home page url
     * @param isRefresh whether the refresh message is sent
     */
    private void handleResponse(final String response, final boolean isRefresh) {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                String url = null;
                try {
                    // Invalid JSON or a missing home key leaves url null, and that null still goes
                    // through onPostExecute.
                    JSONObject json = new JSONObject(params[0]);

                    if (json.has(HOME)) {
                        url = json.getString(HOME);
                        Log.d("HOMEURL", "url : " + url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return url;
            }

            @Override
            protected void onPostExecute(String result) {
                // Preferences change only while the activity is alive and the URL is non-empty;
                // the URL is then stored both as the current and the original home URL.
                if (!Utility.isActivityRecycled(mActivity) && !TextUtils.isEmpty(result)) {
                    PreferencesManager.instance(mActivity.get()).setHomePageUrl(result);
                    PreferencesManager.instance(mActivity.get()).setOriginalHomeurl(result);
                }
                // Runs even for a null or empty result, and the unparsed value is added under
                // url_from_webviewHelper.
                Bundle data = Utility.parseUrl(mActivity.get(), result);
                data.putString("url_from_webviewHelper", result);
                // Either branch marks the URL as downloaded before sending; they differ only in
                // the message id.
                if (!isRefresh) {
                    Message msg = new Message();
                    msg.what = MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS;
                    msg.setData(data);
                    setHomePageUrlDownloaded(true);
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS_REFRESH;
                    msg.setData(data);
                    setHomePageUrlDownloaded(true);
                    mHandler.sendMessage(msg);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
    }

    /**
     * Public entry point; it always takes the non-refresh path and replaces any earlier handler.
     */
    public void handleResponse(String response, Handler handler) {
        mHandler = handler;
        handleResponse(response, false);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Clearing the static field lets the next getInstance build a fresh manager with a new
        // activity.
        sHomePageManager = null;
    }

    /**
     * Sends the stored home page url to the handler.
     */
    public void restoreFromCache(Handler handler) {
        // Sends the stored value without checking it, and this bundle lacks the
        // url_from_webviewHelper entry added on download; the downloaded flag is set true
        // regardless.
        String response = PreferencesManager.instance(mActivity.get()).getHomePageUrl();
        Bundle data = Utility.parseUrl(mActivity.get(), response);
        Message msg = new Message();
        msg.what = MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS;
        msg.setData(data);
        setHomePageUrlDownloaded(true);
        handler.sendMessage(msg);
    }
}
