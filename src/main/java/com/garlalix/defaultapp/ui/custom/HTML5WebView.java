/*
 * Embeds an in-app browser: a WebView that builds its own screen around itself, with optional top
 * and bottom toolbars from an InAppBrowserCustomizer, a progress bar for login flows and a
 * container for fullscreen HTML5 video. The constructor stores its flags, then init inflates the
 * layout, wires the chrome and web clients, registers a JavaScript bridge and applies colours from
 * a JSON theme file. Link clicks pass through MyWebViewClient. It sends special app URLs to
 * handlers that read or store hash values through PreferencesManager, post a workspace navigation
 * message to the caller's Handler, close the activity or reset the app, and it loads ordinary web
 * URLs itself. Hash results go back to the page by running JavaScript built from string resources.
 */
package com.garlalix.defaultapp.ui.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.OAuthItem;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.WebviewActivity;
import com.garlalix.defaultapp.ui.customdefault.DefaultCustomizationFactory;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserCustomizer;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.localization.LocalizationFactory;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class HTML5WebView extends PagerWebView  {


    /**
     * Message.what value used when handleWorkspaceNavigate posts to mHandler; the receiver has to
     * test for this same value.
     */
    public static final int WORKSPACE_NAVIGATE = 4021;
    /**
     * Matched with contains, so the URL may carry any scheme or prefix before this path.
     */
    public static final String WORKSPACE_GOTTOAPP_URL = "appsurl/workspace/navigate";
    /**
     * Query parameter read by handleWorkspaceNavigate; its value is forwarded in the bundle under
     * HASH_KEY_PARAMS, not under this name.
     */
    public static final String HASH_KEYS = "resetHashKeys";
    /**
     * Matched with contains in shouldOverrideUrlLoading and tested before ADD_HASH_URL, so a URL
     * holding both strings goes to handleGetHash.
     */
    public static final String GET_HASH_URL = "http://appsurl/gethash";
    public static final String ADD_HASH_URL = "http://appsurl/addhash";
    public static final String SPLASH_SCREEN_URL = "splashScreens";
    public static final String GOTO_NETID = "netid";
    /**
     * Preference key under which handleAddHash records the key it has just stored.
     */
    public static final String HASHKEY = "hashkey";
    /**
     * Bundle key carrying the WebView from handleGetHash to callSetHash.
     */
    public static final String WEBVIEW_TYPE = "webview_type";
    public static final String CALLBACK = "callback";

    /**
     * Query parameter names in hash URLs are compared ignoring case, so Key or KEY match as well.
     */
    public static final String KEY = "key";
    private static final String VALUE = "value";
    public static final String HASH_KEY_PARAMS = "hashkeys";
    /**
     * Toolbars stay null when the customizer returns none; they are assigned even when the mNo
     * flags keep them out of the layout.
     */
    private View topView = null;
    private View bottomView = null;

    /**
     * Receives WORKSPACE_NAVIGATE messages; when null, workspace navigation URLs are consumed with
     * no effect.
     */
    public Handler mHandler;

    static final String LOGTAG = "HTML5WebView";

    /**
     * Layout params that fill the whole parent.
     */
    static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private MyWebChromeClient mWebChromeClient;

    /**
     * Non-null exactly while a fullscreen view from the page is shown; onKeyDown and inCustomView
     * depend on this.
     */
    private View mCustomView;

    private FrameLayout mCustomViewContainer;

    /**
     * Paired with mCustomView and told the view was hidden when onHideCustomView removes it.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    private FrameLayout mLayout;

    private FrameLayout mBrowserFrameLayout;

    private Context mContext;

    /**
     * Parent of this WebView and of the toolbars, found in the inflated custom_screen layout.
     */
    private RelativeLayout mRelativeLayout;

    private ProgressBar mProgressBar;

    private OAuthItem mOAuthItem;

    private boolean mNoTopToolbar;

    private boolean mNoBottomToolbar;

    /**
     * When true, the progress bar starts visible and onPageFinished watches for the OAuth landing
     * URL.
     */
    private boolean mIsLogin;

    /**
     * Bundle key for the stored hash value passed to callSetHash.
     */
    String GET_HASH = "gethash";

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm";
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";

    InAppBrowserCustomizer mInAppBrowserCustomizer;

    /**
     * The context must be an Activity, since init and the URL handlers cast it; every flag is
     * stored before init because init reads them.
     */
    public HTML5WebView(Context context, InAppBrowserCustomizer lInAppBrowserCustomizer, boolean isNoTopToolbar, boolean isNoBottomToolbar, boolean isLogin, OAuthItem oAuthItem, Handler lHandler) {
        super(context);
        mInAppBrowserCustomizer = lInAppBrowserCustomizer;
        mNoTopToolbar = isNoTopToolbar;
        mNoBottomToolbar = isNoBottomToolbar;
        mIsLogin = isLogin;
        mOAuthItem = oAuthItem;
        mHandler = lHandler;
        init(context);
    }

    private void init(Context context) {

        mContext = context;

        // Throws ClassCastException here if the view is created with a context that is not an
        // Activity.
        Activity a = (Activity) mContext;

        mLayout = new FrameLayout(context);

        // Inflated with no parent, so it is attached to mLayout later with COVER_SCREEN_PARAMS.
        mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(
                a).inflate(R.layout.custom_screen, null);


        mCustomViewContainer = (FrameLayout) mBrowserFrameLayout
                .findViewById(R.id.fullscreen_custom_content);

        mRelativeLayout = (RelativeLayout) mBrowserFrameLayout
                .findViewById(R.id.sub_relativelayout);

        mProgressBar = (ProgressBar) mBrowserFrameLayout
                .findViewById(R.id.progressBar);

        if (mIsLogin) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // Params for this WebView itself: fill the parent, then fit between the toolbars through
        // BELOW and ABOVE rules keyed on their ids.
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        if (mInAppBrowserCustomizer.getTopToolbar() != null) {
            topView = mInAppBrowserCustomizer.getTopToolbar();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            topView.setLayoutParams(params);
            // The rule is added even when mNoTopToolbar keeps the toolbar out of mRelativeLayout;
            // the same holds for the bottom toolbar below.
            layoutParams1.addRule(RelativeLayout.BELOW, topView.getId());
            if (!mNoTopToolbar) {
                mRelativeLayout.addView(topView);
            }
        }

        if (mInAppBrowserCustomizer.getBottomToolbar() != null) {
            bottomView = mInAppBrowserCustomizer.getBottomToolbar();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomView.setLayoutParams(params);
            layoutParams1.addRule(RelativeLayout.ABOVE, bottomView.getId());
            if (!mNoBottomToolbar) {
                mRelativeLayout.addView(bottomView);
            }
        }

        // mLayout is what getLayout hands out; it holds the whole inflated screen with this view
        // nested inside mRelativeLayout.
        mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);

        // Configure the webview

        mWebChromeClient = new MyWebChromeClient();
        // The chrome client handles fullscreen video views and forwards load progress to the
        // window.
        setWebChromeClient(mWebChromeClient);

        // Enable downloads
        setDownloadListener( new DownloadListener() {

            // Each download URL is handed to the system as an ACTION_VIEW intent; user agent,
            // content disposition, MIME type and length are ignored.
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                mContext.startActivity(intent);
            }
        });

        // All navigation decisions go through MyWebViewClient.shouldOverrideUrlLoading.
        setWebViewClient( new MyWebViewClient() );

        // Enable JS
        addJSInterface();
        // A wide viewport together with overview mode makes pages that declare a wide layout load
        // zoomed out to the screen width.
        WebSettings webSettings = getSettings();
        webSettings.setLayoutAlgorithm( WebSettings.LayoutAlgorithm.NARROW_COLUMNS );
        webSettings.setUseWideViewPort( true );
        webSettings.setLoadWithOverviewMode( true );
        webSettings.setSavePassword( true );
        webSettings.setSaveFormData( true );
        webSettings.setJavaScriptEnabled( true );
        webSettings.setDomStorageEnabled(true);

        // Added last, so this view follows the toolbars in mRelativeLayout's child order.
        setLayoutParams(layoutParams1);
        mRelativeLayout.addView(this);

        try {
            // The theme file name is the user's appCustomisation value plus .json, read through
            // FileManager.getTheme; if the settings, that value or the file are missing, the
            // default images and colours stay.
            UserSettings userSettings = UserSettingManager.getInstance((Activity) mContext).getUserSettings();
            if (userSettings != null && userSettings.appCustomisation != null && FileManager.getTheme((Activity) mContext, userSettings.appCustomisation + ".json") != null) {
                JSONObject jsonObject = new JSONObject(FileManager.getTheme((Activity) mContext, userSettings.appCustomisation + ".json"));
                // The theme must hold an in-app browser object with top and bottom toolbar
                // objects, each with a background colour; a missing entry raises JSONException,
                // caught below, which stops theming partway.
                JSONObject inAppBrowserThemeObj = (JSONObject) jsonObject.get(DefaultCustomizationFactory.INAPPBROWSER);
                JSONObject topBarProperties = inAppBrowserThemeObj.getJSONObject(DefaultCustomizationFactory.TOPTOOLBAR);
                JSONObject bottomBarProperties = inAppBrowserThemeObj.getJSONObject(DefaultCustomizationFactory.BOTTOMTOOLBAR);

                topView.setBackgroundColor(Utility.getColorFromString(topBarProperties.getString(DefaultCustomizationFactory.BGCOLOR)));
                bottomView.setBackgroundColor(Utility.getColorFromString(bottomBarProperties.getString(DefaultCustomizationFactory.BGCOLOR)));
                View backText = topView.findViewById(R.id.back_text);
                // Only the string "1" switches to dark icons: get returns the raw JSON value, so a
                // numeric 1 does not equal the string.
                if("1".equals(topBarProperties.get(DefaultCustomizationFactory.STYLE))){
                    ImageView topBackArrow = (ImageView) topView.findViewById(R.id.www_back_btn);
                    topBackArrow.setImageResource(R.drawable.black_arrow_left);
                    ((TextView)backText).setTextColor(getResources().getColor(R.color.black));
                }


                // Same style rule for the bottom toolbar: the string "1" swaps the previous, next
                // and refresh images for dark ones.
                if("1".equals(bottomBarProperties.get(DefaultCustomizationFactory.STYLE))){
                    ImageView footerPrev = (ImageView) bottomView.findViewById(R.id.footer_prev_btn);
                    ImageView footerNext = (ImageView) bottomView.findViewById(R.id.footer_next_btn);
                    ImageView footerRefresh = (ImageView) bottomView.findViewById(R.id.footer_refresh_btn);

                    footerPrev.setImageResource(R.drawable.black_arrow_left);
                    footerNext.setImageResource(R.drawable.black_arrow_right_);
                    footerRefresh.setImageResource(R.drawable.black_refresh_icon_);
                }
            }
        } catch (JSONException e) {
            // Parse errors are only logged, and any colours already set stay in place.
            e.printStackTrace();
        }
    }

    @SuppressLint("JavascriptInterface")
    private void addJSInterface() {
        // The bridge is exposed to page scripts under a fixed global name, and the same object is
        // also handed to setJsInterface in PagerWebView.
        JavaScriptInterface jsInterface = new JavaScriptInterface(getContext(), new Handler(), this);
        this.addJavascriptInterface( jsInterface, "GarlalixAndroid" );
        setJsInterface(jsInterface);
    }

    /**
     * Returns the outer frame built in init, which holds the toolbars, the progress bar, the video
     * container and this view.
     */
    public FrameLayout getLayout(){
        return mLayout;
    }

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Delegates to the chrome client, which does nothing when no fullscreen view is shown.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back walks the page history only when no fullscreen view is up and there is history to
        // go back to; otherwise the default key handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK)){

            Log.v(LOGTAG, " Back Key Pressed : "+mCustomView+" canGOBack : "+ canGoBack());
            if (mCustomView == null && canGoBack()) {
                goBack();
                return true;
            }
        }

        return super.onKeyDown( keyCode, event );
    }

    /**
     * Advanced Web Client implementation for custom video views and other goodies
     * in the browser
     */

    private class MyWebChromeClient extends WebChromeClient {

        private Bitmap mDefaultVideoPoster;

        /**
         * Inflated on the first request and reused afterwards.
         */
        private View mVideoProgressView;
        @Override
        public void onShowCustomView(View view,
                WebChromeClient.CustomViewCallback callback) {

            // The page and toolbars are hidden before the duplicate check, so a refused second
            // request still leaves them hidden while the first view stays up.
            setVisibility(View.GONE);
            topView.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);

            // Only one fullscreen view at a time: a new one is refused by telling its callback
            // straight away that it was hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
        }

        @Override

        public void onHideCustomView() {

            // Does nothing when no view is shown, so hideCustomView can be called at any time.
            if (mCustomView == null) {
                return;
            }

            mCustomView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            mCustomViewContainer.removeView(mCustomView);
            // Cleared before the callback runs, so inCustomView reports false from here on.
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            mCustomViewCallback.onCustomViewHidden();

            // Show the content view.
            setVisibility(View.VISIBLE);
            topView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);

        }

        public void hideVideoView() {
            Log.v(LOGTAG, "hiding the video view to stop playing video");
            // Hides mRelativeLayout, which holds this WebView and both toolbars, not only the
            // video.
            mRelativeLayout.setVisibility(View.GONE);
        }
        @Override
        public View getVideoLoadingProgressView() {
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return mVideoProgressView;
        }

        /**
         * WebView reports progress from 0 to 100 while window progress runs from 0 to 10000, hence
         * the factor: 45 becomes 4500.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            ((Activity)mContext).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
        }
    }


    /**
     * Decides what happens to every link the page follows, and reports page start, finish and
     * errors to the customizer and to the login flow.
     */
    private class MyWebViewClient extends WebViewClient {


        /**
         * Checks if the url passed needs to be opened externally
         *
         * @param url search url
         * @return true if it needs to be opened externally
         */
        private boolean isExternalAvailable(String url) {
            try {
                URL targetUrl = new URL(url);
                // external url
                if (targetUrl.getQuery() != null) {
                    Map<String, String> lURLParamsMap = Utility.parseUrl(targetUrl.getQuery());
                    if ((lURLParamsMap.get("external") != null && lURLParamsMap.get("external").equalsIgnoreCase("true"))) {
                        return true;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Branches are tried in order and the first match wins; the method returns true in every
         * case, so the WebView never loads a URL on its own and plain web links are loaded
         * explicitly with loadUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {

            // The external flag is checked before every other rule, including the app's own URLs.
            if(isExternalAvailable(url)){
                if (Utility.isNetworkAvailable(mContext)) {
                    Intent intentExternal = new Intent(android.content.Intent.ACTION_VIEW);
                    intentExternal.setData(Uri.parse(url));
                    mContext.startActivity(intentExternal);
                } else {
                    // With no network the external link is dropped and only the alert is shown.
                    Utility.displayAlert(mContext, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
                }
            } else if(url.contains(GET_HASH_URL)){
                handleGetHash(url, view);
            } else if(url.contains(ADD_HASH_URL)){
                handleAddHash(url, view);
            }else if(url.contains(WORKSPACE_GOTTOAPP_URL)){
                handleWorkspaceNavigate(url, view);
            }else if(url.startsWith("http://appsurl/close")||url.startsWith("back://appsurl/close")){
                Log.v(LOGTAG, "finishing the web player activity");
                ((WebviewActivity) mContext).close(url);
            }else if(url.startsWith("http://appsurl/reset")) {
                Uri uri = Uri.parse(url);
                PreferencesManager.instance(mContext).setUserLoggedOut(uri.getBooleanQueryParameter("logout", false));

                Utility.resetApp((Activity) mContext, false, true);
            }else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
                // Store links open in an external browser and this activity finishes.
                if (url.contains("play.google.com/")) {
                    openExternalBrowser(url);
                    // close web current activity
                    ((WebviewActivity) mContext).finish();
                }
                if( !Utility.isNetworkAvailable(mContext)){
                    showErrorDialog();
                }else{
                    view.loadUrl(url);
                    Log.v(LOGTAG, " -URL : "+url);
                }
            } else if(Utility.isAbleToLaunchUrl((Activity) mContext, url)){
                Utility.handleIntentUrls((Activity) mContext, url);
                // close current app if url is of an app-intent
                ((WebviewActivity) mContext).finish();
            } else {
                Utility.displayAlert(mContext, LocalizationFactory.getInstance((Activity) mContext).getString(R.string.err_title), LocalizationFactory.getInstance((Activity) mContext).getString(R.string.unable_to_launch_web_page), android.R.string.ok, null);
            }
            return true;
        }

        /**
         * The failing page is replaced by the connection error string rendered as HTML.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String errorMsg = mContext.getString(R.string.error_connection_message);
            view.loadData(errorMsg, "text/html", "UTF-8");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            mInAppBrowserCustomizer.onPageStarted(url);

            super.onPageStarted(view, url, favicon);
        }

        /**
         * For logins, the progress bar hides once the URL path without its query starts with
         * landingUrl, and loginPageJavascript runs after every finished page, not only the landing
         * page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            mInAppBrowserCustomizer.onPageFinished(url);
            if (mIsLogin && mOAuthItem != null) {
                if(getPathFromUrl(url).startsWith(mOAuthItem.landingUrl)) {
                    mProgressBar.setVisibility(View.GONE);
                }
                if (mOAuthItem.loginPageJavascript != null) {
                    Utility.executejavaScript(mOAuthItem.loginPageJavascript, HTML5WebView.this);
                }
            }
            super.onPageFinished(view, url);
            // CookieSyncManager.getInstance needs createInstance to have been called earlier in
            // the process, or it throws.
            CookieSyncManager.getInstance().sync();
        }
    }

    private String getPathFromUrl(String url) {
        return url.split("\\?")[0];
    }

    /**
     * Scans the activities able to view the URL: if any package name contains chrome, the intent
     * is pinned to that browser's main activity, otherwise to the platform browser class.
     */
    private void openExternalBrowser(String url){
        boolean chromeRun = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        final List<ResolveInfo> resInfoList = ((WebviewActivity) mContext).getPackageManager().queryIntentActivities(intent, 0);

        for (int i = 0; i < resInfoList.size(); i++) {
            if (resInfoList.get(i).activityInfo.packageName.contains("chrome")) {
                chromeRun = true;
                break;
            }
        }

        if (chromeRun){
            intent.setClassName("com.android.chrome","com.google.android.apps.chrome.Main");
        } else {
            intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
        }

        mContext.startActivity(intent);
    }

    /**
     * Only delegates to the parent implementation.
     */
    @Override
    public boolean canGoBack() {
        return super.canGoBack();
    }

    /**
     * The dialog's button dismisses any open alert through Utility.
     */
    public void showErrorDialog() {
        Utility.displayAlert(mContext, mContext.getString(R.string.connection_error), mContext.getString(R.string.connection_error_msg), R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utility.dismissAnyOpenAlert();
                    }
                });
    }

    /**
     * The key comes from the last path segment when there is no query, or else from the key and
     * callback query parameters; the stored hash is then sent back to the page through
     * callSetHash.
     */
    private void handleGetHash(String url, WebView view){
        String key = "";
        String callback = "";
        try {
            URL url2 = new URL(url);

            String queryParam = url2.getQuery();
            String hashValueForKey = "";
            if (TextUtils.isEmpty(queryParam)) {

                String [] strings = url.split(File.separator);
                key = strings[strings.length-1];
                hashValueForKey = PreferencesManager.instance(mContext).getHash(key);
            } else {
                // Example: a query of key=token&callback=cb gives the key token and the callback
                // cb, with names matched ignoring case.
                Map<String, String> paramMap = Utility.parseUrl(queryParam);

                Set<Map.Entry<String, String>> entrySet = paramMap.entrySet();
                for (Iterator<Map.Entry<String, String>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, String> entry = iterator.next();
                    if (entry.getKey().equalsIgnoreCase(KEY)) {
                        key = entry.getValue();
                    }
                    if (entry.getKey().equalsIgnoreCase(CALLBACK)) {
                        callback = entry.getValue();
                    }
                }

                hashValueForKey = PreferencesManager.instance(mContext).getHash(key);
            }
            Bundle bundle = new Bundle();
            bundle.putString(GET_HASH, hashValueForKey);
            // The view travels in the bundle so that callSetHash knows which WebView runs the
            // JavaScript.
            bundle.putSerializable(WEBVIEW_TYPE, (Serializable) view);
            bundle.putString(CALLBACK, callback);
            callSetHash(bundle);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads key, value and callback from the query, records the key under HASHKEY, stores the
     * value under that key, then runs js_addhash_cb with 1 when a callback was given.
     */
    public void handleAddHash(String url, WebView view){
        String key = "";
        String value = "";
        String callback = "";
        try {
            URL url2 = new URL(url);
            String queryParam = url2.getQuery();

            Map<String, String> paramMap = Utility.parseUrl(queryParam);
            Set<Map.Entry<String, String>> entrySet =paramMap.entrySet();
            for (Iterator<Map.Entry<String, String>> iterator = entrySet.iterator(); iterator.hasNext();) {
                Map.Entry<String, String> entry = iterator.next();
                if(entry.getKey().equalsIgnoreCase(KEY)){
                    key = entry.getValue();
                }
                if(entry.getKey().equalsIgnoreCase(CALLBACK)){
                    callback = entry.getValue();
                }
                if(entry.getKey().equalsIgnoreCase(VALUE)){
                    value = entry.getValue();
                }
            }

            // Example: key=theme&value=dark stores theme under HASHKEY and dark under theme, both
            // through the application context.
            PreferencesManager.instance(mContext.getApplicationContext()).addHash(HASHKEY, key);
            PreferencesManager.instance(mContext.getApplicationContext()).addHash(key, value);

            if (!TextUtils.isEmpty(callback)) {
                Utility.executejavaScript(mContext.getString(R.string.js_addhash_cb, callback, 1), view, (Activity) mContext);
            }
        } catch (MalformedURLException e) {
            // On a parse failure the callback gets 0 instead of 1, if one had been read by then.
            e.printStackTrace();

            if (!TextUtils.isEmpty(callback)) {
                Utility.executejavaScript(mContext.getString(R.string.js_addhash_cb, callback, 0), view, (Activity) mContext);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            if (!TextUtils.isEmpty(callback)) {
                Utility.executejavaScript(mContext.getString(R.string.js_addhash_cb, callback, 0), view, (Activity) mContext);
            }
        }

    }

    /**
     * The whole URL is decoded first so that an encoded query becomes readable; nothing is sent
     * without a netid parameter or without a handler.
     */
    public void handleWorkspaceNavigate(String url, WebView view){
        try {
            String temp_url = URLDecoder.decode(url, "UTF-8");
            Uri uri = Uri.parse(temp_url);

            // Example: navigate?netid=abc&splashScreens=s1 sends netid abc, splashScreens s1 and
            // hashkeys null in a WORKSPACE_NAVIGATE message.
            if(uri.getQueryParameterNames().contains(GOTO_NETID)) {
                String gotoNetID = uri.getQueryParameter(GOTO_NETID);
                String splashScreenUrl = uri.getQueryParameter(SPLASH_SCREEN_URL);
                String hashKeys = uri.getQueryParameter(HASH_KEYS);
                if (mHandler != null) {
                    Message message = new Message();
                    message.what = WORKSPACE_NAVIGATE;
                    Bundle bundle = new Bundle();
                    bundle.putString(GOTO_NETID, gotoNetID);
                    bundle.putString(SPLASH_SCREEN_URL, splashScreenUrl);
                    bundle.putString(HASH_KEY_PARAMS, hashKeys);
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                }
            }
        }catch (Exception e){
            // Any failure, including a bad encoding, is only logged.
            e.printStackTrace();
        }
    }

    /**
     * Chooses the script: with no callback, js_set_hash is filled with the hash; otherwise
     * js_gethash_cb is filled with the callback name and the hash. Either one runs in the WebView
     * carried in the bundle.
     */
    protected void callSetHash(Bundle bundle) {

        String callback = bundle.getString(CALLBACK);
        WebView webView = (WebView) bundle.getSerializable(WEBVIEW_TYPE);
        String events = "";
        if (TextUtils.isEmpty(callback)) {

            events = mContext.getString(R.string.js_set_hash, bundle.getString(GET_HASH));
           Log.d("TAG", "events : "+events);
            Utility.executejavaScript(events, webView, (Activity) mContext);
        } else {
            events = mContext.getString(R.string.js_gethash_cb, callback, bundle.getString(GET_HASH));
            Utility.executejavaScript(events, webView, (Activity) mContext);
        }
    }

}
