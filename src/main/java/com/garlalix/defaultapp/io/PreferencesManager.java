/*
 * Persists app flags, strings and serialized objects in a private SharedPreferences file named by
 * PREF_FILE_NAME, through one process-wide instance obtained from instance(Context). Nearly every
 * setter writes through a single editor created in the constructor and calls apply(), so those
 * writes reach disk asynchronously, while clearData and remove use commit() and block until
 * written. Getters read the same preferences object and fall back to fixed defaults when a key is
 * absent. Two flags instead go to the default shared preferences of the last context passed to
 * instance, and the selected workspace app lives only in memory.
 */
package com.garlalix.defaultapp.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.analytics.dto.SessionInfo;
import com.garlalix.defaultapp.dto.WorkspaceApps;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.google.gson.Gson;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;

public class PreferencesManager implements Constants.JsonFileWritingState {
	/** Manages the shared preferences for the application
	 */
	private final String TAG = PreferencesManager.class.getSimpleName();
	/**
	 * Kept only in memory on this instance and never written to preferences, so it is lost when
	 * instance(null) drops the singleton or the process ends.
	 */
	private WorkspaceApps mCurrSelectedWorkSpaceApp;
	public static final String OAUTH_PROVIDERS_INFO = "OAUTH_PROVIDERS_INFO";
	public static final String SPLASH_SCREEN_COUNT = "splash_screen_count";
	private SharedPreferences mPreferences;
	/**
	 * Created lazily by instance and reset to null when instance is called with a null context.
	 */
	private static PreferencesManager sInstance;
	/**
	 * One editor is shared by all setters; because each put is followed at once by apply or
	 * commit, no edit is left pending between calls.
	 */
	private SharedPreferences.Editor mEditor;
	/**
	 * Overwritten on every instance call, including with null; the default-preference methods
	 * below read it, so they need the most recent instance call to have passed a real context.
	 */
	private static Context mContext;
	/**
	 * Name of the private preferences file; changing it would leave earlier stored values behind
	 * in the old file.
	 */
	private static String PREF_FILE_NAME = "GarlalixApp";
	public static String APP_VERSION = "APP_VERSION";

	/**
	 * Storage key strings; changing a value orphans whatever is already saved under the old
	 * string.
	 */
	private static class Keys {
		static final String TEMPLATE_CACHED = "template_cached";
		static final String JSON_IMAGES_CACHED = "json_images_cached";
		static final String APP_FIRST_LAUNCH = "app_first_launch";
		static final String HOME_PAGE_URL = "home_page_url";
		static final String ORIGINAL_HOME_PAGE_URL = "original_home_page_url";
		static final String WAITING_FOR_JSON_WRITING = "writing_for_json";
		static final String INSIDE_THE_APP = "inside_the_app";
		static final String NET_ID = "net_id";
		static final String WORKSPACE_UNAME = "wUname";
		static final String WORKSPACE_PASS = "wPass";
		static final String WORKSPACE_PREVIEW_MESSAGE = "workspacePreviewMsgDisplayed";
		static final String SECTION_MENU_STYLE = "section_menu_style";
		public static final String SUBSCRIPTION_ACTIVATED = "subscription_activated";
		static final String ALL_CATS_DOWNLOADED = "all_cats_downloaded";
		static final String APP_INDEX = "app_index";
		static final String LOGGED_IN = "logged_in";
		static final String LANGUAGE_CHANGED = "language_changed";
		static final String IS_TABLET = "is_tablet";
		static final String GARLALIX_VIEWER_SINGLE_APP = "single_app";

		static final String JSON_SAVING_STATE = "json_saving_state";
		public static final String JSON_STORED = "json_stored";

		static final String RESET_FROM_MENU = "reset_from_menu";

		static final String APP_SHOWCASE_LOGIN = "app_showcase_loggin";

