/*
 * Keeps one shared set of HTML page templates, grouped by kind (categories, articles, article,
 * sections, favorites, toolbars, search), from which pages are rendered. Templates arrive in one
 * of two ways: as a single combined JSON document that constructTemplates parses, or one by one
 * through restoreTemplate, which reads a file cached under the template URL or else downloads it.
 * Both routes end in addTemplate, which parses the settings embedded in the HTML and files the
 * Template in the map for its kind. checkAllTemplatesDownloaded then compares map sizes with the
 * expected counts and posts handler messages. getMergedData turns a stored template plus page JSON
 * into the final HTML.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.billing.InAppBilling;
import com.garlalix.defaultapp.cache.TemplateDataCacher;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.TemplateSetting;
import com.garlalix.defaultapp.dto.ToolbarSetting;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.manager.json.model.ModelFactory;
import com.garlalix.defaultapp.net.HttpFailureParams;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class TemplateManager extends BaseManager {
	private static final String TAG = TemplateManager.class.getSimpleName();
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	private static final String AUTO = "auto";
	/**
	 * Numeric template kinds, used as HttpTask ids, as switch labels in addTemplate and
	 * setNumberOfTemplates, and as Template.type values.
	 */
	public static final int ARTICLE_TEMPLATE = 1;
	public static final int ARTICLES_TEMPLATE = 2;
	public static final int CATEGORIES_TEMPLATE = 3;
	public static final int SECTION_TEMPLATE = 4;
	public static final int FAVOURITE_TEMPLATE = 5;
	public static final int TOOLBAR_TEMPLATE = 6;
	/**
	 * INTERSTITIAL_TEMPLATE shares the value 6 with TOOLBAR_TEMPLATE, so every switch in this
	 * class treats it as a toolbar.
	 */
	public static final int INTERSTITIAL_TEMPLATE = 6;
	public static final int SEARCH_TEMPLATE = 7;
	public static final int FAVOURITE_TAG_TEMPLATE = 8;
	public static final int BOOK_TEMPLATE = 9;
	public static final int ARTICLES_URL_TEMPLATE = 10;
	/**
	 * Handler codes. MSG_ALL_TEMPLATES_DOWNLOADED is posted once a template set is ready.
	 * MSG_ALL_INVOKE_DISPLAY_PAGE is posted on every call to checkAllTemplatesDownloaded, whether
	 * or not the set is complete.
	 */
	public static final int MSG_ALL_TEMPLATES_DOWNLOADED = 112;
	public static final int MSG_ALL_TEMPLATES_CACHED = 113;
	public static final int MSG_ALL_INVOKE_DISPLAY_PAGE = 114;
	public static final int MSG_ALL_TEMPLATES_CACHED_FAILED = 115;
	/**
	 * Key names inside the combined JSON document; ACTIVE_TEMPLATE is also the file name under
	 * which that document is cached. The kind names are matched against includeTemplateTypes and
	 * by getTemplateBy.
	 */
	public static final String ACTIVE_TEMPLATE = "activeTemplate";
	public static final String TEMPLATES = "templates";
	public static final String CATEGORIES = "categories";
	public static final String ARTICLES = "articles";
	public static final String ARTICLE = "article";
	public static final String ARTICLES_URL = "articles_url";
	public static final String BOOKS = "books";
	public static final String SECTIONS = "sections";
	public static final String TOOLBARS = "toolbars";
	public static final String FAVORITES = "favorites";
	public static final String HEADER = "header";
	public static final String FOOTER = "footer";
	public static final String OFFLINE_DOWNLOADED_CATS = "OFFLINE_DOWNLOADED_CATS";
	/**
	 * getTemplateSettings cuts out the text between these two markers.
	 */
	private static final String CONTROL_SETTINGS_KEY_WORD_START = "<!-- CONTROL_SETTINGS";
	private static final String CONTROL_SETTINGS_KEY_WORD_END = "-->";
	public static final String SEARCH = "search";
	public static final String SECTION_SETTINGS_KEY_WORD_START = "oIP.registerSettings('";
	public static final String SECTION_SETTINGS_KEY_WORD_END = "')";
	private static TemplateManager sTemplateManager;
	public String activeTemplate;
	/**
	 * Each map holds templates keyed by name and keeps insertion order, so the first entry serves
	 * as the default in getTemplateFrom and getDefalutPageName.
	 */
	LinkedHashMap<String, Template> mCategoriesHashMap = new LinkedHashMap<String, Template>();
	LinkedHashMap<String, Template> mArticleHashMap = new LinkedHashMap<String, Template>();
	LinkedHashMap<String, Template> mArticlesHashMap = new LinkedHashMap<String, Template>();
	LinkedHashMap<String, Template> mToolbarHashMap = new LinkedHashMap<String, Template>();
	List<String> mArticlesList = new ArrayList<String>();
	/**
	 * Records the template URLs whose data has been loaded, either from the file cache or from the
	 * network.
	 */
	LinkedHashMap<String, Boolean> mTemplateCacheMap = new LinkedHashMap<String, Boolean>();
	LinkedHashMap<String, PagerWebView> mArticleWebviewsHashMap = new LinkedHashMap<String, PagerWebView>();
	LinkedHashMap<String, Template> mFavouriteTemplate = new LinkedHashMap<String, Template>();
	LinkedHashMap<String, Template> mSearchTemplates = new LinkedHashMap<String, Template>();
	LinkedHashMap<String, Template> mSectionTemplate = new LinkedHashMap<String, Template>();
	/**
	 * Expected number of templates per kind, set by setNumberOfTemplates and compared with the map
	 * sizes in checkAllTemplatesDownloaded. Search templates have no count.
	 */
	public int mCategoriesTemplates;
	public int mArticleTemplates;
	public int mArticlesTemplates;
	public int mSectionTemplates;
	public int mToolbarTemplates;
	public int mFaveroteTemplates;
	public boolean mIsAllTemplatesDownloaded;
	/**
	 * The templates object of the last parsed combined document: kind name mapped to (template
	 * name mapped to body HTML).
	 */
	private JSONObject mTemplatesObject;
	public JSONObject mTemplateJsonObject;
	/**
	 * Shared header and footer HTML that constructTemplates wraps around every template body;
	 * mHeader already has its ad and app-settings placeholders substituted.
	 */
	public String mHeader;
	protected String mFooter;
	/**
	 * Name of the last favorites key seen by constructTemplates; getFavoriteTempalte looks the
	 * template up by this name.
	 */
	private String mFavoriteTemplate;
	private UrlManager mUrlManager;
	private Handler mHandler;
	/**
	 * Kind of the most recent request built by restoreTemplate.
	 */
	private int mRequestId;
	private DownloadManager.DownloadListener mDownloadListner;
	private UserSettingManager mUserSettingsManager;
	/**
	 * Held weakly so this long-lived singleton does not keep an activity alive; most methods call
	 * get() directly and need it to return a live activity.
	 */
	private WeakReference<Activity> mActivity;
	/**
	 * Last toolbar template that went through addTemplate.
	 */
	Template mToolbarTemplate;
	Template mTopToolbarTemplate;
	Template mBottomToolbarTemplate;
	public static final String QUERY_PARAM_SEPARATOR = "?";
	private TemplateDataCacher mTemplateDataCacher;
	/**
	 * Key of the last section template built by constructTemplates, read by getSectionTemplate.
	 */
	private String mSectionTemplaterName;

	/**
	 * Fetches the user-settings and URL managers while the activity is at hand; their net id and
	 * settings feed every template URL built later.
	 */
	private TemplateManager(Activity activity) {
		this.mActivity = new WeakReference<Activity>(activity);
		this.mUserSettingsManager = UserSettingManager.getInstance(this.mActivity
				.get());
		this.mUrlManager = UrlManager.getInstance(this.mActivity.get());
	}

	/**
	 * Creates the instance lazily, and synchronized so that only one instance is ever made. The
	 * activity argument only matters on the first call; later callers must use setActivity to
	 * replace it.
	 */
	public synchronized static TemplateManager getInstance(Activity activity) {
		if (sTemplateManager == null) {
			sTemplateManager = new TemplateManager(activity);
		}

		return sTemplateManager;
	}

	public void setActivity(Activity activity) {
		this.mActivity = new WeakReference<Activity>(activity);
	}

	public void setDownloadListener(DownloadManager.DownloadListener linstener) {
		mDownloadListner = linstener;
	}
	
	public static final String DEV = "dev";
	public static final String SMARTPHONE = "smartphone";

	/**
	 * Downloads all active templates, or builds them from the stored copy when
	 * one exists and no forced download is asked for.
	 */
	public void downloadAllTemplates(final Handler handler, boolean forceDownload) {
		// The handler given here becomes mHandler, which is also used by the HttpTask instances
		// and by checkAllTemplatesDownloaded.
		setTheHandler(handler);
		mUserSettingsManager = UserSettingManager.getInstance(this.mActivity
				.get());
		UserSettings settings = mUserSettingsManager.getUserSettings();
		// When settings are missing or enableGetAllActiveTemplates is not "true", nothing happens
		// and no message is sent.
		if (settings != null && Boolean.valueOf(settings.enableGetAllActiveTemplates)) {
			HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest();
			httpRequest.url = ConfigurationManager
					.getBaseAppUrl(this.mActivity.get())
					+ this.mActivity.get().getString(R.string.active_templates_url, mUrlManager.getNetId());
			// && binds tighter than ||, so the smartphone suffix is added when the device is not a
			// tablet and the type is auto, or whenever the type is smartphone, on any device.
			if(!BaseActivity.IS_TABLET && settings.forceTemplates
					.getTemplateType().equalsIgnoreCase(
							AUTO) || settings.forceTemplates
					.getTemplateType().equalsIgnoreCase(SMARTPHONE)){
				httpRequest.url += this.mActivity.get().getString(R.string.smartphone_url_string);
			}

			if (Utility.isPreviewMode(this.mActivity.get())) {
				httpRequest.url += "?preview=true";
			}
			
			HttpTask httpTask = new HttpTask(0, new HttpTask.HttpCallback() {

				@Override
				public void callback(int id, HttpTask.HttpResponse httpResponse) {
					try {
						// The order matters: stored assets and the WebView cache are cleared
						// first, then the new document is written under ACTIVE_TEMPLATE and
						// parsed, so the stored file and the in-memory maps describe the same set.
						activeTemplate = httpResponse.response;
						deleteTemplateAssets();
						storeTemplate(ACTIVE_TEMPLATE, httpResponse.response);
						constructTemplates(httpResponse.response);
						// With modelstorage false, cacheTemplates only collects URLs and starts no
						// caching task.
						cacheTemplates(mActivity.get(), handler, false);
						// When a download listener is set, it receives onDownload(4, 0, null) and
						// the completeness check posts the handler messages; without a listener
						// the handler is told directly.
						if (mDownloadListner != null) {
							DownloadManager.mTemplateProgress++;
							mDownloadListner.onDownload(4, 0, null);
							mIsAllTemplatesDownloaded = true;
							checkAllTemplatesDownloaded();
						} else {
							Log.d("REFRESHED", "Invoking MSG_ALL_TEMPLATES_DOWNLOADED from downloadAllTemplates");
							handler.sendEmptyMessage(MSG_ALL_TEMPLATES_DOWNLOADED);
						}
						
						// Both timestamp entries are set back to "0" after a successful download.
						TimeStampChecker.instance(mActivity.get()).saveTimestamp(
								"4", "0");

						TimeStampChecker.instance(mActivity.get()).saveTimestamp(
								"0", "0");

						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, null, mHandler, this.mActivity.get());
			
			try {
				// The network is used only when forced, when nothing is stored, or when the cache
				// directory is unavailable; otherwise the stored copy is parsed and the handler is
				// told at once, with no request made.
				String activeTemplates = FileManager.getTemplateFile(ACTIVE_TEMPLATE, this.mActivity.get());
				
				if(forceDownload || TextUtils.isEmpty(activeTemplates) || !FileManager.isGECacheDirectoryAvailable(this.mActivity.get())){
					// isFirstLaunch is true when nothing is stored, which changes how the failure
					// params react to a wait timeout.
					httpTask.setFailureParams(getFailureParams(handler, TextUtils.isEmpty(activeTemplates)));
					httpTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR,
							new HttpTask.HttpRequest[] { httpRequest });
					
				}else{
					constructTemplates(activeTemplates);
					handler.sendEmptyMessage(MSG_ALL_TEMPLATES_DOWNLOADED);
				}
				
			} catch (Exception e) {
				// Any failure here, including a malformed stored document, is logged and ends the
				// call without a message.
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Builds the failure policy for the active-template request: a retry runs downloadAllTemplates
	 * again with forceDownload set, and the wait callback falls back to the stored document.
	 */
	private HttpFailureParams getFailureParams(final Handler handler,
			boolean isFirstLaunch) {
		HttpFailureParams httpFailureParams = new HttpFailureParams();
		httpFailureParams.setRetryCallback(new HttpFailureParams.HttpFailureCallback() {

			@Override
			public void callback(HttpTask.HttpResponse httpResponse, long time) {
				downloadAllTemplates(handler, true);
			}
		});

		// Cancelling on wait timeout is allowed only when a stored copy exists for the wait
		// callback to fall back on; on first launch there is none.
		httpFailureParams.setCancelOnWaitTimeout(!isFirstLaunch);

		httpFailureParams.setWaitCallback(new HttpFailureParams.HttpFailureCallback() {

			@Override
			public void callback(HttpTask.HttpResponse httpResponse, long time) {
				try {
					// Falls back to the stored combined document and restores the JSON cache; when
					// nothing is stored, no message is sent.
					String activeTemplate = FileManager.getTemplateFile(
							ACTIVE_TEMPLATE, mActivity.get());
					if (!TextUtils.isEmpty(activeTemplate)) {
						constructTemplates(activeTemplate);
						JsonManager instance = JsonManager
								.getInstance(mActivity.get());
						instance.restoreFromCache(null);
						handler.sendEmptyMessage(MSG_ALL_TEMPLATES_DOWNLOADED);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		return httpFailureParams;
	}

	public void setTheHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Parses the combined document: a header string, a footer string, and a templates object whose
	 * keys are kinds and whose values map template names to body HTML. Each body becomes header +
	 * body + footer and goes through addTemplate. A missing header, footer or templates entry
	 * throws JSONException before any template is added. Unknown kinds are skipped.
	 */
	public void constructTemplates(String activeTemplate) throws JSONException {
		int templatesCount = 0;
		mTemplateJsonObject = new JSONObject(activeTemplate);
		mHeader = mTemplateJsonObject.getString(HEADER);
		// Without ad data, the ad placeholder in the header becomes an empty JS array.
		if(null == GarlalixAdsManager.sAdJson){
			mHeader = mHeader.replace("oIP.adJson = {adStr};", "oIP.adJson = [];");
		}
		// The user settings are serialized with Gson and spliced over the placeholder.
		if(mHeader.contains("{appSettings}")){
			Gson gson = new Gson();
			String json = gson.toJson(this.mUserSettingsManager.getUserSettings());
			int indexOfAppSettingsStr = mHeader.indexOf("{appSettings}");
			// Also drops one character before the placeholder and two after it. Example: in
			// a='{appSettings}';b the quote before, and the quote and semicolon after, go too,
			// giving a=<json>b.
			String sub1 = mHeader.substring(0, indexOfAppSettingsStr - 1);
			String sub2 = mHeader.substring(indexOfAppSettingsStr + "{appSettings}".length() + 2);
			mHeader = sub1 + json + sub2;
		}
		mFooter = mTemplateJsonObject.getString(FOOTER);
		mTemplatesObject = mTemplateJsonObject.getJSONObject(TEMPLATES);

		// templatesCount is reset for each kind, so every kind gets its own count.
		Iterator<?> keys = mTemplatesObject.keys();
		while (keys.hasNext()) {
			templatesCount = 0;
			final String templateType = keys.next().toString();
			if (CATEGORIES.equals(templateType)) {
				JSONObject categoriesTemplatesObject = mTemplatesObject
						.getJSONObject(CATEGORIES);
				Iterator<?> categoriesKeys = categoriesTemplatesObject.keys();
				while (categoriesKeys.hasNext()) {
					String categoryName = categoriesKeys.next().toString();
					// MessageFormat parses only the pattern {0}{1}{2}; the arguments are inserted
					// verbatim, so braces and quotes in the HTML survive.
					addTemplate(CATEGORIES_TEMPLATE, categoryName, MessageFormat
							.format("{0}{1}{2}", mHeader,
									categoriesTemplatesObject
											.getString(categoryName), mFooter));
					Log.d("ActiveTemplates", categoryName);
					templatesCount++;
				}
				setNumberOfTemplates(CATEGORIES_TEMPLATE, templatesCount);
			} else if (ARTICLES.equals(templateType)) {
				JSONObject articlesTemplatesObject = mTemplatesObject
						.getJSONObject(ARTICLES);
				Iterator<?> articlesKeys = articlesTemplatesObject.keys();
				while (articlesKeys.hasNext()) {
					String name = articlesKeys.next().toString();
					addTemplate(ARTICLES_TEMPLATE, name, MessageFormat.format(
							"{0}{1}{2}", mHeader, articlesTemplatesObject
									.getString(name), mFooter));
					Log.d("ActiveTemplates", name);
					templatesCount++;
				}
				setNumberOfTemplates(ARTICLES_TEMPLATE, templatesCount);
			} else if (ARTICLE.equals(templateType)) {
				JSONObject articleTemplatesObject = mTemplatesObject
						.getJSONObject(ARTICLE);
				Iterator<?> articleKeys = articleTemplatesObject.keys();
				while (articleKeys.hasNext()) {
					String name = articleKeys.next().toString();
					addTemplate(ARTICLE_TEMPLATE, name, MessageFormat.format(
							"{0}{1}{2}", mHeader, articleTemplatesObject
									.getString(name), mFooter));
					Log.d("ActiveTemplates", name);
					templatesCount++;
				}
				setNumberOfTemplates(ARTICLE_TEMPLATE, templatesCount);
			} else if (SECTIONS.equals(templateType)) {
				JSONObject sectionsTemplateObject = mTemplatesObject
						.getJSONObject(SECTIONS);
				Iterator<?> sectionKeys = sectionsTemplateObject.keys();
				while (sectionKeys.hasNext()) {
					String name = sectionKeys.next().toString();
					addTemplate(SECTION_TEMPLATE, name, MessageFormat.format(
							"{0}{1}{2}", mHeader, sectionsTemplateObject
									.getString(name), mFooter));

					// Every section key is added, but the count is fixed at 1 and the last key
					// becomes mSectionTemplaterName.
					this.mSectionTemplaterName = name;
					setNumberOfTemplates(SECTION_TEMPLATE, 1);
					Log.d("ActiveTemplates", name);
				}
			} else if (TOOLBARS.equals(templateType)) {
				JSONObject sectionsTemplateObject = mTemplatesObject
						.getJSONObject(TOOLBARS);
				Iterator<?> sectionKeys = sectionsTemplateObject.keys();
				while (sectionKeys.hasNext()) {
					String name = sectionKeys.next().toString();
					// Toolbar pages get {jsonStr} fixed to an empty array when they are built; for
					// other kinds, getMergedData fills it per page.
					String headerData = mHeader.replace("{jsonStr}", "[]");
					addTemplate(TOOLBAR_TEMPLATE, name, MessageFormat.format(
							"{0}{1}{2}", headerData, sectionsTemplateObject
									.getString(name), mFooter));
					Log.d("ActiveTemplates", name);
					templatesCount++;
				}
				setNumberOfTemplates(TOOLBAR_TEMPLATE, templatesCount);
			} else if (FAVORITES.equals(templateType)) {
				JSONObject sectionsTemplateObject = mTemplatesObject
						.getJSONObject(FAVORITES);
				Iterator<?> sectionKeys = sectionsTemplateObject.keys();
				while (sectionKeys.hasNext()) {
					String name = sectionKeys.next().toString();

					addTemplate(FAVOURITE_TEMPLATE, name, MessageFormat.format(
							"{0}{1}{2}", mHeader, sectionsTemplateObject
									.getString(name), mFooter));

					// As with sections, the last favorites key is remembered and the count is
					// fixed at 1.
					mFavoriteTemplate = name;

					Log.d("ActiveTemplates", name);
					setNumberOfTemplates(FAVOURITE_TEMPLATE, 1);
				}
			} else if (SEARCH.equals(templateType)) {
				// Search templates are stored but given no count, so they play no part in the
				// completeness check.
				final JSONObject searchObject = mTemplatesObject.getJSONObject(SEARCH);
				final Iterator<?> keysiterator = searchObject.keys();
				while (keysiterator.hasNext()) {
					final String name = keysiterator.next().toString();
					addTemplate(SEARCH_TEMPLATE, name, MessageFormat.format("{0}{1}{2}", mHeader,
							searchObject.getString(name), mFooter));

					Log.d("ActiveTemplates", name);
				}
			}
		}
	}

	/**
	 * Sets the expected count that checkAllTemplatesDownloaded waits for. SEARCH_TEMPLATE and
	 * unknown kinds are ignored. Callers set the count before templates arrive, so that early
	 * arrivals are not taken as a complete set.
	 */
	private void setNumberOfTemplates(int type, int size) {
		switch (type) {
		case CATEGORIES_TEMPLATE:
			mCategoriesTemplates = size;
			break;
		case ARTICLE_TEMPLATE:
			mArticleTemplates = size;
			break;
		case ARTICLES_TEMPLATE:
			mArticlesTemplates = size;
			break;
		case SECTION_TEMPLATE:
			mSectionTemplates = size;
			break;
		case FAVOURITE_TEMPLATE:
			mFaveroteTemplates = size;
			break;
		case TOOLBAR_TEMPLATE:
			mToolbarTemplates = size;
			break;
		}
	}

	/**
	 * A malformed name list is logged and gives null, which restore treats as nothing to restore.
	 */
	private JSONArray getTemplateName(String templateNames) {
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(templateNames);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	/**
	 * Loads a single template of the given kind, from the file cache keyed by its URL when caching
	 * is enabled, and otherwise by HTTP download. Returns at once when no activity is alive. The
	 * lookup runs in the background, and the download is started afterwards on the main thread.
	 */
	public void restoreTemplate(final int type, final String templateName) {
		if (this.mActivity == null || this.mActivity.get() == null) {
			return;
		}

		final HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest();
		// templateName fills a URL slot for article, articles and toolbar, goes into the query
		// string for categories, and is not part of the URL for sections and favorites. An unknown
		// kind leaves url null, which stops the download in onPostExecute.
		switch (type) {
		case CATEGORIES_TEMPLATE:
			httpRequest.url = ConfigurationManager.getBaseAppUrl(this.mActivity
					.get())
					+ this.mActivity.get().getString(
							R.string.categories_template_url, mUrlManager.getNetId());
			httpRequest.url = addQueryParamsForCategory(httpRequest.url, templateName);
			mRequestId = CATEGORIES_TEMPLATE;
			break;

		case ARTICLE_TEMPLATE:
			httpRequest.url = ConfigurationManager.getBaseAppUrl(this.mActivity
					.get())
					+ this.mActivity.get().getString(
							R.string.article_template_url, mUrlManager.getNetId(), templateName);
			httpRequest.url = Utility.addQueryParams(httpRequest.url);
			mRequestId = ARTICLE_TEMPLATE;
			break;

		case ARTICLES_TEMPLATE:

			httpRequest.url = ConfigurationManager.getBaseAppUrl(this.mActivity
					.get())
					+ this.mActivity.get().getString(
							R.string.articles_template_url,mUrlManager.getNetId(), templateName);
			httpRequest.url = Utility.addQueryParams(httpRequest.url);
			mRequestId = ARTICLES_TEMPLATE;
			break;

		case SECTION_TEMPLATE:
			// The section URL carries sectionsLaunchCatId, or an empty string when there are no
			// user settings.
			String categoryId = mUserSettingsManager.getUserSettings() != null?mUserSettingsManager
					.getUserSettings().sectionsLaunchCatId:"";
			httpRequest.url = ConfigurationManager.getBaseAppUrl(this.mActivity
					.get())
					+ this.mActivity.get().getString(
							R.string.section_template_url, mUrlManager.getNetId(),
							mUserSettingsManager.getUserSettings() == null?"":categoryId);

			httpRequest.url = Utility.addQueryParams(httpRequest.url);
			mRequestId = SECTION_TEMPLATE;
			break;
		case FAVOURITE_TEMPLATE:
			httpRequest.url = ConfigurationManager.getBaseAppUrl(this.mActivity
					.get())
					+ this.mActivity.get().getString(
							R.string.favourite_template_url, mUrlManager.getNetId());
			httpRequest.url = Utility.addQueryParams(httpRequest.url);
			mRequestId = FAVOURITE_TEMPLATE;
			break;
		case TOOLBAR_TEMPLATE:
			httpRequest.url = ConfigurationManager.getBaseAppUrl(this.mActivity
					.get())
					+ this.mActivity.get().getString(
							R.string.toolbar_template_url, mUrlManager.getNetId(),
							templateName);
			httpRequest.url = Utility.addQueryParams(httpRequest.url);
			mRequestId = TOOLBAR_TEMPLATE;
			break;
		}

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// A cache hit adds the template, marks its URL, runs the completeness check and
				// returns false, which skips the download.
				boolean shouldDownload = true;
				UserSettings userSettings = UserSettingManager.getInstance(
						mActivity.get()).getUserSettings();
				if (userSettings != null
						&& userSettings.enableCaching
								.equalsIgnoreCase(TRUE)) {
					String templateData = FileManager.getTemplateFile(
							httpRequest.url, mActivity.get());
					if (templateData != null) {
						addTemplate(type, templateName, templateData);
						mTemplateCacheMap.put(httpRequest.url, true);
						checkAllTemplatesDownloaded();
						shouldDownload = false;
					}
				}
				return shouldDownload;
			}

			@Override
			protected void onPostExecute(Boolean shouldDownload) {
				if (shouldDownload && httpRequest.url != null) {
					httpRequest.method = 0;
					httpRequest.isResponseBinary = false;

					// The HttpTask id is the template kind; templateDownloadCallback passes it
					// back to addTemplate. The task is kept in mAsyncTasks.
					HttpTask httpTask = new HttpTask(type,
							templateDownloadCallback(templateName,
									httpRequest.url), Utility
									.getUserAgent(mActivity.get()), mHandler,
							mActivity.get());
					httpTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR,
							new HttpTask.HttpRequest[] { httpRequest });
					mAsyncTasks.add(httpTask);
				}
				super.onPostExecute(shouldDownload);
			}
		}.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);

	}

	/**
	 * On phones, appends a URL-encoded query with the template name under the tmpl_query_param
	 * key, plus dev=smartphone, for example ?<key>=grid&dev=smartphone. Tablets get the URL
	 * unchanged, so on a tablet every category template shares one URL.
	 */
	private String addQueryParamsForCategory(String httpRequestUrl,
			final String templateName) {
		List<NameValuePair> qparams = new LinkedList<NameValuePair>();
		if(!BaseActivity.IS_TABLET){
			qparams.add(new BasicNameValuePair(
					this.mActivity.get().getString(R.string.tmpl_query_param),
					templateName));
			qparams.add(new BasicNameValuePair(DEV,SMARTPHONE));

			final String query = URLEncodedUtils.format(qparams, "UTF-8");
			httpRequestUrl = httpRequestUrl + "?" + query;
		}
		
			

		return httpRequestUrl;
	}

	/**
	 * The returned callback files a downloaded body under templateName and marks url as loaded. A
	 * null response is ignored entirely, including the completeness check.
	 */
	private HttpTask.HttpCallback templateDownloadCallback(final String templateName, final String url) {

		HttpTask.HttpCallback httpCallback = new HttpTask.HttpCallback() {

			@Override
			public void callback(int id, HttpTask.HttpResponse httpResponse) {
				if (httpResponse != null && httpResponse.response != null) {
					if(null == GarlalixAdsManager.sAdJson){
						// replaceAll reads its first argument as a regex, so each dot matches any
						// one character, and {adStr} together with its braces becomes two double
						// quotes.
						httpResponse.response =  httpResponse.response.replaceAll("." + "adStr" + ".", "\"\"");
					}
					mTemplateCacheMap.put(url, true);
					addTemplate(id, templateName, httpResponse.response);
					// Stored under the request URL, which is the key restoreTemplate passes to
					// FileManager.getTemplateFile on later cache lookups.
					storeTemplate(httpResponse.requestUrl,
							httpResponse.response);
					if (mDownloadListner != null) {
						DownloadManager.mTemplateProgress++;
						mDownloadListner.onDownload(4, 0, null);
					}

					checkAllTemplatesDownloaded();
				}
			}
		};
		return httpCallback;
	}

	/**
	 * Builds a Template from raw HTML: section, toolbar and control settings are parsed out of the
	 * data, then the template is filed in the map for its kind under its name, replacing any
	 * earlier entry with that name. An unknown kind builds the Template but stores it nowhere.
	 */
	private void addTemplate(int type, String templateName,
			String templateData) {
		final Template template = new Template();
		template.data = templateData;
		template.sectionSetting = Utility.getSectionSettings(templateData);
		template.toolbarSetting = getToolbarSettings(templateData);
		template.setting = getTemplateSettings(templateData);
		template.name = templateName;
		switch (type) {
		case CATEGORIES_TEMPLATE:
			template.type = CATEGORIES_TEMPLATE;
			mCategoriesHashMap.put(templateName, template);
			break;
		case ARTICLE_TEMPLATE:
			template.type = ARTICLE_TEMPLATE;
			mArticleHashMap.put(templateName, template);
			break;
		case ARTICLES_TEMPLATE:
			template.type = ARTICLES_TEMPLATE;
			mArticlesHashMap.put(templateName, template);
			break;
		case SECTION_TEMPLATE:
			template.type = SECTION_TEMPLATE;
			mSectionTemplate.put(templateName, template);
			break;
		case TOOLBAR_TEMPLATE:
			template.type = TOOLBAR_TEMPLATE;
			// The first replace inserts the device-id script followed by " </head>"; the second
			// then inserts the device-info script before that new </head>, so both scripts end up
			// in that order ahead of it.
			template.data = template.data.replace("</head>", mActivity.get().getString(R.string.fetch_deviceId_script, GarlalixCruzActivity.uniqueId) + " </head>");
			template.data = template.data.replace("</head>", mActivity.get().getString(R.string.fetch_deviceId_info_script, Utility.getDeviceInfo(mActivity.get())) + "</head>");
			mToolbarTemplate = template;
			mToolbarHashMap.put(templateName, template);
			break;
		case FAVOURITE_TEMPLATE:
			template.type = FAVOURITE_TEMPLATE;
			mFavouriteTemplate.put(templateName, template);
			break;
		case SEARCH_TEMPLATE:
			template.type = SEARCH_TEMPLATE;
			mSearchTemplates.put(templateName, template);
			break;
		default:
			break;

		}

		
	}
	
	/**
	 * Produces the HTML for one page. Scripts chosen by the template's section settings and by the
	 * user settings are collected in viewData and inserted just before </head>, a title meta tag
	 * goes after <head>, and fileData takes the place of {jsonStr}. template must not be null, and
	 * the current activity must be a GarlalixCruzActivity for the cast below.
	 */
	public String getMergedData(Template template, String fileData ) {
		Gson gson = new Gson();
		StringBuffer viewData = new StringBuffer();
		UserSettings userSettings = UserSettingManager.getInstance(
				mActivity.get()).getUserSettings();	
		// Works on a copy; template.data itself is not changed. {adStr} is replaced with an empty
		// array unconditionally.
		String mergeData = template.data.replace("{adStr}", "[]");
		
		// The page skeleton script is added only when fetchSkeleton equals "true", ignoring case.
		if (template != null
				&& template.sectionSetting != null
				&& template.sectionSetting.fetchSkeleton != null
				&& template.sectionSetting.fetchSkeleton
						.equalsIgnoreCase(TRUE)) {
			viewData.append(mActivity.get().getString(
					R.string.fetch_skeleton_script, ModelFactory
							.getModelInstance(mActivity.get()).getSkeleton()
							.toString()));
			
		}
		if (template != null
				&& template.sectionSetting != null
				&& template.sectionSetting.fetchOfflineCatIds) {
			// Offline category ids come from the default SharedPreferences set and are passed to
			// the script as a JSON array; a missing set gives [].
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(mActivity.get());
			JSONArray array = new JSONArray(sharedPreferences.getStringSet(
					OFFLINE_DOWNLOADED_CATS, new HashSet<String>()));
			String replace = mActivity
					.get()
					.getString(R.string.fetch_offlinecats_script, array);
			viewData.append(replace);
		}

		if (template != null
				&& template.sectionSetting != null
				&& template.sectionSetting.fetchCacheStatus) {
			String timstampFile = FileManager
					.getTimstampFile(mActivity.get(),
							"timestamp.txt");
			String string = mActivity.get().getString(
					R.string.fetch_cache_status_script, timstampFile);
			viewData.append(string);
		}

		if (template != null
				&& template.sectionSetting != null
				&& template.sectionSetting.hashValues != null) {

			List<String> hashValues = template.sectionSetting.hashValues;
			// Each requested key is looked up in PreferencesManager, and the key-to-hash map goes
			// to the script as a Gson JSON object.
			String hashKeyValuesText = "{}";
			Map<String, String> hashValuesMap = new HashMap<String, String>();
			PreferencesManager mPreferences = PreferencesManager
					.instance(mActivity.get());
			for (String key : hashValues) {
				String hashValue = mPreferences.getHash(key);
				hashValuesMap.put(key, hashValue);
			}
			hashKeyValuesText = gson.toJson(hashValuesMap);
			String script = mActivity.get().getString(
					R.string.ohash_script, hashKeyValuesText);
			viewData.append(script);
		}

		if (template != null
				&& userSettings != null
				&& userSettings.inAppPurchase != null) {
			// Purchase receipts and product details go in whenever inAppPurchase is configured,
			// whatever the template's settings.
			viewData.append(mActivity.get().getString(
					R.string.oReceipts_script,
					InAppBilling.getInstance(mActivity.get()).getPurchases()));
			viewData.append(mActivity
					.get()
					.getString(
							R.string.oProducts_script,
							InAppBilling.getInstance(mActivity.get())
									.getProductDetails(null)));
		}
		GarlalixCruzActivity activity=(GarlalixCruzActivity)mActivity.get();
		// The page title meta tag is built from the activity's mSourceUrl.
		mergeData = mergeData.replace("<head>", "<head> "+mActivity.get().getString(R.string.page_title_meta, activity.mSourceUrl));
		// The device id and device info scripts are added to every merged page.
		viewData.append(mActivity.get().getString(R.string.fetch_deviceId_script, GarlalixCruzActivity.uniqueId));
		viewData.append(mActivity.get().getString(R.string.fetch_deviceId_info_script, Utility.getDeviceInfo(mActivity.get())));
		if(UserSettingManager.getInstance(mActivity.get()).getUserSettings().localizationUrl!=null){
			viewData.append(mActivity.get().getString(R.string.fetch_localize_message_script,Utility.getLocalizationData(mActivity.get())));
		}
		// All collected scripts land at each </head>; a template with no </head> gets none of
		// them.
		mergeData = mergeData.replace("</head>", viewData + "</head>");
		
		// Only an explicit fetchData other than "true" suppresses the data. When settings or
		// fetchData are missing, fileData is inserted, and it must then be non-null for
		// String.replace.
		if (template != null
				&& template.sectionSetting != null
				&& template.sectionSetting.fetchData != null
				&& !template.sectionSetting.fetchData
						.equalsIgnoreCase(TRUE)) {
			
			mergeData = mergeData.replace("{jsonStr}", "[]");
		} else {
			mergeData = mergeData.replace("{jsonStr}", fileData);
		}
		return mergeData;
	}
	

	/**
	 * Example: in <!-- CONTROL_SETTINGS {x} --> the start index moves past the start marker, and
	 * the end index is one before -->, which drops the space there; trim then gives {x}. With no
	 * start marker, or with nothing between the markers, the result is null.
	 */
	private TemplateSetting getTemplateSettings(String templateData) {
		int startIndex = templateData.indexOf(CONTROL_SETTINGS_KEY_WORD_START);
		if (startIndex > -1) {
			startIndex += CONTROL_SETTINGS_KEY_WORD_START.length();
		}

		int endIndex = templateData.indexOf(CONTROL_SETTINGS_KEY_WORD_END,
				startIndex) - 1;

		TemplateSetting templateSetting = null;

		if (startIndex > -1 && startIndex < endIndex) {
			String configSettings = templateData.substring(startIndex, endIndex)
					.trim();
			templateSetting = new TemplateSetting(configSettings);
		}

		return templateSetting;
	}

	/**
	 * Returns null when the pattern finds no settings. Otherwise Gson fills a ToolbarSetting, and
	 * the raw JSONObject is kept alongside it; a JSON parse error is logged and leaves jsonObject
	 * unset.
	 */
	private ToolbarSetting getToolbarSettings(String templateData) {
		Matcher matcher = Utility.performPaternMatch(templateData,
				TOOLBAR_REGX);
		String extractedSettings = extractToolbarSettings(matcher);
		ToolbarSetting settings;
		if (extractedSettings == null) {
			settings = null;
		} else {
			Gson gson = new Gson();
			settings = gson
					.fromJson(extractedSettings, ToolbarSetting.class);
			try {
				settings.jsonObject = new JSONObject(extractedSettings);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return settings;
	}

	/**
	 * When there are several matches, the last one wins. The register-settings prefix and the
	 * closing text, both taken from string resources, are removed, leaving the JSON.
	 */
	private String extractToolbarSettings(Matcher matcher) {
		String extractedSettings = null;
		while (matcher.find()) {
			extractedSettings = matcher.group();
			extractedSettings = extractedSettings.replace(this.mActivity.get().getString(R.string.registersettings), "");
			extractedSettings = extractedSettings.replace(this.mActivity.get().getString(R.string.close_with_single_quote), "");
			Log.d("REGX", ": " + extractedSettings);
		}

		return extractedSettings;
	}

	/**
	 * A match starts with the literal registerSettings('{ and ends with '), which is the text
	 * extractToolbarSettings strips around the JSON.
	 */
	public static final String TOOLBAR_REGX = "registerSettings[(]['][{][',\"][[{',\"][[_]a-zA-Z0-9]*[:][ ][',\"][a-zA-Z0-9]*[\",'}]]*['][)]";

	/**
	 * Writes only when FileManager.getSDcardInfo() returns 2. When template data already exists,
	 * the copy goes to the temp area instead of the main cache file.
	 */
	private void storeTemplate(String url, String viewData) {
		if (this.mActivity == null || this.mActivity.get() == null) {
			return;
		}
		
		if (FileManager.getSDcardInfo() == 2) {
			if (FileManager.isTemplateDataExists(this.mActivity.get())) {
				FileManager.cacheTemplateFileToTemp(url, viewData,
						this.mActivity.get());
			} else {
				FileManager.cacheTemplateFile(url, viewData,
						this.mActivity.get());
			}
		}
	}

	private void checkAllTemplatesDownloaded() {
		// This message is sent on every check, even when the set is still incomplete.
		if(mHandler != null){
			mHandler.sendEmptyMessage(MSG_ALL_INVOKE_DISPLAY_PAGE);
		}
		// The set counts as complete when every kind's map size equals its expected count; kinds
		// never counted are 0 on both sides and pass. Example: restore sets mArticlesTemplates to
		// 3, so after two arrivals the check fails, and the third arrival posts
		// MSG_ALL_TEMPLATES_DOWNLOADED.
		if (mCategoriesTemplates == mCategoriesHashMap.size()
				&& mArticleTemplates == mArticleHashMap.size()
				&& mArticlesTemplates == mArticlesHashMap.size()
				&& mSectionTemplate.size() == mSectionTemplates
				&& mFavouriteTemplate.size() == mFaveroteTemplates
				&& mToolbarHashMap.size() == mToolbarTemplates) {
			mIsAllTemplatesDownloaded = true;
			if(mHandler != null){
				Log.d("REFRESHED", "Invoking MSG_ALL_TEMPLATES_DOWNLOADED from checkAllTemplatesDownloaded()");
				mHandler.sendEmptyMessage(MSG_ALL_TEMPLATES_DOWNLOADED);
			}
		}
	}

	/**
	 * The kind is matched ignoring case. Sections, toolbars and unknown kinds give null; favorites
	 * ignores the name; search returns the first search template.
	 */
	public Template getTemplateBy(String templateType, String templateName) {
		if (CATEGORIES.equalsIgnoreCase(templateType)) {
			return getTemplateFrom(mCategoriesHashMap, templateName);
		} else if (ARTICLE.equalsIgnoreCase(templateType)) {
			return getTemplateFrom(mArticleHashMap, templateName);
		} else if (ARTICLES.equalsIgnoreCase(templateType)) {
			return getTemplateFrom(mArticlesHashMap, templateName);
		} else if (FAVORITES.equalsIgnoreCase(templateType)) {
			return getFavoriteTempalte();
		} else if (SEARCH.equalsIgnoreCase(templateType)) {
			return getSearchTemplate();
		}
		return null;
	}

	/**
	 * Looks in categories, then articles, then article, then search. Any name not found there
	 * falls back to the favorites template when one exists.
	 */
	public Template getTemplate(String templateName) {

		Template categoryTemplate = mCategoriesHashMap.get(templateName);
		if (categoryTemplate != null) {
			return categoryTemplate;
		}

		if (mArticlesHashMap.get(templateName) != null) {
			return mArticlesHashMap.get(templateName);
		}

		if (mArticleHashMap.get(templateName) != null) {
			return mArticleHashMap.get(templateName);
		}

		if (mSearchTemplates.get(templateName) != null) {
			return mSearchTemplates.get(templateName);
		}

		if (getFavoriteTempalte() != null) {
			return getFavoriteTempalte();
		}
		return null;
	}

	/**
	 * Looks templateName up in the given map. With all templates downloaded and a null name, it
	 * returns the first inserted template; a null name before that, or an empty map, gives null.
	 */
	private Template getTemplateFrom(HashMap<String, Template> hashMap,
			String templateName) {
		Template template = null;

		if (mIsAllTemplatesDownloaded
				&& !hashMap.isEmpty()
				&& templateName != null) {
			template = hashMap.get(templateName);
		} else if (mIsAllTemplatesDownloaded
				&& !hashMap.isEmpty()
				&& templateName == null) {
			Set<String> keySet = hashMap.keySet();
			template = hashMap.get(keySet.iterator().next());
		} else if (!mIsAllTemplatesDownloaded
				&& !hashMap.isEmpty()
				&& templateName != null) {
			template = hashMap.get(templateName);
		}

		return template;
	}

	/**
	 * Gives the first inserted name for categories, article or articles. Other kinds give null,
	 * and an empty map makes next() throw NoSuchElementException.
	 */
	public String getDefalutPageName(String templateType) {
		String defaultPage = null;
		if (CATEGORIES.equalsIgnoreCase(templateType)) {
			defaultPage = mCategoriesHashMap.entrySet().iterator().next()
					.getKey();
		} else if (ARTICLE.equalsIgnoreCase(templateType)) {
			defaultPage = mArticleHashMap.entrySet().iterator().next().getKey();
		} else if (ARTICLES.equalsIgnoreCase(templateType)) {
			defaultPage = mArticlesHashMap.entrySet().iterator().next()
					.getKey();
		}
		return defaultPage;
	}

	/**
	 * These getters return the live maps, so changes made by callers affect this manager.
	 */
	public LinkedHashMap<String, Template> getArticlesTemplates() {
		return mArticlesHashMap;
	}

	public LinkedHashMap<String, Template> getArticleTemplates() {
		return mArticleHashMap;
	}

	public LinkedHashMap<String, Template> getCategoriesTemplates() {
		return mCategoriesHashMap;
	}

	public LinkedHashMap<String, Template> getToolbarTemplates() {
		return mToolbarHashMap;
	}

	/**
	 * Replaces the ad placeholder inside the stored template itself, so later reads see the
	 * changed data. Returns null until a section template has been built.
	 */
	public Template getSectionTemplate() {
		mUserSettingsManager = UserSettingManager.getInstance(this.mActivity
				.get());
		Template template = mSectionTemplate.get(this.mSectionTemplaterName);
		if(null != template){
			template.data = template.data.replace("oIP.adJson = {adStr};", "oIP.adJson = [];");
		}
		return template;
	}

	public Template getFavoriteTempalte() {
		// Returns null until constructTemplates has recorded a favorites name.
		return mFavouriteTemplate.get(mFavoriteTemplate);
	}
	
	public Template getSearchTemplate(){
		// Returns the first search template; an empty map makes next() throw
		// NoSuchElementException.
		return mSearchTemplates.entrySet().iterator().next().getValue();
	}

	@Override
	public void cleanup() {
		super.cleanup();
		if (mCategoriesHashMap != null) {
			mCategoriesHashMap.clear();
		}

		if (mArticleHashMap != null) {
			mArticleHashMap.clear();
		}

		if (mArticlesHashMap != null) {
			mArticlesHashMap.clear();
		}

		if (mTemplateDataCacher != null) {
			mTemplateDataCacher.clear();
		}

		Log.d(TAG, "Clean up called");
	}

	/**
	 * Calls cleanup, then clears the maps that cleanup leaves. Counts and
	 * mIsAllTemplatesDownloaded are not reset.
	 */
	public void destroy() {
		cleanup();
		if (mTemplateDataCacher != null) {
			mTemplateDataCacher.clear();
		}

		if (mToolbarHashMap != null) {
			mToolbarHashMap.clear();
		}

		if (mArticlesList != null) {
			mArticlesList.clear();
		}

		if (mTemplateCacheMap != null) {
			mTemplateCacheMap.clear();
		}

		if (mArticleWebviewsHashMap != null) {
			mArticleWebviewsHashMap.clear();
		}

		if (mFavouriteTemplate != null) {
			mFavouriteTemplate.clear();
		}
		
		if(mSearchTemplates != null){
			this.mSearchTemplates.clear();
		}

		if (mSectionTemplate != null) {
			this.mSectionTemplate.clear();
		}
	}

	/**
	 * Clears the WebView cache, including disk files, deletes stored assets, temp data and gallery
	 * templates, and marks templates as not cached, so the next cacheTemplates call with
	 * modelstorage true caches again.
	 */
	public void deleteTemplateCache() {
		new WebView(this.mActivity.get()).clearCache(true);
		FileManager.deleteAssetsFolder(this.mActivity.get());
		FileManager.deleteTempData(this.mActivity.get());
		FileManager.deleteGallaryTemplates(this.mActivity.get());
		PreferencesManager.instance(this.mActivity.get()).setTemplateCached(
				false);
	}

	/**
	 * Same as deleteTemplateCache, except that temp data is kept.
	 */
	public void deleteTemplateAssets() {
		new WebView(this.mActivity.get()).clearCache(true);
		FileManager.deleteAssetsFolder(this.mActivity.get());
		FileManager.deleteGallaryTemplates(this.mActivity.get());
		PreferencesManager.instance(this.mActivity.get()).setTemplateCached(
				false);
	}

	public boolean isAllTemplatesDownloaded() {
		return mIsAllTemplatesDownloaded;
	}

	public void setAllTemplatesDownloaded(boolean allTemplatesDownloaded) {
		this.mIsAllTemplatesDownloaded = allTemplatesDownloaded;
	}

	/**
	 * Replaces the held activity, then builds matching lists of template URLs and templates.
	 * Caching starts only when modelstorage is true and the templates are not already marked
	 * cached; earlier caching tasks are cancelled first.
	 */
	public void cacheTemplates(Activity activity, Handler handler,
			boolean modelstorage) {
		mActivity = new WeakReference<Activity>(activity);
		ArrayList<String> templateUrls = new ArrayList<String>();
		ArrayList<Template> templateArrayList = new ArrayList<Template>();
		addTemplates(templateUrls, templateArrayList);
		if (modelstorage) {
			mTemplateDataCacher = new TemplateDataCacher(this.mActivity.get());
			ArrayList<Template> mTemplateArrayList = new ArrayList<Template>(
					templateArrayList);
			boolean templateCached = PreferencesManager.instance(
					mActivity.get()).isTemplateCached();
			if (!templateCached) {
				mTemplateDataCacher.cancelPreviousAsynctasks();
				mTemplateDataCacher.startTemplateCaching(templateUrls,
						mTemplateArrayList, handler,
						getTemplateCacheListener());
			}
		}

	}

	/**
	 * Collects every kind into the same two lists; the order of calls sets the order in which they
	 * are cached.
	 */
	private void addTemplates(ArrayList<String> templateUrls,
			ArrayList<Template> templateArrayList) {
		addTemplatesTo(mCategoriesHashMap, templateUrls, templateArrayList,
				CATEGORIES_TEMPLATE);
		addTemplatesTo(mArticlesHashMap, templateUrls, templateArrayList,
				ARTICLES_TEMPLATE);
		addTemplatesTo(mArticleHashMap, templateUrls, templateArrayList,
				ARTICLE_TEMPLATE);
		addTemplatesTo(mSectionTemplate, templateUrls, templateArrayList,
				SECTION_TEMPLATE);
		addTemplatesTo(mFavouriteTemplate, templateUrls, templateArrayList,
				FAVOURITE_TEMPLATE);
		addTemplatesTo(mSearchTemplates, templateUrls, templateArrayList,
				SEARCH_TEMPLATE);
		addTemplatesTo(mToolbarHashMap, templateUrls, templateArrayList,
				TOOLBAR_TEMPLATE);
	}

	/**
	 * Puts each template returned by the cacher back into the map for its kind. Sections and
	 * favorites go under the fixed keys "sections" and "favorites"; search and unknown kinds are
	 * dropped.
	 */
	private TemplateDataCacher.TemplateCacheListener getTemplateCacheListener() {
		TemplateDataCacher.TemplateCacheListener templateCacheListener = new TemplateDataCacher.TemplateCacheListener() {

			@Override
			public void onTemplateDataCached(Template template) {
				switch (template.type) {
				case CATEGORIES_TEMPLATE:
					mCategoriesHashMap.put(template.name, template);
					break;
				case ARTICLE_TEMPLATE:
					mArticleHashMap.put(template.name, template);
					break;
				case ARTICLES_TEMPLATE:
					mArticlesHashMap.put(template.name, template);
					break;
				case SECTION_TEMPLATE:
					mSectionTemplate.put("sections", template);
					break;
				case FAVOURITE_TEMPLATE:
					mFavouriteTemplate.put("favorites", template);
					break;
				case TOOLBAR_TEMPLATE:
					mToolbarHashMap.put(template.name, template);
					break;
				default:
					break;
				}
			}
		};
		return templateCacheListener;
	}

	/**
	 * Appends one URL and one template per map entry, so index i of templateUrls belongs to index
	 * i of query1. URLs are built as in restoreTemplate, so they match the file-cache keys.
	 * SEARCH_TEMPLATE has no case and adds a null URL.
	 */
	private void addTemplatesTo(LinkedHashMap<String, Template> listToAddFrom,
			ArrayList<String> templateUrls, ArrayList<Template> query1,
			int requestID) {
		Set<String> keySet = listToAddFrom.keySet();
		String baseAppUrl = ConfigurationManager
				.getBaseAppUrl(this.mActivity.get());
		Iterator<String> iterator = keySet.iterator();

		for (int i = 0; i < listToAddFrom.size(); i++) {
			if (iterator.hasNext()) {
				String key = iterator.next();
				String url = null;
				switch (requestID) {
				case ARTICLE_TEMPLATE:
					url = Utility.addQueryParams(baseAppUrl
							+ this.mActivity.get().getString(
									R.string.article_template_url,
									mUrlManager.getNetId(), key));
					break;
				case ARTICLES_TEMPLATE:
					url = Utility.addQueryParams(baseAppUrl
							+ this.mActivity.get().getString(
									R.string.articles_template_url,
									mUrlManager.getNetId(), key));
					break;
				case CATEGORIES_TEMPLATE:
					url = baseAppUrl
							+ this.mActivity.get().getString(
									R.string.categories_template_url,
									mUrlManager.getNetId());
					url = addQueryParamsForCategory(url, key);
					break;
				case SECTION_TEMPLATE:
					String categoryId = mUserSettingsManager
							.getUserSettings() != null ? mUserSettingsManager
							.getUserSettings().sectionsLaunchCatId : "";
					url = Utility.addQueryParams(baseAppUrl
							+ this.mActivity.get().getString(
									R.string.section_template_url, mUrlManager.getNetId(),
									mUserSettingsManager.getUserSettings() == null ? "" : categoryId));
					break;
				case FAVOURITE_TEMPLATE:
					url = Utility.addQueryParams(baseAppUrl
							+ this.mActivity.get().getString(
									R.string.favourite_template_url, mUrlManager.getNetId()));
					break;
				case TOOLBAR_TEMPLATE:
					url = Utility.addQueryParams(baseAppUrl
									+ this.mActivity.get().getString(
											R.string.toolbar_template_url, mUrlManager.getNetId(), key));
					break;
				}

				templateUrls.add(url);
				query1.add(listToAddFrom.get(key));
			}
		}
	}

	/**
	 * Rebuilds the templates from stored files in one of three modes: by parsing the stored
	 * combined document, by loading only the kinds listed in includeTemplateTypes, or by loading
	 * every kind.
	 */
	public void restoreTemplatesFromCache(Handler handler) {
		setTheHandler(handler);
		mUserSettingsManager = UserSettingManager.getInstance(this.mActivity
				.get());
		UserSettings userSettings = mUserSettingsManager.getUserSettings();
		if (userSettings != null && Boolean.valueOf(userSettings.enableGetAllActiveTemplates)) {
			try {
				activeTemplate = FileManager.getTemplateFile(ACTIVE_TEMPLATE, this.mActivity.get());
				// A missing or malformed stored document is logged, and no message is sent.
				constructTemplates(activeTemplate);
				Log.d("REFRESHED", "Invoking MSG_ALL_TEMPLATES_DOWNLOADED from restoreTemplatesFromCache");
				handler.sendEmptyMessage(MSG_ALL_TEMPLATES_DOWNLOADED);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (userSettings != null && userSettings.includeTemplateTypes != null) {
			if (userSettings.includeTemplateTypes.contains(CATEGORIES)) {
				String catergoriesNames = FileManager.getTemplateNamesBy(
						this.mActivity.get(), CATEGORIES_TEMPLATE);
				restore(CATEGORIES_TEMPLATE, catergoriesNames);
			}

			if (userSettings.includeTemplateTypes.contains(ARTICLES)) {
				String articlesNames = FileManager.getTemplateNamesBy(
						this.mActivity.get(), ARTICLES_TEMPLATE);
				restore(ARTICLES_TEMPLATE, articlesNames);
			}

			if (userSettings.includeTemplateTypes.contains(ARTICLE)) {
				String articleNames = FileManager.getTemplateNamesBy(
						this.mActivity.get(), ARTICLE_TEMPLATE);
				restore(ARTICLE_TEMPLATE, articleNames);
			}
			
			if (userSettings.includeTemplateTypes.contains(TOOLBARS)) {
				String articleNames = FileManager.getTemplateNamesBy(
						this.mActivity.get(), TOOLBAR_TEMPLATE);
				restore(TOOLBAR_TEMPLATE, articleNames);
			}

			if (userSettings.includeTemplateTypes.contains(SECTIONS)) {
				// Sections and favorites expect exactly one template each, under a fixed name.
				setNumberOfTemplates(SECTION_TEMPLATE, 1);
				restoreTemplate(SECTION_TEMPLATE, SECTIONS);
			}

			if (userSettings.includeTemplateTypes.contains(FAVORITES)) {
				setNumberOfTemplates(FAVOURITE_TEMPLATE, 1);
				restoreTemplate(FAVOURITE_TEMPLATE, FAVORITES);
			}

		} else {
			// With no include list, every kind is restored, and sections and favorites are
			// requested without an expected count.
			String catergoriesNames = FileManager.getTemplateNamesBy(
					this.mActivity.get(), CATEGORIES_TEMPLATE);
			restore(CATEGORIES_TEMPLATE, catergoriesNames);

			String articlesNames = FileManager.getTemplateNamesBy(
					this.mActivity.get(), ARTICLES_TEMPLATE);
			restore(ARTICLES_TEMPLATE, articlesNames);

			String articleNames = FileManager.getTemplateNamesBy(
					this.mActivity.get(), ARTICLE_TEMPLATE);
			restore(ARTICLE_TEMPLATE, articleNames);
			
			String toolbarNames = FileManager.getTemplateNamesBy(
					this.mActivity.get(), TOOLBAR_TEMPLATE);
			restore(TOOLBAR_TEMPLATE, toolbarNames);

			restoreTemplate(SECTION_TEMPLATE, SECTIONS);
			restoreTemplate(FAVOURITE_TEMPLATE, FAVORITES);
		}
		// Runs right away, before any background restores finish; each restoreTemplate hit or
		// download runs the check again.
		checkAllTemplatesDownloaded();
	}

	/**
	 * templateNames is a stored JSON array of names. The expected count is set to its length
	 * before any loading starts; an empty or unreadable list changes nothing.
	 */
	private void restore(int type, String templateNames) {
		if (!TextUtils.isEmpty(templateNames)) {
			JSONArray templateName = getTemplateName(templateNames);
			if (templateName != null && templateName.length() > 0) {
				setNumberOfTemplates(type, templateName.length());
				for (int i = 0; i < templateName.length(); i++) {
					try {
						String string = templateName.get(i).toString();
						restoreTemplate(type, string);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Replaces only the exact text oIP.params = {}. Example: queryparams {"id":5} gives oIP.params
	 * = {"id":5}; a template without that exact text comes back unchanged.
	 */
	public String setOIPParams(String queryparams, String viewData) {
		String queryParamsInputValue = "oIP.params = " + queryparams;
		return viewData.replace("oIP.params = {}", queryParamsInputValue);
	}
	
	/**
	 * Maps a kind number to its JSON key; 6 gives TOOLBARS, and an unknown kind gives null.
	 */
	public static String getTemplateNameByTemplateType(int templateType){
		String templateName = null;
		switch (templateType) {
		case CATEGORIES_TEMPLATE:
			templateName = CATEGORIES;
			break;
		case ARTICLE_TEMPLATE:
			templateName = ARTICLE;
			break;
		case ARTICLES_TEMPLATE:
			templateName = ARTICLES;
			break;
		case SECTION_TEMPLATE:
			templateName = SECTIONS;
			break;
		case FAVOURITE_TEMPLATE:
			templateName = FAVORITES;
			break;
		case TOOLBAR_TEMPLATE:
			templateName = TOOLBARS;
			break;
		case SEARCH_TEMPLATE:
			templateName = SEARCH;
			break;
		}
		return templateName;
	}

	/*
	 * Instead of getting the templates from server, it will take from the temp
	 * template dir
	 */
	public void restoreFromTemp() {
		try {
			String tempTemplate = FileManager.getTempTemplate(this.mActivity.get());
			if (!TextUtils.isEmpty(tempTemplate)) {
				// Steps in order: clear the maps, parse the temp document, save it as the active
				// template, wipe cached assets, then cache again. An empty temp copy leaves
				// everything untouched.
				cleanup();
				constructTemplates(tempTemplate);
				FileManager.cacheTemplateFile(ACTIVE_TEMPLATE, tempTemplate,
						this.mActivity.get());
				deleteTemplateCache();

				new Thread(new Runnable() {

					@Override
					public void run() {
						cacheTemplates(mActivity.get(), mHandler, true);
					}
				}).run();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Routes a kind number to the string overload; section, toolbar and unknown kinds give null.
	 */
	public Template getTemplateBy(int type, String templateName) {
		if(type == CATEGORIES_TEMPLATE){
			return getTemplateBy(CATEGORIES, templateName);
		}else if(type == ARTICLES_TEMPLATE){
			return getTemplateBy(ARTICLES, templateName);
		}else if(type == ARTICLE_TEMPLATE){
			return getTemplateBy(ARTICLE, templateName);
		}else if(type == SEARCH_TEMPLATE){
			return getTemplateBy(SEARCH, templateName);
		}else if(type == FAVOURITE_TEMPLATE){
			return getTemplateBy(FAVORITES, templateName);
		}
		
		return null;
	}
}
