/*
 * Hosts an in-app browser: the URL, the toolbar flags, the login flag and the OAuthItem come from
 * the launching Intent and are handed to an HTML5WebView, which loads the URL once a network
 * connection is present. The web view sends requests back through mHandler, which either injects a
 * hash script into a supplied WebView or starts a language change. A language change stores the
 * new net id and runs DownloadSpalshImage, which resets singletons and preferences through
 * clean(), restores a few captured values, fetches and unzips splash assets, and then restarts the
 * process. Analytics info is stored at creation, and finish() reports it together with the browsed
 * URL.
 */
package com.garlalix.defaultapp.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.OAuthItem;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.factory.CustomizationFactory;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.io.WebViewChromeHelper;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.manager.json.model.ModelFactory;
import com.garlalix.defaultapp.ui.custom.HTML5WebView;
import com.garlalix.defaultapp.ui.customdefault.DefaultCustomizationFactory;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserActionUtils;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserCustomizer;
import com.garlalix.defaultapp.util.AndroidBug5497Workaround;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Decompress;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.gps.GarlalixLocationService;
import com.garlalix.localization.Localization;
import com.garlalix.localization.LocalizationFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.io.FileUtils;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Implementing the two constant interfaces lets this class use their handler and bundle-key
 * constants without qualifying them.
 */
public class WebviewActivity extends BaseActivity implements Constants.HandlerConstants,Constants.BundleKeys{

	public static final int REQUEST_CODE = 1001;

	private HTML5WebView mHtml5WebView;
	private InAppBrowserCustomizer mInAppBrowserCustomizer;
	/**
	 * Set in onCreate right after the first load, and read by setCurrentAnalyticsItem as the
	 * analytics start time.
	 */
	private Date startTime;
	/**
	 * Comes from the "external_webview_url" extra and may be null if that extra is absent;
	 * loadUrl, finish() and the analytics entry all use this field.
	 */
	private String mUrl;
	private Localization mLocalization;