		static final String APP_UPDATE = "app_update";
		static final String APP_LAUNCHED = "app_launched";
		static final String DESIGN_UPDATE = "design_update";
		static final String SESSION = "session";
		static final String IN_APP_BILLING_PRODUCT_INFO = "billing_product_info";
		public static final String SECTION_WIDTH = "section_width";
		public static final String SECTION_HEIGHT = "section_height";
		static final String DEEPLINK_DATA = "deeplink_data";
		static final String GAID = "GAID";
		static final String MASTER_NET_ID = "master_net_id";
		static final String SPLASH_SCREEN_URL = "splash_screen_url";
		static final String IS_USER_LOGGED_OUT = "isUserLoggedOut";

		public static final String APP_INSTALLED_TIMESTAMP = "installed_timestamp";

	}



	/**
	 * Opens the private preferences file and creates the shared editor once, so every method on
	 * this instance uses the same backing file.
	 */
	private PreferencesManager(Context ctx) {
		//private constructor
		mPreferences = ctx.getSharedPreferences(PREF_FILE_NAME,
												Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
	}

	
	/**
	 * Returns the Singleton instance, creating it on first use.
	 * A <code>null</code> context clears the instance.
	 * @param ctx context
	 * @return instance of {@link PreferencesManager}, or <code>null</code> if ctx is <code>null</code>
	 */
	public static PreferencesManager instance(Context ctx) {
		// Recorded before the null check, so a null call also clears the context used by the
		// default-preference methods.
		mContext = ctx;
		if (ctx == null) {
			sInstance = null;
		} else {
			// A later call with a different context keeps the first instance, still bound to the
			// preferences it opened; only mContext follows the new context.
			if (sInstance == null) {
				sInstance = new PreferencesManager(ctx);
			}
		}
		return sInstance;
	}

	/**
	 * @return true if the template is cached in the device
	 */
	public boolean isTemplateCached() {

		return mPreferences.getBoolean(Keys.TEMPLATE_CACHED, false);
	}

	/**
	 * Set <b>TEMPLATE_CACHED</b> flag.
	 * @param cached condition flag
	 */
	public void setTemplateCached(boolean cached) {
		mEditor.putBoolean(Keys.TEMPLATE_CACHED, cached).apply();
	}

	/**
	 * @return true if json images are cached in the device
	 */
	public boolean isJsonImagesCached() {
		return mPreferences.getBoolean(Keys.JSON_IMAGES_CACHED, false);
	}

	/**
	 * Set <b>JSON_IMAGES_CACHED</b> flag.
	 * @param cached condition flag
	 */
	public void setJsonImagesCached(boolean cached) {
		mEditor.putBoolean(Keys.JSON_IMAGES_CACHED, cached).apply();
	}

	/**
	 * Set <b>APP_FIRST_LAUNCH</b> flag.
	 * @param launch condition flag
	 */
	public void setFirstLaunch(boolean launch) {
		mEditor.putBoolean(Keys.APP_FIRST_LAUNCH, launch).apply();
	}

	/**
	 * @return true if the application is first launched.
	 */
	public boolean isFirstLaunch() {
		// Defaults to true, so a fresh install reports a first launch until setFirstLaunch(false)
		// is stored.
		return mPreferences.getBoolean(Keys.APP_FIRST_LAUNCH, true);
	}



	public String getAllCatsDownloaded() {
		return mPreferences.getString(Keys.ALL_CATS_DOWNLOADED, null);
	}

	public void setAllCatsDownloaded(String cats) {
		Log.d("ALLCATS", "All downloaded Cats :"+cats);
		mEditor.putString(Keys.ALL_CATS_DOWNLOADED, cats).apply();
	}

	/**
	 * Set the home page url
	 * @param url resource define.
	 */
	public void setHomePageUrl(String url) {
		mEditor.putString(Keys.HOME_PAGE_URL, url).apply();
	}

	/**
	 * Set the <b>ORIGINAL</b> home page url
	 * @param url resource define.
	 */
	public void setOriginalHomeurl(String url) {
		mEditor.putString(Keys.ORIGINAL_HOME_PAGE_URL, url).apply();
	}

	/**
	 * @return the home page url 
	 */
	public String getHomePageUrl() {
		// Returns null until setHomePageUrl stores a value; the original URL sits under its own
		// key, so setting the current one leaves it untouched.
		return mPreferences.getString(Keys.HOME_PAGE_URL, null);
	}

	/**
	 * @return the <b>ORIGINAL</b> home page url 
	 */
	public String getOriginalHomePageUrl() {
		return mPreferences.getString(Keys.ORIGINAL_HOME_PAGE_URL, null);
	}

	/**
	 * Set the <b>WAITING_FOR_JSON_WRITING</b> flag
	 * @param waiting flag condition.
	 */
	public void setWaitingForjsonToWrite(boolean waiting) {
		mEditor.putBoolean(Keys.WAITING_FOR_JSON_WRITING, waiting).apply();
	}

	public void setInsideTheApp(boolean insideTheApp) {
		mEditor.putBoolean(Keys.INSIDE_THE_APP, insideTheApp).apply();
	}

	/**
	 * @return true if we are in inside the app.
	 */
	public boolean getInsidetheApp() {
		return mPreferences.getBoolean(Keys.INSIDE_THE_APP, false);
	}

	/**
	 * Stores a caller-chosen key in the same file as the named keys, so a key equal to one of the
	 * Keys strings overwrites that setting.
	 */
	public void addHash(String keyOne, String keyTwo) {
		mEditor.putString(keyOne, keyTwo).apply();
	}

	public String getHash(String key) {
		// Returns an empty string rather than null when the key is absent, unlike most getters
		// here.
		return mPreferences.getString(key, "");
	}

	public void setNetid(String id) {
		mEditor.putString(Keys.NET_ID, id).apply();
	}

	public String getNetid() {
		return mPreferences.getString(Keys.NET_ID, null);
	}

	public String getWorkspaceUname() {
		return mPreferences.getString(Keys.WORKSPACE_UNAME, null);
	}

	public void setWorkspaceUname(String id) {
		mEditor.putString(Keys.WORKSPACE_UNAME, id).apply();
	}

	public String getWorkspacePass() {
		return mPreferences.getString(Keys.WORKSPACE_PASS, null);
	}

	public void setWorkspacePass(String id) {
		mEditor.putString(Keys.WORKSPACE_PASS, id).apply();
	}

	public void setSectionMenustyle(String sectionMenuStyle) {
		mEditor.putString(Keys.SECTION_MENU_STYLE, sectionMenuStyle).apply();
	}

	public String getSectionMenustyle() {
		return mPreferences.getString(Keys.SECTION_MENU_STYLE, null);
	}

	public void setSectionWidth(String sectionWidth) {
		mEditor.putString(Keys.SECTION_WIDTH, sectionWidth).apply();
	}

	public String getSectionWidth() {
		return mPreferences.getString(Keys.SECTION_WIDTH, null);
	}

	public void setSectionHeight(String sectionHeight) {
		mEditor.putString(Keys.SECTION_HEIGHT, sectionHeight).apply();
	}

	public String getSectionHeight() {
		return mPreferences.getString(Keys.SECTION_HEIGHT, null);
	}

	public void setJsonSaved(boolean status) {
		mEditor.putBoolean(Keys.JSON_STORED, status).apply();
	}

	public boolean isJsonSaved() {
		return mPreferences.getBoolean(Keys.JSON_STORED, false);
	}
	public void setSubscriptionActivated(boolean subscriptionActivated) {
		mEditor.putBoolean(Keys.SUBSCRIPTION_ACTIVATED, subscriptionActivated).apply();
	}
	public boolean getSubscriptionActivated() {
		return mPreferences.getBoolean(Keys.SUBSCRIPTION_ACTIVATED, false);
	}

	/**
	 * Clears only the private file; APP_LAUNCHED and IS_USER_LOGGED_OUT in the default shared
	 * preferences, and the in-memory workspace app, are left as they were.
	 */
	public void clearData() {
		mEditor.clear();
		// commit writes synchronously, so the cleared state is on disk when this returns.
		mEditor.commit();
	}

	public void remove(String key) {
		// Also committed synchronously; removing a key that is not stored changes nothing.
		mEditor.remove(key);
		mEditor.commit();
	}

	public WorkspaceApps getCurrSelectedWorkSpaceApp() {
		return mCurrSelectedWorkSpaceApp;
	}

	public void setCurrSelectedWorkSpaceApp(WorkspaceApps mCurrSelectedWorkSpaceApp) {
		this.mCurrSelectedWorkSpaceApp = mCurrSelectedWorkSpaceApp;
	}

	public void setWorkspacePreviewMsgDisplayed(boolean displayed) {
		mEditor.putBoolean(Keys.WORKSPACE_PREVIEW_MESSAGE, displayed).apply();
	}

	public boolean getWorkspacePreviewMsgDisplayed(){
		return mPreferences.getBoolean(Keys.WORKSPACE_PREVIEW_MESSAGE, false);
	}

	public void setAppVersion(String versionName) {
		mEditor.putString(APP_VERSION, versionName).apply();
	}

	public String getAppVersion() {
		return mPreferences.getString(APP_VERSION, null);
	}

	/**
	 * versionName must not be null or equals throws; when no version was ever stored, any given
	 * name, e.g. "2.1", yields false.
	 */
	public boolean isSameAppVersion(String versionName) {
		String preAppVersion = mPreferences.getString(APP_VERSION, null);
		return versionName.equals(preAppVersion) ? true : false;
	}

	public void setSplashScreenUrl(String url){
		mEditor.putString(Keys.SPLASH_SCREEN_URL, url).apply();
	}
	public String getSplashScreenUrl() {
		return mPreferences.getString(Keys.SPLASH_SCREEN_URL, null);
	}

	public void setMasterNetId(String deviceNetId) {
		mEditor.putString(Keys.MASTER_NET_ID, deviceNetId).apply();
	}

	public String getMasterNetId() {
		return mPreferences.getString(Keys.MASTER_NET_ID, null);
	}

	/**
	 * netId must not be null; with no master id stored the result is false.
	 */
	public boolean isSameMasterNetId(String netId) {
		String preAppVersion = getMasterNetId();
		return netId.equals(preAppVersion) ? true : false;
	}

	public void saveDeeplinkData(String data) {
		mEditor.putString(Keys.DEEPLINK_DATA, data).apply();
		
	}
	
	
	public String  getDeeplinkData() {
		return mPreferences.getString(Keys.DEEPLINK_DATA, null);
	}

	public void setGAID(String data) {
		mEditor.putString(Keys.GAID, data).apply();
		
	}
	
	
	public String  getGAID() {
		return mPreferences.getString(Keys.GAID, null);
	}

	public void setCurrentAnalyticInfo(AnalyticsInfo analyticsInfo) {

		Gson gson = new Gson();
		// Gson writes a null info as the text "null", which hasCurrentAnalyticInfo treats as
		// absent.
		String json = gson.toJson(analyticsInfo,AnalyticsInfo.class);

		mEditor.putString("CurrentAnalyticsInfo", json).apply();

	}

	public AnalyticsInfo getCurrentAnalyticInfo() {

		Gson gson = new Gson();
		String json = mPreferences.getString("CurrentAnalyticsInfo",null);
		// Gson returns null both for a missing (null) string and for the stored text "null", so
		// callers get null in either case.
		AnalyticsInfo obj = gson.fromJson(json, AnalyticsInfo.class);

		return obj;
	}

	public boolean hasCurrentAnalyticInfo() {

		// Both checks are needed: contains rules out a missing key, and the text test rules out a
		// stored null object; after setCurrentAnalyticInfo(null) the key exists with value "null",
		// so this returns false.
		return mPreferences.contains("CurrentAnalyticsInfo") && !mPreferences.getString("CurrentAnalyticsInfo", null).equals("null");
	}

	public void setSingleAppInAccount(boolean value) {
		mEditor.putBoolean(Keys.GARLALIX_VIEWER_SINGLE_APP, value).apply();
		
	}
	
	public boolean hasSingleAppInGarlalixViewer() {
		return mPreferences.getBoolean(Keys.GARLALIX_VIEWER_SINGLE_APP, false);
	}

	public void setTablet(boolean value) {
		mEditor.putBoolean(Keys.IS_TABLET, value).apply();
		
	}
	
	public boolean isTablet() {
		return mPreferences.getBoolean(Keys.IS_TABLET, false);
	}

	public void setLanguagedChanged(boolean value) {
		mEditor.putBoolean(Keys.LANGUAGE_CHANGED, value).apply();
		
	}
	
	public boolean isLanguagedChanged() {
		return mPreferences.getBoolean(Keys.LANGUAGE_CHANGED, false);
	}

	public void setLoggedIn(boolean value) {
		mEditor.putBoolean(Keys.LOGGED_IN, value).apply();
		

	}
	public boolean isLoggedIn() {
		return mPreferences.getBoolean(Keys.LOGGED_IN, false);
	}
	
	public void setWorkspaceAppIndex(String rowAndAppIndex) {
		mEditor.putString(Keys.APP_INDEX, rowAndAppIndex).apply();
	}

	public String getWorkspaceAppIndex() {
		// Defaults to an empty string when no index was saved.
		return mPreferences.getString(Keys.APP_INDEX, "");
	}
	
	public void setResetFromMenu(boolean value) {
		mEditor.putBoolean(Keys.RESET_FROM_MENU, value).apply();
	}

	public boolean isResetFromMenu() {
		return mPreferences.getBoolean(Keys.RESET_FROM_MENU, false);
	}

	public void setAppShowcaseLoggedIn(boolean value) {
		mEditor.putBoolean(Keys.APP_SHOWCASE_LOGIN, value).apply();
	}

	public boolean isAppShowcaseLoggedIn() {
		return mPreferences.getBoolean(Keys.APP_SHOWCASE_LOGIN, false);
	}

	public void setAppUpdateAvailable(boolean isNewAppAvailable) {
		mEditor.putBoolean(Keys.APP_UPDATE, isNewAppAvailable).apply();
		
	}

	public boolean isAppUpdateAvailable() {
		return mPreferences.getBoolean(Keys.APP_UPDATE, false);
	}

	
	
	public void setForceDesignUpdateAvailable(boolean value) {
		mEditor.putBoolean(Keys.DESIGN_UPDATE, value).apply();
	}
	
	public boolean isForceDesignAvailable() {
		return mPreferences.getBoolean(Keys.DESIGN_UPDATE, false);
	}
 
	public void setAppLaunched(boolean launch) {
		// Writes to the default shared preferences of mContext, not the private file, so clearData
		// does not reset this flag.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		pref.edit().putBoolean(Keys.APP_LAUNCHED, launch).apply();
	}
	
	public boolean isAppLaunched() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Defaults to true when the flag was never set.
		return pref.getBoolean(Keys.APP_LAUNCHED, true);
	}

