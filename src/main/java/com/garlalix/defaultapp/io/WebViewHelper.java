package com.garlalix.defaultapp.io;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.DocumentDownload.DocumentDownloadUtils;
import com.garlalix.defaultapp.DocumentDownload.DocumentRequestHandler;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.ImageLoader.ImageLoadListener;
import com.garlalix.defaultapp.billing.InAppBilling;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.FileDownloadParams;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.cache.UrlCache;
import com.garlalix.defaultapp.io.http.FileDownloader;
import com.garlalix.defaultapp.manager.AjaxCallManager.RemoteAdhocURLManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.manager.WorkspaceFileManager;
import com.garlalix.defaultapp.manager.WorkspaceManager;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.manager.json.model.ModelFactory;
import com.garlalix.defaultapp.net.HttpFailureParams;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.AlbumsActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.ui.VideoActivity;
import com.garlalix.defaultapp.ui.YouTubePlayerActivity;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.json.dto.JsonDownloadParams;
import com.garlalix.localization.Localization;
import com.garlalix.localization.LocalizationFactory;
import com.google.gson.Gson;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Subclasses WebViewClient so the WebView reports page events and resource requests here. It also
 * implements the two Constants interfaces so their members can be used without qualification.
 */
public class WebViewHelper extends WebViewClient implements Constants.HandlerConstants,
        Constants.BundleKeys {
    public static final String ABOUT_URL = "http://appsurl/about";
    public static final String ADD_FAV = "add_fav";
    public static final String ADD_FAV_URL = "http://appsurl/addFav";
    public static final String ADD_HASH_URL = "http://appsurl/addhash";
    public static final String ALERT_NO_INTERNET = "alertNoInternet";
    private static final String ALERT_URL = "http://appsurl/alert";
    private static final String ANALYTICS = "analytics";
    public static final String APPSCLOSE_URL = "http://appsurl/close";
    public static final String APPSURL = "http://appsurl";
    public static final String APPS_URL_DOWNLOAD = "http://appsurl/download/";
    public static final String ARCHIVE_URL = "http://appsurl/delete/";
    public static final String ARTICLES_FETCH_SIZE = "articles_fetch_size";
    public static final String BACK_URL = "http://appsurl/back";
    public static final String BOOKS_MAP = "BOOKS_MAP";
    public static final String BOTTOMWEB = "bottomweb";
    private static final String CALENDER_URL = "http://appsurl/addToCal";
    public static final String CALLBACK = "callback";
    public static final String CLEAR_WEBVIEWS = "http://appsurl/clearwebviews";
    private static final String COMMUNITY = "community";
    private static final String DATE = "date";
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm";
    private static final String DATE_PATTERN_2 = "yyyy-MM-dd";
    public static final String DEL_FAV = "del_fav";
    public static final String DEL_FAV_URL = "http://appsurl/delFav";
    public static final String DEVICE_INFO_CALLBACK_PARAM = "callback";
    public static final String DEVICE_INFO_CALLBCK_MTHD_NAME = "DiviceInfoCallbackValue";
    private static final String DEVICE_INFO_URL = "http://appsurl/deviceinfo";
    public static final String DOC = ".doc";
    public static final String DOCUMENT_FILE_LIST_URL = "http://appsurl/listFileInfo";
    public static final String DOCUMENT_URL = "http://appsurl/document";
    public static final String DOCX = ".docx";
    public static final String EMAIL_URL = "http://appsurl/email";
    private static final String END_DATE = "endDate";
    private static final String END_TIME = "endTime";
    public static final String FAVORITES = "favorites";
    private static final String FAVORITES_URL = "http://appsurl/fav";
    private static final String FAV_GET_ITEM_URL = "http://appsurl/fav/getItems";
    public static final String FAV_TAG_MAP = "FAV_TAG_MAP";
    public static final String FB_URL = "http://appsurl/fb";
    private static final String FETCH = "http://appsurl/fetch";
    /**
     * These fetch constants have no scheme, so contains() matches them whatever scheme or prefix
     * the URL carries. FETCH_JSON_FOR_ARTICLEID and FETCH_JSON_FOR_CATID hold the same text, so
     * whichever is tested first takes every such URL.
     */
    private static final String FETCH_ADS = "appsurl/getJson/ads/";
    private static final String FETCH_APP_SETTINGS = "appsurl/getJson/settings/";
    private static final String FETCH_ARTICLES = "appsurl/getjson/articles/";
    public static final String FETCH_CALLBACK = "cb";
    private static final String FETCH_FAVOURITES = "appsurl/getJson/favorites/";
    private static final String FETCH_JSON_FOR_ARTICLEID = "appsurl/getJson/jsonObject";
    private static final String FETCH_JSON_FOR_CATID = "appsurl/getJson/jsonObject";
    private static final String FETCH_SKELETON = "appsurl/getJson/skeleton";
    private static final String FETCH_TIMESTAMP = "appsurl/getJson/statusObject/";
    public static final String FETCH_URL = "fetch_url";
    private static final String FROM2 = "from";
    private static final String GET_ALL_FAV_TAGS = "GET_ALL_FAV_TAGS";
    public static final String GET_HASH_URL = "http://appsurl/gethash";
    public static final String GOTO_NETID = "netid";
    /**
     * Integer constants here and below are Message.what codes posted to the Handler, or request
     * codes; the receiving side decides what each one means.
     */
    public static final int HANDLE_PDF = 4014;
    public static final int HANDLE_QR_READER = 4015;
    public static final String HASH_KEYS = "resetHashKeys";
    public static final String HASH_KEY_PARAMS = "hashkeys";
    public static final String HOME_URL = "http://appsurl/home";
    public static final int HOME_URL_FROM_TOOLBAR = 4012;
    public static final String HTTP_APPSURL_RESET = "http://appsurl/reset";
    public static final String HTTP_PLAY_GOOGLE_STORE = "play.google.com/store/";
    private static final String IMAGE_VIEWER_URL = "http://appsurl/imageviewer";
    public static final String INDICATOR_FETCH_SIZE = "fetch_size";
    public static final String IN_APP_BILLING_URL = "http://appsurl/purchase";
    public static final String IS_FAV = "is_fav";
    public static final String IS_FAV_URL = "http://appsurl/isFav";
    public static final String KEY = "key";
    public static final String LOGOUT = "logout";
    private static final String M4V = ".m4v";
    public static final String MAIN_WEB = "mainweb";
    public static final String MARKET_PLAY_STORE_URL = "market://details?id=";
    private static final String MOV = ".mov";
    private static final String MP4 = ".mp4";
    private static final String MSG = "msg";
    public static final String NATIVE_QUERY_URL = "http://appsurl/nativeQuery";
    public static final String NEXT_URL = "http://appsurl/next";
    public static final String NOTIFICATION_MAP = "NOTIFICATION_MAP";
    public static final String PDF = ".pdf";
    public static final String PDF_URL = "http://appsurl/pdf";
    public static final String POP_OVER_URL = "http://appsurl/popover/";
    public static final String PPT = ".ppt";
    public static final String PREV_URL = "http://appsurl/prev";
    private static final String PROMPT = "appsurl/prompt";
    public static final String PROPERTIES = "properties";
    public static final String PUBLISH = "publish";
    public static final String PUBLISH_URL = "appsurl/publish";
    public static final String PURCHASE = "purchase";
    private static final String PURCHASE_PRODUCTS = "http://appsurl/purchase/products";
    public static final String PURCHASE_RECEIPTS = "purchase_receitps";
    protected static final String QR_READER = "http://appsurl/QRReader";
    public static final String REFRESH_TYPE_URL = "http://appsurl/refresh?type";
    public static final String REFRESH_WITH_TYPE = "refreshType";
    public static final String REGISTER_SETTING_URL = "appsurl/registersettings";
    private static final String SEARCH = "search";
    public static final String SECTIONWEB = "sectionweb";
    private static final String SELECT = "select";
    private static final String SETTINGS = "settings";
    private static final String SHARE_URL = "http://appsurl/nativesharepopup";
    public static final String SPLASH_SCREEN_URL = "splashScreens";
    private static final String START_DATE = "startDate";
    private static final String START_TIME = "startTime";
    public static final String TEMPLATE_ERROR_URL = "http://appsurl/error";
    public static final int TIMER_DECREMENT_INTERVAL = 1000;
    private static final String TITLE = "title";
    private static final String TOGGLE_BOTTOM_TOOLBAR = "http://appsurl/toggle_bottom_toolbar";
    private static final String TOGGLE_TOOLBARS = "http://appsurl/toggle_toolbar";
    private static final String TOGGLE_TOP_TOOLBAR = "http://appsurl/toggle_top_toolbar";
    public static final String TOPWEB = "topweb";
    private static final String TRIGGER = "http://appsurl/trigger/";
    public static final String TRIGGER_URL = "trigger";
    public static final String TWITTER_URL = "http://appsurl/tw";
    public static final String TYPE = "type";
    public static final String UPDATE_URL = "http://appsurl/update";
    public static final String VALUE = "value";
    public static final String VIDEO_LINK = "Video_URL";
    private static final String VIDEO_URL = "http://appsurl/videoviewer";
    public static final int WEBVIEW_CLEAR_WEBVIEWS = 4011;
    public static final int WEBVIEW_EMAIL_MSG = 4007;
    public static final int WEBVIEW_FB_MSG = 4005;
    public static final int WEBVIEW_HELPER_BACK_MSG = 4004;
    public static final int WEBVIEW_HELPER_MSG = 4001;
    public static final int WEBVIEW_HELPER_REFRESH_MSG = 4002;
    public static final int WEBVIEW_HELPER_REFRESH_TYPE = 4010;
    public static final int WEBVIEW_LOGIN_FAIL = 4009;
    public static final int WEBVIEW_LOGIN_SUCCESS = 4008;
    public static final int WEBVIEW_PUBLISH_MSG = 4013;
    public static final int WEBVIEW_TRIGGER_MSG = 4008;
    public static final int WEBVIEW_TWITTER_MSG = 4006;
    public static final String WEBVIEW_TYPE = "webview_type";
    public static final int WEBVIEW_UPDATE_MSG = 4012;
    private static final String WHERE = "where";
    public static final String WORKSPACE_GOTTOAPP_URL = "appsurl/workspace/navigate";
    public static final String WORKSPACE_LISTOFAPPS_URL = "http://appsurl/workspace/listOfApps";
    public static final String WORKSPACE_LOGIN_URL = "appsurl/workspace/login";
    public static final String WORKSPACE_LOGOUT_URL = "appsurl/workspace/logout";
    public static final int WORKSPACE_NAVIGATE = 4021;
    public static final int WORKSPACE_QUICKACCESS = 4020;
    public static final String WORKSPACE_QUICKACCESS_URL = "http://appsurl/workspace/quickAccess";
    private static final String YOUTUBE = "youtube";
    public static final String YOUTUBE_URL = "youtube_url";
    private static final String YOUTUBE_VIDEO = "http://www.youtube.com/embed/";

    public final String TAG = WebViewHelper.class.getSimpleName();

    /**
     * Last Message built by handleAddFav, handleDelFav or handleIsFav. proceedFavorites reads its
     * what (5034, 5035 or other) to decide which of the three to run again.
     */
    public Message mMessage;

    /**
     * Query parameters of the last favourite request. handleCancel reads item_id and callback from
     * this map; it stays null if no favourite request with a query has been handled yet.
     */
    Map<String, String> mMap;

    /**
     * WebView of the most recent shouldOverrideUrlLoading call. Dialog callbacks and favourite
     * handlers that run later execute their JavaScript against this view, not against the view
     * that was current when the dialog opened.
     */
    public WebView mWebView;

    /**
     * Percent-decoded copy of the last routed URL, produced by replacer followed by URLDecoder. It
     * falls back to the raw URL if decoding fails with UnsupportedEncodingException.
     */
    public String mOriginalUrl;

    private Localization mLocalization;

    /**
     * Held weakly so this client does not keep the Activity alive. Every get() can return null
     * once the Activity has been collected.
     */
    private WeakReference<Activity> mActivity;

    /**
     * Starts as the constructor's handler and is replaced by the pHandler argument partway through
     * each shouldOverrideUrlLoading call. Branches tested before that point still post to the
     * previous handler.
     */
    private Handler mHandler;

    /**
     * Static and overwritten by every constructor call, so all instances share the base URL of the
     * most recently created helper.
     */
    private static String BASE_URL;

    public static boolean sPageStarted = false;

    /**
     * Timing fields. mTimeStart is set on every routed URL, but the end time and duration are
     * computed only when a URL reaches the final handleUrlRedirect fall-through.
     */
    private long mTimeStart;

    private long mTimeEnd;

    private long mTimeTaken;

    private static String mPreviousAppsDownloadUrl;

    private final String SIZE = "size";

    /**
     * Query parameter holding the requested article count for FETCH_ARTICLES URLs.
     */
    private final String ARTICLES_COUNT = "cnt";

    /**
     * These tag URLs include the first query key, so contains() matches them only when that key
     * comes first. For example, addTag?item_id=5&tags=a matches ADD_FAV_ITEMS_TO_TAGS, while
     * addTag?tags=a&item_id=5 does not.
     */
    private final String ADD_FAV_ITEMS_TO_TAGS = "http://appsurl/fav/addTag?item_id";

    private final String REMOVE_FAV_ITEM_FROM_TAG = "http://appsurl/fav/removeTag?";

    private final String DELETE_TAG_FAV = "http://appsurl/fav/deleteTag?tag";

    private final String GET_TAGS_OF_ITEM = "http://appsurl/fav/tags?item_id";

    /**
     * Requires callback to be the first query parameter for the "get all tags" route. A tags URL
     * starting with item_id is caught earlier by GET_TAGS_OF_ITEM.
     */
    private final String GET_TAGS_FAV = "http://appsurl/fav/tags?callback";

    private final String RENAME_TAG_FAV = "http://appsurl/fav/renameTag";

    private final String BOOKS_APPS_URL = "http://appsurl/books/";

    private final String CUSTOM_CONTENT_APPS_URL = "http://appsurl/customContent/";

    private final String FEEDBACK_APPS_URL = "http://appsurl/feedback/";

    private final String GET_NOTIFICATIONS = "http://appsurl/notifications/getjson";

    private final String TOGGLE_READ_STATUS = "http://appsurl/notifications/toggleReadStatus";
    
    private final String REMOTE_ADHOC_URL="http://appsurl/remoteAdhocURL";
    
    private final String SAVE_IMAGE_URL="http://appsurl/saveImage";
    /**
     * Serves intercepted resource requests and downloads images for the save-image command.
     */
    private UrlCache urlCache=null;

    /**
     * Reads the base app URL into the shared static BASE_URL and sets up localisation and the URL
     * cache from the given Activity. The handler stored here is used until the first
     * shouldOverrideUrlLoading call replaces it.
     */
    public WebViewHelper(Activity activity, Handler handler) {
        this.mActivity = new WeakReference<Activity>(activity);
        this.mHandler = handler;
        BASE_URL = ConfigurationManager.getBaseAppUrl(mActivity.get());
        mLocalization = LocalizationFactory.getInstance(activity);
        urlCache=new UrlCache(activity);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    /**
     * Only logs the failing URL and description before delegating; no retry or error page is
     * triggered here.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        Log.d("Webview Helper", "Error: " + description + " Serving url : "
                + failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }


    /**
     * Prepares a URL for URLDecoder, which treats '+' as a space and throws
     * IllegalArgumentException on a '%' not followed by two hex digits. For example, "a%zz+b%20c"
     * becomes "a%25zz%2Bb%20c", which decodes to "a%zz+b c": the literal percent and plus survive
     * and the valid escape is still decoded.
     */
    public static String replacer(String data) {
        try {
            {
                // Escapes % signs that do not start a percent-encoded byte
                data = data.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
                // Escapes plus signs
                data = data.replaceAll("\\+", "%2B");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
    /**
     * Lets UrlCache answer every resource request. Per the WebViewClient contract, a null response
     * makes the WebView fetch the resource normally.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return urlCache.load(url);
    }


    /**
     * Central router. It records the view and decoded URL, drops duplicate or premature requests,
     * applies the external-browser flags, then tests the URL against the command patterns in
     * order. The first match handles it, and most branches return true so the WebView itself never
     * loads the URL. Anything unmatched that is not an intent or external link ends in
     * handleUrlRedirect.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url,
            Handler pHandler) {
        this.mWebView = view;
        Log.d(TAG, ">>> url <<< " + url);

        // The cast requires the host Activity to be a GarlalixCruzActivity; activity is null if
        // the weak reference has been cleared.
        GarlalixCruzActivity activity = (GarlalixCruzActivity) mActivity.get();
        // A base-URL page that already has a fragment is handed back to the activity to show,
        // rather than being loaded again.
        if (url.startsWith(BASE_URL) && activity != null && activity.isFragmentExist(url)) {
            activity.handleExistingFragment(url);
            return true;
        } else if (activity != null && activity.mPagerFragment != null) {
            // Requesting the URL already shown in the main pager WebView is ignored. For example,
            // tapping a link to the current page does nothing.
            if (activity != null && activity.mPagerFragment != null
                    && activity.mPagerFragment.getMainWebView() != null
                    && activity.mPagerFragment.getMainWebView().getDto()
                            .getSourceUrl().equals(url)) {
                Log.d(TAG, "Url is same as cur url: " + url
                        + " . Skipping.");
                return true;
            }
        } else {
            // Reached when there is no live activity or no pager fragment yet. Every URL is then
            // dropped, so nothing is routed until the pager exists.
            Log.d(TAG, "Previous page is in progress " + url
                    + " . Skipping.");
            return true;
        }
        // Only article links and appsurl commands keep the static favourites-fragment flag; any
        // other URL clears it before routing.
        if (!url.contains("article/")
                && !url.contains("http://appsurl")) {
            PagerFragment.mIsFavoritesFragment = false;
        }

        // replacer runs first so that stray '%' and '+' in the URL do not break or alter the
        // decoding.
        try {
            mOriginalUrl = URLDecoder.decode(replacer(url), "UTF-8");

        } catch (UnsupportedEncodingException e2) {
            mOriginalUrl = url;
            e2.printStackTrace();
        }
        URL lURL;
        String lURLPath = null;
        Map<String, String> lURLParamsMap = new HashMap<String, String>();

        // Query flags are checked before any command routing. external=true opens the URL with an
        // ACTION_VIEW intent, or shows a no-internet alert when offline; inAppBrowser=true goes to
        // Utility.launchExternalLink. A parse failure is only logged, leaving lURLPath null and
        // the parameter map empty, so later path-based tests are skipped.
        try {
            lURL = new URL(url);
            lURLPath = lURL.getPath();

            if (lURL.getQuery() != null) {
                lURLParamsMap = Utility.parseUrl(lURL.getQuery());
                Log.d(TAG, "Url path is: " + lURLPath);
                if (lURLParamsMap.get("external") != null
                        && lURLParamsMap.get("external").equalsIgnoreCase(
                                "true")) {
                    // Launch this link in external browser, never use inapp
                    // browser.
                    if (Utility.isNetworkAvailable(mActivity.get())) {
                        Intent lIntent = new Intent(Intent.ACTION_VIEW);
                        lIntent.setData(Uri.parse(url));
                        mActivity.get().startActivity(lIntent);
                    } else {
                        Utility.displayAlert(mActivity.get(),
                                R.string.network_error, R.string.no_internet_msg,
                                R.string.ok, null);
                    }
                    return true;
                } else if (lURLParamsMap.get("inAppBrowser") != null
                        && lURLParamsMap.get("inAppBrowser").equalsIgnoreCase(
                                "true")) {
                    Utility.launchExternalLink(url,
                            mActivity.get());
                    return true;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Starts the timer that the fall-through path turns into mTimeTaken.
        mTimeStart = System.currentTimeMillis();

        // Logging URLs whose text contains "ios-log" are swallowed without any action.
        if (url.contains("ios-log"))
            return true;

        // Base-URL search pages go to the search handler before mHandler is swapped to pHandler
        // below, so the search message goes to the previously stored handler.
        if (!(lURLPath == null) && url.startsWith(BASE_URL)
                && lURLPath.contains("/search/")) {
            return handleSearch(url);
        }

        Log.d("Event", "url :" + url);
        // From here on, every posted message and every later callback uses the handler passed with
        // this URL.
        mHandler = pHandler;
        // Workspace login: if a username is already stored, only an "already logged in" alert is
        // shown; otherwise the credential dialog opens.
        if (url.contains(WORKSPACE_LOGIN_URL)) {
            Log.d("Workspace", "Called Login");
            if (PreferencesManager.instance(mActivity.get())
                    .getWorkspaceUname() != null
                    && !TextUtils.isEmpty(PreferencesManager
                            .instance(mActivity.get()).getWorkspaceUname())) {
                Utility.displayAlert(
                        mActivity.get(),
                        mLocalization.getString(R.string.login),
                        mLocalization.getString(R.string.logged_in_already,
                                PreferencesManager.instance(mActivity.get())
                                        .getWorkspaceUname()),
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Do Nothing
                            }
                        });
            } else {
                showLoginWindow();
            }
            return true;
        } else if (url.contains(WORKSPACE_LOGOUT_URL)) {
            // Logout shows "log in first" only when the stored username is both null and empty as
            // TextUtils sees it. Otherwise the confirmation's OK clears the stored credentials and
            // deletes the WorkspaceImages folder under the workspace cache directory.
            Log.d("Workspace", "Called Logout");
            if (PreferencesManager.instance(mActivity.get())
                    .getWorkspaceUname() == null
                    && TextUtils
                            .isEmpty(PreferencesManager
                                    .instance(mActivity.get())
                                    .getWorkspaceUname())) {
                Utility.displayAlert(mActivity.get(), "",
                        mLocalization.getString(R.string.first_login_msg),
                        android.R.string.ok, null);

            }

            else {
                Utility.displayAlert(mActivity.get(), mActivity.get()
                        .getString(R.string.logout_title), "",
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                PreferencesManager
                                        .instance(mActivity.get())
                                        .setWorkspaceUname(null);
                                PreferencesManager
                                        .instance(mActivity.get())
                                        .setWorkspacePass(null);

                                // Cached workspace images are tied to the logged-in user, so they
                                // are removed together with the credentials.
                                File splashDirectory = new File(
                                        WorkspaceFileManager
                                                .getCacheDirectory(
                                                        mActivity.get()).getPath()
                                                + File.separator
                                                + "WorkspaceImages");

                                if (splashDirectory
                                                .exists()) {
                                    FileManager
                                            .deleteDirectory(splashDirectory);
                                }

                            }
                        });
            }
            return true;
        } else if (url
                .contains(WORKSPACE_LISTOFAPPS_URL)) {

            // Listing workspace apps needs stored credentials; without them a login error is shown
            // and nothing is downloaded.
            if (PreferencesManager.instance(mActivity.get())
                    .getWorkspaceUname() == null
                    && TextUtils
                            .isEmpty(PreferencesManager
                                    .instance(mActivity.get())
                                    .getWorkspaceUname())) {
                Utility.displayAlert(mActivity.get(),
                        R.string.login_error_title, R.string.not_logged_in_msg,
                        R.string.ok, null);
                return true;
            }

            // The stored username and password are passed to the workspace manager, which reports
            // back through the current handler.
            WorkspaceManager mWorkspaceManager = WorkspaceManager
                    .getInstance(mActivity.get());
            mWorkspaceManager.downloadListOfApps(PreferencesManager.instance(
                    mActivity.get()).getWorkspaceUname(), PreferencesManager
                    .instance(mActivity.get()).getWorkspacePass(), mHandler);
            return true;
        }
        // Navigate to another app
        else if (url.contains(WORKSPACE_GOTTOAPP_URL)) {
            // Navigation to another app is decoded first, then netid, splashScreens and
            // resetHashKeys are copied into a WORKSPACE_NAVIGATE message. Without a netid nothing
            // is sent, but the URL is still consumed.
            try {
                Uri uri = Uri
                        .parse(URLDecoder.decode(
                                url, "UTF-8"));
                Set<String> queryParameterNames = uri
                        .getQueryParameterNames();
                if (queryParameterNames.contains(GOTO_NETID)) {
                    String gotoNetID = uri.getQueryParameter(GOTO_NETID);
                    String splashScreenUrl = uri
                            .getQueryParameter(SPLASH_SCREEN_URL);
                    String resetHashKeys = uri
                            .getQueryParameter(HASH_KEYS);

                    Message msg = new Message();
                    msg.what = WORKSPACE_NAVIGATE;
                    Bundle bundle = new Bundle();
                    bundle.putString(GOTO_NETID, gotoNetID);
                    bundle.putString(SPLASH_SCREEN_URL, splashScreenUrl);
                    bundle.putString(HASH_KEY_PARAMS, resetHashKeys);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);

                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return true;
        }

        else if (url.contains(WORKSPACE_QUICKACCESS_URL)) {
            // Quick access carries no parameters, so an empty message with the
            // WORKSPACE_QUICKACCESS code is enough.
            mHandler.sendEmptyMessage(WORKSPACE_QUICKACCESS);
            return true;
        }

        // The view may carry a WebviewDto tagged under R.string.json_data. The catch covers a tag
        // of another type.
        WebviewDto curDto=null;
        try {
            curDto = (WebviewDto) view.getTag(R.string.json_data);
        } catch (Exception lEx) {
            // The webview carries no json data.
        }

        // A request for the URL the view's DTO already holds is ignored, compared without regard
        // to case.
        if (curDto!=null && url.equalsIgnoreCase(curDto.url)){
            return true;
        }

        Log.d(TAG, "url :" + url);

        // Home navigation matches either the stored original home page URL (ignoring case) or
        // anything starting with HOME_URL. It is posted as message 5025 with the URL under
        // url_from_webviewHelper.
        if (url.equalsIgnoreCase(PreferencesManager.instance(mActivity.get())
                .getOriginalHomePageUrl())
                || url.startsWith(HOME_URL)) {
            Message message = new Message();
            message.what = 5025;
            Bundle b = new Bundle();
            b.putString("url_from_webviewHelper", url);
            message.setData(b);
            mHandler.sendMessage(message);
            return true;
        } else if (url.contains(TRIGGER)) {
            // Trigger URLs are passed on whole under the "trigger" key for the handler to
            // interpret.
            Message message = new Message();
            message.what = WEBVIEW_TRIGGER_MSG;
            Bundle b = new Bundle();
            b.putString(TRIGGER_URL, url);
            message.setData(b);
            mHandler.sendMessage(message);
            return true;
        } else if (url.contains(DELETE_TAG_FAV)) {
            // The favourite-tag commands each wrap their parsed query into a message via
            // generateMessgae, with codes 7005, 7006, 7003, 7002 and 7001 for delete, remove item,
            // tags of item, all tags and add, in the order tested here.
            handleDeleteFavTag(url, mWebView);
            return true;
        } else if (url.contains(REMOVE_FAV_ITEM_FROM_TAG)) {
            handleRemoveFavItemFromTag(url, mWebView);
            return true;

        } else if (url.contains(GET_TAGS_OF_ITEM)) {
            handleGetTagsofFavItem(url, mWebView);
            return true;

        } else if (url.contains(GET_TAGS_FAV)) {
            handleGetAllFavTags(url, mWebView);
            return true;
        } else if (url.contains(ADD_FAV_ITEMS_TO_TAGS)) {
            handleAddFavTags(url, mWebView);
            return true;
        }

        else if (url.contains(RENAME_TAG_FAV)) {
            handleRenameFavTag(url);
            return true;
        } else if (url.equalsIgnoreCase(FB_URL)) {
            // Facebook and Twitter use equalsIgnoreCase, so any query string or trailing path
            // stops these branches from matching.
            mHandler.sendEmptyMessage(WEBVIEW_FB_MSG);
            return true;
        } else if (url.equalsIgnoreCase(TWITTER_URL)) {
            mHandler.sendEmptyMessage(WEBVIEW_TWITTER_MSG);
            return true;
        } else if (url.contains(EMAIL_URL)) {
            Message message = new Message();
            message.what = WEBVIEW_EMAIL_MSG;
            Bundle bundle = new Bundle();
            bundle.putString("url_from_webviewHelper", url);
            message.setData(bundle);
            mHandler.sendMessage(message);
            return true;
        }

        else if (url.startsWith(BACK_URL)) {
            // BACK_URL uses startsWith, so query parameters after it are allowed but ignored.
            mHandler.sendEmptyMessage(WEBVIEW_HELPER_BACK_MSG);
            return true;
        } else if (url.contains(REFRESH_TYPE_URL)) {
            // Refresh-by-type is refused while a document download is running; message 511 is
            // posted instead of the refresh request.
            Log.d("REFRESH", "REFRESH_TYPE_URL is: " + url);
            // When the refresh is accepted, the previous category URL is cleared so the next
            // category load is not treated as a repeat.
            if (!DocumentRequestHandler.getInstance(mActivity.get())
                    .isDownloadInProgress()) {
                Message message = new Message();
                message.what = WEBVIEW_HELPER_REFRESH_TYPE;
                Bundle b = new Bundle();
                b.putString(REFRESH_WITH_TYPE, url);
                message.setData(b);
                mHandler.sendMessage(message);
                PagerFragment.sPreviousCategoryUrl = null;
            } else {
                mHandler.sendEmptyMessage(511);
            }

            return true;
        } else if (url.contains(YOUTUBE_VIDEO)) {
            // Embedded YouTube links open the native player only when a network is available;
            // otherwise a network error alert is shown.
            if (Utility.isNetworkAvailable(mActivity.get())) {
                handleYoutubeVideo(url);
            } else {
                showNetworkError();
            }

            return true;
        } else if (url.endsWith(MOV) || url.endsWith(M4V)
                || url.endsWith(MP4) || url.contains(VIDEO_URL)) {

            // Video detection uses endsWith on the raw URL, so "clip.mp4?x=1" is not a video
            // unless it also contains VIDEO_URL. A redirect parameter sends its target through
            // handleUrlRedirect flagged as a video redirect; otherwise both the raw and the
            // decoded URL go to handleVideos.
            if (Utility.isNetworkAvailable(mActivity.get())) {
                try {
                    String temp_url = URLDecoder.decode(url, "UTF-8");
                    Uri uri = Uri.parse(temp_url);
                    Set<String> queryParameterNames = uri.getQueryParameterNames();
                    if (queryParameterNames.contains("redirect")) {
                        String redirectURl = uri.getQueryParameter("redirect");
                        handleUrlRedirect(mActivity.get(), redirectURl, true);
                    } else
                        handleVideos(url, temp_url);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            } else {
                showNetworkError();
            }

            return true;
        } else if (url.contains(IMAGE_VIEWER_URL)
                && !Utility.isActivityRecycled(mActivity)) {
            // The image viewer is used only while the activity is not recycled; otherwise the URL
            // drops through to the later tests.
            return handleImageViewerUrl(url);
        }
        else if (url.contains(DEVICE_INFO_URL)){
            // Device info uses the query map parsed above. With a callback parameter its name
            // travels in the bundle under DiviceInfoCallbackValue; without one, an empty 5016
            // message is sent.
            if(lURLParamsMap.containsKey(DEVICE_INFO_CALLBACK_PARAM))
            {
                String callbackMthdName=lURLParamsMap.get(DEVICE_INFO_CALLBACK_PARAM);
                Message message=new Message();
                message.what = 5016;
                Bundle bundle=new Bundle();
                bundle.putString(DEVICE_INFO_CALLBCK_MTHD_NAME, callbackMthdName);
                message.setData(bundle);
                mHandler.sendMessage(message);

            }else
            {
                mHandler.sendEmptyMessage(5016);
            }

            return true;
        }
        else if (url.contains(FETCH)) {
            // Generic fetch command posted as 5012. For example, size=20&callback=f gives
            // fetch_size 20 and callback f; a non-numeric size throws NumberFormatException out of
            // this method.
            Uri uri = Uri.parse(url);
            String sizeParam = uri.getQueryParameter(SIZE);
            Message msg = new Message();
            msg.what = 5012;
            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(sizeParam))
                bundle.putInt(INDICATOR_FETCH_SIZE, Integer.parseInt(sizeParam));
            if (!TextUtils.isEmpty(uri.getQueryParameter(CALLBACK)))
                bundle.putString(CALLBACK, uri
                        .getQueryParameter(CALLBACK));
            msg.setData(bundle);
            mHandler.sendMessage(msg);
            return true;
        } else if (url.contains(FETCH_ARTICLES)) {

            // Article fetch. The count parameter cnt is mandatory here: a missing or non-numeric
            // cnt throws NumberFormatException from parseInt.
            Log.d("ARTICLES_FETCH", "Article Fetch URL is :" + url);
            Uri uri = Uri.parse(url);
            int articlesCount = Integer.parseInt(uri
                    .getQueryParameter(ARTICLES_COUNT));
            String alertNoInternet = uri.getQueryParameter(ALERT_NO_INTERNET);
            String callBack = uri.getQueryParameter(CALLBACK);
            String properties = uri.getQueryParameter(PROPERTIES);

            String requiredCatId = Utility.getCatIDfromURL(url);

            // The fetch size is capped by the user's maxArticles setting. For example, cnt=50 with
            // maxArticles "25" gives min(25, 50) = 25 records.
            int maxFetchSize = Integer.valueOf(UserSettingManager.getInstance(
                    mActivity.get()).getUserSettings().maxArticles);

            // Number of records that should be extracted from JSON data
            int articlesFetchSize = Math.min(maxFetchSize, articlesCount);

            String recursiveCatsParams = uri.getQueryParameter("includeSubCats");
            // A count of zero or less sends nothing, but the URL is still consumed.
            if (articlesCount > 0) {
                Message msg = new Message();
                // The cast requires the calling view to be a PagerWebView. It is wrapped weakly
                // before being handed to the activity.
                PagerWebView lPagerWebView = (PagerWebView) view;
                WeakReference<PagerWebView> mPagerWebView = new WeakReference<PagerWebView>(
                        lPagerWebView);
                msg.what = 50120;
                Bundle bundle = new Bundle();
                bundle.putInt(ARTICLES_FETCH_SIZE, articlesFetchSize);
                bundle.putBoolean("includeSubCats", Boolean.parseBoolean(recursiveCatsParams));
                bundle.putString("catid", requiredCatId);
                bundle.putString(PROPERTIES, properties);
                bundle.putString(CALLBACK, callBack);
                // alertNoInternet defaults to true when the parameter is absent, and is false only
                // for values other than "true" in any case.
                bundle.putBoolean(ALERT_NO_INTERNET, (alertNoInternet == null
                        || alertNoInternet.equalsIgnoreCase("true")) ? true : false);

                msg.setData(bundle);
                // The activity handles article fetches directly instead of through mHandler; if
                // the activity is gone, the request is dropped.
                if (activity != null)
                    activity.handleArticlesGetjson(mPagerWebView, msg, bundle, true);
            }

            return true;
        }
        else if (url.contains(FETCH_SKELETON)) {
            // The JSON fetch commands share fetchDataHandler and differ only in message code
            // (50121–50127). A URL without a cb parameter is consumed silently.
            fetchDataHandler(url, 50121);
            return true;
        } else if (url.contains(FETCH_JSON_FOR_ARTICLEID)) {
            fetchDataHandler(url, 50122);
            return true;
        } else if (url.contains(FETCH_JSON_FOR_CATID)) {
            fetchDataHandler(url, 50123);
            return true;
        } else if (url.contains(FETCH_FAVOURITES)) {
            fetchDataHandler(url, 50124);
            return true;
        } else if (url.contains(FETCH_APP_SETTINGS)) {
            fetchDataHandler(url, 50125);
            return true;
        } else if (url.contains(FETCH_TIMESTAMP)) {
            fetchDataHandler(url, 50126);
            return true;
        } else if (url.contains(FETCH_ADS)) {
            fetchDataHandler(url, 50127);
            return true;
        }

        else if (url.contains(TOGGLE_TOOLBARS)) {
            // Toolbar toggles are plain codes 5042, 5043 and 5044. TOGGLE_TOOLBARS is tested first
            // but does not overlap the longer top and bottom URLs, because those contain
            // "toggle_top" or "toggle_bottom" rather than "toggle_toolbar".
            mHandler.sendEmptyMessage(5042);
            return true;
        } else if (url.contains(TOGGLE_TOP_TOOLBAR)) {
            mHandler.sendEmptyMessage(5043);
            return true;
        } else if (url.contains(TOGGLE_BOTTOM_TOOLBAR)) {
            mHandler.sendEmptyMessage(5044);
            return true;
        } else if (url.equalsIgnoreCase(CLEAR_WEBVIEWS)) {
            // Exact match only, compared without regard to case; any query string stops this
            // branch.
            mHandler.sendEmptyMessage(WEBVIEW_CLEAR_WEBVIEWS);

            return true;
        } else if (lURLPath != null && url.startsWith(BASE_URL)
                && lURLPath.contains("search")) {
            // Loaded here and then also redirected below
            mWebView.loadUrl(url);
        } else if (url.contains(FAV_GET_ITEM_URL)) {

            // The getItems command must be tested before FAVORITES_URL, which it contains. With a
            // tag parameter it lists that tag's items via message 7007; otherwise it reports the
            // cached favourites JSON.
            Uri uri = Uri.parse(url);
            if (uri.getQueryParameter("tag") != null)
                handlegetFavItemsForTag(url, mWebView);
            else
                handleFavouriteCount(url, view);
            return true;

        }   else if (url.contains(FAVORITES_URL)) {
            return handleFavorites();

        }  else if (url.contains(POP_OVER_URL)) {
            // Popovers pass the whole URL to the handler under pop_over_url, code 5014.
            Message popOverMsg = new Message();
            popOverMsg.what = 5014;
            Bundle data = new Bundle();
            data.putString("pop_over_url", url);
            popOverMsg.setData(data);
            mHandler.sendMessage(popOverMsg);
            return true;

        }  else if (lURLPath != null && lURLPath.contains("favorites")
                && url.startsWith(BASE_URL)) {
            // Opening the favourites page under the base URL sets the static favourites and
            // consume-event flags before posting 5017.
            PagerFragment.mIsFavoritesFragment = true;
            GarlalixCruzActivity.sConsumeEvent = true;
            Message message = new Message();
            Bundle bundle = new Bundle();
            message.setData(bundle);
            message.what = 5017;
            // The bundle is filled after setData; Message.setData stores this same Bundle, so the
            // decoded URL still reaches the handler.
            bundle.putString("url_from_webviewHelper", mOriginalUrl);
            mHandler.sendMessage(message);
            return true;
        } else if (url.contains(SHARE_URL)) {
            // Native share passes the raw URL under share_url, code 5018.
            Message shareMsg = new Message();
            shareMsg.what = 5018;
            Bundle data = new Bundle();
            data.putString("share_url", url);
            shareMsg.setData(data);
            mHandler.sendMessage(shareMsg);
            return true;
        } 
        else if(url.contains(APPS_URL_DOWNLOAD))
        {
            // The download runs on a new thread because handleCategoryDownload checks connectivity
            // before switching back to the UI thread. Final copies let the Runnable capture the
            // URL and parameters.
            final String sourceUrl=url;
            final Map<String,String> params=lURLParamsMap;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    handleCategoryDownload(sourceUrl, params);

                }
            }).start();
            return true;
        }
        else if (url.endsWith(PDF) || url.endsWith(DOC) || url.endsWith(PPT)) {
            // Document suffixes are matched on the raw URL, so a query string after ".pdf"
            // prevents the match. Only the link field of the download parameters is set.
            FileDownloadParams downloadParams = new FileDownloadParams();
            downloadParams.pdfLink = url;
            handlePdf(downloadParams);
            return true;
        } 
        else if (url.contains(CALENDER_URL)) {
            // Calendar insert, hash read and hash write each answer through their own JavaScript
            // callback or handler message.
            handleCalenderEvent(url, view);
            return true;
        } 
        else if (url.contains(GET_HASH_URL)) {
            handleGetHash(url, view);
            return true;
        } else if (url.contains(ADD_HASH_URL)) {
            handleAddHash(url, view);
            return true;
        }
        else if (url.contains(NEXT_URL)) {
            // Next and previous page navigation are plain codes 5027 and 5028 for the handler.
            handleNext();
            return true;

        } 
        else if (url.contains(PREV_URL)) {
            handlePrev();
            return true;
        } else if (url.contains(PUBLISH_URL)) {
            // Publish, register-settings, section and update commands are each forwarded to their
            // own handler with the calling view where needed.
            handlePublishUrl(url, view);
            return true;
        } else if (url.contains(REGISTER_SETTING_URL)) {
            handleUpdateRegisterSetting(url, view);
            return true;
        } else if (url.startsWith(BASE_URL) && url.contains("sections/")) {
            // Section URLs must be under the base URL and contain "sections/"; the category id is
            // taken from the last path segment.
            handleSectionUrl(url);
            return true;
        } 
        else if(url.contains(UPDATE_URL)){
            handleUpdateUrl(url, view);
            return true;
        } 
        else if (url.contains(ALERT_URL)) {
            // The alert branch returns the alert handler's result, which is always true.
            return handleAlert(url);

        }
        else if (url.contains(NATIVE_QUERY_URL)) {
            // Calendar instance queries read device events and return them as JSON to a page
            // callback.
            handleNativeQuery(url, view);
            return true;
        } else if (url.contains(ADD_FAV_URL)) {
            // Adding a favourite offline only shows an alert with an OK button that dismisses it.
            if (Utility.isNetworkAvailable(mActivity.get())) {
                handleAddFav(url, view);
            } else {
                Utility.displayAlert(
                        mActivity.get(),
                        mLocalization.getString(R.string.favorite_title),
                        mLocalization.getString(R.string.article_to_fav_offline_msg),
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();

                            }
                        });
            }

            return true;
        } else if (url.contains(DEL_FAV_URL)) {
            if (Utility.isNetworkAvailable(mActivity.get())) {
                // Removing a favourite follows the same online check, with its own offline
                // message.
                handleDelFav(url, view);
            } else {
                Utility.displayAlert(
                        mActivity.get(),
                        mLocalization.getString(R.string.favorite_title),
                        mLocalization.getString(R.string.remove_fav_article_offline_msg),
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });
            }
            return true;
        } else if (url.contains(IS_FAV_URL)) {
            // Favourite status is always sent to the handler, even without a query string.
            handleIsFav(url, view);
            return true;
        } else if (url.startsWith(BOOKS_APPS_URL)) {
            // Books, custom content and feedback URLs are matched by prefix and forwarded with
            // their undecoded query maps.
            handleBooksAppsUrl(url, mWebView, BOOKS_MAP);
            return true;
        } else if (url.startsWith(CUSTOM_CONTENT_APPS_URL)) {
            handleCustomContentUrl(url, mWebView);
            return true;
        } 
        else if (url.startsWith(FEEDBACK_APPS_URL)) {
            handleFeedbackUrl(url, mWebView);
            return true;
        } else if (url.startsWith(HTTP_APPSURL_RESET)) {
            // Reset records whether the user logged out (logout query flag, default false) before
            // resetting the app.
            Uri uri = Uri.parse(url);
            PreferencesManager.instance(mActivity.get()).setUserLoggedOut(
                    uri.getBooleanQueryParameter(LOGOUT, false));
            Utility.resetApp(mActivity.get(), false, true);
            return true;
        } else if (url.contains(PDF_URL)) {
            // PDF command URLs carry download parameters in the query rather than being a direct
            // file link.
            handlePdfAppsUrl(url);
            return true;
        } else if (url.contains(QR_READER)) {
            // The QR reader's callback name is read here and passed to the handler with code 4015.
            Uri uri = Uri.parse(url);
            String qrCallBack = uri.getQueryParameter(CALLBACK);
            return handleQRReader(qrCallBack);
        } else if (url.contains(IN_APP_BILLING_URL)) {
            handleInAppBilling(url, view);
            return true;
        } else if (url.contains(TEMPLATE_ERROR_URL)) {
            // The template error and archive handlers receive the decoded URL, not the raw one.
            handleTemaplteError(mOriginalUrl);
            return true;
        } else if (url.contains(ARCHIVE_URL)) {
            handleArchiveCategory(mOriginalUrl);
            return true;
        } else if (url.startsWith(APPSURL + File.separator + ANALYTICS)) {
            // Analytics command. For example, eventName=Share&jsonParam={"id":"7"} reports
            // {"Share":{"id":"7"}}. A missing parameter or invalid JSON raises an exception that
            // the catch below only logs.
            try {
                Map<String, String> params = Utility.parseUrl(new URL(url)
                        .getQuery());
                Gson gson = new Gson();
                // Gson parses the JSON text into a Map whose values are whatever Gson produces for
                // each JSON value, despite the declared String type.
                Map<String, String> events = gson.fromJson(
                        params.get("jsonParam").toString(), Map.class);
                Map<String, Map<String, String>> data = new HashMap<String, Map<String, String>>();
                data.put(params.get("eventName").toString(), events);
                AnalyticsFactory.getAnalyticsInstance().reportCustomEvent(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (url.contains(PROMPT)) {
            // Prompt, notification and toggle-read-status commands are handled by their helpers
            // below.
            handlePrompt(url);
            return true;
        }
        else if (url.contains(GET_NOTIFICATIONS))
        {
            handleGetNotification(url);
            return true;
        }
        else if (url.contains(TOGGLE_READ_STATUS))
        {
            handleToggleReadStatus(url);
            return true;
        }
        else if(url.contains(DOCUMENT_URL)||url.startsWith(DOCUMENT_FILE_LIST_URL))
        {
            // Document and file-list requests are delegated with the view and handler, and the
            // singleton reports back through them.
            DocumentRequestHandler documentRequestHandler=DocumentRequestHandler.getInstance(mActivity.get());
            documentRequestHandler.documentRequest(url,mWebView,mHandler);
            return true;
        }
        
        else if(url.contains(ABOUT_URL))
        {
            // The about command opens the app settings screen.
            Utility.launchSetting(mActivity.get());
            return true;
        }
        else if(url.contains(REMOTE_ADHOC_URL))
        {
            // Remote ad hoc URLs are handled entirely by RemoteAdhocURLManager.
            RemoteAdhocURLManager.getInstance(mActivity.get()).handleAdhocUrl(url, mWebView,mHandler);
            return true;
        }
        else if(url.contains(SAVE_IMAGE_URL))
        {
            // Saving an image goes through the URL cache, and the result is reported to a page
            // callback.
            handleImageDownload(url,mWebView);
            return true;
        }
        else if (url.contains("http://appsurl")) {
            // Url is not supported in AppsUrl, so break from loading
            return true;
        }
        else if ((url.contains(HTTP_PLAY_GOOGLE_STORE) || (!url
                .startsWith("http://") && !url.startsWith("https://")
                     && !url.startsWith("file://")))
                ) {

            // Reached only by non-appsurl URLs, because all remaining appsurl URLs are swallowed
            // just above. Play Store links and any scheme other than http, https or file (for
            // example "tel:" or "mailto:") go to Utility.handleIntentUrls.
            Utility.handleIntentUrls(mActivity.get(), url);
            return true;

        } else if (!url.contains(BASE_URL)
                && (url.startsWith("http://") || url.startsWith("https://"))) {

            // http(s) links outside the base URL go to handleExternalLinks, whose result becomes
            // the return value.
            return handleExternalLinks(url);
        } 

        // Fall-through for in-app URLs. This includes base-URL paths containing "search" without
        // the "/search/" form, which were also loaded into the WebView above.
        boolean clearBackStack = false;

        // The boolean argument is the video-redirect flag, so ordinary navigation is marked false.
        handleUrlRedirect(view.getContext(), url, clearBackStack);

        mTimeEnd = System.currentTimeMillis();
        mTimeTaken = mTimeEnd - mTimeStart;
        Log.i(TAG, "Webview Helper Time Consumed : " + mTimeTaken);

        return true;
    }

    /**
     * Reads the callback name from the URL, then lets UrlCache download the image. Success or
     * failure reaches the page through callCallback with the original URL.
     */
    private void handleImageDownload(final String url, final WebView webView) {
       final String callbackMethodName=(String) DocumentDownloadUtils.getParams(url).get(CALLBACK);
        
        urlCache.downloadImage(url, new ImageLoadListener() {
            
            @Override
            public void onSuccess() {
                callCallback(true,url,callbackMethodName,webView);
                
            }
            
            @Override
            public void onFailure() {
                callCallback(false,url,callbackMethodName,webView);
            }
        });
        
    }
            
            /**
             * Builds {"status": true/false, "url": url} and asks the activity to deliver it to the
             * named page callback in the given WebView. If the JSON put fails, the partly built
             * object is sent as is.
             */
            private void callCallback(boolean status,String  url,
                    String callbackMethodName, WebView webView) {
                JSONObject resultJsonObject=new JSONObject();
                try {
                    resultJsonObject.put("status", status);
                    resultJsonObject.put("url", url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((GarlalixCruzActivity)mActivity.get()).updateViews(resultJsonObject.toString(), callbackMethodName, webView);
                
            }

    /**
     * Notification list (7010) and read-status toggle (7011) share generateNoficationMessgae. A
     * URL without a query produces no message, so nothing is sent.
     */
    private void handleGetNotification(final String aUrl) {
        Message msg = generateNoficationMessgae(aUrl, mWebView,
                7010);
        if (msg != null) {
            mHandler.sendMessage(msg);
        }
        
    }
    
    private void handleToggleReadStatus(final String aUrl) {
        Message msg = generateNoficationMessgae(aUrl, mWebView,
                7011);
        if (msg != null) {
            mHandler.sendMessage(msg);
        }
        
    }

    /**
     * Archiving passes the decoded URL to JsonManager, which works out which category to archive
     * from it.
     */
    private void handleArchiveCategory(final String pOriginalUrl) {
        JsonManager.getInstance(mActivity.get()).archiveCategory(
                mActivity.get(), pOriginalUrl);
    }

    /**
     * Method handle prompt for alert messages
     * 
     * @param url
     */
    private void handlePrompt(String url) {
        // Reads msg, cb and title from the decoded query; any of them may be null if absent, and a
        // null title or message simply leaves that part of the dialog empty.
        URL lURL;
        Map<String, String> params;
        try {
            lURL = new URL(url);
            params = Utility.parseUrl(lURL.getQuery());
            final String message = params.get(MSG);
            final String callBack = params.get(FETCH_CALLBACK);
            String title = params.get(TITLE);
            displayPrompt(title, message, callBack);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Method to display prompt
     * 
     * @param title
     * @param message
     */
    private void displayPrompt(String title, String message,final String callBack ) {
        // The prompt cannot be dismissed by touching outside or pressing back, so the page always
        // gets an answer: js_fav_cb with "true" for OK or "false" for Cancel. The script runs in
        // mWebView as it is when the button is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity.get());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(mLocalization.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String js = mActivity.get().getString(
                                    R.string.js_fav_cb, callBack, "true");
                            Utility.executejavaScript(js, mWebView, mActivity.get());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        builder.setNegativeButton(
                mLocalization.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            String js = mActivity.get().getString(
                                    R.string.js_fav_cb, callBack, "false");
                            Utility.executejavaScript(js, mWebView, mActivity.get());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Method to handle the apps url for pdf; the query parameters are mapped
     * onto {@link FileDownloadParams}.
     * 
     * @param url
     */
    public void handlePdfAppsUrl(String url) {

        // Maps the query onto FileDownloadParams by turning the undecoded parameter map into JSON
        // and back through Gson, so query keys that match field names fill those fields. For
        // example, ?pdfLink=x sets pdfLink to "x".
        URL lURL;
        Map<String, String> params;
        try {
            lURL = new URL(url);
            params = Utility.parseUrlWithNoDecode(lURL.getQuery());
            Gson gson = new Gson();
            String strParam = gson.toJson(params);
            FileDownloadParams downloadParams = gson.fromJson(strParam,
                    FileDownloadParams.class);
            // The link is re-encoded after mapping, and any exception along the way, including a
            // missing pdfLink, is only logged.
            downloadParams.pdfLink = Utility.getEncodedUrl(downloadParams.pdfLink);
            handlePdf(downloadParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts fetch_url and callback under the given code only when the cb parameter is non-empty.
     * The full URL travels so the handler can read the rest of its query.
     */
    private void fetchDataHandler(String url, int what) {
        String callBack = Uri.parse(url).getQueryParameter(FETCH_CALLBACK);
        if (!TextUtils.isEmpty(callBack)) {
            Message lMessage = new Message();
            lMessage.what = what;
            Bundle bundle = new Bundle();
            bundle.putString(FETCH_URL, url);
            bundle.putString(CALLBACK, callBack);
            lMessage.setData(bundle);
            mHandler.sendMessage(lMessage);
        }
    }

    /**
     * Inflates the login layout into a dialog. OK trims both fields and asks the workspace manager
     * for the list of apps with them, reporting to mHandler; the credentials are not stored here.
     */
    private void showLoginWindow() {
        // Creating an alert dailog window
        LayoutInflater factory = LayoutInflater.from(mActivity.get());

        // Inflating the XML file
        final View loginView = factory.inflate(R.layout.login_layout, null);

        // Creating EditText boxes
        final EditText uname = (EditText) loginView
                .findViewById(R.id.usernameEditText);
        final EditText pass = (EditText) loginView
                .findViewById(R.id.passEditText);

        // Building an AlertDialog
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity.get());
        alert.setView(loginView);
        alert.setPositiveButton(mLocalization.getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        String unameValue = uname.getText().toString().trim();
                        String passValue = pass.getText().toString().trim();

                        WorkspaceManager mWorkspaceManager = WorkspaceManager
                                .getInstance(mActivity.get());
                        mWorkspaceManager.downloadListOfApps(unameValue,
                                passValue, mHandler);

                    }
                });
        alert.setNegativeButton(mLocalization.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        alert.show();
    }
    
    
    /**
     * Runs on a background thread. If the network is available and Utility.isGarlalixReachable
     * passes, the download setup is posted to the UI thread, because it changes views and the
     * orientation lock.
     */
    private void handleCategoryDownload(final String pUrl,final Map<String, String> pURLParamsMap) {

        if (Utility.isNetworkAvailable(mActivity.get())
                    && Utility.isGarlalixReachable()) {
            mActivity.get().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    startCategoryDownload(pUrl,pURLParamsMap);

                }
            });

        } else {
            // When offline, a retry/cancel alert is shown. Retry closes it and runs this check
            // again from the dialog listener; Cancel posts message 218 so the page side can react.
            Utility.displayAlert(
                            mActivity.get(),
                            mLocalization.getString(R.string.connection_error),
                            mLocalization.getString(R.string.connection_error_msg),
                            R.string.retry,
                            android.R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    Utility.dismissAnyOpenAlert();
                                    handleCategoryDownload(pUrl,pURLParamsMap);
                                }
                            },
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    mHandler.sendEmptyMessage(218);
                                    dialog.cancel();
                                }
                            });
        }

    
        }

    /**
     * Prepares the UI and state for a category preload, then starts downloads through ModelFactory
     * or image preloading through JsonManager, all reporting to mHandler with code 214. The
     * orientation lock and the shown progress layout stay until other code releases them.
     */
    private void startCategoryDownload(String pUrl,
            Map<String, String> pURLParamsMap) {
        mActivity.get().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        ProgressBar progressBar = (ProgressBar) mActivity.get().findViewById(R.id.cat_download_progress);
        RelativeLayout progressBarParentLayout = (RelativeLayout) mActivity.get().findViewById(R.id.parent_download_progress);
        // The static consume flag is set before the download starts.
        GarlalixCruzActivity.sConsumeEvent = true;
        int downloadProgressX=0;
       int downloadProgressY=0;
        int downloadProgressHeight=0;
        int downloadProgressWidth=0;
        
        boolean displayProgressBar=false;
        
        //Parsing and rendering progress bar 
        if(pURLParamsMap.containsKey("displayProgressBar") && pURLParamsMap.get("displayProgressBar").equalsIgnoreCase("true"))
        {
            //Displaying Progress Bar
            
            downloadProgressX=Math.round(Float.parseFloat(pURLParamsMap.get("x")));
            // With displayProgressBar=true, the x, y, h and w parameters are required; a missing
            // one makes Float.parseFloat throw. Values are rounded, for example x=10.6 gives 11,
            // then converted with Utility.convertPixToDp before sizing and placing the bar.
            downloadProgressY=Math.round(Float.parseFloat(pURLParamsMap.get("y")));
            downloadProgressHeight=Math.round(Float.parseFloat(pURLParamsMap.get("h")));
            downloadProgressWidth=Math.round(Float.parseFloat(pURLParamsMap.get("w")));
            
            int downloadProgressXDP=Utility.convertPixToDp(downloadProgressX, mActivity.get());
            int downloadProgressYDP=Utility.convertPixToDp(downloadProgressY, mActivity.get());
            int downloadProgressHeightDP=Utility.convertPixToDp(downloadProgressHeight, mActivity.get());
            int downloadProgressWidthDP=Utility.convertPixToDp(downloadProgressWidth, mActivity.get());
            
            // The bar must sit in a RelativeLayout; its existing layout params are reused with the
            // new width and height.
            RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            lp.height=downloadProgressHeightDP;
            lp.width=downloadProgressWidthDP;
            progressBar.setLayoutParams(lp);
            progressBar.setActivated(true);
            progressBar.setProgress(0);
            progressBar.setMax(100);
            progressBar.setX(downloadProgressXDP);
            progressBar.setY(downloadProgressYDP);
           
            // All-zero radii give square corners. The ClipDrawable reveals the tinted shape from
            // the left in proportion to the progress level.
            float[] roundedCorners = new float[] { 0, 0, 0, 0, 0, 0, 0,
                    0 };
            ShapeDrawable lShape = new ShapeDrawable(new RoundRectShape(
                    roundedCorners, null, null));
            // progressTint is given without '#', for example progressTint=FF8800. A missing tint
            // yields "#null", which Color.parseColor rejects.
            String MyColor = "#"
                    + pURLParamsMap.get("progressTint");
            lShape.getPaint().setColor(Color.parseColor(MyColor));
            ClipDrawable lClip = new ClipDrawable(lShape, Gravity.LEFT,
                    ClipDrawable.HORIZONTAL);
            
            progressBar.setProgressDrawable(lClip);
            
            // progressAlpha is also required when the bar is shown; progress is reset to 0 after
            // the drawable swap.
            progressBar.setAlpha(Float.parseFloat(pURLParamsMap.get("progressAlpha")));
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.invalidate();
            displayProgressBar=true;
            TextView msgTextView = (TextView) mActivity.get().findViewById(
                    R.id.download_progress_msg);
            // The message text is cleared first, so a previous download's text never lingers. With
            // msg present it is placed at x 0, 100 units above the bar; msgColor must be a
            // Color.parseColor value such as "#FF0000".
            msgTextView.setText("");
            if (pURLParamsMap.containsKey(MSG)) {
                msgTextView.setText(pURLParamsMap.get(MSG));

                msgTextView.setX(0);
                msgTextView.setY(downloadProgressYDP - 100);

                if (pURLParamsMap.containsKey("msgColor")) {
                    msgTextView.setTextColor(Color.parseColor(pURLParamsMap.get("msgColor")));
                }
            }
           
        }
        // displayOverlay decides the backdrop. Absent or not "true", the parent layout is
        // transparent and the bar uses the platform horizontal progress background; "true" gives
        // the #80000000 parent colour and a white track.
        boolean displayOverlay = false;

        if (pURLParamsMap.containsKey("displayOverlay")) {
            displayOverlay = Boolean.parseBoolean(pURLParamsMap
                    .get("displayOverlay"));
        }
        if (!displayOverlay) {
            progressBarParentLayout.setBackgroundColor(Color.TRANSPARENT);
            progressBar
                    .setBackgroundDrawable(BaseApplication.mAppContext
                            .getResources().getDrawable(
                                    android.R.drawable.progress_horizontal));
        } else {
            progressBarParentLayout.setBackgroundColor(Color
                    .parseColor("#80000000"));
            progressBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        }
        // The progress container is shown and raised above its siblings, whether or not the bar
        // itself was configured.
        progressBarParentLayout.setVisibility(View.VISIBLE);
        progressBarParentLayout.bringToFront();
        // The static callback flag and the "JSON images cached" preference are reset before any
        // download starts, so they describe only this run.
        GarlalixCruzActivity.mInvokeCatDownloadCallback = true;
        PreferencesManager.instance(mActivity.get()).setJsonImagesCached(false);

        // Whether to cache images is derived from the URL itself and is passed into every download
        // parameter set.
        boolean cacheImages = Utility.shouldCacheImages(pUrl);
        JsonManager jsonManager = JsonManager.getInstance(mActivity.get());
        // Clearing the listener and marking the JSON download as in progress must happen before
        // the downloads below are issued.
        jsonManager.mDownloadListner = null;
        jsonManager.mJsonDownloadInProgress = true;

        // readTimeOut defaults to 0 and is applied only to the multi-category parameters.
        int readTimeOut=0;
        if(pURLParamsMap.containsKey("readTimeOut")) {
            readTimeOut=Integer.parseInt(pURLParamsMap.get("readTimeOut"));
        }

        // The category id text decides the mode: one id, or a comma-separated list.
        String reqCatId = Utility.getCatIDfromURL(pUrl);

        Log.d("PRELOAD", "Cat ID: " + reqCatId);

        // maxArticles is a string setting parsed as the fetch limit; a non-numeric value throws.
        int maxArticleSize = Integer.valueOf(UserSettingManager
                .getInstance(mActivity.get()).getUserSettings().maxArticles);

        String progressCallback=null;
        if(pURLParamsMap.containsKey("progressCallback"))
        {
        progressCallback=pURLParamsMap.get("progressCallback");
        }       

        // Single category: the global id list is reset to just this id.
        if (!reqCatId.contains(",")) {
            // Download one category
            JsonManager.mAllDownloadCatIds.clear();
            JsonManager.mAllDownloadCatIds.add(reqCatId);
            JsonDownloadParams params = new JsonDownloadParams(
                    reqCatId, null,
                    214, cacheImages).setBackgroundImageCaching(false).setDisplayProgressBar(displayProgressBar).setFetchArticleSize(maxArticleSize).setProgressCallback(progressCallback);

            // For an existing category, the stored list is compared with its first entry's
            // total_records.
            if (jsonManager.isCategoryExist(reqCatId)) {
                try {
                    JSONArray jsonArray = JsonManager.getInstance(
                            mActivity.get()).getCategoryBy(
                            reqCatId);
                    if (jsonArray != null
                            && jsonArray.getJSONObject(0) != null) {
                        int total_records = JsonManager.getInstance(
                                mActivity.get()).getCategoryBy(
                                reqCatId).getJSONObject(0).getInt(
                                "total_records");
                    
                        JSONArray list = JsonManager.getInstance(
                                mActivity.get()).getCategoryBy(
                                reqCatId);
                        int length = list.length();
                        
                        // Example: total_records 40, 10 stored, max 25 gives 40 > 10 and 10 < 25,
                        // so the category is downloaded again with a fetch size of 25. With 25
                        // stored, images are preloaded instead. An empty stored array makes
                        // getJSONObject(0) throw JSONException, which is only logged.
                        if (total_records > length && length < maxArticleSize) {
                            params.setFetchArticleSize(maxArticleSize);
                            params.setFailureParams(getCategoryDownloadFailureParams(
                                    mHandler, params));
                            ModelFactory.getModelInstance(mActivity.get())
                                    .downloadSaveJsonData(
                                            mActivity.get(), mHandler, params);
                        } else {
                            jsonManager.startPreloadImages(
                                    mHandler, params);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Download that category using default article size
                params.setFailureParams(getCategoryDownloadFailureParams(
                        mHandler, params));
                // A category not yet stored is downloaded with the user's maximum article size,
                // with retry callbacks attached.
                ModelFactory.getModelInstance(mActivity.get())
                        .downloadSaveJsonData(mActivity.get(),
                                mHandler, params);
            }
        } else {
            // Preload multiple categories
            int catsAvailable = 0;
            // Multiple categories: the list is split on commas with optional spaces around them.
            // For example, "12, 15 ,20" gives [12, 15, 20], which replaces the global id list.
            JsonManager.mAllDownloadCatIds = new ArrayList<String>(Arrays.asList(reqCatId
                    .split("\\s*,\\s*")));

            for (int i = 0; i < JsonManager.mAllDownloadCatIds.size(); i++) {
                JsonDownloadParams params = new JsonDownloadParams(
                        JsonManager.mAllDownloadCatIds.get(i), null,
                        214, cacheImages).setBackgroundImageCaching(false).setDisplayProgressBar(displayProgressBar).setFetchArticleSize(maxArticleSize).setProgressCallback(progressCallback);
                // Each category gets its own parameters, marked as part of a multi-category
                // download and carrying the read timeout.
                params.setMultiCatDownload(true).setBackgroundImageCaching(false).setReadTimeOut(readTimeOut);
                // Only missing categories are downloaded; each one already stored just increments
                // catsAvailable.
                if (!jsonManager.isCategoryExist(JsonManager.mAllDownloadCatIds
                        .get(i))) {
                    params.setFailureParams(getCategoryDownloadFailureParams(
                            mHandler, params));
                    ModelFactory.getModelInstance(mActivity.get())
                            .downloadSaveJsonData(
                                    mActivity.get(), mHandler, params);
                } else {
                    catsAvailable++;
                }
            }
            // Check if all cats were already present.

            try {
                // When every listed category is already stored, nothing was downloaded, so image
                // preloading starts once using the id "-1".
                if (catsAvailable == JsonManager.mAllDownloadCatIds.size()) {
                    JsonDownloadParams params = new JsonDownloadParams("-1",
                            null, 214, cacheImages).setBackgroundImageCaching(false).setDisplayProgressBar(displayProgressBar).setFetchArticleSize(maxArticleSize).setProgressCallback(progressCallback);
                    jsonManager.startPreloadImages(mHandler,
                            params);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Failure policy for category downloads. Waiting does not cancel the request, and both the
     * wait callback and the retry callback issue the same download again with the same parameters
     * and handler. The timer is forced to start.
     */
    private HttpFailureParams getCategoryDownloadFailureParams(
            final Handler mHandler, final JsonDownloadParams jsonDownloadParams) {
        HttpFailureParams params = new HttpFailureParams();
        params.setCancelOnWaitTimeout(false);
        params.setWaitCallback(new HttpFailureParams.HttpFailureCallback() {
            @Override
            public void callback(HttpTask.HttpResponse response, long timeTaken) {
                ModelFactory.getModelInstance(mActivity.get())
                        .downloadSaveJsonData(mActivity.get(), mHandler,
                                jsonDownloadParams);

            }
        });
        params.setRetryCallback(new HttpFailureParams.HttpFailureCallback() {
            @Override
            public void callback(HttpTask.HttpResponse response, long timeTaken) {
                ModelFactory.getModelInstance(mActivity.get())
                        .downloadSaveJsonData(mActivity.get(), mHandler,
                                jsonDownloadParams);

            }
        });
        params.setForceInitTimer(true);
        return params;
    }

    /**
     * Packs the callback name into a HANDLE_QR_READER message; the scanner itself is started by
     * whoever handles that code.
     */
    private boolean handleQRReader(String callback) {
        Bundle bundle = new Bundle();
        bundle.putString(CALLBACK, callback);
        Message message = new Message();
        message.setData(bundle);
        message.what = HANDLE_QR_READER;
        mHandler.sendMessage(message);
        return true;
    }

    public void handleVideos(String url, String temp_url) {
        if (temp_url.contains(YOUTUBE)) {
            URL lUrl;
            try {
                lUrl = new URL(temp_url);
                String link = lUrl.getQuery().replace("link=", "");
                handleYoutubeVideo(link);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        } else {
            handleVideoUrl(url);
        }

    }

    /**
     * Builds message 5034 holding the view and the decoded query map, and stores it in mMessage
     * and mMap for a later retry or cancel. Online, the message is sent, or 5015 if there was no
     * query; offline, a retry dialog appears when parameters exist, otherwise an offline alert. An
     * "Add" analytics event is reported either way.
     */
    private void handleAddFav(String url, WebView view) {
        URL lURL;
        String lQuery = null;
        Message msg = new Message();
        Map<String, String> params = null;
        try {
            lURL = new URL(url);
            lQuery = lURL.getQuery();
            if (!TextUtils.isEmpty(lQuery)) {
                params = Utility.parseUrl(lQuery);

                msg.what = 5034;
                Bundle bundle = new Bundle();
                // Putting the WebView into the bundle requires it to implement Serializable;
                // otherwise the cast throws ClassCastException.
                bundle.putSerializable(WEBVIEW_TYPE, (Serializable) view);
                bundle.putSerializable(FAV_TAG_MAP, (Serializable) params);
                msg.setData(bundle);
            }
            // mMessage and mMap are updated even when the query is empty, leaving a blank message
            // and a null map.
            mMessage = msg;
            mMap = params;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (Utility.isNetworkAvailable(mActivity.get())) {
            if (!TextUtils.isEmpty(lQuery)) {
                mHandler.sendMessage(msg);
            } else {
                mHandler.sendEmptyMessage(5015);
            }

        } else {
            if (params != null) {
                showRetryAndCancelMsg();
            } else {
                showOfflineMsg(mLocalization
                        .getString(R.string.article_to_fav_offline_msg));
            }
        }

        Uri uri = Uri.parse(url);
        AnalyticsFactory.getAnalyticsInstance().reportFavoriteUpdate(
                "Add", uri.getQueryParameter("item_id"));
    }

    /**
     * If the network is usable and HttpTask has not flagged a bad network, the stored favourite
     * request is replayed immediately. Otherwise a non-cancelable dialog offers Retry, which runs
     * this check again, or Cancel, which hides the progress dialog and reports failure to the
     * page.
     */
    private void showRetryAndCancelMsg() {
        if (Utility.isNetworkAvailable(mActivity.get())
                && !HttpTask.isBadNetwork) {
            proceedFavorites();
        } else
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity.get());
            alert.setTitle(mLocalization.getString(R.string.connection_error));
            alert.setMessage(mLocalization
                    .getString(R.string.connection_error_msg));
            alert.setCancelable(false);
            alert.setPositiveButton(
                    mLocalization.getString(R.string.retry),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                final int whichButton) {
                            dialog.dismiss();
                            showRetryAndCancelMsg();
                        }
                    });
            alert.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                final int whichButton) {
                            dialog.cancel();
                            Utility.hideProgressDialog(true);
                            handleCancel();
                        }
                    });

            // Back on key release closes the dialog through cancel(); this bypasses the Cancel
            // button's listener, so handleCancel is not called on that path.
            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {

                    boolean retCode = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_UP
                            && !event.isCanceled()) {
                        dialog.cancel();
                        retCode = true;
                    }
                    return retCode;
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    /**
     * Reports {"item_id": ..., "result": false} to the callback stored in mMap via js_fav_cb, so
     * the page can undo its optimistic state. It relies on a favourite request having set mMap
     * first.
     */
    protected void handleCancel() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("item_id", mMap.get("item_id"));
            obj.put("result", false);

            String js = mActivity.get().getString(R.string.js_fav_cb,
                    mMap.get(CALLBACK), obj.toString());
            Log.d(TAG, "addfav js: " + js);
            Utility.executejavaScript(js, mWebView, mActivity.get());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Replays the last favourite request from mOriginalUrl: 5034 re-adds, 5035 re-removes, and any
     * other code re-checks status. Only add and remove report an analytics event here.
     */
    protected void proceedFavorites() {
        String operation = null;
        if (mMessage.what == 5034) {
            handleAddFav(mOriginalUrl, mWebView);
            operation = "Add";
        } else if (mMessage.what == 5035) {
            handleDelFav(mOriginalUrl, mWebView);
            operation = "Remove";
        } else {
            handleIsFav(mOriginalUrl, mWebView);
        }
        if (AnalyticsFactory.getAnalyticsInstance() != null
                && operation != null) {
            Uri uri = Uri.parse(mOriginalUrl);
            AnalyticsFactory.getAnalyticsInstance().reportFavoriteUpdate(
                    operation, uri.getQueryParameter("item_id"));
        }
    }

    /**
     * Mirror of handleAddFav with code 5035. Online without a query it falls back to
     * handleRemoveFavourites; offline it shows the retry dialog or the delete-offline message. It
     * reports a "Remove" analytics event.
     */
    private void handleDelFav(String url, WebView view) {
        URL lURL;
        String lQuery = null;
        Map<String, String> params = null;
        Message msg = new Message();
        try {
            lURL = new URL(url);
            lQuery = lURL.getQuery();
            if (!TextUtils.isEmpty(lQuery)) {
                params = Utility.parseUrl(lQuery);

                msg.what = 5035;

                Bundle bundle = new Bundle();
                bundle.putSerializable(WEBVIEW_TYPE, (Serializable) view);
                bundle.putSerializable(FAV_TAG_MAP, (Serializable) params);
                msg.setData(bundle);
            }
            mMessage = msg;
            mMap = params;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (Utility.isNetworkAvailable(mActivity.get())) {
            if (!TextUtils.isEmpty(lQuery)) {
                mHandler.sendMessage(msg);
            } else {
                handleRemoveFavourites();
            }

        } else
        {
            if (params != null) {
                showRetryAndCancelMsg();
            } else
            {
                showOfflineMsg(mLocalization
                        .getString(R.string.delete_fav_article_offline_msg));
            }
        }
        Uri uri = Uri.parse(url);
        AnalyticsFactory.getAnalyticsInstance().reportFavoriteUpdate(
                "Remove", uri.getQueryParameter("item_id"));
    }

    /**
     * Shared offline alert with the favourites title and a dismiss-only OK button.
     */
    private void showOfflineMsg(String message) {
        Utility.displayAlert(mActivity.get(),
                mLocalization.getString(R.string.favorite_title), message,
                android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Answers a favourites count request with the cached favourites JSON. If nothing is loaded in
     * memory, the cache is restored first; if there is still nothing, "[]" is sent to the
     * callback.
     */
    private void handleFavouriteCount(String url, WebView view) {

        FavoriteHtmlJsonManager favoriteHtmlJsonManager = FavoriteHtmlJsonManager.getInstance(mActivity.get());
        Object object = favoriteHtmlJsonManager.getmJsonData();
        if (object == null)
        {
            favoriteHtmlJsonManager.restoreFromCache();
            object = favoriteHtmlJsonManager.getmJsonData();
        }

        URL lURL;
        String lQuery;
        try {
            lURL = new URL(url);
            lQuery = lURL.getQuery();

            Map<String, String> params = Utility.parseUrl(lQuery);
            // The JSON object is passed into the format string as an argument; the callback name
            // comes from the decoded query.
            String js = mActivity.get().getString(R.string.js_fav_cb,
                    params.get(CALLBACK),
                    (object == null) ? (new JSONArray()).toString() : object);
            Log.d(TAG, "fav count js: " + js);
            Utility.executejavaScript(js, view, mActivity.get());

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds status query message 5036 with the view and the parameters under IS_FAV. It is sent
     * even when the query is empty, in which case it carries code 0 and no data.
     */
    private void handleIsFav(String url, WebView view) {
        URL lURL;
        String lQuery;
        Message msg = new Message();
        try {
            lURL = new URL(url);
            lQuery = lURL.getQuery();

            if (!TextUtils.isEmpty(lQuery)) {
                Map<String, String> params = Utility.parseUrl(lQuery);
                msg.what = 5036;
                Bundle bundle = new Bundle();
                bundle.putSerializable(WEBVIEW_TYPE, (Serializable) view);
                bundle.putSerializable(IS_FAV, (Serializable) params);
                msg.setData(bundle);
                mMap = params;
            }
            // mMessage always records this request, but mMap changes only when a query was
            // present.
            mMessage = msg;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        mHandler.sendMessage(msg);
    }

    /**
     * Generate dialog for favorites on to presss on add to fav button.
     */
    public boolean handleFavorites() {
        // The alert is shown whether or not the device is online: online it confirms after posting
        // 5015, offline it explains that the favourite could not be added.
        String message = null;
        if (Utility.isNetworkAvailable(mActivity.get())) {
            mHandler.sendEmptyMessage(5015);
            message = mLocalization.getString(R.string.post_added_to_fav_msg);
        } else {
            message = mLocalization
                    .getString(R.string.article_to_fav_offline_msg);
        }
        Utility.displayAlert(mActivity.get(),
                mLocalization.getString(R.string.favorite_title), message,
                android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();
                    }
                });
        return true;
    }

    private boolean handleRemoveFavourites() {

        String message = null;
        // Online removal posts 5031 with the decoded URL under original_url, then confirms;
        // offline only the alert is shown.
        if (Utility.isNetworkAvailable(mActivity.get())) {
            Message handleRemoveFavouritesMsg = new Message();
            handleRemoveFavouritesMsg.what = 5031;
            Bundle data = new Bundle();
            data.putString("original_url", mOriginalUrl);
            handleRemoveFavouritesMsg.setData(data);
            mHandler.sendMessage(handleRemoveFavouritesMsg);
            message = mLocalization
                    .getString(R.string.post_removed_from_fav_msg);

        } else {
            message = mLocalization
                    .getString(R.string.remove_fav_article_offline_msg);
        }

        Utility.displayAlert(mActivity.get(),
                mLocalization.getString(R.string.favorite_title), message,
                android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();

                    }
                });

        return true;
    }

    private void handleInAppBilling(String url, WebView webView) {
        try {
            // Dispatches purchase commands to the InAppBilling singleton with a weak WebView
            // reference and the callback name. The id parameter may list several products, for
            // example "a,b" gives [a, b].
            URL lURL = new URL(url);
            Map<String, String> params = Utility.parseUrl(lURL.getQuery());

            WeakReference<WebView> mWebView = new WeakReference<WebView>(
                    webView);

            String callback = params.get(CALLBACK);
            String purchaseID = params.get("id");
            ArrayList<String> ids = null;
            if (!TextUtils.isEmpty(purchaseID)) {
                ids = new ArrayList<String>(Arrays.asList(purchaseID
                        .split(",")));
            }
            // products queries the listed ids and receipts returns past purchases. Any other
            // purchase URL with an id buys the product, except restore URLs, which do nothing
            // here.
            if (url.startsWith(PURCHASE_PRODUCTS)) {
                InAppBilling.getInstance(mActivity.get()).query(ids, mWebView,
                        callback);
            } else if (url.startsWith("http://appsurl/purchase/receipts")) {
                InAppBilling.getInstance(mActivity.get()).getPurchased(
                        mWebView, callback);
            } else if (!url.startsWith("http://appsurl/purchase/restore")
                    && purchaseID != null) {
                InAppBilling.getInstance(mActivity.get()).purchase(
                        purchaseID, mWebView, callback);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The consume flag is cleared after every billing command, including ones that failed to
        // parse.
        GarlalixCruzActivity.sConsumeEvent = false;
    }

    /**
     * Suppresses the API-level lint check for CalendarContract, which this method and
     * handleCalenderEvent use directly.
     */
    @SuppressLint("NewApi")
    private void handleNativeQuery(String url, WebView view) {
        // The whole URL is decoded before parsing, so the select, from and where values arrive as
        // plain text.
        String decodedUrl = Uri.decode(url);
        String[] projection = null;
        int cnt;

        String[] projectionList = null;
        // Queries and inserts both use the fixed calendar id 1.
        int calID = 1;
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();

        JSONArray jsonArray = new JSONArray();
        SimpleDateFormat fmt = null;
        Map<String, String> params = null;
        try {
            params = Utility.parseUrl(new URL(decodedUrl).getQuery());
            String s = params.get(FROM2);
            String selectQuery = params.get(SELECT);
            String whereParams = params.get(WHERE);
            // The select list keeps the page's names in projectionList as JSON keys, while
            // projection is rewritten to calendar columns. For example,
            // "title,date,startTime,endTime" becomes [title, dtstart, dtstart, dtend].
            projection = selectQuery.split(",");
            int lenth = projection.length;
            projectionList = projection.clone();
            projection = extractProjection(projection, lenth);

            // The where parameter must be JSON with startDate and endDate in yyyy-MM-dd form. A
            // missing key or a bad date throws and is only logged.
            JSONObject jsonObject = new JSONObject(whereParams);
            String start = jsonObject.getString(START_DATE);
            String end = jsonObject.getString(END_DATE);

            fmt = new SimpleDateFormat(DATE_PATTERN_2, Locale.US);

            Date startTime = fmt.parse(start);
            Date endTime = fmt.parse(end);
            // Instances are looked up by appending the begin and end times, in epoch milliseconds
            // of the device time zone, to the Instances URI.
            ContentUris.appendId(builder, startTime.getTime());
            ContentUris.appendId(builder, endTime.getTime());

            Cursor cursor = mActivity
                    .get()
                    .getContentResolver()
                    .query(builder.build(), projection,
                            "calendar_id = ?",
                            new String[] { "" + calID }, null, null);
            cnt = cursor.getCount();
            jsonArray = constructEventArray(projectionList, cursor,
                    jsonArray, fmt, cnt);
            String js = mActivity.get().getString(R.string.js_added_calendar_cb,
                    params.get(CALLBACK),
                    jsonArray.toString());
            System.out.println(js);
            Utility.executejavaScript(js, view, mActivity.get());

        } catch (NoSuchMethodError e) {
            // Fallback when ContentResolver.query with the cancellation-signal argument does not
            // exist at runtime: the same query is made through the Activity's managedQuery.
            e.printStackTrace();
            Cursor cursor = mActivity
                    .get()
                    .managedQuery(builder.build(), projection,
                            "calendar_id = ?",
                            new String[] { "" + calID }, null);
            cnt = cursor.getCount();

            try {
                jsonArray = constructEventArray(projectionList, cursor,
                        jsonArray, fmt, cnt);
                String js = mActivity.get().getString(R.string.js_added_calendar_cb,
                        params.get(CALLBACK),
                        jsonArray.toString());
                System.out.println(js);
                Utility.executejavaScript(js, view, mActivity.get());
            } catch (Exception e1) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first four cursor columns as title, date, start and end, in the order of the
     * select list. Columns 1–3 are millisecond strings; rows with an empty column 1 are skipped.
     * The date is formatted as yyyy-MM-dd, and times as hour:minute without zero padding, so 09:05
     * appears as "9:5" in the device time zone.
     */
    private JSONArray constructEventArray(String[] projectionList,
            Cursor cursor, JSONArray jsonArray, SimpleDateFormat fmt, int cnt)
            throws JSONException {
        for (int i = 0; i < cnt; i++) {
            cursor.moveToPosition(i);
            String date1 = null;
            Date stTime = null;
            Date edTime = null;
            Date date = null;

            if (!TextUtils.isEmpty(cursor.getString(1))) {
                date = new Date(Long.parseLong(cursor.getString(1)));
            }

            if (!TextUtils.isEmpty(cursor.getString(2))) {
                stTime = new Date(Long.parseLong(cursor.getString(2)));
            }

            if (!TextUtils.isEmpty(cursor.getString(3))) {
                edTime = new Date(Long.parseLong(cursor.getString(3)));
            }
            if (date != null) {
                date1 = fmt.format(date);
                JSONObject projObj = new JSONObject();

                projObj.put(projectionList[0], cursor.getString(0));
                projObj.put(projectionList[1], date1);
                projObj.put(projectionList[2],
                                (stTime != null) ? stTime.getHours() + ":"
                                        + stTime.getMinutes() : "");
                projObj.put(projectionList[3],
                                (edTime != null) ? edTime.getHours() + ":"
                                        + edTime.getMinutes() : "");
                jsonArray.put(projObj);
            }
        }
        return jsonArray;
    }

    /**
     * Rewrites the page's field names to calendar column names in place and ignores case; unknown
     * names pass through unchanged. Callers must clone the array first if they need the original
     * names.
     */
    private String[] extractProjection(String[] projection, int lenth) {
        for (int i = 0; i < lenth; i++) {
            if (projection[i].equalsIgnoreCase("title")) {
                projection[i] = "title";
            } else if (projection[i].equalsIgnoreCase("date")) {
                projection[i] = "dtstart";
            } else if (projection[i].equalsIgnoreCase("startTime")) {
                projection[i] = "dtstart";
            } else if (projection[i].equalsIgnoreCase("endTime")) {
                projection[i] = "dtend";
            }

        }
        return projection;
    }

    /**
     * Takes the msg parameter, matched ignoring case; if several match, the last one wins. It
     * shows it in a dialog that only OK can close. A missing msg shows an empty message.
     */
    private boolean handleAlert(String url) {
        Uri uri = Uri.parse(url);
        Set<String> queryParameterNames = uri.getQueryParameterNames();
        String message = null;
        for (String param : queryParameterNames) {

            if (param.equalsIgnoreCase(MSG)) {
                message = uri.getQueryParameter(param);
            }
        }

        new AlertDialog.Builder(mActivity.get())
                .setMessage(message)
                .setPositiveButton(mLocalization.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false).create().show();

        return true;
    }

    /**
     * Forwards the whole search URL as message 5026 under search_url.
     */
    public boolean handleSearch(String url) {
        Message msg = new Message();
        msg.what = 5026;

        Bundle bundle = new Bundle();
        bundle.putString("search_url", url);
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        return true;
    }

    /**
     * The whole URL is decoded before it is split into parameters, so an encoded '&' inside a
     * value becomes a separator. Every parameter is copied as a string into the WEBVIEW_UPDATE_MSG
     * bundle.
     */
    private void handleUpdateUrl(String url, WebView view) {
        URL lUrl;
        try {
            url = URLDecoder.decode(url, "UTF-8");
            lUrl = new URL(url);
            Map<String, String> params = Utility.parseUrl(lUrl.getQuery());
            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
            Bundle bundle = new Bundle();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                bundle.putString(entry.getKey(), entry.getValue());
            }

            Message msg = new Message();
            msg.setData(bundle);
            msg.what = WEBVIEW_UPDATE_MSG;
            mHandler.sendMessage(msg);

            // The page callback runs as oTmpl.<callback>(). Without a callback parameter the
            // script text becomes "oTmpl.null()".
            String js = "oTmpl." + bundle.getString(CALLBACK) + "()";
            Utility.executejavaScript(js, view, mActivity.get());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Posts 7012 with the undecoded query map under "value" and the view, which must be a
     * PagerWebView. Without a query nothing is sent; any failure is only logged.
     */
    private void handleUpdateRegisterSetting(String url, WebView view) {
        Log.d(TAG, "handleUpdateRegisterSetting");
        Message msg = new Message();
        try {
            URL lURL = new URL(url);
            String lQuery = lURL.getQuery();
            if (!TextUtils.isEmpty(lQuery)) {
                Map<String, String> params = Utility.parseUrlWithNoDecode(lQuery);

                msg.what = 7012;

                Bundle bundle = new Bundle();
                bundle.putSerializable(VALUE, (Serializable) params);
                bundle.putSerializable("webview", (PagerWebView) view);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes an event to the page through js_get_publish_data, using paramsJson or "{}" when
     * absent. If a callback is given, oTmpl.<callback>() runs afterwards.
     */
    private void handlePublishUrl(String url, WebView view) {
        URL lURL;
        try {
            lURL = new URL(url);
            Map<String, String> params = Utility.parseUrl(lURL.getQuery());
            String eventName = params.get("event");
            String paramsJson = (params.get("paramsJson") != null) ? params
                    .get("paramsJson") : "{}";
            String js = mActivity.get().getString(R.string.js_get_publish_data,
                    eventName, paramsJson);
            Utility.executejavaScript(js, view, mActivity.get());

            if (params.get(CALLBACK) != null) {
                js = "oTmpl." + params.get(CALLBACK) + "()";
                Utility.executejavaScript(js, view, mActivity.get());
                Log.d(TAG, ":js: " + js);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void handleSectionUrl(String url) {

        // The category id is the last path segment before the query. For example,
        // ".../sections/12?x=1" gives plainUrl ".../sections/12" and catid "12".
        String plainUrl = url.split("\\?")[0];

        String urls[] = plainUrl.split(File.separator);
        String catid = urls[urls.length - 1];

        Bundle bundle = Utility.parseUrl(mActivity.get(), url);
        bundle.putString("section_url", url);
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = 4003;
        // If the previous section URL contains this path, the message goes straight to the
        // handler. Otherwise the URL is remembered and the activity loads section data from cache
        // before using the message.
        if (PagerFragment.mPreviousSectionUrl != null
                && PagerFragment.mPreviousSectionUrl.contains(plainUrl)) {
            mHandler.sendMessage(msg);
        } else {
            PagerFragment.mPreviousSectionUrl = url;
            ((GarlalixCruzActivity) mActivity.get()).loadSectionDataFromCache(
                    catid, mHandler, msg);
        }

    }

    private void handlePrev() {
        mHandler.sendEmptyMessage(5028);
    }

    private void handleNext() {
        mHandler.sendEmptyMessage(5027);
    }

    /**
     * Stores a key/value pair and reports 1 to the callback, with key, value and callback matched
     * ignoring case and missing ones left as "". A parse failure reports 0 only if the callback
     * had already been read, so on malformed URLs no callback runs.
     */
    public void handleAddHash(String url, WebView view) {
        URL lURL;
        String key = "";
        String value = "";
        String callback = "";
        try {
            lURL = new URL(url);
            String lQuery = lURL.getQuery();
            Map<String, String> params = Utility.parseUrl(lQuery);

            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (entry.getKey().equalsIgnoreCase(KEY)) {
                    key = entry.getValue();
                }

                if (entry.getKey().equalsIgnoreCase(CALLBACK)) {
                    callback = entry.getValue();
                }

                if (entry.getKey().equalsIgnoreCase(VALUE)) {
                    value = entry.getValue();
                }
            }

            PreferencesManager.instance(mActivity.get())
                    .addHash(key, value);
            if (!TextUtils.isEmpty(callback)) {
                Utility.executejavaScript(mActivity.get().getString(
                        R.string.js_addhash_cb, callback, 1), view, mActivity.get());
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (!TextUtils.isEmpty(callback)) {
                Utility.executejavaScript(mActivity.get().getString(
                        R.string.js_addhash_cb, callback, 0), view, mActivity.get());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if (!TextUtils.isEmpty(callback)) {
                Utility.executejavaScript(mActivity.get().getString(
                        R.string.js_addhash_cb, callback, 0), view, mActivity.get());
            }
        }
    }

    /**
     * Reads a stored hash value and posts 5024 with gethash, the view and the callback name.
     * Without a query the key is the last path segment, for example ".../gethash/theme" gives
     * "theme", and the callback stays empty.
     */
    private void handleGetHash(String url, WebView view) {
        URL lURL;
        String key = "";
        String callback = "";

        try {
            lURL = new URL(url);
            String lQuery = lURL.getQuery();
            String hashVal;
            if (TextUtils.isEmpty(lQuery)) {
                String[] urls = url.split(File.separator);
                key = urls[urls.length - 1];
                hashVal = PreferencesManager.instance(mActivity.get()).getHash(key);

            } else {
                Map<String, String> params = Utility.parseUrl(lQuery);
                Set<Map.Entry<String, String>> entrySet = params.entrySet();
                Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    if (entry.getKey().equalsIgnoreCase(KEY)) {
                        key = entry.getValue();
                    }
                    if (entry.getKey().equalsIgnoreCase(CALLBACK)) {
                        callback = entry.getValue();
                    }
                }
                hashVal = PreferencesManager.instance(mActivity.get()).getHash(key);
            }

            Message message = new Message();

            Bundle bundle = new Bundle();
            bundle.putString("gethash", hashVal);

            bundle.putSerializable(WEBVIEW_TYPE, (Serializable) view);
            bundle.putString(CALLBACK, callback);
            message.setData(bundle);
            message.what = 5024;
            mHandler.sendMessage(message);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void handleCalenderEvent(String url, WebView view) {
        // The whole URL is decoded before parsing, so startDate and endDate arrive as "yyyy-MM-dd
        // HH:mm" text.
        String decodedUrl = Uri.decode(url);

        URL lURL;
        try {
            lURL = new URL(decodedUrl);
            Map<String, String> params = Utility.parseUrl(lURL.getQuery());
            String start = params.get(START_DATE);
            String end = params.get(END_DATE);

            // Times are parsed and stored in the device's default time zone, as an event in
            // calendar 1 with the given title.
            SimpleDateFormat fmt = new SimpleDateFormat(DATE_PATTERN, Locale.US);
            Date startTime = fmt.parse(start);
            Date endTime = fmt.parse(end);

            TimeZone timeZone = TimeZone.getDefault();

            int calID = 1;
            ContentResolver cr = mActivity.get().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, startTime.getTime());
            values.put(CalendarContract.Events.DTEND, endTime.getTime());
            values.put(CalendarContract.Events.TITLE,
                    params.get(TITLE));
            values.put(CalendarContract.Events.CALENDAR_ID, calID);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            // A non-null inserted row URI reports true to the callback, otherwise false. Date or
            // URL parse failures report nothing.
            if (uri != null) {
                String js = mActivity.get().getString(R.string.js_calendar_cb,
                        params.get(CALLBACK), true);
                Utility.executejavaScript(js, view, mActivity.get());
            } else {
                String js = mActivity.get().getString(R.string.js_calendar_cb,
                        params.get(CALLBACK), false);
                Utility.executejavaScript(js, view, mActivity.get());
            }
        } catch (ParseException e) {

            e.printStackTrace();
        } catch (MalformedURLException e) {

            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }

    }

    /**
     * Starts the file download task for the link; opening the file is left to FileDownloader.
     */
    private void handlePdf(FileDownloadParams downloadParams) {
        FileDownloader downloader = new FileDownloader(mActivity.get(),
                downloadParams);
        downloader.execute(downloadParams.pdfLink);

    }

    /**
     * Reports the last view to analytics before opening the native YouTube player with the link
     * under youtube_url.
     */
    private void handleYoutubeVideo(String url) {
        ((GarlalixCruzActivity) mActivity.get())
                .reportLastViewAnalytics();
        Intent intent = new Intent(mActivity.get(), YouTubePlayerActivity.class);
        intent.putExtra(YOUTUBE_URL, url);
        mActivity.get().startActivity(intent);
    }

    /**
     * Finishes any AlbumsActivity instance still open, then starts a new one with the URL under
     * album_url; both branches start it the same way. It returns false only when the activity
     * reference is null.
     */
    private boolean handleImageViewerUrl(String url) {
        ((GarlalixCruzActivity) mActivity.get())
                .reportLastViewAnalytics();

        if (!(mActivity == null || mActivity.get() == null)) {

            if (AlbumsActivity.getInstance() != null) {
                AlbumsActivity.getInstance().finish();

            }

            Log.d("IMAGEVIEWER", "URL :" + url);
            if (url.contains("sdcard")) {

                Intent intent = new Intent(mActivity.get(),
                        AlbumsActivity.class);
                intent.putExtra("album_url", url);
                mActivity.get().startActivity(intent);

            } else {

                Intent intent = new Intent(mActivity.get(),
                        AlbumsActivity.class);
                intent.putExtra("album_url", url);
                mActivity.get().startActivity(intent);
            }

            return true;
        } else {
            Log.d("tag", "mactivity is null");
            return false;
        }
    }

   private void showNetworkError() {
        Utility.displayAlert(mActivity.get(), R.string.error_title,
                R.string.no_internet_msg, android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();
                    }
                });

    }

    /**
     * target=articles opens the link in the activity's articles view. Otherwise, if the activity
     * is recycled it returns false so the WebView may load the link itself; if not, analytics are
     * reported and the link is launched externally.
     */
    public boolean handleExternalLinks(String url) {
        if (isTargetArticles(url)) {
            ((GarlalixCruzActivity) mActivity.get()).openExternalLinkInArticlesView(url);
        } else {
            if (Utility.isActivityRecycled(mActivity)) return false;
            ((GarlalixCruzActivity) mActivity.get())
                    .reportLastViewAnalytics();

            Utility.launchExternalLink(url, mActivity.get());
        }
        return true;
    }

    /**
     * True only for target=articles, matched ignoring case; a missing parameter or unparsable URL
     * gives false.
     */
    private boolean isTargetArticles(String url) {
        try {
            Map<String, String> param = Utility.parseUrl(new URL(url).getQuery());
            String target = param.get("target");
            if ("articles".equalsIgnoreCase(target))
                return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The platform callback always claims the URL, so the WebView never navigates by itself
     * through it. Routing happens only through the three-argument overload, which carries a
     * Handler.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    /**
     * Reports the last view, then opens VideoActivity with the URL under video_url.
     */
    public void handleVideoUrl(String temp_url) {

        ((GarlalixCruzActivity) mActivity.get())
                .reportLastViewAnalytics();
        Intent videoIntent = new Intent(mActivity.get(), VideoActivity.class);
        videoIntent.putExtra("video_url", temp_url);
        mActivity.get().startActivity(videoIntent);

    }

    public void cancelUrlRequestCountDown() {
    }

    /**
     * Parses the URL into a bundle with Utility.parseUrl and adds the video-redirect flag.
     * Video_URL and url_from_webviewHelper both come from mOriginalUrl, not the url argument, so
     * for a redirect they hold the decoded command URL. isMainWebView compares mWebView by
     * reference with the pager's main WebView. The result is posted as WEBVIEW_HELPER_MSG.
     */
    public void handleUrlRedirect(Context context, String url,
            boolean videoRedirect) {
        Bundle bundle = Utility.parseUrl(mActivity.get(), url);

        Message msg = new Message();
        msg.setData(bundle);

        msg.what = WEBVIEW_HELPER_MSG;
        bundle.putBoolean("video_redirect", videoRedirect);
        bundle.putString(VIDEO_LINK, mOriginalUrl);
        bundle.putString("url_from_webviewHelper",
                mOriginalUrl);
        bundle.putBoolean(
                "isMainWebView",
                (PagerWebView) mWebView == ((GarlalixCruzActivity)mActivity.get()).mPagerFragment.getMainWebView());
        mHandler.sendMessage(msg);
    }

    public void handleTemaplteError(String url) {
        Log.d(TAG, "inside temaplate error");
        // Uri.getQueryParameter already decodes msg once; the extra URLDecoder pass below handles
        // messages that were encoded twice.
        String message = Uri.parse(url).getQueryParameter(MSG);
        if (TextUtils.isEmpty(message)) {
            int count = ((FragmentActivity) mActivity.get())
                    .getSupportFragmentManager().getBackStackEntryCount();
            // With no msg, a back stack of 0 or 1 entries shows the home-page error text, and a
            // deeper stack shows the general one.
            if (count == 1 || count == 0) {
                message = mLocalization
                        .getString(R.string.template_home_error_msg);
            } else {
                message = mLocalization
                        .getString(R.string.template_error_msg);
            }
        } else {
            try {
                message = URLDecoder.decode(message, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        new AlertDialog.Builder(mActivity.get())
                .setTitle(mLocalization.getString(R.string.err_title))
                .setMessage(message)
                .setPositiveButton(mLocalization.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                // OK posts 5040 after dismissing, so the handler can recover from
                                // the failed template.
                                mHandler.sendEmptyMessage(5040);
                            }

                        }).setCancelable(false).create().show();
    }

    public void handleRedirectionUrl(String jsonString) {
        // Reads the decoded redirect target from JSON and routes it. PDF, video and image-viewer
        // commands are tested before the generic "http" prefix they would also match. An empty or
        // invalid JSON string yields "", which matches nothing.
        if (jsonString != null && jsonString.length() > 0) {
            String redirectionLink = getRedirectionlink(jsonString);
            if (redirectionLink.contains(PDF_URL)) {
                handlePdfAppsUrl(redirectionLink);
            } else if (redirectionLink.contains(VIDEO_URL)) {
                if (Utility.isNetworkAvailable(mActivity.get())) {
                    handleVideos(redirectionLink, redirectionLink);
                } else {
                    showNetworkError();
                }
            } else if (redirectionLink.contains(IMAGE_VIEWER_URL)) {
                handleImageViewerUrl(redirectionLink);
            } else if (redirectionLink.startsWith("http")) {
                handleExternalLinks(redirectionLink);
            }
        }
    }

    /**
     * To get the redirect link from json response
     * 
     * @param jsonString
     * @return
     */
    private String getRedirectionlink(String jsonString) {
        // Expects {"redirect": "<encoded url>"}. A missing key or a non-string value throws and is
        // only logged or surfaces as ClassCastException, and the result is "" for JSON errors.
        String redirectURl = "";
        try {
            JSONObject redirectionJSON = new JSONObject(jsonString);
            redirectURl = URLDecoder.decode(
                    (String) redirectionJSON.get("redirect"), "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return redirectURl;
    }

    /**
     * Tag handlers differ only in message code and log text; each posts nothing when
     * generateMessgae returns null, which happens for a URL without a query or on any failure.
     */
    public void handleRemoveFavItemFromTag(String url, WebView webview) {
        Log.d(TAG, "handleRemove fav tag");
        Message message = generateMessgae(url, webview,
                7006);
        if (message != null) {
            mHandler.sendMessage(message);
        }

    }

    public void handleDeleteFavTag(String url, WebView webview) {
        Log.d(TAG, "handle delete fav tag");
        Message message = generateMessgae(url, webview,
                7005);
        if (message != null) {
            mHandler.sendMessage(message);
        }

    }

    public void handleGetAllFavTags(String url, WebView webview) {
        Log.d(TAG, "handle get all  fav tags");
        Message message = generateMessgae(url, webview,
                7002);
        if (message != null) {
            mHandler.sendMessage(message);
        }

    }
    
    public void handlegetFavItemsForTag(String url, WebView webView) {
        Log.d(TAG, "handle fav tag items");
        Message message = generateMessgae(url, webView,
                7007);
        if (message != null) {
            mHandler.sendMessage(message);
        }
    }

    private void handleGetTagsofFavItem(String url, WebView webview) {
        Log.d(TAG, "handle get tags of a fav item");
        Message message = generateMessgae(url, webview,
                7003);
        if (message != null) {
            mHandler.sendMessage(message);
        }
    }

    private void handleAddFavTags(String url, WebView aWebview) {
        Log.d(TAG, "handle add favorite tags");
        Message message = generateMessgae(url, aWebview,
                7001);
        if (message != null) {
            mHandler.sendMessage(message);
        }

    }

    private void handleRenameFavTag(String url) {
        Log.d(TAG, "handle rename favorite tag");
        Message message = generateMessgae(url, mWebView,
                7009);
        if (message != null) {
            mHandler.sendMessage(message);
        }

    }

    private void handleGetAllFavorites(String url, WebView pWebView) {
        Log.d(TAG, "handleGetAllFavorites");
        generateMessgae(url, pWebView,
                7008);
    }
    
    /**
     * Posts 6001 with the view, the undecoded query map under BOOKS_MAP and the full URL under
     * book_url. Without a query nothing is sent.
     */
    private void handleBooksAppsUrl(String url, WebView webView,
            String tagOfMap) {
        Log.d(TAG, "handleBooksAppsUrl");
        Message msg = new Message();
        try {
            URL lURL = new URL(url);
            String lQuery = lURL.getQuery();
            if (!TextUtils.isEmpty(lQuery)) {
                Map<String, String> params = Utility
                        .parseUrlWithNoDecode(lQuery);
                msg.what = 6001;
                Bundle bundle = new Bundle();
                bundle.putSerializable(WEBVIEW_TYPE, (Serializable) webView);
                bundle.putSerializable(BOOKS_MAP,
                        (Serializable) params);
                bundle.putString("book_url", url);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern with code 8001 and the keys CUSTOM_CONTENT_MAP and custom_content_url.
     */
    private void handleCustomContentUrl(String url,
            WebView webView) {
        Log.d(TAG, "handleCustomContentAppsUrl");
        Message msg = new Message();
        try {
            URL lURL = new URL(url);
            String lQuery = lURL.getQuery();
            if (!TextUtils.isEmpty(lQuery)) {
                Map<String, String> params = Utility.parseUrlWithNoDecode(lQuery);
                msg.what = 8001;
                Bundle bundle = new Bundle();
                bundle.putSerializable(WEBVIEW_TYPE, (Serializable) webView);
                bundle.putSerializable("CUSTOM_CONTENT_MAP",
                        (Serializable) params);
                bundle.putString("custom_content_url", url);
                msg.setData(bundle);
                mHandler.sendMessage(msg);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern with code 9001 and the keys review_map and review_url.
     */
    private void handleFeedbackUrl(String url,
            WebView webView) {
        Log.d(TAG, "handleReviewAppsUrl");
        Message msg = new Message();
        try {
            URL lURL = new URL(url);
            String lQuery = lURL.getQuery();
            if (!TextUtils.isEmpty(lQuery)) {
                Map<String, String> params = Utility.parseUrlWithNoDecode(lQuery);
                msg.what = 9001;
                Bundle bundle = new Bundle();
                bundle.putSerializable(WEBVIEW_TYPE, (Serializable) webView);
                bundle.putSerializable("review_map",
                        (Serializable) params);
                bundle.putString("review_url", url);
                msg.setData(bundle);
                mHandler.sendMessage(msg);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    

    /**
     * Returns a message with the given code, the view and the decoded query map under FAV_TAG_MAP.
     * It returns null for an empty query or any exception, including a view that is not
     * Serializable, so callers must check for null before sending.
     */
    public Message generateMessgae(String url, WebView webview, int what) {
        URL lURL;
        String lQuery;
        Message msg = new Message();
        try {
            lURL = new URL(url);
            lQuery = lURL.getQuery();

            if (!TextUtils.isEmpty(lQuery)) {
                Map<String, String> params = Utility.parseUrl(lQuery);
                msg.what = what;
                Bundle bundle = new Bundle();
                bundle.putSerializable(WEBVIEW_TYPE, (Serializable) webview);
                bundle.putSerializable(FAV_TAG_MAP, (Serializable) params);
                msg.setData(bundle);
                return msg;
            }
        } catch (Exception e) {

        }
        return null;
    }
    /**
     * Identical to generateMessgae except that the parameters are stored under NOTIFICATION_MAP.
     */
    public Message generateNoficationMessgae(String url, WebView webview, int what) {
        URL lURL;
        String lQuery;
        Message msg = new Message();
        try {
            lURL = new URL(url);
            lQuery = lURL.getQuery();

            if (!TextUtils.isEmpty(lQuery)) {
                Map<String, String> params = Utility.parseUrl(lQuery);
                msg.what = what;
                Bundle bundle = new Bundle();
                bundle.putSerializable(WEBVIEW_TYPE, (Serializable) webview);
                bundle.putSerializable(NOTIFICATION_MAP, (Serializable) params);
                msg.setData(bundle);
                return msg;
            }
        } catch (Exception e) {

        }
        return null;
    }

}