	/**
	 * MASTER_NET_ID and NET_ID are keys for the default shared preferences in DownloadSpalshImage;
	 * CALLBACK is the bundle key read by callGetHash.
	 */
	public static final String MASTER_NET_ID = "master_net_id";
	public static final String NET_ID = "net_id";
	public static final String CALLBACK = "callback";
	/**
	 * Static and reassigned by every onCreate; clean() and the background task reach preferences
	 * through it.
	 */
	public static PreferencesManager mPreferencesManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "WebviewActivity - OnCreate");
		mUrl = getIntent().getStringExtra("external_webview_url");
		mPreferencesManager = PreferencesManager.instance(getApplicationContext());
		// When no customization factory is returned, mInAppBrowserCustomizer stays null and
		// HTML5WebView receives null.
		CustomizationFactory mCustomizationFactory = Utility.getCustomizerFactoryInstance(this);
		if (mCustomizationFactory != null) {
			mInAppBrowserCustomizer = mCustomizationFactory.getInAppBrowserCustomizer(this, mUrl,
					new InAppBrowserActionUtils(this));
		}

		boolean isNoTopToolbar = getIntent().getBooleanExtra("NoTopToolbar", false);
		boolean isNoBottomToolbar = getIntent().getBooleanExtra("NoBottomToolbar", false);
		boolean isLogin = getIntent().getBooleanExtra("loginEnabled", false);
		// getExtras() is dereferenced directly, so the launching Intent must carry extras; a
		// missing "oathItem" just yields null.
		OAuthItem mOAuthItem = (OAuthItem) getIntent().getExtras().get("oathItem");
		// mHandler is passed in so the web view can post the hash and language-change messages
		// handled below.
		mHtml5WebView = new HTML5WebView(this, mInAppBrowserCustomizer,isNoTopToolbar,isNoBottomToolbar,isLogin,mOAuthItem,mHandler);
		// In login mode cookies are wiped only after a logout, but the cache is always cleared and
		// pinch zoom is enabled without on-screen zoom buttons.
		if(isLogin){
			if (PreferencesManager.instance(this).isUserLoggedOut()){
				removeCookie();
			}
			mHtml5WebView.clearCache(true);
			mHtml5WebView.getSettings().setBuiltInZoomControls(true);
			mHtml5WebView.getSettings().setDisplayZoomControls(false);
		}
		// The content view must be set before initExitButton, because findViewById searches only
		// the current content view.
		setContentView(mHtml5WebView.getLayout());
		AndroidBug5497Workaround.assistActivity(this);
		if(getResources().getBoolean(R.bool.enable_workspace_app) && isLogin){
			initExitButton();
		}
		// Must be assigned before loadUrl, since the offline alert in loadUrl reads its strings
		// from mLocalization.
		mLocalization = LocalizationFactory.getInstance(this);
		loadUrl(mUrl);
		// Assigned before setCurrentAnalyticsItem, which copies it into the stored AnalyticsInfo.
		startTime = new Date();
		Utility.setActivity(WebviewActivity.class);
		setCurrentAnalyticsItem();
	}

	/**
	 * Removes every WebView cookie, then clears the logged-out flag so that later login launches
	 * keep their cookies until the next logout.
	 */
	private void removeCookie(){
		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();
		PreferencesManager.instance(this).setUserLoggedOut(false);
	}

	protected void onResume() {
		super.onResume();

		mHtml5WebView.onResume();
	}

	/**
	 * When offline, shows an alert whose retry button calls loadUrl again, repeating until the
	 * network is back or the user cancels; cancel closes the activity through finish(). When
	 * online, it loads the mUrl field.
	 */
	public void loadUrl(final String url){
		if (!Utility.isNetworkAvailable(this)) {
			Utility.displayAlert(this, mLocalization.getString(R.string.connection_error),
					mLocalization.getString(R.string.connection_error_msg),
					R.string.retry, android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Utility.dismissAnyOpenAlert();
							loadUrl(url);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
						}
					});
		} else {
			mHtml5WebView.loadUrl(mUrl);
		}
	}

	/**
	 * Stopping the current load before pausing keeps the page from loading while the activity is
	 * in the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.v(TAG, "WebviewActivity - onPause");
		mHtml5WebView.stopLoading();
		mHtml5WebView.onPause();
	}

	/**
	 * The web view is detached from its parent and emptied before destroy(); getParent() must be
	 * non-null here. The login-page-visible flag is reset on the way out.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ViewGroup vg = (ViewGroup)(mHtml5WebView.getParent());
		vg.removeView(mHtml5WebView);
		mHtml5WebView.removeAllViews();
		mHtml5WebView.destroy();
        Utility.setLoginPageVisible(false);
	}

	/**
	 * Builds a RelativeLayout with the customizer's toolbars pinned top and bottom and a plain
	 * WebView between them, using BELOW and ABOVE rules on the toolbar ids, then colours the
	 * toolbars from the user's theme JSON.
	 */
	@Deprecated
	private View getView(final InAppBrowserCustomizer mInAppBrowserCustomizer) {

		RelativeLayout layout = new RelativeLayout(this);
		View mainView = null, topView = null, bottomView = null;
		RelativeLayout.LayoutParams params = null;
		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		mWebView = new WebView(this);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDisplayZoomControls(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);

		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		mWebView.getSettings().setDomStorageEnabled(true);

		mWebView.getSettings().setAppCachePath("/data/data/" + getPackageName() + "/cache");
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		// This later call replaces the LOAD_NO_CACHE set above, so LOAD_DEFAULT is the cache mode
		// in effect.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, final String url, Bitmap favicon) {
				if (!mIsShowingLoading) {
					mIsShowingLoading = true;
				}
				mInAppBrowserCustomizer.onPageStarted(url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// Either of the two close URLs ends the activity; any other URL is loaded in this
				// same WebView, and returning true stops the default handling.
				if (url.equalsIgnoreCase("http://appsurl/close") || url.equalsIgnoreCase("back://appsurl/close")) {
					finish();
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				mIsShowingLoading = false;
				super.onPageFinished(view, url);
				mInAppBrowserCustomizer.onPageFinished(url);
			}
		});

		mWebView.setWebChromeClient(new WebViewChromeHelper(this));

		if (mInAppBrowserCustomizer.getTopToolbar() != null) {

			topView = mInAppBrowserCustomizer.getTopToolbar();
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			topView.setLayoutParams(params);

			// The main view is placed relative to the toolbar id, so the rule only positions it
			// correctly when the toolbar view has an id.
			mainParams.addRule(RelativeLayout.BELOW, topView.getId());
			layout.addView(topView);
		}

		if (mInAppBrowserCustomizer.getBottomToolbar() != null) {
			bottomView = mInAppBrowserCustomizer.getBottomToolbar();
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomView.setLayoutParams(params);

			mainParams.addRule(RelativeLayout.ABOVE, bottomView.getId());
			layout.addView(bottomView);
		}

		try {
			UserSettings mUserSettings = UserSettingManager.getInstance(this).getUserSettings();
			// The theme file is named after the user's appCustomisation value plus ".json" and is
			// read once for the null check and once more for parsing.
			if (mUserSettings != null && mUserSettings.appCustomisation != null && FileManager.getTheme(this, mUserSettings.appCustomisation+ ".json") != null) {
				JSONObject mJSONObject = new JSONObject(FileManager.getTheme(this, mUserSettings.appCustomisation + ".json"));
				JSONObject mInAppBrowser = (JSONObject) mJSONObject.get(DefaultCustomizationFactory.INAPPBROWSER);
				JSONObject mTopToolBarJsonObj = mInAppBrowser.getJSONObject(DefaultCustomizationFactory.TOPTOOLBAR);
				JSONObject mBottomToolBarJsonObj = mInAppBrowser.getJSONObject(DefaultCustomizationFactory.BOTTOMTOOLBAR);
				topView.setBackgroundColor(Utility.getColorFromString(mTopToolBarJsonObj.getString(DefaultCustomizationFactory.BGCOLOR)));
				bottomView.setBackgroundColor(Utility.getColorFromString(mBottomToolBarJsonObj.getString(DefaultCustomizationFactory.BGCOLOR)));

				View mBackText = topView.findViewById(R.id.back_text);
				ImageView mBottomPrev, mBottomNext, mBottomRefresh;
				// get() returns the raw JSON value, so the black arrow and black back text are
				// applied only when STYLE is stored as the string "1", not as the number 1.
				if ("1".equals(mTopToolBarJsonObj.get(DefaultCustomizationFactory.STYLE))) {
					ImageView mTopBackArrow = (ImageView) topView.findViewById(R.id.www_back_btn);
					mTopBackArrow.setImageResource(R.drawable.black_arrow_left);
					((TextView) mBackText).setTextColor(getResources().getColor(R.color.black));
				}

				if ("1".equals(mBottomToolBarJsonObj.get(DefaultCustomizationFactory.STYLE))) {
					mBottomPrev = (ImageView) bottomView.findViewById(R.id.footer_prev_btn);
					mBottomNext = (ImageView) bottomView.findViewById(R.id.footer_next_btn);
					mBottomRefresh = (ImageView) bottomView.findViewById(R.id.footer_refresh_btn);
					mBottomPrev.setImageResource(R.drawable.black_arrow_left);
					mBottomNext.setImageResource(R.drawable.black_arrow_right_);
					mBottomRefresh.setImageResource(R.drawable.black_refresh_icon_);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mainView = mWebView;
		mainView.setLayoutParams(mainParams);

		mWebView.loadUrl(mUrl);
		layout.addView(mainView);
		return layout;
	}

	/**
	 * Each way out of the activity (exit button, close(), cancel in the offline alert, the close
	 * URLs) goes through here, so the URL is added to the map and reported with the start time
	 * that setCurrentAnalyticsItem stored.
	 */
	@Override
	public void finish() {
		mInAppBrowserAnalyticsMap.put("GarlalixEventInAppBrowserURL", mUrl);
		if (AnalyticsFactory.getAnalyticsInstance() != null) {
			AnalyticsFactory.getAnalyticsInstance().reportInAppBrowser(
					PreferencesManager.instance(this).getCurrentAnalyticInfo().getStartTime(),
					mInAppBrowserAnalyticsMap);
		}
		super.finish();
	}

	/**
	 * Public and mutable; finish() adds the URL to it under the same key that
	 * setCurrentAnalyticsItem uses.
	 */
	public Hashtable<String, Object> mInAppBrowserAnalyticsMap = new Hashtable<String, Object>();
	private WebView mWebView;
	/**
	 * Written only by the WebViewClient built in getView.
	 */
	private boolean mIsShowingLoading = false;
	private final String TAG = "WebViewActivity";
	/**
	 * Created in a field initializer, so it binds to the looper of the thread that constructs the
	 * activity. Messages are ignored once the activity is finishing, and a language-change message
	 * without a "netid" key does nothing.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!isFinishing()){
				Bundle bundle = msg.getData();
				switch (msg.what) {
				case 5024: // get hash request
					callGetHash(bundle);
					break;
				case 4021: // language change request
					if(bundle.containsKey("netid")){
						handleLanguageChange(bundle);
					}

				}
			}
		}
	};

	/**
	 * Back first leaves a full-screen custom view such as a video; only when none is showing does
	 * the default back handling run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mHtml5WebView.inCustomView()) {
			Log.v(TAG, "Hiding the full screen webView VideoPlayer");
			mHtml5WebView.hideCustomView();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * refresh, prev, next and the canGo checks pass straight through to the HTML5WebView and its
	 * history.
	 */
	public void refresh() {
		mHtml5WebView.reload();
	}

	public void prev() {
		mHtml5WebView.goBack();
	}

	public void next() {
		mHtml5WebView.goForward();
	}

	public boolean canGoBack(){
		return mHtml5WebView.canGoBack();
	}

	public boolean canGoForward(){
		return mHtml5WebView.canGoForward();
	}

	/**
	 * Stores an AnalyticsInfo of type "GarlalixInAppBrowserDisplay" holding the URL; finish()
	 * later reads its start time from preferences for the report.
	 */
	private void setCurrentAnalyticsItem() {
		AnalyticsInfo analyticsInfo = new AnalyticsInfo();
		analyticsInfo.setType("GarlalixInAppBrowserDisplay");
		analyticsInfo.setStartTime(startTime);
		Hashtable<String , Object> contextData = new Hashtable<String, Object>();
		contextData.put("GarlalixEventInAppBrowserURL", mUrl);
		analyticsInfo.getParams().putAll(Utility.convertHashtableToMap(contextData));
		PreferencesManager.instance(this).setCurrentAnalyticInfo(analyticsInfo);
	}

	// Clean up files and singletons if we hard reset the app
	  private void clean() {

	    // Runs on the DownloadSpalshImage worker thread before preferences are rewritten,
	    // destroying shared singletons and deleting the vCards directory so the restarted app
	    // begins from fresh state.
	    AnalyticsFactory.destroy();

	    UserSettingManager.destroy();
	    JsonManager.destroy();
	    ModelFactory.destroy();

	    mPreferencesManager.saveDeeplinkData(null);
	    FileManager.deleteDirectory(FileManager.getVCardsDirectory(this));

	    Log.d(TAG, "On Destroy Called");
	    if (mPreferencesManager != null) {
	      mPreferencesManager.setSectionMenustyle(null);
	      mPreferencesManager
	          .setSectionWidth(null);
	      mPreferencesManager
	          .setSectionHeight(null);

	      mPreferencesManager.setInsideTheApp(false);
	      // The home page URL is put back to the stored original value.
	      mPreferencesManager.setHomePageUrl(PreferencesManager.instance(this).getOriginalHomePageUrl());
	    }

	    if (GarlalixLocationService.getInstance() != null) {
	      GarlalixLocationService.getInstance().stop();
	    }

	    // Pending callbacks and messages are dropped and the field is set to null, so nothing
	    // queued on this handler runs while the app restarts.
	    if (mHandler != null) {
	      mHandler.removeCallbacksAndMessages(null);
	      mHandler = null;
	    }

	    if (TimeStampChecker.instance(this) != null) {
	      TimeStampChecker.instance(this).clear();
	    }



	    if (MergerManager.getInstance(this) != null) {
	      MergerManager.getInstance(this);
	    }

	    UrlManager.getInstance(this).cleanup();
	    PagerFragment.sPreviousCategoryUrl = null;

	    Log.d(TAG, "ondestroy completed");
	    System.gc();
	    FileManager.CleanUp();
	  }

	  /**
	   * Chooses the script by whether a callback name is present: without one, js_set_hash is
	   * filled with the hash; with one, js_gethash_cb is filled with the callback and the hash.
	   * The script runs in the WebView passed in the bundle, not necessarily mHtml5WebView.
	   */
	  protected void callGetHash(Bundle bundle) {
	    String cbk = bundle.getString(CALLBACK);
	   WebView mActiveWebView = (WebView) bundle.getSerializable("webview_type");
	    if (TextUtils.isEmpty(cbk)) {
	      String script = getString(R.string.js_set_hash,
	              bundle.getString("gethash"));
	      Utility.executejavaScript(script, mActiveWebView, this);
	    } else {
	      String script = getString(R.string.js_gethash_cb, cbk,
	              bundle.getString("gethash"));
	      Utility.executejavaScript(script, mActiveWebView, this);
	    }
	  }
	  /**
	   * Offline, it shows an OK alert and returns, leaving the net id unchanged. The task
	   * arguments go in the order net id, splash URL, hash keys, matching params[0] to params[2]
	   * in doInBackground.
	   */
	  private void handleLanguageChange(Bundle bundle) {
	    if (!Utility.isNetworkAvailable(this)) {
	      Utility.displayAlert(this, mLocalization.getString(R.string.connection_error),
	              mLocalization.getString(R.string.connection_error_msg), android.R.string.ok,null);
	      return;
	    }
	    mPreferencesManager
	            .setNetid(bundle.getString("netid"));
	    final DownloadSpalshImage mDownloadSplashImage = new DownloadSpalshImage();
	    mDownloadSplashImage.execute(bundle.getString("netid"), bundle.getString("splashScreens"), bundle.getString("hashkeys"));
	  }
	  /**
	   * Shows a dialog, resets app state and splash assets on a worker thread, then restarts the
	   * app, whether or not the work succeeded.
	   */
	  class DownloadSpalshImage extends AsyncTask<String, Integer, Void> {

	    @Override
	    protected void onProgressUpdate(Integer... values) {
	      super.onProgressUpdate(values);
	    }

	    @Override
	    protected void onPreExecute() {
	      // The static sConsumeEvent flag is raised and the dialog shown on the UI thread before
	      // any background work starts.
	      GarlalixCruzActivity.sConsumeEvent = true;
	      Utility.displayDialog(WebviewActivity.this);
	    }

	    /**
	     * Spaces become %20, so "a b.zip" is requested as "a%20b.zip"; connect and read time out
	     * after 5000 ms, throwing SocketTimeoutException to the caller. The body is copied in
	     * 1024-byte chunks only when the base directory is non-null and the SplashScreen directory
	     * exists.
	     */
	    public void saveUrlToFile(String imageUrl, String localImagePath) throws IOException {
	      imageUrl = imageUrl.replaceAll(" ", "%20");
	      URL url = new URL(imageUrl);
	      HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	      urlConnection.setConnectTimeout(5000);
	      urlConnection.setReadTimeout(5000);
	      urlConnection.connect();
	      int fileLength = 0;
	      InputStream input = new BufferedInputStream(urlConnection.getInputStream());
	      File baseDirectory = FileManager.getBaseDirectory(getApplicationContext());
	      if (baseDirectory != null) {
	        File splashDirectory = new File(baseDirectory.getPath() + File.separator + "SplashScreen");
	        if (!splashDirectory.exists()) {
	          // mkdir creates only the last path level, so the base directory must already exist.
	          splashDirectory.mkdir();
	        } else {
	          android.util.Log.d("Workspace", "splashDirectory not created");
	        }

	        // Checked again because mkdir can fail, and then nothing is written.
	        if (splashDirectory.exists()) {
	          OutputStream out = new FileOutputStream(localImagePath);
	          byte data[] = new byte[1024];

	          long total = 0;

	          fileLength = urlConnection.getContentLength();
	          int count;
	          while ((count = input.read(data)) != -1) {
	            total += count;
	            out.write(data, 0, count);
	          }
	          out.flush();
	          out.close();
	        } else {
	          android.util.Log.d("Workspace", "splashDirectory does not exist");
	        }

	      }
	      input.close();

	    }

	    /**
	     * Order matters: singletons are cleaned and the master net id, current hash key, its value
	     * and the app version are captured before preferences are cleared, so they can be written
	     * back afterwards.
	     */
	    @Override
	    protected Void doInBackground(String... params) {
	      try {
	        String temp=params[2];
	        String hashKeys[];
	        JsonManager mJsonManager=JsonManager.getInstance(WebviewActivity.this);
	        mJsonManager.cleanup();
	        clean();

	        String splashScreenUrl = FileManager.getBaseDirectory(getApplicationContext()).getPath() + File.separator + "SplashScreen";
	        String master_net_id= mPreferencesManager.getMasterNetId();
	        String hashkey= mPreferencesManager.getHash("hashkey");
	        String hashvalue =mPreferencesManager.getHash(hashkey);
	        String app_version= mPreferencesManager.getAppVersion();
	        // A comma-separated list such as "a,b" removes just keys "a" and "b"; a null or empty
	        // list clears all preference data.
	        if(!TextUtils.isEmpty(temp)){
	          hashKeys=temp.split(",");

	          for(int i=0;i<hashKeys.length;i++){
	            Log.d("hashtest","doinBackground before removing preferences  key "+ hashKeys[i]+" value "+ PreferencesManager.instance(WebviewActivity.this).getHash(hashKeys[i]) );
	            PreferencesManager.instance(WebviewActivity.this).remove(hashKeys[i]);
	            Log.d("hashtest","doinBackground removing preferences  key "+ hashKeys[i]+" value "+ PreferencesManager.instance(WebviewActivity.this).getHash(hashKeys[i]));
	          }
	        }
	        else{
	          PreferencesManager.instance(WebviewActivity.this).clearData();
	        }

	        // The stored app version comes from the installed package, while the default
	        // preferences below receive the version captured before clearing.
	        mPreferencesManager.setNetid(params[0]);  // set selected net_id
	        mPreferencesManager.setAppVersion(getPackageManager()
	                .getPackageInfo(getPackageName(), 0).versionName);
	        mPreferencesManager.setFirstLaunch(true);  // set first launch to true
	        mPreferencesManager.setMasterNetId(master_net_id);
	        mPreferencesManager.addHash(hashkey, hashvalue);

	        // mirror the values into the default shared preferences
	        SharedPreferences defaultsharedpreferences = PreferenceManager
	                .getDefaultSharedPreferences(getApplicationContext());
	        // Each key is applied through its own editor; the final commit is on an editor with no
	        // changes.
	        defaultsharedpreferences.edit().putString(NET_ID, params[0]).apply();
	        defaultsharedpreferences.edit().putString(MASTER_NET_ID, master_net_id).apply();
	        defaultsharedpreferences.edit().putString(PreferencesManager.APP_VERSION,app_version).apply();
	        defaultsharedpreferences.edit().commit();

	        // With a splash URL, the directory is created if needed and emptied, then the archive
	        // is saved as splashScreen_<netid>.zip, using the net id just set (id "12" gives
	        // splashScreen_12.zip), unzipped in place, and the directory path stored.
	        if (!TextUtils.isEmpty(params[1])) {
	          final File splashScreenDirectory = new File(splashScreenUrl);
	          if (!splashScreenDirectory.exists()) {
	            splashScreenDirectory.mkdirs();
	          }
	          FileUtils.cleanDirectory(splashScreenDirectory);
	          String fileZipUrl = splashScreenDirectory.getAbsolutePath() + File.separator + "splashScreen_" + mPreferencesManager.getNetid() + ".zip";
	          saveUrlToFile(params[1], fileZipUrl);
	          String zipFilePath = splashScreenDirectory.getAbsolutePath();
	          Decompress d = new Decompress(fileZipUrl, zipFilePath);
	          d.unzip();
	          mPreferencesManager.setSplashScreenUrl(zipFilePath);
	        }
	      } catch (SocketTimeoutException e) {
	        // The alert is posted to the UI thread unless the task was cancelled; returning still
	        // leads to onPostExecute and the restart.
	        Log.d("Workspace Splash Timeout", e.getStackTrace().toString());
	        runOnUiThread(new Runnable() {
	          @Override
	          public void run() {
	            if (!isCancelled()) {
	              Utility.displayAlert(WebviewActivity.this, R.string.network_error,
	                      R.string.no_internet_msg, R.string.ok,null);
	            }
	          }
	        });

	        return null;
	      }  catch (Exception e) {
	        e.printStackTrace();
	      }
	      return null;
	    }

	    /**
	     * Restarts the application and then ends this process with System.exit(0), so nothing
	     * after this call runs.
	     */
	    @Override
	    protected void onPostExecute(Void result) {
	      super.onPostExecute(null);
	      // Restart the application
	      Utility.restartApplication(WebviewActivity.this);
	      System.exit(0);
	    }
	  }

	// Code related to workspace

	private void initExitButton() {
		// Called only in workspace builds in login mode; the button's click goes through the
		// overridden finish(), so the analytics report is sent.
		Button btnExit = (Button) findViewById(R.id.btnExit);
		btnExit.setVisibility(View.VISIBLE);
		btnExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// Returns the given url to the caller as the activity result
	public void close(String url) {
		// The URL is stored under the "url" extra with RESULT_OK before finish(), so the caller
		// receives it in onActivityResult.
		Intent resultPayload = new Intent();
		resultPayload.putExtra("url", url);
		setResult(RESULT_OK, resultPayload);
		finish();
	}

}
