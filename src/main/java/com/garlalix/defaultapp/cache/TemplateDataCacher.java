package com.garlalix.defaultapp.cache;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import org.json.douglascrockford.JSONException;

/**
 * This class caches the template data extracts and cache the assets which are
 * requirede. cache the all html js and other files.
 * 
 */
public class TemplateDataCacher {

	/**
	 * Prefix checked by extractRelativeUrls and formCompleteUrlForRelative; in
	 * formCompleteUrlForRelative, a reference that starts with it has its remainder stored under
	 * DEFAULT_DIR.
	 */
	private static final String BASE_URL = "http://devapp.example/resources_dev/40207/";

	public static final String TAG = TemplateDataCacher.class.getSimpleName();

	/** String constants */
	public static final String USER = "user";
	public static final String BRANCHES_TAG = "branches";
	/**
	 * Local directory prefix, followed by the net id, under which zero-level css and includeJS
	 * references are stored by formCompleteUrlForRelative.
	 */
	private static final String DEFAULT_DIR = "/user/ipad/";
	public static final String SYSTEM_TAG = "system";
	/**
	 * Relative prefixes tested by formCompleteUrlForRelative from longest to shortest, because
	 * each longer prefix also starts with every shorter one; testing ONE_LEVEL first would catch
	 * all of them.
	 */
	private static final String THREE_LEVEL = "../../../";
	private static final String TWO_LEVEL = "../../";
	private static final String ONE_LEVEL = "../";
	private static final String CSS_PATH = "css";
	private static final String JS_PATH = "js";
	private static final String FOUR_LEVEL = "../../../../";
	private static final String PHP_JSON = "php_json/";
	private static final String JS_APPEND = "js/";

	// TAGs
	private static final String TAG_BASE_URL = "baseUrl";

	// ENDING CHARACTER
	private static final String PNG = ".png";

	/**
	 * Extensions tested by isUrlValid with contains, not endsWith, so a name such as data.json
	 * passes on ".js", and the test is case-sensitive.
	 */
	private static final String GIF = ".gif";

	private static final String JPG = ".jpg";

	private static final String WOFF = ".woff";
	private static final String CSS = ".css";
	private static final String JS = ".js";
	private static final String SVG = ".svg";
	private static final String TIFF = ".tiff";
	private static final String TTF = ".ttf";
	/**
	 * Scheme put before local paths when templates are rewritten, and removed again before a
	 * cached stylesheet is read from disk.
	 */
	private static final String FILE = "file://";
	private static final String INCLUDE_JS = "includeJS";
	/** Cached thread pool that runs the caching tasks. */
	private static final Executor TEMPLATE_CACHE_THREAD_EXECUTOR = Executors.newCachedThreadPool();

	/** template to be cached */
	private String mText = "";

	/** Stores the rul strings extracted from the html tex. */
	private ArrayList<String> mUrlList = new ArrayList<String>();

	/** Stores file urs and corresponding file pahs */
	private LinkedHashMap<String, String> mUrlLinkedHashMap = new LinkedHashMap<String, String>();

	/**
	 * Remote stylesheet URL to local saved path, filled by each download whose saved path ends in
	 * .css and read by startCSSAssetsDownload for the second round.
	 */
	private LinkedHashMap<String, String> mCssUrlsLinkedHashMap = new LinkedHashMap<String, String>();

	private ArrayList<String> mCssPathList = new ArrayList<String>();
	/**
	 * Set by startTemplateCaching and used by DownloadResourceAsyncTask to report a failure with
	 * no network.
	 */
	private Handler mHandler;

	private UserSettingManager mUserSettingsManager;

	/**
	 * Number of downloads queued in the current round, set from the size of mUrlLinkedHashMap just
	 * before the tasks are created.
	 */
	private AtomicInteger mResourceToBeDownloaded;

	/**
	 * Number of downloads in the current round that have finished successfully; when it reaches
	 * mResourceToBeDownloaded, the round is complete and both counters go back to zero.
	 */
	private AtomicInteger mResourcesDownload;

	private String mBaseResourceUrl;

	private AsyncTask mTemplateCatcher;

