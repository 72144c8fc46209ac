/*
 * Downloads the server's cache-status JSON, compares its "cache" entries with the copy stored in
 * timestamp.txt, and works out which tabs and categories need refreshing. downloadTimstamp starts
 * an HttpTask whose callback hands the response body to TimeStampParser. In the background the
 * parser fills newarray and mTimeStampResponse, checks the app and design force-refresh flags, and
 * computes mUpdatedJsonArray through checkForUpdates and mTimestampDelta through
 * processCacheStatusDelta. onPostExecute then reports to the caller's Handler. saveTimestamp
 * merges newarray into the stored file, so it has an effect only after a parse has filled that
 * array. One shared instance holds a weak reference to the activity it was created with, until
 * clear drops it.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.RefreshParams;
import com.garlalix.defaultapp.dto.UniqueID;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.CustomContent.CustomContentManager;
import com.garlalix.defaultapp.manager.FeedbackManager.FeedbackManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.RefreshManager.ForceRefreshHandler;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.manager.json.model.ModelFactory;
import com.garlalix.defaultapp.net.HttpFailureParams;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.json.dto.JsonDownloadParams;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Every HttpTask and parser started here is added to the inherited mAsyncTasks list, and clear
 * calls the inherited cleanup.
 */
public class TimeStampChecker extends BaseManager {
    public static final String APP_INSTALLED_TIMESTAMP = "installed";

    /**
     * The stored copy of the last saved cache status. checkForUpdates, getUpdatedTimestampJsonData
     * and getCategoryTimestamp read it, and saveTimestamp writes it.
     */
    public static final String TIMESTAMP_FILENAME = "timestamp.txt";
    public static final String CAT_DOWNLOADED = "cat_downloaded";
    /**
     * Keys inside each entry of the "cache" array: tab, category_id, updated_datetime and
     * added_datetime.
     */
    public static final String CATEGORY_ID = "category_id";
    public static final String UPDATED_DATETIME = "updated_datetime";
    public static final String ADDED_DATETIME = "added_datetime";

    /**
     * HOME is the response key holding the home page URL, and CACHE is the key of the entry array.
     */
    public static final String HOME = "home";
    public static final String CACHE = "cache";
    public static final String TAB = "tab";
    public static final String TAB2 = "tab2";
    public static final String TAB3 = "tab3";
    public static final String TAB4 = "tab4";
    public static final String TAB5 = "tab5";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String ZERO = "0";

    /**
     * Tab numbers compared with each entry's integer tab field in checkForUpdates and
     * processCacheStatusDelta.
     */
    public static final int THREE = 3;
    public static final int FOUR = 4;
    public static final int FIVE = 5;
    public static final int TWO = 2;
    public static final int Zero =0;


    /**
     * Message codes for the caller's Handler. In this file only MSG_TIMESTAMP_DOWNLOADED,
     * MSG_TIMESTAMP_DOWNLOAD_FAILED and MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH are sent, plus the
     * literal 301 on first launch.
     */
    public static final int MSG_OFFLINE_TIMESTAMP = 503;
    public static final int BAD_NETWORK = 505;
    public static final int BAD_NETWORK_GENWICRUZ = 506;
    public static final int COMPLETE_PULL_DOWN = 511;
    public static final int MSG_TIMESTAMP_DOWNLOADED = 502;
    public static final int MSG_TIMESTAMP_DOWNLOAD_FAILED = 512;
    public static final int MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH = 505;
    public static final int NO_INTERNET = 504;

    public static final String IS_CAT_DOWNLOADED = "isCatDownloaded";