	public void setSession(SessionInfo sessionInfo) {
		
		Gson gson = new Gson();
		String json = gson.toJson(sessionInfo,SessionInfo.class);

		mEditor.putString(Keys.SESSION, json).apply();
	}

	public SessionInfo getSession() {

		Gson gson = new Gson();
		String json = mPreferences.getString(Keys.SESSION,null);
		// Returns null when no session has been stored, since Gson maps a null string to null.
		SessionInfo obj = gson.fromJson(json, SessionInfo.class);

		return obj;
	}

	public void setUserLoggedOut(boolean isLoggedOut) {
		// Like setAppLaunched, stored in the default shared preferences, outside clearData's
		// reach.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		pref.edit().putBoolean(Keys.IS_USER_LOGGED_OUT, isLoggedOut).apply();
	}
	
	public boolean isUserLoggedOut() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return pref.getBoolean(Keys.IS_USER_LOGGED_OUT, false);
	}

	public void setInAppBillingProductInfo(String value) {
		mEditor.putString(Keys.IN_APP_BILLING_PRODUCT_INFO, value).apply();
	}

	public JSONArray getInAppBillingProductInfo ()
	{
		// The stored value is read as JSON array text; the result is null both when nothing is
		// stored and when parsing fails, so callers cannot tell the two apart.
		String productInfo = mPreferences.getString(Keys.IN_APP_BILLING_PRODUCT_INFO, null);
		
		if (productInfo != null)
		{
			try {
				return new JSONArray(productInfo);
			} catch (JSONException e) {
				// The parse error is only printed; control falls through to return null.
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	
}