	/** This is to check if in the following queque css artifacts are being downloaded. */
	private boolean mDownloadingCssResources = false;
	/**
	 * Final stage that rewrites and saves the templates. It is started either from
	 * startCSSAssetsDownload when nothing is queued or from the last finished download. An
	 * AsyncTask instance can execute only once, so each pass must start it exactly once.
	 */
	private AsyncTask<Void, Void, Void> mReplaceBasePathAsyncTask;
	private AsyncTask<Void, Void, Void> mDownloadCssResAsyncTask;
	private AsyncTask<Void, Void, Void> mDownloadAssetsAsyncTask;
	private AsyncTask<Void, Void, Void> mExtractResourcesAsyncTask;
	/**
	 * Held weakly so the cacher does not keep the activity alive; get() returns null once the
	 * activity is gone, which the download and rewrite tasks check for.
	 */
	private WeakReference<Activity> mActivity;
	/**
	 * Seconds from the start of mDownloadAssetsAsyncTask to the end of mDownloadCssResAsyncTask;
	 * these are only logged.
	 */
	private long mTimeStart;
	private long mTimeEnd;
	private long mTimeTaken;
	/**
	 * Supplies the net id that is inserted between the base resource URL and every relative
	 * reference.
	 */
	private UrlManager mUrlManager;
	/**
	 * Running tasks keyed by their hashCode, so that cancelPreviousAsynctasks can reach them;
	 * tasks remove their own entry when they finish.
	 */
	private Map<Integer, AsyncTask> mAsyncTasksMap = new HashMap<Integer, AsyncTask>();

	/** String to match urls from text */
	public static final String URL_REG_EX1 = "https?://([-\\w\\.]+)+(:\\d+)?(/([\\w/_\\.-]*(\\?\\S+)?)?)?";

	/** Regex to match quoted urls of the supported asset types. */
	private static final String URL_REG_EXP = "(['|\"])([^\\s]+(\\.(?i)(js|css|png|woff|svg|gif|jpg|ttf|otf)))(['|\"])?([^\\s]+)";

	/** Regex to match three and four level relative urls from the text. */
	public static final String THREE_LEVEL_RELATIVE_URL_REGX = "[ ]*../../../[a-zA-Z0-9,-,_][/,[-],_,a-zA-Z0-9]*[.][a-zA-Z]*[ ]*";
	public static final String FOUR_LEVEL_RELATIVE_URL_REGX = "[ ]*../../../../[a-zA-Z0-9,-,_][/,[-],.,_,a-zA-Z0-9]*[.][a-zA-Z]*[ ]*";
	/** Regex to match urls like css/main.css. */
	public static final String CSS_RELATIVE_URL_REGX = "[ ]*css[/,[-],_,.,a-zA-Z0-9]*[.]css[ ]*";

	/**
	 * Matches js like includeJS('js/file.js');
	 */
	public static final String INCLUDE_REGX = "includeJS[(][',\"][ ]*[/,[-],[_],a-zA-Z0-9]*[.][a-zA-Z]*[ ]*[',\"][)]";

	/** REgex to match simple js like /js/jquery.js */
	public static final String JS_RELATIVE_URL_REGX = "[ ]*js[/,-,_,.,a-zA-Z0-9]*[.]js[ ]*";

	/** Regex to match baseUrl + "/js/jquery.js"; */
	public static final String URL_REG_EX2 = "[']?[\"]?baseUrl[[+][ ][\"]['][/][_][a-zA-Z0-9]]*[.][a-zA-Z]+[']?[\"]?[;]";

	/** Matches text in double quotes such as "js/jquery.js" */
	public static final String DOUBLE_CODES_REG_EX = "\"(.*?)\"";

	/**
	 * @param activity calling activity
	 */
	public TemplateDataCacher(Activity activity) {
		// The managers are looked up once here with the activity that is alive at construction.
		mActivity = new WeakReference<Activity>(activity);
		mUrlManager = UrlManager.getInstance(mActivity.get());
		mUserSettingsManager = UserSettingManager.getInstance(mActivity.get());
	}