    /**
     * Request id passed to every HttpTask this class creates and handed back to the callback.
     */
    public static final int TIMESTAMP_CHECK_REQUEST_ID = 501;
    private static TimeStampChecker sTimeStampChecker;
    private WeakReference<Activity> mActivity;
    private UrlManager mUrlManager;
    /**
     * Entries judged changed since the saved file. TimeStampParser and saveTimestamp rewrite it,
     * and it becomes null after a JSON error.
     */
    private JSONArray mUpdatedJsonArray = new JSONArray();
    /**
     * Set in onPostExecute on first launch from the bundle parsed out of the home URL.
     */
    public String mCateId;

    /**
     * mTimeStampResponse is the full parsed response of the latest download. mTimestampDelta maps
     * category ids to updated times for changed tab 5 entries.
     */
    private JSONObject mTimeStampResponse;
    private JSONObject mTimestampDelta;

    /**
     * The UrlManager is fetched once here, and later downloads reuse its net id.
     */
    private TimeStampChecker(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
        mUrlManager = UrlManager.getInstance(mActivity.get());
    }

    public static final String TAG = TimeStampChecker.class.getSimpleName();

    /**
     * Creates the instance lazily, and later calls ignore their argument. The activity kept is
     * therefore the one passed on the first call after startup or after clear().
     */
    public static synchronized TimeStampChecker instance(final Activity activity) {
        if (sTimeStampChecker == null) {
            sTimeStampChecker = new TimeStampChecker(activity);
        }

        return sTimeStampChecker;
    }

    /**
     * The "cache" array of the most recent parsed response. It stays empty until a parse succeeds
     * and is null after clear.
     */
    JSONArray newarray = new JSONArray();

