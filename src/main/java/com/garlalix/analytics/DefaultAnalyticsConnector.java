/*
 * Sends app analytics to the configured server as HTTP requests. A page view is held in memory and
 * only reported when the next page arrives or the last one is flushed. Shares are posted as form
 * data, while installation, page and session statistics go out as GET URLs. Every request passes
 * through reportAnalyticsCall, which starts an AsyncTask on the thread pool. The POST task reads
 * the shared analyticsPostData field that reportShare fills, and both tasks replace it with an
 * empty map when they finish. A separate cached Hashtable of device, user and configured values is
 * rebuilt in part on each getDefaultInfo call.
 */
package com.garlalix.analytics;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;

import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.analytics.dto.SessionInfo;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.AnalyticsItem;
import com.garlalix.defaultapp.dto.OAuthProviderInfo;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.ShareIntentListAdapter;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.gps.GarlalixLocationService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DefaultAnalyticsConnector implements AnalyticsConnector {

    private final String TAG = DefaultAnalyticsConnector.class.getSimpleName();
    /**
     * Stays null until resetSession runs from a GarlalixCruzActivity; until then
     * sendSessionStatistics sends nothing.
     */
    protected SessionInfo sessionInfo = null;
    protected String baseUrl, netId, uniqueId;
    protected PreferencesManager preferencesManager;
    protected Map<String, Map<String, String>> previousCustomEvents;
    /**
     * The page still waiting to be reported. The next saveAndReportPageDisplayInfo call sends it,
     * and reportShare reads its article id when no share data is given.
     */
    protected AnalyticsInfo previousInfo;
    protected Activity mActivity;
    protected AnalyticsItem settings;
    /**
     * Built lazily on first use and then kept. Per-call entries such as time and orientation are
     * overwritten in place, and callers only ever receive a clone.
     */
    private Hashtable<String, Object> defaultValues;
    private PackageManager mPackageManager;
    /**
     * Either loaded from preferences or filled in later by the background fetch in getGAID, so it
     * can be null for a while after construction.
     */
    private String GAID;
    /**
     * Maps a share channel label to the numeric social type placed in the recordShare URL.
     */
    private static Map<String, Integer> shareChannelTypes = new HashMap<>();

    static {
        shareChannelTypes.put(ShareIntentListAdapter.SHARE_EMAIL, 1);
        shareChannelTypes.put(ShareIntentListAdapter.SHARE_TW, 2);
        shareChannelTypes.put(ShareIntentListAdapter.SHARE_FB, 3);
        shareChannelTypes.put(ShareIntentListAdapter.SHARE_PINTREST, 4);
        shareChannelTypes.put("CLIPBOARD", 8);
        shareChannelTypes.put("Wi-Fi Direct", 9);
        shareChannelTypes.put("Messaging", 10);
        shareChannelTypes.put("Flickr", 11);
        shareChannelTypes.put("Dropbox", 101);
        shareChannelTypes.put("Amazon Kindle", 102);
        shareChannelTypes.put("Bluetooth share", 103);
        shareChannelTypes.put("ChatON", 104);
        shareChannelTypes.put("Drive", 105);
        shareChannelTypes.put("Flipboard", 106);
        shareChannelTypes.put("Google+", 107);
        shareChannelTypes.put("Group Play", 108);
        shareChannelTypes.put("Paper Artist", 109);
        shareChannelTypes.put("Picasa Uploader", 110);
        shareChannelTypes.put("S Memo", 111);
        shareChannelTypes.put("Skype", 112);
    }

    /**
     * If no advertising id was saved before, a background fetch starts. A getDefaultValues call
     * made before that fetch finishes records an empty id.
     */
    protected DefaultAnalyticsConnector(Activity activity, AnalyticsItem settings) {
        mActivity = activity;
        baseUrl = ConfigurationManager.getBaseAppUrl(mActivity);

        UrlManager mUrlManager = UrlManager.getInstance(mActivity);
        netId = mUrlManager.getNetId();

        uniqueId = GarlalixCruzActivity.uniqueId;

        preferencesManager = PreferencesManager.instance(mActivity);

        this.settings = settings;

        GAID = PreferencesManager.instance(mActivity.getApplicationContext()).getGAID();

        if (GAID == null) {
            getGAID();
        }

    }

    /**
     * Creates a fresh instance on every call, so the pending page and session state are not shared
     * between instances.
     */
    public static AnalyticsConnector getInstance(Activity activity, AnalyticsItem settings) {

        return new DefaultAnalyticsConnector(activity, settings);
    }

    protected String getOrientation() {
        // Portrait gives "1"; landscape and an undefined orientation both give "0".
        return mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "1" : "0";
    }

    /**
     * Resolves a configured property value. For example, "default.GarlalixEventNetId" becomes the
     * string form of that key in contextData, and "hash.x" becomes
     * preferencesManager.getHash("x"). Any other value is returned unchanged as a literal. A
     * "default." key must already be present in contextData, because a missing one reaches
     * toString on null.
     */
    protected String getCustomPropertyValue(String key, Hashtable<String, Object> contextData) {

        if (key.startsWith("default.")) {
            key = contextData.get(key.replace("default.", "")).toString();
        } else if (key.startsWith("hash.")) {
            key = preferencesManager.getHash(key.replace("hash.", ""));
        }
        return key;

    }

    /**
     * The first call fills the device, identity and location entries once. Every call then
     * refreshes the profile, user, time and orientation entries and resolves the configured custom
     * properties against the map built so far.
     */
    protected Hashtable<String, Object> getDefaultValues() {

        if (defaultValues == null) {
            defaultValues = new Hashtable<>();

            defaultValues.put("GarlalixEventDeviceType", BaseActivity.IS_TABLET ? "tablet" : "smartphone");
            defaultValues.put("GarlalixEventUniqueId", uniqueId);

            // The background fetch may have finished since construction, so the field is retried
            // first and preferences second.
            GAID = GAID == null ? PreferencesManager.instance(mActivity.getApplicationContext()).getGAID() : GAID;
            Log.v(TAG, "Device GAID being set: " + GAID);
            // Hashtable rejects null values, so a missing id is stored as an empty string.
            defaultValues.put("GarlalixEventIDFA", GAID == null ? "" : GAID);
            defaultValues.put("GarlalixEventNetId", netId);
            defaultValues.put("GarlalixEventOSVersion", Build.VERSION.RELEASE);
            defaultValues.put("GarlalixVersionNumber", Utility.getVersionCode(mActivity));
            defaultValues.put("GarlalixVersionString", Utility.getVersionName(mActivity));
            defaultValues.put("GarlalixPackageName", Utility.getPackageName(mActivity));
            defaultValues.put("GarlalixDeviceLocale", Locale.getDefault().getLanguage());
            defaultValues.put("GarlalixLocationLatitude", GarlalixLocationService.getInstance().getLatitude());
            defaultValues.put("GarlalixLocationLongitude", GarlalixLocationService.getInstance().getLongitude());
            // The country is added later from another thread, so the first snapshots may not
            // contain it.
            addLocationToDefaultValues();

        }

        Map<String, Object> userProfile = getUserProfileParameters();

        // putAll merges the new entries, so profile keys from an earlier call stay in the map even
        // if the profile no longer has them.
        defaultValues.putAll(userProfile);

        // Added only when a user id exists, because Hashtable rejects null values. Once set, the
        // entry stays in the cached map even if a later call finds no user.
        if (Utility.getUserId(mActivity) != null) {
            defaultValues.put("LoggedInUserEmail", Utility.getUserId(mActivity));
        }

        defaultValues.put("GarlalixEventStartTime", Utility.getISO8601(new Date()));

        defaultValues.put("GarlalixEventOrientation", getOrientation());

        Set<String> keySet;
        // With no events configured the loop runs zero times. settings.omniture itself must still
        // be non-null.
        if (settings.omniture.events == null) {
            keySet = new HashSet<>();
        } else {
            keySet = settings.omniture.events._all.keySet();
        }
        for (String key : keySet) {

            String value = settings.omniture.events._all.get(key);
            defaultValues.put(key, getCustomPropertyValue(value, defaultValues));

        }

        // The shallow clone lets callers add or remove keys without touching the cache.
        return (Hashtable<String, Object>) defaultValues.clone();
    }

    /**
     * Runs the country lookup on a new thread so the calling thread does not wait. Hashtable's
     * synchronized put keeps this write from interleaving with the caller's own writes.
     */
    private void addLocationToDefaultValues() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                defaultValues.put("GarlalixLocationCountry",
                        GarlalixLocationService.getInstance().getCountry(GarlalixLocationService.getInstance().getLatitude(),
                                GarlalixLocationService.getInstance().getLongitude()));
            }
        }).start();

    }

    /**
     * When the network is unavailable, the request is dropped with no queue or retry.
     * THREAD_POOL_EXECUTOR lets requests run in parallel instead of on AsyncTask's serial
     * executor.
     */
    private void reportAnalyticsCall(String url, boolean isPost) {

        if (Utility.isNetworkAvailable(mActivity)) {
            Log.v(TAG, "Sending analytics info for: " + url + "  Request Method Post :" + isPost);
            if (isPost) {
                new sendAnalyticsInfoTaskPost().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else {
                new sendAnalyticsInfoTaskGet().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        }
    }

    @Override
    public void reportInstallation(String appVersion) {
        // For example, netId 12 and appVersion 3.1 give baseUrl + "device/12/3.1/android/" +
        // uniqueId + "?dev=android".
        String DeviceInfoUrl = baseUrl +
                "device/" +
                netId + "/" + appVersion + "/android/" +
                uniqueId + "?dev=android";

        reportAnalyticsCall(DeviceInfoUrl, false);
    }

    @Override
    public void reportSessionStatistics() {
        sendSessionStatistics();
    }

    @Override
    public void saveAndReportPageDisplayInfo(AnalyticsInfo newInfo, Map<String, Map<String, String>> customEvents) {

        // Reports the previous page, not newInfo, so a page's view is sent only once another page
        // replaces it. A "GarlalixBookView" page matches a branch but sends nothing.
        if (previousInfo != null && previousInfo.getType().equalsIgnoreCase("GarlalixArticleDisplay")) {
            reportArticleView(previousInfo.getParam("GarlalixEventCategoryId"),
                    previousInfo.getParam("GarlalixEventArticleId"));
        } else if (previousInfo != null && previousInfo.getType().equalsIgnoreCase("GarlalixArticlesDisplay")) {
            reportArticlesView(previousInfo.getParam("GarlalixEventCategoryId"));
        } else if (previousInfo != null && previousInfo.getType().equalsIgnoreCase("GarlalixCategoryDisplay")) {
            reportCategoryView(previousInfo.getParam("GarlalixEventCategoryId"));
        } else if (previousInfo != null && previousInfo.getType().equalsIgnoreCase("GarlalixBookView")) {
        }

        // A null newInfo only flushes the previous page. previousInfo is kept, so another null
        // call reports that same page again.
        if (newInfo != null) {

            // The start time is stored as an ISO-8601 string in the event parameters.
            newInfo.setParam("GarlalixEventStartTime", Utility.getISO8601(newInfo.getStartTime()));
            previousInfo = newInfo;
            previousCustomEvents = customEvents;
        }
    }

    @Override
    public void reportLastViewOnQuitToLaunch(AnalyticsInfo info) {
    }

    /**
     * The path order is netId/articleId/uniqueId/catId/android/orientation, and getOrientation is
     * read at send time.
     */
    private void reportArticleView(String catId, String articleId) {
        String articleViewUrl = baseUrl + "ajax/recordArticleView/" +
                netId + "/" +
                articleId + "/" + //article id
                uniqueId + "/" +
                catId + "/android/" + getOrientation();

        reportAnalyticsCall(articleViewUrl, false);

    }

    /**
     * Uses article id 0 to mark a list view rather than a single article.
     */
    private void reportArticlesView(String catId) {

        String articlesViewUrl = baseUrl + "ajax/recordArticleView/" +
                netId + "/" +
                "0/" + //article id
                uniqueId + "/" +
                catId + "/android/" + getOrientation();

        reportAnalyticsCall(articlesViewUrl, false);
    }

    /**
     * Builds exactly the same URL as reportArticlesView, so the request does not tell a category
     * view apart from an articles view.
     */
    private void reportCategoryView(String catId) {

        String articlesViewUrl = baseUrl + "ajax/recordArticleView/" +
                netId + "/" +
                "0/" + //article id
                uniqueId + "/" +
                catId + "/android/" + getOrientation();

        reportAnalyticsCall(articlesViewUrl, false);

    }

    @Override
    public void reportSectionsView(Date startTime, String catId, String categoryTitle, String templateName) {

    }

    @Override
    public void reportGalleryView(Date startTime, String type, String value) {

    }

    @Override
    public void reportVideoView(Date startTime, String videoUrl) {
    }

    @Override
    public void reportShare(String message, Map<String, String> analyticsData) {

        // Unknown channels are reported as type 0
        int social_type;
        // For example, "Skype" maps to 112, while a label absent from the table, such as "Notes",
        // falls to 0.
        if (shareChannelTypes.get(message) != null) {
            social_type = shareChannelTypes.get(message);
        } else {
            social_type = 0;
        }
        Log.d("Share Channel", message);

        String articleViewUrl;

        // With share data present, the article id in the path is the fixed "1". With no data, it
        // comes from previousInfo, which must then be non-null. analyticsData itself must be
        // non-null.
        if (analyticsData.size() > 0) {
            articleViewUrl = baseUrl + "ajax/recordShare/" +
                    netId + "/" +
                    "1" + "/" + //article id
                    social_type + "/" +
                    uniqueId + "/android";
        } else {
            articleViewUrl = baseUrl + "ajax/recordShare/" +
                    netId + "/" +
                    previousInfo.getParam("GarlalixEventArticleId") + "/" + //article id
                    social_type + "/" +
                    uniqueId + "/android";
        }

        // The POST task reads this field on a background thread when it runs, and its
        // onPostExecute then resets it to an empty map.
        analyticsPostData = analyticsData;

        reportAnalyticsCall(articleViewUrl, true);
    }

    @Override
    public void reportFavoriteUpdate(String favoriteType, String value) {
    }

    @Override
    public void reportAdView(String adUnitId, String adType) {
    }

    @Override
    public void reportAdClick(Date startTime, String AdUnitId, String AdType) {
    }

    @Override
    public void reportInterstitialAdView(Date startTime, String interstitialViewUrl) {
    }

    /**
     * Copies the OAuth profile and adds the prefix "GarlalixUserProfile_" to each key, so "name"
     * becomes "GarlalixUserProfile_name". With no provider, context or profile, it returns an
     * empty map.
     */
    public Map<String, Object> getUserProfileParameters() {

        HashMap<String, Object> deviceInfoMap;
        HashMap<String, Object> finalDataMap = new HashMap();
        OAuthProviderInfo providerInfo = Utility.getOAuthProvider(mActivity, null);
        if (providerInfo != null && providerInfo.context != null && providerInfo.context.get("profile") != null) {

            deviceInfoMap = new HashMap<>();
            deviceInfoMap.putAll((Map<String, Object>) providerInfo.context.get("profile"));

            Iterator iterator = deviceInfoMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry) iterator.next();
                finalDataMap.put("GarlalixUserProfile_" + pairs.getKey(), pairs.getValue());
            }
        }
        return finalDataMap;
    }

    private Map<String, String> analyticsPostData = new HashMap<>();

    /**
     * Returns only the HTTP status code and never reads the body. A 10 s connect timeout is set
     * but no read timeout. The connection is closed in finally even when connect throws.
     */
    private long sendInfoGet(String myurl) throws IOException {
        int response = 0;

        HttpURLConnection conn = null;

        try {
            URL url = new URL(myurl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");

            conn.connect();
            response = conn.getResponseCode();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return response;
    }


    /**
     * Uses a 3 s connect timeout and a 10 s socket timeout. It form-encodes analyticsPostData as
     * the body when that map is non-empty and otherwise sends an empty POST. Protocol and I/O
     * errors are swallowed and return 0, the same value a failed GET yields.
     */
    private long sendInfoPost(String url) {

        int timeoutConnection = 3000;
        int timeoutSocket = 10000;

        HttpParams httpParameters = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        // Create a new HttpClient and Post Header
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpPost httppost = new HttpPost(url);
        try {
            if (analyticsPostData.size() > 0) {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                        analyticsPostData.size());
                Iterator<Map.Entry<String, String>> it = analyticsPostData.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    nameValuePairs.add(new BasicNameValuePair(pairs.getKey().toString(), pairs.getValue().toString()));
                }

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            }

            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httppost);
            return response.getStatusLine().getStatusCode();

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        return 0l;
    }

    @Override
    public void reportLastPageView() {
        saveAndReportPageDisplayInfo(null, null);
    }

    @Override
    public void reportCustomEvent(Map<String, Map<String, String>> customEvents) {

    }

    @Override
    public void reportInAppBrowser(Date startTime, Hashtable<String, Object> settings) {

    }

    @Override
    public void reportDocumentViewerEvent(Date startTime, Hashtable<String, Object> settings) {

    }

    @Override
    public void reportRequestsLog(List<Map<String, String>> errorRequestMap) {

    }

    @Override
    public void reportHomeLaunchEvent() {
    }

    @Override
    public void reportBookEvent(String eventType, Map<String, String> eventVariables) {
    }

    @Override
    public void reportCustomContentEvent(String eventType, Map<String, String> eventVariables) {
    }

    @Override
    public void reportFeedbackEvent(String eventType, Map<String, String> eventVariables) {

    }

    @Override
    public void reportDocumentDownloadEvent(String eventType, Hashtable<String, Object> eventVariables) {
    }

    @Override
    public void reportDeeplinkEvent(Map eventVariables) {
    }

    @Override
    public void onResume() {

    }

    /**
     * Sends nothing until resetSession has created sessionInfo. The URL is the base URL, then the
     * statistics_url resource, then netId/sessionTime/uniqueId/android.
     */
    private void sendSessionStatistics() {

        if (sessionInfo != null) {
            String statisticsUrl;
            String statisticsBaseUrl = ConfigurationManager.getBaseAppUrl(mActivity) + mActivity.getResources().getString(R.string.statistics_url);
            statisticsUrl = statisticsBaseUrl + netId + "/" + sessionInfo.getSessionTime() + "/" + uniqueId + "/android";
            reportAnalyticsCall(statisticsUrl, false);
        }
    }

    @Override
    public void reportLaunchEvent(String launchEventType) {

    }

    /**
     * The status code is not used. onPostExecute runs on the main thread after the POST and
     * empties the share data so the next share starts fresh.
     */
    private class sendAnalyticsInfoTaskPost extends AsyncTask<String, Void, Long> {

        protected Long doInBackground(String... urls) {

            return sendInfoPost(urls[0]);
        }

        protected void onPostExecute(Long result) {

            analyticsPostData = new HashMap<String, String>();
        }
    }

    /**
     * On an IOException it prints the stack trace and returns 0. It also empties analyticsPostData
     * when done, just like the POST task.
     */
    private class sendAnalyticsInfoTaskGet extends AsyncTask<String, Void, Long> {

        protected Long doInBackground(String... urls) {
            Long statusCode = 0l;
            try {
                statusCode = sendInfoGet(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return statusCode;
        }

        protected void onPostExecute(Long result) {
            analyticsPostData = new HashMap<String, String>();
        }
    }


    @Override
    public void onPause() {

    }

    @Override
    public void reportCrashEvent(String crashStackTrace) {

    }

    /**
     * Any exception, such as Play Services being unavailable, yields null. onPostExecute still
     * stores that null in preferences and in GAID. The field is assigned on the main thread in
     * onPostExecute.
     */
    private void getGAID() {

        AsyncTask<Void, Void, String> getAdvertisingIdAsyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String id = null;
                AdvertisingIdClient.Info advertisingIdInfo;
                try {
                    advertisingIdInfo =
                            AdvertisingIdClient.getAdvertisingIdInfo(mActivity.getApplicationContext());
                } catch (Exception e) {
                    Log.v(TAG, "Exception while fetching GAID");
                    e.printStackTrace();
                    return null;
                }

                id = advertisingIdInfo.getId();

                return id;
            }

            @Override
            protected void onPostExecute(String id) {
                Log.v(TAG, "Device GAID retrieved from Google Play Services: " + id);
                PreferencesManager.instance(mActivity.getApplicationContext()).setGAID(id);
                GAID = id;
            }
        };
        getAdvertisingIdAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onApplicationResume() {

    }

    /**
     * Reads the persisted current page info, moves its start to the new session time and writes it
     * back. Preferences must return a non-null info here.
     */
    private void updateCurrentAnalyticsInfo(long newSessionStartTime) {
        AnalyticsInfo currentAnalyticsInfo = preferencesManager.getCurrentAnalyticInfo();
        currentAnalyticsInfo.setStartTime(new Date(newSessionStartTime));
        preferencesManager.setCurrentAnalyticInfo(currentAnalyticsInfo);
    }


    @Override
    public void onApplicationPause() {

    }

    @Override
    public void reportActiveEvent(AnalyticsInfo analyticsInfo) {

    }

    @Override
    public void updatePreviousAnalyticInfo() {
        // Restarts timing of the pending page from now, so time spent before this call is not
        // counted toward it.
        if (previousInfo != null) {
            previousInfo.setStartTime(new Date());
        }
    }

    @Override
    public void resetSession() {
        // Only a GarlalixCruzActivity host starts a session. Any other host leaves sessionInfo as
        // it was, so statistics may never be sent. One timestamp is shared by the persisted info
        // and the pending page so their start times agree.
        if (mActivity instanceof GarlalixCruzActivity) {
            sessionInfo = new SessionInfo();
            long newSessionStartTime = System.currentTimeMillis();
            updateCurrentAnalyticsInfo(newSessionStartTime);
            if (previousInfo != null) {
                previousInfo.setStartTime(new Date(newSessionStartTime));
            }
        }
    }

    @Override
    public void reportLastSessionAnalytics() {

    }

    @Override
    public Hashtable<String, Object> getDefaultInfo() {
        // Returns the clone built by getDefaultValues, which also refreshes the per-call entries.
        return getDefaultValues();
    }


}