	/**
	 * Start caching the template.
	 * 
	 * @param templatesPath paths the templates are cached under
	 * @param templates template data to be cached
	 * @param handler receives the caching result messages
	 * @param listener notified for each cached template
	 */
	public void startTemplateCaching(final ArrayList<String> templatesPath, final ArrayList<Template> templates,
			final Handler handler, final TemplateCacheListener listener) {

		// Handles the templates one at a time: it extracts the references, queues the downloads,
		// replaces the base URL with the local path, saves the file and notifies the listener. The
		// queued downloads run on other executors, so the loop continues without waiting for them.
		class TemplateChacheTask extends AsyncTask<Void, Void, Void> {

			@Override
			protected Void doInBackground(Void... params) {

				for (int i = 0; i < templates.size(); i++) {
					mText = templates.get(i).data;
					mBaseResourceUrl = ConfigurationManager.getBaseResourcesUrl(mActivity.get());
					extractUrls(mText);
					Log.d("TEMPLATE", "" + mUrlList.toString());
					startAssestDownload();
					mUrlLinkedHashMap.clear();
					startCSSAssetsDownload();
					Log.d("ASSETS", "Afetr Assets DO*************************************8");

					String baseSystemResourceUrl = ConfigurationManager.getBaseResourcesUrl(mActivity.get());
					URL sysresUrl = null;
					try {

						sysresUrl = new URL(baseSystemResourceUrl);
						baseSystemResourceUrl = baseSystemResourceUrl.replace("http://" + sysresUrl.getHost(), "");

					} catch (MalformedURLException e) {
						e.printStackTrace();
					}

					String localTemplatePath = FILE + mActivity.get().getExternalFilesDir(null) + File.separator
							+ mActivity.get().getString(R.string.root_path_for_system,mUrlManager.getNetId(), mUrlManager.getNetId())
							+ baseSystemResourceUrl;

					mText = mText.replace(mBaseResourceUrl, localTemplatePath);
					Log.d("LocalFilePath", localTemplatePath);

					if (mActivity != null && mActivity.get() != null) {
						FileManager.cacheTemplateFile(templatesPath.get(i), mText, mActivity.get());
						templates.get(i).data = mText;
						listener.onTemplateDataCached(templates.get(i));
					}

					mUrlLinkedHashMap.clear();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				handler.sendEmptyMessage(TemplateManager.MSG_ALL_TEMPLATES_CACHED);
			}
		}

		// Counters are created fresh for each call. mBaseResourceUrl is read here because
		// extractUrls builds every full URL from it.
		mHandler = handler;
		mResourcesDownload = new AtomicInteger();
		mResourceToBeDownloaded = new AtomicInteger();
		mBaseResourceUrl = ConfigurationManager.getBaseResourcesUrl(mActivity.get());

		// First stage: every non-empty template is scanned into mUrlLinkedHashMap. mText is
		// overwritten each time, but the final stage reads each template again from the list.
		mExtractResourcesAsyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				// Extract the resource urls of each template
				for (int i = 0; i < templates.size(); i++) {
					if (templates != null && templates.get(i) != null && !TextUtils.isEmpty(templates.get(i).data)) {
						mText = templates.get(i).data;
						extractUrls(mText);
					}
				}
				return null;
			};

			protected void onPostExecute(Void result) {

				// Runs on the main thread once extraction is done. It queues the downloads and
				// removes this task's entry, which was stored under the same hashCode when the
				// task started.
				startAssestDownload();
				mAsyncTasksMap.remove(hashCode());
				super.onPostExecute(result);
			}
		};