    /**
     * Merges newarray into the stored status for the given tab and category, writes the file, and
     * only then recomputes mUpdatedJsonArray against it. Because checkForUpdates reads the file
     * just written, entries saved here no longer count as changed. If no file exists yet, the
     * merge starts from mTimeStampResponse. Any exception is printed and swallowed, leaving the
     * file and mUpdatedJsonArray as they were.
     */
    public void saveTimestamp(String tab, String catId) {
        try {
            FileManager.saveTimestamp(mActivity.get(), getUpdatedTimestampJsonData(mTimeStampResponse, newarray, tab, catId).toString(), TIMESTAMP_FILENAME);
            mUpdatedJsonArray = checkForUpdates(newarray, null);
            Log.d("TimestampChecker", "Saving timestamp for tab : " + tab);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once the activity reference is gone. The URL is the base app URL plus a string
     * resource formatted with the net id, and the device id travels in the GW_DEVICE_ID header.
     * Each attempt gets a 4000 ms timeout inside the 5000 ms total set by
     * getTimeStampFailureParams. Book, custom content and feedback downloads start here too, each
     * gated by its boolean resource and independent of the timestamp result.
     */
    public void downloadTimstamp(final Handler handler, final boolean shouldRefresh, final boolean catOnDemandDownload, final String catURL, final RefreshParams params) {
        if(mActivity != null && mActivity.get() != null) {
            HttpTask.HttpRequest payload = new HttpTask.HttpRequest();
            payload.method = 1;
            payload.url = ConfigurationManager.getBaseAppUrl(mActivity.get()) + mActivity.get().getString(R.string.time_stamp_check_url, mUrlManager.getNetId());
            Map<String, String> deviceInfoHeader = new HashMap<String, String>();
            deviceInfoHeader.put("GW_DEVICE_ID", UniqueID.getGobalUniqueDeviceID(mActivity.get()));
            payload.httpHeaders = deviceInfoHeader;
            HttpTask httpTask = new HttpTask(TIMESTAMP_CHECK_REQUEST_ID, timeStampDownlodCallback(handler, shouldRefresh, catOnDemandDownload, catURL, params), Utility.getUserAgent(mActivity.get()), handler, mActivity.get());
            httpTask.setTimeout(4000);
            httpTask.setFailureParams(getTimeStampFailureParams(handler, shouldRefresh, catOnDemandDownload, catURL, params));
            httpTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, payload);
            mAsyncTasks.add(httpTask);

            // These optional downloads run on every call, including each retry made through the
            // failure callback.
            if(mActivity.get().getResources().getBoolean(R.bool.books_featured_enabled)){
                BookJsonManager.getInstance(mActivity.get()).downloadBookData();
            }
            if(mActivity.get().getResources().getBoolean(R.bool.customContentEnabled)){
                CustomContentManager.getInstance(mActivity.get()).downloadCustomContentData(null);
            }
            if(mActivity.get().getResources().getBoolean(R.bool.userFeedbackEnabled)){
                FeedbackManager.getInstance(mActivity.get()).downloadFeedbackData(null);
            }
        }
    }

    /**
     * HttpTask invokes these callbacks. The retry callback repeats the whole downloadTimstamp call
     * with the same arguments, so it creates a new task and repeats the optional downloads. The
     * wait callback tells the Handler that the download failed. Cancelling on wait timeout is
     * enabled on every launch except the first.
     */
    private HttpFailureParams getTimeStampFailureParams(final Handler handler, final boolean shouldRefresh, final boolean catOnDemandDownload, final String catURL, final RefreshParams refreshParams) {
        HttpFailureParams params = new HttpFailureParams();
        params.setTotalTimeout(5000);
        params.setCancelOnWaitTimeout(!PreferencesManager.instance(mActivity.get()).isFirstLaunch());
        params.setRetryCallback(new HttpFailureParams.HttpFailureCallback() {
            @Override
            public void callback(HttpTask.HttpResponse response, long timeTaken) {
                downloadTimstamp(handler, shouldRefresh, catOnDemandDownload, catURL, refreshParams);
            }
        });

        params.setWaitCallback(new HttpFailureParams.HttpFailureCallback() {
            @Override
            public void callback(HttpTask.HttpResponse response, long timeTaken) {
                Log.d(getClass().getSimpleName(), "Timestamp download failed. Moving on .......");
                handler.sendEmptyMessage(MSG_TIMESTAMP_DOWNLOAD_FAILED);
            }
        });

        return params;
    }

    /**
     * A null response or a null body starts no parser, so this path sends no Handler message.
     */
    private HttpTask.HttpCallback timeStampDownlodCallback(final Handler handler, final boolean shouldRefresh, final boolean catOnDemandDownload, final String catURL, final RefreshParams params) {
        HttpTask.HttpCallback callback = new HttpTask.HttpCallback() {
            @Override
            public void callback(int id, HttpTask.HttpResponse response) {
                if (response != null && response.response != null) {
                    TimeStampParser jsonParser = new TimeStampParser(handler, shouldRefresh, catOnDemandDownload, catURL, params);
                    jsonParser.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, response.response);
                    mAsyncTasks.add(jsonParser);
                }
            }
        };
        return callback;
    }

    /**
     * True when the entry's tab equals tabNumber and either no filter is given or the filter text
     * contains the number's digits. This is a substring test: with tabs "3,5", tabNumber 5 passes,
     * and a filter "12" also passes tabNumber 2.
     */
    private boolean getIsUpdated(JSONObject jNewObj, String tabs, int tabNumber) throws Exception {
        return jNewObj.getInt(TAB) == tabNumber && (tabs == null || tabs.contains(tabNumber + ""));
    }