		// When run, it records the start time, calls startAssestDownload once per template, then
		// clears the map and starts the css stage.
		mDownloadAssetsAsyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				mTimeStart = (System.currentTimeMillis() / 1000);
				super.onPreExecute();
			};

			@Override
			protected Void doInBackground(Void... params) {

				for (int i = 0; i < templates.size(); i++) {
					startAssestDownload();
				}
				return null;
			}


			protected void onPostExecute(Void result) {
				mUrlLinkedHashMap.clear();
				mDownloadCssResAsyncTask.executeOnExecutor(TEMPLATE_CACHE_THREAD_EXECUTOR);

				super.onPostExecute(result);
			}
		};

		// startCSSAssetsDownload starts a task of its own, so doInBackground returns almost at
		// once and this task's timing does not include the css downloads.
		mDownloadCssResAsyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				startCSSAssetsDownload();
				return null;
			}


			protected void onPostExecute(Void result) {

				mTimeEnd = (System.currentTimeMillis() / 1000);
				mTimeTaken = (mTimeEnd - mTimeStart);

				Log.i(TAG, " Time Consumed for Asset Download: " + mTimeTaken);

				mReplaceBasePathAsyncTask.executeOnExecutor(TEMPLATE_CACHE_THREAD_EXECUTOR);
				super.onPostExecute(result);
			}
		};

		mReplaceBasePathAsyncTask = new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void[] params) {

				for (int i = 0; i < templates.size(); i++) {

					if (templates != null && templates.get(i) != null && !TextUtils.isEmpty(templates.get(i).data)) {
						mText = templates.get(i).data;

						String baseSystemResourceUrl = ConfigurationManager.getBaseResourcesUrl(mActivity.get());
						URL sysresUrl = null;
						try {

							sysresUrl = new URL(baseSystemResourceUrl);
							baseSystemResourceUrl = baseSystemResourceUrl.replace("http://" + sysresUrl.getHost(), "");

						} catch (MalformedURLException e) {
							e.printStackTrace();
						}

						// If the activity is gone, the remaining templates are left as they are;
						// onPostExecute still reports that caching has finished.
						Activity activity = mActivity.get();
						if (activity == null) {
							break;
						}
						String localTemplatePath = FILE + activity.getExternalFilesDir(null) + File.separator
								+ activity.getString(R.string.root_path_for_system,mUrlManager.getNetId(), mUrlManager.getNetId())
								+ baseSystemResourceUrl + mUrlManager.getNetId() + File.separator;

						Log.d(TAG, "Local path of device :" + localTemplatePath);

						String replaceString = mBaseResourceUrl + mUrlManager.getNetId() + File.separator;
						mText = mText.replace(replaceString, localTemplatePath);

						// The header and the activeTemplate file are rewritten once per template
						// in this loop. replaceFirst reads replaceString as a regular expression,
						// so the dots in it match any character.
						if (mActivity != null && mActivity.get() != null && !mActivity.get().isFinishing()) {
							Log.d(TAG, "Saving the active template");
							if (TemplateManager.getInstance(mActivity.get()) != null) {
								TemplateManager.getInstance(mActivity.get()).mHeader = TemplateManager.getInstance(mActivity.get()).mHeader
										.replaceFirst(replaceString, localTemplatePath);
							}
							try {
								TemplateManager.getInstance(mActivity.get()).mTemplateJsonObject.put("header",
										TemplateManager.getInstance(mActivity.get()).mHeader);
							} catch (JSONException e) {
								Log.d(TAG, "failed to put the header in the json object in template caching");
								e.printStackTrace();
							}
							FileManager.cacheTemplateFile("activeTemplate",
									TemplateManager.getInstance(mActivity.get()).mTemplateJsonObject.toString(), mActivity.get());
							templates.get(i).data = mText;
							// The listener runs on this worker thread, not on the main thread.
							listener.onTemplateDataCached(templates.get(i));
						}
					}
				}
				return null;
			};

			// Runs on the main thread after every template has been handled, or after the loop
			// stopped because the activity was gone.
			protected void onPostExecute(Void result) {
				// 113: template caching finished
				handler.sendEmptyMessage(TemplateManager.MSG_ALL_TEMPLATES_CACHED);
				super.onPostExecute(result);

			};
		};
		// Only the extraction stage is started directly; each later stage is started by the one
		// before it. The map entry lets clear cancel it.
		mExtractResourcesAsyncTask.executeOnExecutor(TEMPLATE_CACHE_THREAD_EXECUTOR);
		mAsyncTasksMap.put(mExtractResourcesAsyncTask.hashCode(), mExtractResourcesAsyncTask);
	}

	public static interface TemplateCacheListener {

		public void onTemplateDataCached(Template jsonObject);
	};

	/**
	 * Extracts the url in text and stores in the arraylist.
	 */
	private void extractUrls(String templateData) {

		Matcher relativeUrlMatcher = Utility.performPaternMatch(templateData,
				"(['|\"])([^\\s]+(\\.(?i)(js|css|png|woff|svg|gif|jpg|ttf|otf)))(['|\"])?([^\\s]+)");

		/** Extract each url and download the file */

		while (relativeUrlMatcher.find()) {

			String relativeUrl = relativeUrlMatcher.group(2);

			String dir = "";

			Log.d("RELATIVE", relativeUrl);

			if (isUrlValid(relativeUrl)) {

				if (!isUrlAbsolute(relativeUrl)) {
					
					relativeUrl = relativeUrl.split("\\?")[0];
					if (!relativeUrl.startsWith("http://") && !relativeUrl.startsWith("https://")) {
						if (relativeUrl.endsWith(".js")&& relativeUrl.indexOf(File.separator)==-1) {
								dir = "js" + File.separator;
						}


						String fullurl = mBaseResourceUrl + mUrlManager.getNetId() + File.separator + dir + relativeUrl;
						// A null directory from FileManager drops the reference. Keying by URL
						// merges duplicates, and LinkedHashMap keeps them in the order they were
						// found.
						String path = FileManager.createFileStructure(mActivity.get(),
								Utility.getSubstringFromString(fullurl));
						if(path!=null){
							mUrlLinkedHashMap.put(fullurl, path);
							Log.d("template_url","fullurl : "+fullurl+" path : "+path);
						}
					}
				}
			}
		}
	}

	/**
	 * This is count the files to be downloaded and start the download the css files
	 * and exctract the sub files needed.
	 */

	private void startCSSAssetsDownload() {
		// Second round. The flag is set first so that the next completed round goes to the final
		// stage instead of starting another css round. Each cached stylesheet is read from disk
		// and its references are collected relative to the stylesheet's URL.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {

				mDownloadingCssResources = true;
				Log.d(TAG, "css size : " + mCssPathList.size());

				Set<Map.Entry<String, String>> keyset = mCssUrlsLinkedHashMap.entrySet();

				for (Iterator<Map.Entry<String, String>> iterator = keyset.iterator(); iterator.hasNext();) {

					Map.Entry<String, String> entry = iterator.next();

					String key = entry.getKey();
					String value = entry.getValue();

					Log.d("CSSURLS", "Key : " + key + " path : " + value);
					String css = FileManager.getFileFromCache(new File(value.replace(FILE, "")));

					extractCSSUrls(css, key);
				}

				return null;
			}


			protected void onPostExecute(Void result) {

				// If the stylesheets reference nothing new, the final stage starts at once;
				// otherwise the counter is set from the map size before any task is created.
				mResourceToBeDownloaded.set(mUrlLinkedHashMap.size());
				if (mUrlLinkedHashMap.isEmpty()) {
					mReplaceBasePathAsyncTask.executeOnExecutor(TEMPLATE_CACHE_THREAD_EXECUTOR);
					mAsyncTasksMap.put(mReplaceBasePathAsyncTask.hashCode(), mReplaceBasePathAsyncTask);
					return;
				}
				downloadCSSAssets();
			};
		}.executeOnExecutor(TEMPLATE_CACHE_THREAD_EXECUTOR);
	}

	/**
	 * Extracts the the data in the css and add the relative paths to the the
	 * main hash map.
	 * 
	 * @param css content of the css file
	 * @param fileBaseUrl url of the css file
	 */
	private void extractCSSUrls(String css, String fileBaseUrl) {

		// References are built from the stylesheet URL as returned by
		// Utility.getSubstringFromString, then a separator and the reference; "../" segments are
		// kept as written. Only quoted references are found.
		if (!TextUtils.isEmpty(css)) {

			Matcher relativeUrlMatcher = Utility.performPaternMatch(css,
					"(['|\"])([^\\s]+(\\.(?i)(js|css|png|woff|svg|gif|jpg|ttf|otf)))(['|\"])?([^\\s]+)");

			while (relativeUrlMatcher.find()) {

				String relativeUrl = relativeUrlMatcher.group(2);

				Log.d("CSSRELATIVE", relativeUrl);
				if (isUrlValid(relativeUrl)) {
					if (!isUrlAbsolute(relativeUrl)) {
						relativeUrl = relativeUrl.split("\\?")[0];
						String baseUrl = fileBaseUrl;
						Log.d("URls_added_to_css", relativeUrl);
						String fullurl = Utility.getSubstringFromString(baseUrl) + File.separator + relativeUrl;
						String path = FileManager.createFileStructure(mActivity.get(),
								Utility.getSubstringFromString(fullurl));
						if(path!=null)mUrlLinkedHashMap.put(fullurl, path);
					}
				}
			}

		}
	}

	/**
	 * Cancels every tracked task. A download also calls it when it finds no network.
	 */
	public void clear() {
		if (mTemplateCatcher != null) {
			mTemplateCatcher.cancel(true);
		}

		cancelPreviousAsynctasks();
	}

	/**
	 * Direct method to match symbols from the url provided. For e.g url can be.
	 * 
	 * <type>://<host>:<port>/<path>?<searchpart>
	 * 
	 * @param matcher
	 */
	private void extractMatchedUrls(Matcher matcher) {

		while (matcher.find()) {

			String str = matcher.group();
			Log.d(TAG, str);

			if (isUrlValid(str)) {
				mUrlList.add(str);
			}
		}
	}

	/**
	 * Extract the urls matching the pattern By regex pattern.
	 * 
	 * @param relativeUrlMatcher
	 */
	private void extractRelativeUrls(Matcher relativeUrlMatcher) {

		while (relativeUrlMatcher.find()) {

			String relativeUrl = relativeUrlMatcher.group();

			Log.d("RELATIVE", relativeUrl);

			if (isRelativeUrl(relativeUrl) && isUrlValid(relativeUrl)) {

				relativeUrl = formCompleteUrlForRelative(relativeUrl);

			} else if (isUrlValid(relativeUrl) && relativeUrl.contains(BASE_URL)) {

				relativeUrl = formCompleteUrlForRelative(relativeUrl);
			}
		}

	}

	/**
	 * Formulate the url to obtain data for css
	 * 
	 * @return full relative url to download the file.
	 */
	private String formCompleteUrlForRelative(String relative) {

		if (relative.startsWith(FOUR_LEVEL)) {

			String[] relativeUrl1 = relative.split(FOUR_LEVEL);

			relative = mActivity.get().getString(R.string.four_level_relative_url) + relativeUrl1[1];

			String[] filterArray = relativeUrl1[1].split(File.separator);

			String relativePath = FileManager.createFileStructure(mActivity.get(),
					Utility.getSubstringFromString(relativeUrl1[1]));

			if (relativePath != null) {

				mUrlLinkedHashMap.put(relative, relativePath);
			}

		} else if (relative.startsWith(THREE_LEVEL)) {

			String[] relativeUrl1 = relative.split(THREE_LEVEL);

			relative = mActivity.get().getString(R.string.three_level_relative_url) + relativeUrl1[1];

			String[] filterArray = relativeUrl1[1].split(File.separator);

			String relativePath = FileManager.createFileStructure(mActivity.get(),
					Utility.getSubstringFromString(relativeUrl1[1]));

			if (relativePath != null) {

				mUrlLinkedHashMap.put(relative, relativePath);
			}

		} else if (relative.startsWith(TWO_LEVEL)) {

			String[] relativeUrl1 = relative.split(TWO_LEVEL);

			relative = mActivity.get().getString(R.string.two_level_relative_url) + relativeUrl1[1];

			String[] filterArray = relativeUrl1[1].split(File.separator);

			String relativePath = FileManager.createFileStructure(mActivity.get(),
					Utility.getSubstringFromString(relativeUrl1[1]));

			if (relativePath != null) {

				mUrlLinkedHashMap.put(relative, relativePath);
			}

		} else if (relative.startsWith(ONE_LEVEL)) {

			String[] relativeUrl1 = relative.split(ONE_LEVEL);

			relative = mActivity.get().getString(R.string.one_level_relative_url,mUrlManager.getNetId()) + relativeUrl1[1];

		} else if (relative.startsWith(CSS_PATH)) {

			Log.d("CSS", "url: " + relative);
			String[] filterArray = relative.split(File.separator);

			// Only shallow stylesheet paths are mapped: "css/main.css" has 2 segments and is kept,
			// while "css/sub/x.css" has 3 and is returned unchanged.
			if (filterArray.length < 3) {
				String relativePath = FileManager.createFileStructure(mActivity.get(), DEFAULT_DIR + mUrlManager.getNetId() + File.separator
						+ Utility.getSubstringFromString(relative));


				relative = mActivity.get().getString(R.string.zero_level_relative_url,mUrlManager.getNetId()) + relative;
				if (relativePath != null) {

					mUrlLinkedHashMap.put(relative, relativePath);
				}
			}

		} else if (relative.startsWith(INCLUDE_JS)) {
			Log.d("JS", "url: " + relative);
			String zeroLevelUrl = getZeroLevelJSUrl(relative);
			relative = mActivity.get().getString(R.string.zero_level_relative_url,mUrlManager.getNetId()) + zeroLevelUrl;

			String relativePath = FileManager.createFileStructure(mActivity.get(), DEFAULT_DIR +  mUrlManager.getNetId() + File.separator
					+ Utility.getSubstringFromString(zeroLevelUrl));

			if (relativePath != null) {

				mUrlLinkedHashMap.put(relative, relativePath);
			}

		} else if (relative.startsWith(BASE_URL)) {
			Log.d("Absolute", " : " + relative);
			String[] relativeUrl1 = relative.split(BASE_URL);

			relativeUrl1[1] = DEFAULT_DIR + relativeUrl1[1];

			String relativePath = FileManager.createFileStructure(mActivity.get(),
					Utility.getSubstringFromString(relativeUrl1[1]));

			if (relativePath != null) {

				mUrlLinkedHashMap.put(relative, relativePath);
			}
		}

		Log.d("RELATIVE", "Reformed: " + relative);
		return relative;
	}

	/**
	 * 
	 * @param relative reference to convert in to base url.
	 * @return full url retreivable over url
	 */

	private String getZeroLevelJSUrl(String relative) {

		// Removes the includeJS call, brackets and quotes: includeJS('lib/x.js') gives "lib/x.js",
		// which becomes "js/lib/x.js", while "js/a.js" stays as it is.
		String ans = null;

		ans = relative.replaceAll(INCLUDE_JS, "").replace("(", "").replace(")", "").replace("\"", "").replace("\'", "")
				.trim();

		if (!ans.startsWith(JS_APPEND)) {
			ans = JS_PATH + File.separator + ans;
		}

		Log.d("JS", "url: reformed " + ans);

		return ans;
	}

	/**
	 * 
	 * @param url
	 * @return check whether its is a relative path or not.
	 */
	private boolean isRelativeUrl(String url) {

		// The "css" test matches any text that begins with those letters, not only a css/ folder.
		if (url != null
				&& (url.startsWith(ONE_LEVEL) || url.startsWith(TWO_LEVEL) || url.startsWith(THREE_LEVEL) || url
						.startsWith(FOUR_LEVEL) || url.startsWith(CSS_PATH) || url.startsWith(INCLUDE_JS))) {
			return true;
		}

		return false;
	}

	/**
	 * Check for the valid url with predetermined extension.
	 * 
	 * @param url
	 * @return
	 */
	private boolean isUrlValid(String url) {

		// "tiff" is accepted here but is not in the extraction pattern, while "otf" is in the
		// pattern but not here, so .otf references are dropped.
		if (url != null
				&& (url.contains(JPG) || url.contains(PNG) || url.contains(GIF) || url.contains(CSS)
						|| url.contains(TIFF) || url.contains(JS) || url.contains(TTF) || url.contains(SVG) || url
							.contains(WOFF))) {
			return true;
		}
		return false;
	}

	private boolean isUrlAbsolute(String url) {

		// Anything without one of these prefixes is treated as relative, including a reference
		// that starts with "//".
		if (url.startsWith("p://") || url.startsWith("s://") || url.startsWith("http://")
				|| url.startsWith("https://")) {
			return true;
		}
		return false;
	}

	/**
	 * Download the resources referenced from the css files.
	 */
	private void downloadCSSAssets() {

		// Unlike the first round, these tasks run on the cached thread pool and may download in
		// parallel.
		Set<Map.Entry<String, String>> keyset = mUrlLinkedHashMap.entrySet();
        Log.d(TAG, "css url count"+mUrlLinkedHashMap.size());
		for (Iterator<Map.Entry<String, String>> iterator = keyset.iterator(); iterator.hasNext();) {

			Map.Entry<String, String> entry = iterator.next();

			String key = entry.getKey();
			String value = entry.getValue();
			Log.d("CSSURLS", "Key : " + key + " path : " + value);
			Log.d("url_css_download","Key : " + key );
			DownloadResourceAsyncTask asyncTask = new DownloadResourceAsyncTask(key, value);
			asyncTask.executeOnExecutor(TEMPLATE_CACHE_THREAD_EXECUTOR);
			mAsyncTasksMap.put(asyncTask.hashCode(), asyncTask);
		}

	}

	/**
	 * The expected count is set before the empty check. With an empty map the css round starts
	 * directly. Otherwise one task is queued per entry on the serial executor, so these downloads
	 * run one after another.
	 */
	public void startAssestDownload() {

		ArrayList<Integer> mull = new ArrayList<Integer>();

		Set<Map.Entry<String, String>> keyset = mUrlLinkedHashMap.entrySet();

		Iterator<Map.Entry<String, String>> iterator = keyset.iterator();

		mResourceToBeDownloaded.set(mUrlLinkedHashMap.size());

		if (mUrlLinkedHashMap.isEmpty()) {
			startCSSAssetsDownload();
			return;
		}

		while (iterator.hasNext()) {

			Map.Entry<String, String> entry = iterator.next();
			String key = entry.getKey();
			String value = entry.getValue();

			DownloadResourceAsyncTask asyncTask = new DownloadResourceAsyncTask(key, value);
			asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			mAsyncTasksMap.put(asyncTask.hashCode(), asyncTask);
			Log.d("URLS", "Key : " + key + " path : " + value);
		}

		System.out.println("Aftre  dowmload" + System.currentTimeMillis());

	}

	/**
	 * Download the resource from the server.
	 * 
	 * @param url to download the resource
	 * @param filePath directory to store the file in
	 * @return downloaded file path, or null if the download failed
	 */
	public String downloadResource(final String url, String filePath) {

		URL link;
		try {

			if (mActivity != null && mActivity.get() != null) {

				String[] urlSplit = url.split(File.separator);
				Log.d("URL:template_data",url);

				String fileTitle = urlSplit[urlSplit.length - 1];
				String mLocalPath = filePath + File.separator + fileTitle ;

				Log.d("mLocalPath", "after :" + mLocalPath);
				String downloadedFilePath = null;

				// A file that is already on disk is not fetched again, so a repeated pass
				// downloads only what is missing.
				if ((downloadedFilePath = FileManager.getFilePath(mActivity.get(), mLocalPath)) == null) {
					link = new URL(url);

					HttpURLConnection ucon = (HttpURLConnection) link.openConnection();

					ucon.setAllowUserInteraction(false);

					ucon.setDoOutput(false);

					ucon.connect();

					InputStream json = null;
					try {

						json = new BufferedInputStream(ucon.getInputStream());

						filePath = FileManager.saveAssetFile(mActivity.get(), json, mLocalPath);

					} finally {

						if (ucon != null) {
							ucon.disconnect();
						}
					}

				}else{
					filePath = downloadedFilePath;
				}
			}

			Log.d("ASSETS", filePath);
				
			//If the filepath is css then only add the file path to hash map.
			if(filePath.endsWith(CSS)){
					
				mCssUrlsLinkedHashMap.put(url, filePath);
				Log.d(TAG, "Css files added to hash mapurl: " + url + "filepath: " + filePath);
			}

			return filePath;

		} catch (IOException e) {

			e.printStackTrace();
		}

		return null;

	}

	/**
	 * cancel(true) interrupts running tasks, but their entries stay in the map.
	 */
	public void cancelPreviousAsynctasks() {

		Collection<AsyncTask> values = mAsyncTasksMap.values();

		if (values.size() > 0) {

			for (AsyncTask asyncTask : values) {
				asyncTask.cancel(true);
			}
		}
	}


	/**
	 * Returns false only when the file is not on disk and there is no network. An IOException is
	 * logged and still returns true, so a missing file counts as done and the pass continues.
	 */
	class DownloadResourceAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private final String url;

		private String filePath;

		public DownloadResourceAsyncTask(String url, String filePath) {

			this.url = url;
			this.filePath = filePath;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			URL link;
			try {

				if (mActivity != null && mActivity.get() != null) {

					String[] urlSplit = url.split(File.separator);
					Log.d("URL:template_data",url);

					String fileTitle = urlSplit[urlSplit.length - 1];
					String mLocalPath = filePath + File.separator + fileTitle ;

					Log.d("mLocalPath", "after :" + mLocalPath);
					String downloadedFilePath = null;

					if ((downloadedFilePath = FileManager.getFilePath(mActivity.get(), mLocalPath)) == null) {
						if (Utility.isNetworkAvailable(mActivity.get())) {
							link = new URL(url);
							HttpURLConnection ucon = (HttpURLConnection) link.openConnection();
							ucon.setAllowUserInteraction(false);
							ucon.setDoOutput(false);
							ucon.connect();

							InputStream json = null;
							try {
								json = new BufferedInputStream(ucon.getInputStream());
								filePath = FileManager.saveAssetFile(mActivity.get(), json, mLocalPath);
							} finally {
								if (ucon != null) {
									ucon.disconnect();
								}
							}
						} else {
							return false;
						}
					} else {
						filePath = downloadedFilePath;
					}
				}
				Log.d("ASSETS", filePath);
				//If the filepath is css then only add the file path to hash map.
				if (filePath.endsWith(CSS)) {
					mCssUrlsLinkedHashMap.put(url, filePath);
				}
			} catch (IOException e) {
				Log.e("Template Cacher","File missing: "+url);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean status) {

			// Runs on the main thread; a cancelled task gets onCancelled instead, so it neither
			// counts nor removes itself.
			mAsyncTasksMap.remove(hashCode());

			// With no network, failure is reported and every tracked task is cancelled, so no
			// later stage starts.
			if (!status) {

				// 115: caching failed, no network
				mHandler.sendEmptyMessage(TemplateManager.MSG_ALL_TEMPLATES_CACHED_FAILED);
				clear();

			} else {

				// Example: with 5 queued, the fifth successful finish makes 5 equal 5. The map and
				// counters are then reset, and the flag chooses between the css round and the
				// final stage.
				mResourcesDownload.getAndIncrement();

				if (mResourceToBeDownloaded.get() == mResourcesDownload.get()) {

					Log.d(TAG, "caching complete ");

					mUrlLinkedHashMap.clear();
					mResourceToBeDownloaded.set(0);
					mResourcesDownload.set(0);

					if (!mDownloadingCssResources) {

						startCSSAssetsDownload();
					} else {

						Log.d(TAG, "replacing basepath ");
						mReplaceBasePathAsyncTask.executeOnExecutor(TEMPLATE_CACHE_THREAD_EXECUTOR);
						mAsyncTasksMap.put(mReplaceBasePathAsyncTask.hashCode(), mReplaceBasePathAsyncTask);
					}
				}
				super.onPostExecute(status);
			}
		}
	}
}