    /**
     * Returns an empty array when no file is saved, and null if any read or JSON step throws. Each
     * new entry is compared with every saved entry. It is added when no saved entry has the same
     * tab (for tab 5, also the same category_id), or when a saved entry with the same tab has a
     * different non-null updated_datetime, filtered by tab. Example: saved {tab 5, category "12",
     * time A}, new {5, "12", B} and {5, "40", C}. The first new entry is added as changed and the
     * second as not found.
     */
    public JSONArray checkForUpdates(JSONArray newJsonArray, String tabs) {

        JSONArray updatedJsonArray = new JSONArray();
        try {
            if(mActivity != null && mActivity.get() != null) {
                String oldTimeStamp = FileManager.getTimstampFile(mActivity.get(), TIMESTAMP_FILENAME);
                if (oldTimeStamp != null) {
                    boolean jsonStructureUpdate = false;
                    boolean templateUpdate = false;
                    JSONObject cacheStatusJson = new JSONObject(oldTimeStamp);
                    JSONObject jOldObj = null;
                    JSONObject jNewObj = null;
                    JSONArray oldJsonArray = cacheStatusJson.getJSONArray(CACHE);
                    boolean isFound;
                    for (int i = 0; i < newJsonArray.length(); i++) {
                        isFound = false;
                        jNewObj = newJsonArray.getJSONObject(i);
                        for (int j = 0; j < oldJsonArray.length(); j++) {
                            jOldObj = oldJsonArray.getJSONObject(j);
                            // Tab 5 entries match only by category too, because one tab 5 entry
                            // exists per category. Other tabs match on the tab number alone.
                            if (jNewObj.getInt(TAB) == jOldObj.getInt(TAB) && (jNewObj.getInt(TAB) != FIVE
                                    || jNewObj.optString(CATEGORY_ID).equalsIgnoreCase(jOldObj.optString(CATEGORY_ID))))
                                isFound = true;
                            // Times are compared as text, ignoring case. An entry whose time is
                            // null on either side is never treated as changed through this branch.
                            if (jNewObj.getInt(TAB) == jOldObj.getInt(TAB) && !jNewObj.isNull(UPDATED_DATETIME)
                                    && !jOldObj.isNull(UPDATED_DATETIME)
                                    && !jNewObj.getString(
                                    UPDATED_DATETIME)
                                    .equalsIgnoreCase(jOldObj.getString(
                                            UPDATED_DATETIME))) {

                                // Tabs 3 and 4 are added at most once per call through the two
                                // flags. Tab 5 is added only when the categories also match. Tabs
                                // 2 and 0 are added once per differing saved entry, and any other
                                // tab never through this branch.
                                if (getIsUpdated(jNewObj, tabs, THREE)) {
                                    if (!jsonStructureUpdate) {
                                        updatedJsonArray.put(jNewObj);
                                        jsonStructureUpdate = true;
                                    }
                                } else if (getIsUpdated(jNewObj, tabs, FOUR)) {
                                    if (!templateUpdate) {
                                        updatedJsonArray.put(jNewObj);
                                        templateUpdate = true;
                                    }
                                } else if (getIsUpdated(jNewObj, tabs, FIVE)) {
                                    if (jNewObj.getString(CATEGORY_ID).equalsIgnoreCase(jOldObj.getString(CATEGORY_ID))) {
                                        updatedJsonArray.put(jNewObj);
                                    }
                                } else if (getIsUpdated(jNewObj, tabs, TWO)) {
                                    updatedJsonArray.put(jNewObj);
                                } else if (getIsUpdated(jNewObj, tabs, Zero)) {
                                    updatedJsonArray.put(jNewObj);
                                }

                            }

                        }

                        // A server entry absent from the saved file counts as updated.
                        if (!isFound)
                            updatedJsonArray.put(jNewObj);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            updatedJsonArray = null;
        }
        return updatedJsonArray;
    }

    /**
     * Starts from the stored file when it exists, otherwise from tstampObject, and edits that
     * object's cache array in place before returning it. A saved entry is replaced only when its
     * tab equals both the new entry's tab and the tab argument, and the category_id values match.
     * The category must also be "-1" (any category) or equal the new entry's category. New entries
     * matching no saved tab and category pair are appended whatever the tab argument is. Example:
     * tab "0" and category "0" replace only tab 0 entries whose category_id is "0".
     */
    private JSONObject getUpdatedTimestampJsonData(JSONObject tstampObject, JSONArray newJsonArray, String tab,
                                                   String category) {
        JSONObject jOldObj = null;
        JSONObject jNewObj = null;
        boolean isFound;

        String oldTimeStamp = FileManager.getTimstampFile(mActivity.get(), TIMESTAMP_FILENAME);
        JSONObject cacheStatusJson = tstampObject;
        JSONArray oldJsonArray = new JSONArray();
        try {
            if (oldTimeStamp != null)
                cacheStatusJson = new JSONObject(oldTimeStamp);
            oldJsonArray = cacheStatusJson.getJSONArray(CACHE);
            if (newJsonArray != null) {
                for (int i = 0; i < newJsonArray.length(); i++) {
                    isFound = false;
                    jNewObj = newJsonArray.getJSONObject(i);
                    // Tabs are compared as strings, and getString turns a numeric tab into its
                    // decimal text, so 5 becomes "5".
                    String newTab = jNewObj.getString(TAB);
                    for (int j = 0; j < oldJsonArray.length(); j++) {
                        jOldObj = oldJsonArray.getJSONObject(j);
                        String oldTab = jOldObj.getString(TAB);
                        if (newTab.equals(oldTab) && jNewObj.getString(CATEGORY_ID).equals(jOldObj.getString(CATEGORY_ID)))
                            isFound = true;
                        if (tab.equals(newTab) && newTab.equals(oldTab)) {
                            if (category.equals("-1") && jNewObj.get(CATEGORY_ID).equals(jOldObj.get(CATEGORY_ID))) {
                                oldJsonArray.put(j, jNewObj);
                                // One tab 5 entry exists per category, so the scan stops after the
                                // first replacement.
                                if (tab.equals("5"))
                                    break;
                            } else if (jNewObj.get(CATEGORY_ID).equals(category) && jNewObj.get(CATEGORY_ID).equals(jOldObj.get(CATEGORY_ID))) {
                                oldJsonArray.put(j, jNewObj);
                                if (tab.equals("5"))
                                    break;
                            }


                        }
                    }
                    if (!isFound) {
                        oldJsonArray.put(jNewObj);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cacheStatusJson;
    }

    /**
     * True once a parse has stored a non-empty cache array.
     */
    public boolean hasLatestTimestamp() {
        return (newarray.length() > 0);
    }

    public JSONArray getLatestTimestamp() {
        return newarray;
    }

    /**
     * Returns the category_id of the entry with the newest added_datetime, or null when no entry
     * has one or parsing fails. Both parsing and formatting use the default locale and time zone.
     * The newest date is formatted back to text and matched against each entry without regard to
     * case, so a value written with different padding is not matched. When several entries share
     * that time, the last one wins.
     */
    private String getLatestCatID(JSONArray jsonArray) {
        String latestCatID = null;
        ArrayList<Date> dates = new ArrayList<Date>();
        Date date;
        String updatedDate;

        // Date format
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            JSONObject newObject;
            for (int i = 0; i < jsonArray.length(); i++) {
                newObject = jsonArray.getJSONObject(i);
                updatedDate = null;
                try {
                    // Entries without added_datetime are skipped rather than failing the whole
                    // search.
                    updatedDate = newObject.getString(ADDED_DATETIME);
                } catch (JSONException e) {
                    // not present
                }
                if (updatedDate != null) {
                    date = formatter.parse(updatedDate);
                    dates.add(date);
                }
            }

            if (dates.isEmpty())
                return latestCatID;
            Collections.sort(dates); // Ascending order sort
            // After the ascending sort, the last element is the newest date.
            Date latestCatDate = dates.get(dates.size() - 1);
            String latestDateString = formatter.format(latestCatDate);
            Log.d("CATSTORE", "Latest Date String :" + latestDateString);
            for (int i = 0; i < jsonArray.length(); i++) {
                newObject = jsonArray.getJSONObject(i);
                updatedDate = null;
                try {
                    updatedDate = newObject.getString(ADDED_DATETIME);
                } catch (JSONException e) {
                    // not present
                }
                if (latestDateString.equalsIgnoreCase(updatedDate)) {
                    latestCatID = newObject.getString(CATEGORY_ID);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return latestCatID;
    }

    public JSONArray getUpdatedJsonArray() {
        return mUpdatedJsonArray;
    }

    /**
     * After this, the next instance() call builds a new checker for the activity it receives. This
     * object's newarray becomes null.
     */
    public void clear() {
        super.cleanup();
        sTimeStampChecker = null;
        newarray = null;
    }

    /**
     * Builds a map from category_id to updated_datetime for the tab 5 entries of the shared
     * instance's changed array. A null array gives an empty object, and a repeated category keeps
     * its last time. Example: changed entries {tab 5, "12", X} and {tab 2, ...} give {"12": X}.
     */
    public JSONObject processCacheStatusDelta() {
        TimeStampChecker timeStampChecker = instance(mActivity.get());
        JSONArray updatedJsonArray = timeStampChecker.getUpdatedJsonArray();
        JSONObject refreshTabsObject = new JSONObject();
        try {
            JSONObject jsonObject;
            for (int i = 0; updatedJsonArray != null && i < updatedJsonArray.length(); i++) {
                jsonObject = updatedJsonArray.getJSONObject(i);
                // get only cat pulldown
                if (jsonObject.getInt(TAB) == FIVE) {
                    refreshTabsObject.put(jsonObject.getString(CATEGORY_ID), jsonObject.getString(UPDATED_DATETIME));
                }
            }
            Log.d("REFRESHED", "From getCacheStatusDelta : " + refreshTabsObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return refreshTabsObject;
    }

    public JSONObject getTimeStampResponse() {
        return mTimeStampResponse;
    }

    public JSONObject getCacheStatusDelta() {
        return mTimestampDelta;
    }

    /**
     * Returns the updated_datetime of the first saved entry whose category_id text equals
     * categoryId. The result is "" when categoryId is null, no file exists, nothing matches or the
     * JSON is malformed.
     */
    public String getCategoryTimestamp(String categoryId) {
        String categoryTimestamp = "";
        try {
            String timestamp;
            if (categoryId != null && (timestamp = FileManager.getTimstampFile(mActivity.get(), TIMESTAMP_FILENAME)) != null) {
                JSONObject timestampJson = new JSONObject(timestamp);
                JSONArray jsonArray = timestampJson.getJSONArray(CACHE);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (categoryId.equals(jsonObject.getString(CATEGORY_ID))) {
                        categoryTimestamp = jsonObject.getString(UPDATED_DATETIME);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return categoryTimestamp;
    }

    /**
     * Parses the response in doInBackground, writing the outer fields newarray,
     * mTimeStampResponse, mUpdatedJsonArray and mTimestampDelta. onPostExecute then shows dialogs
     * or messages the Handler according to those results.
     */
    class TimeStampParser extends AsyncTask<String, Void, JSONArray> {
        private Handler mHandler;
        private boolean mShouldRefresh;
        RefreshParams mParams;

        /**
         * These fields carry results from doInBackground to onPostExecute: the home URL found and
         * whether a new app release was detected.
         */
        String homeUrlString = null;
        boolean lCatOnDemandDownload = false;
        String lCatURL = null;
        boolean isAppUpdateAvailable = false;

        public TimeStampParser(Handler handler, boolean shouldRefresh, boolean catOnDemandDownload, String catURL, RefreshParams params) {
            mHandler = handler;
            mShouldRefresh = shouldRefresh;
            lCatOnDemandDownload = catOnDemandDownload;
            lCatURL = catURL;
            mParams = params;
        }

        @Override
        protected JSONArray doInBackground(String... params) {
            try {
                if(mActivity != null && mActivity.get() != null) {

                    JSONObject jsonObject = new JSONObject(params[0]);
                    mTimeStampResponse = new JSONObject(params[0]);
                    newarray = jsonObject.getJSONArray(CACHE);

                    // Check if new app is released.
                    if (ForceRefreshHandler.getInstance().isNewAppReleased(mActivity.get(), mTimeStampResponse)) {
                        Log.d(TAG, "Force app refresh available");
                        PreferencesManager.instance(mActivity.get()).setAppUpdateAvailable(true);
                        isAppUpdateAvailable = true;
                    } else {
                        PreferencesManager.instance(mActivity.get()).setAppUpdateAvailable(false);
                    }

                    /*
                     * Check if the design is to be refreshed.
                     */
                    if (!PreferencesManager.instance(mActivity.get()).isForceDesignAvailable() && ForceRefreshHandler.getInstance().isForceDesignUpdateAvailable(mActivity.get(), mTimeStampResponse)) {
                        Log.d(TAG, "Force design refresh available");
                        PreferencesManager.instance(mActivity.get()).setForceDesignUpdateAvailable(true);
                        return mUpdatedJsonArray;
                    } else if (PreferencesManager.instance(mActivity.get()).isForceDesignAvailable()) {
                        mUpdatedJsonArray = checkForUpdates(newarray, mParams != null ? mParams.tab : null);
                        PreferencesManager.instance(mActivity.get()).setForceDesignUpdateAvailable(false);
                        TimeStampChecker.instance(mActivity.get()).saveTimestamp(ZERO,ZERO);
                    }

                    // The type 2 refresh ignores the tab filter and calls into the host activity
                    // from the background. The cast requires the activity to be that activity
                    // class.
                    if (mParams != null && mParams.type == 2) {

                        mUpdatedJsonArray = checkForUpdates(newarray, null);
                        ((GarlalixCruzActivity) mActivity.get()).doType2Refresh();

                    } else if (jsonObject.has(CACHE)) {

                        // A missing home key leaves homeUrlString null, and that null is stored in
                        // both preferences.
                        mUpdatedJsonArray = checkForUpdates(newarray, mParams != null ? mParams.tab : null);
                        if (jsonObject.has(HOME))
                            homeUrlString = jsonObject.getString(HOME);

                        PreferencesManager.instance(mActivity.get()).setHomePageUrl(homeUrlString);
                        PreferencesManager.instance(mActivity.get()).setOriginalHomeurl(homeUrlString);
                    }
                    // Runs after mUpdatedJsonArray is set above, because processCacheStatusDelta
                    // reads it through the shared instance.
                    mTimestampDelta = processCacheStatusDelta();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mUpdatedJsonArray = null;
            }

            return mUpdatedJsonArray;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);
            ForceRefreshHandler forceRefreshHandler = ForceRefreshHandler.getInstance();
            /*
             * New app is released: show the upgrade dialog and stop here
             * if the upgrade is forced.
             */
            if (isAppUpdateAvailable && !GarlalixCruzActivity.mIsFirstLaunch && !forceRefreshHandler.isDialogVisible()) {
                Log.d(TAG, "Handle force app refresh in b-f/manual refresh");
                forceRefreshHandler.showAppUpgradeDialog(mActivity.get());
                if (forceRefreshHandler.isForceAppUpgrade(mTimeStampResponse)) {
                    return;
                }
            }

            // Handle force design refresh in b-f/manual refresh
            if (PreferencesManager.instance(mActivity.get()).isForceDesignAvailable() && !GarlalixCruzActivity.mIsFirstLaunch && !forceRefreshHandler.isDialogVisible()) {
                Log.d(TAG, "Handle force design refresh in b-f/manual refresh");
                forceRefreshHandler.showDesignUpdateDailog(mActivity.get());
            } else if (!isCancelled() && result != null && (mParams == null || mParams.type != 2)) {
                mUpdatedJsonArray = result;
                if (mUpdatedJsonArray != null)
                    Log.d("REFRESHED", "From TimeStamParser mUpdatedJsonArray length :" + mUpdatedJsonArray.length());
                else {
                    Log.d("REFRESHED", "From TimeStamParser mUpdatedJsonArray is null");
                }
                if (!mShouldRefresh) {
                    if (!PreferencesManager.instance(mActivity.get()).isFirstLaunch()) {
                        PreferencesManager.instance(mActivity.get()).setJsonImagesCached(false);
                        if (lCatOnDemandDownload) {
                            // The root category of the requested URL is looked up in the model
                            // skeleton, and the JSON download for it reports to the same Handler.
                            String curCatID = Utility.getCatIDfromURL(lCatURL);
                            String curRootCatID = Utility.getParentCategory(ModelFactory
                                            .getModelInstance(mActivity.get()).getSkeleton(),
                                    curCatID);
                            ModelFactory.getModelInstance(mActivity.get()).downloadSaveJsonData(
                                    mActivity.get(),
                                    mHandler,
                                    new JsonDownloadParams(curRootCatID, lCatURL,
                                            1122, true));
                        } else {
                            Log.d("REFRESHED", "From TimeStamParser calling MSG_TIMESTAMP_DOWNLOADED");
                            mHandler.sendEmptyMessage(MSG_TIMESTAMP_DOWNLOADED);
                        }
                    } else {
                        if (!Utility.isActivityRecycled(mActivity) && !TextUtils.isEmpty(homeUrlString)) {
                            PreferencesManager.instance(mActivity.get()).setHomePageUrl(homeUrlString);
                            PreferencesManager.instance(mActivity.get()).setOriginalHomeurl(homeUrlString);
                        }
                        Bundle bundle = Utility.parseUrl(mActivity.get(), homeUrlString);
                        bundle.putString("url_from_webviewHelper", homeUrlString);
                        // Two lookups: the value stored under "jsonId" is itself used as the key
                        // whose value becomes mCateId.
                        mCateId = bundle.getString(bundle.getString("jsonId"));
                        Message message = new Message();
                        message.what = 301;
                        message.setData(bundle);
                        mHandler.sendMessage(message);
                        Log.d("REFRESHED", "From TimeStamParser calling MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS");
                    }
                } else {
                    Log.d("REFRESHED", "From TimeStamParser calling MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH");
                    // Refresh callers get only this message, and home URL handling is left to
                    // them.
                    mHandler.sendEmptyMessage(MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH);
                }

                // Runs after the messages above whenever this is the first launch or no category
                // cache exists. If the user setting is "latest", every occurrence of the home
                // category id text in the home URL is replaced with the newest category id.
                // Example: home category "12" and latest "40" turn each "12" substring into "40".
                // The JSON download starts whenever user settings exist.
                if (PreferencesManager.instance(mActivity.get()).isFirstLaunch() || !FileManager.isCatCacheDataExist(mActivity.get())) {
                    UserSettings userSettings = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
                    if (userSettings != null && (userSettings.contentOnLaunch instanceof String) && "latest".equalsIgnoreCase((String) userSettings.contentOnLaunch)) {
                        String latestCatID = getLatestCatID(newarray);
                        String homeCat = homeUrlString != null ? Utility.getCatIDfromURL(homeUrlString) : null;
                        if (homeCat != null && latestCatID != null) {
                            String curHomeURL = homeUrlString.replace(homeCat, latestCatID);

                            PreferencesManager.instance(mActivity.get()).setHomePageUrl(curHomeURL);
                            PreferencesManager.instance(mActivity.get()).setOriginalHomeurl(curHomeURL);
                        }
                    }
                    if (userSettings != null) {
                        JsonManager.getInstance(mActivity.get()).startJsonDownload(mHandler);
                        Log.d("REFRESHED", "From TimeStamParser calling startJsonDownload");
                    }
                }
            }
        }
    }
}
