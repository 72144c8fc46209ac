/*
 * Downloads every image referenced by a category JSON tree into local files and reports start,
 * progress, completion or failure to a notification, an on-screen progress bar, a JavaScript
 * callback and a Handler. startJsonDataCache walks the JSON off the main thread, collecting each
 * image URL with its local path into mImageUrlHashMap. Back on the main thread it calls
 * startImageDownload, which flattens those entries into mUrlsHashMap, counts files already on disk
 * as done and queues one DownloadResourceAsyncTask per missing file on a five-thread pool. Each
 * task result reaches updateProgress, which completes the run when the count reaches the total, or
 * aborts it through clearDownloadQueue when the network or activity is lost. extractAllImages
 * reuses the same walk to delete the cached files instead.
 */
package com.garlalix.defaultapp.cache;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.json.dto.JsonDownloadParams;
import com.garlalix.localization.LocalizationFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * One instance drives one caching run: the counters, maps, pool and stop flag below are shared
 * between the JSON walk, the download tasks and the main-thread callbacks.
 */
public class JsonDataCacher {


	private static final String TAG = JsonDataCacher.class.getSimpleName();

	/**
	 * JSON keys read from category and article objects; the array under cattr holds the names of
	 * other keys on the same object whose values are image URLs.
	 */
	private static final String IMAGE_URL = "image_url";
	private static final String ITEM_DESCRIPTION = "item_description";
	private static final String IMG_DET = "img_det";
	private static final String IMG_DET_LINK = "link";
	private static final String CATTR = "cattr";
	private static final String CAT_IMAGE ="category_image_url";
	private static final String PHOTO_VIEWER = "photoviewer";
	/**
	 * Prefix put in front of a task's filePath once its file is stored.
	 */
	private static final String FILE = "file://";

	/**
	 * Type values of the user-settings imageDownload entries: a richText property is scanned as
	 * text for image URLs, while a list property is read as an array of link and desc objects.
	 */
	public static final String RICH_TEXT = "richText";
	public static final String LIST = "list";
	public static final String IMG_DET_DESC = "desc";

	/**
	 * Matches an http or https host followed by zero or more path segments of the listed
	 * characters, space included; startItemDesc uses it to find URLs inside free text.
	 */
	public static final String HTTP_URL_REGX = "https?://[A-Za-z0-9\\.\\-]+(/[A-Za-z0-9\\?\\&\\=;\\+!'\\(\\)\\*\\-\\._~% ]*)*";

	//Hashmap use to store url and its file path.
	private HashMap<Integer, HashMap<String, String>> mImageUrlHashMap = new HashMap<Integer,HashMap<String,String>>();

	//Executor use to load image with multithreading.
	private ExecutorService mExecutor;

	//Hold reference to activity.
	private WeakReference<Activity> mActivity;


	//HashMap to hold all the resources which need to be downloaded.
	private Map<String, String> mUrlsHashMap;
	
	//Resource which are already downloaded.
	private int mResourcesDownload = 0;
	
	//Total no of resources which need to be downloaded.
	private int mResourceToBeDownloaded = 0;
	
	//start time of caching.
	private long mStartTime;

	//Set once the executor has been cleared; further results are ignored.
	private boolean isStoppedExecuter;

	//JsonDownloadParams.
	private JsonDownloadParams mJsonparams;

	//Time when last download alert displayed.
	private long mLastAlertDisplayTime = 0;
	//Flag to check weather download alert open or not.
	private boolean mIsAlertOpen;

	/**
	 * Receives MSG_CAT_IMAGES_DOWNLOADED or MSG_CAT_IMAGES_DOWNLOADED_FAILED when the run ends.
	 */
	private Handler mNotifyHandler;


	/**
	 * Constructor to initiate with given activity context
	 * @param activity
	 */
	public JsonDataCacher(Activity activity) {
		// The reference is weak, so get() may return null once the activity is collected; the
		// AsyncTask steps check it before doing work.
		mActivity = new WeakReference<Activity>(activity);
		// A fixed pool of five threads, so at most five downloads run at once and the rest wait in
		// the pool's queue.
		int noOfThreads = 5;
		Log.d(getClass().getSimpleName(),"Starting download with "+noOfThreads+"threads");
		mExecutor = Executors.newFixedThreadPool(noOfThreads);
		mUrlsHashMap = new HashMap<String, String>();
		// Read only by the completion log line to report the elapsed time.
		mStartTime = System.currentTimeMillis();
	}

	/**
	 * Initiate creating queue which @startImageDownload will start downloading.
	 * @param jsonarray
	 * @param skeletonarray
	 * @param jsonparams
	 */
	public synchronized void startJsonDataCache(final JSONArray jsonarray, final JSONArray skeletonarray, final Handler handler, final JsonDownloadParams jsonparams, final boolean isCallFromPrefetched) {

		// Stored before the background walk because the notify methods and the download tasks read
		// them later.
		mNotifyHandler = handler;
		mJsonparams = jsonparams;

		// The JSON walk runs on the shared AsyncTask pool, not on mExecutor; onPostExecute then
		// runs on the main thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try{
					if (mActivity.get() != null && !mActivity.get().isFinishing()) {
						// One map serves both arrays, and extractImageUrlsFromJson stores this
						// same map object under every category id it visits, so it accumulates
						// every URL found.
						HashMap<String,String> urlsMap= new HashMap<String,String>();
						
						if(jsonarray != null ){
							extractImageUrlsFromJson(urlsMap, jsonarray, false);
						}
						if (skeletonarray != null) {
							extractImageUrlsFromJson(urlsMap, skeletonarray, false);
						}
					}	
				}
				catch(Exception e){
					// Any exception is only printed; onPostExecute still runs and downloads
					// whatever was collected before the failure.
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try{
					// If the activity finished during the walk, nothing is shown and nothing is
					// downloaded.
					if (mActivity.get() != null && !mActivity.get().isFinishing()) {
						// The start UI is shown first so it is already visible when files found on
						// disk report progress at once.
						notifyDownloadStart();
						startImageDownload();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Start downloading with saved url in queue.
	 */
	public void startImageDownload(){
		// Flattens the per-category maps into mUrlsHashMap; because the key is the URL, a URL met
		// in several categories is counted and downloaded once.
		Set<Map.Entry<Integer, HashMap<String, String>>> set = mImageUrlHashMap.entrySet();
		Iterator<Map.Entry<Integer, HashMap<String, String>>> i = set.iterator();
        while(i.hasNext()){
        	@SuppressWarnings("rawtypes")
			Map.Entry me = (Map.Entry)i.next();
            @SuppressWarnings("unchecked")
			HashMap<String, String> item = (HashMap<String, String>) me.getValue();
            Set<Map.Entry<String, String>> set2 = item.entrySet();
            Iterator<Map.Entry<String,String>> j = set2.iterator();
            while(j.hasNext()) {
            	@SuppressWarnings("rawtypes")
    			Map.Entry meInner = (Map.Entry)j.next();
        		String url = (String) meInner.getKey();
                String urlFile = (String) meInner.getValue();
                // Only keys beginning with http, which also covers https, are queued; any other
                // key is dropped.
                if(url.startsWith("http") || url.startsWith("https")) {
                	mUrlsHashMap.put(url, urlFile);
                }
            }
        }
        // The total is the number of distinct queued URLs, for files already on disk as well as
        // missing ones.
        mResourceToBeDownloaded = mUrlsHashMap.size();
        mResourcesDownload = 0;//resetting previous downloaded file count
		// With nothing to fetch the run completes here; the loop below then has no entries.
		if(mResourceToBeDownloaded==0) {
      		notifyDownloadComplete();
        }
        // Cleared so that updateProgress counts results again after an earlier clearExecutor set
        // it.
        isStoppedExecuter = false;
		Set<Map.Entry<String, String>> queue = mUrlsHashMap.entrySet();
        Iterator<Map.Entry<String,String>> entries = queue.iterator();
        while (entries.hasNext()) {
        	@SuppressWarnings("rawtypes")
			Map.Entry entrie = (Map.Entry)entries.next();
        	String urlFile = (String)entrie.getValue();
        	File file = new File(urlFile);
			// A file already on disk counts as done with no download. Example: with three URLs of
			// which two exist, progress reports 33 and then 66 here, and the third download brings
			// the count to 3 and completes the run in updateProgress.
			if(!file.exists()) {
				// Only queues the task; it does not wait for the download.
				downloadUrl((String)entrie.getKey(), urlFile);	
			}
			else {
				mResourcesDownload++;
				notifyDownloadProgress();
				if(mResourceToBeDownloaded==mResourcesDownload) {
			 		notifyDownloadComplete();
			 	}
			}
        }
	}

	/**
	 * Clear the temp memory allocated by the image queue list
	 */
	public void clearResources(){
		// Drops only the per-category map; mUrlsHashMap is emptied by clear().
		mImageUrlHashMap.clear();
	}

	// Need not display bad network connection alert for background caching
	private void displayBadNetworkAlert(final String url,
			final String filePath) {
		// 1. Check if time since last message > 30 secs, then
		if ((System.currentTimeMillis() - mLastAlertDisplayTime) > 30000
				&& (!mIsAlertOpen)
				&& !mJsonparams.isBackgroundImageCaching()) {
			// Set before posting to the UI thread, so failures in other download threads during
			// the next 30 000 ms, or while the dialog is open, take the silent retry branch
			// instead of stacking dialogs.
			mIsAlertOpen = true;
			// Called from a download worker thread, so the dialog is posted to the UI thread.
			mActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// During skeleton downloading no dialog appears and mIsAlertOpen stays true,
					// so later failures in this run are retried silently.
					if(!mJsonparams.isSkeletonDownloading()){
						showBadNetworkAlert(url, filePath);
					}
				}
			});
			// 1. Display Content could not be downloaded
			// 2. Continue or Cancel
			// 3. If continue redownload this file and set
			// mLastAlertDisplayTime
			// 4. if cancel just call clearDownloadQueue and
			// mLastAlertDisplayTime
		} else {
			// 1. Retry downloading the content and log
			Log.d(getClass().getSimpleName(),
					"Retrying silently for " + url);
			// Queues a fresh task for the same URL; the failed task still returns false, which
			// updateProgress ignores, so the count only moves when a retry succeeds.
			downloadUrl(url, filePath);
		}
	}

	/**
	 * Continue queues the same download again, Cancel aborts the whole run through
	 * clearDownloadQueue; both buttons restart the 30 second quiet window and clear mIsAlertOpen.
	 */
	private void showBadNetworkAlert(final String url, final String filePath) {
		Utility.displayAlert(mActivity.get(),
				mActivity.get().getString(
						R.string.unreliable_connection_title),
						mActivity.get().getString(
								R.string.unreliable_connection_download_msg),
								R.string.continue_action, R.string.cancel,
								new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Utility.dismissAnyOpenAlert();
								mLastAlertDisplayTime = System
										.currentTimeMillis();
								mIsAlertOpen = false;
								downloadUrl(url, filePath);
							}
						},
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Utility.dismissAnyOpenAlert();
								mLastAlertDisplayTime = System
										.currentTimeMillis();
								mIsAlertOpen = false;
								clearDownloadQueue();
							}
						});
	}

	/**
	 * Start downloading url given in @params
	 * @param url
	 * @param urlFile
	 */
	private void downloadUrl(String url,  String urlFile) {
		// Each URL gets its own task on mExecutor; this must happen before the pool is shut down,
		// since a shut-down fixed pool rejects new tasks.
		DownloadResourceAsyncTask downloadResourceAsyncTask = new DownloadResourceAsyncTask(url, urlFile);
		downloadResourceAsyncTask.executeOnExecutor(mExecutor);
	}

	/**
	 * Reached only from the task's main-thread callbacks, so the counters are changed on one
	 * thread. A false result changes nothing, and any result is ignored once the executor was
	 * stopped.
	 */
	private void updateProgress(Boolean success) {
		if(isStoppedExecuter) {return;}
		if(success) {
			mResourcesDownload++;
			// The success is counted first; if the network is gone or the activity is null or
			// finishing, the whole run is then aborted instead of reporting progress.
			if(mActivity.get()!=null && Utility.isNetworkAvailable(mActivity.get()) && !mActivity.get().isFinishing()){
				notifyDownloadProgress();
				// Example: with 4 queued URLs the fourth success makes both counts 4, which logs
				// the time and completes the run.
				if(mResourceToBeDownloaded==mResourcesDownload) {
					Log.d(getClass().getSimpleName(),"Completed All "+mResourcesDownload+" resources in "+(System.currentTimeMillis()-mStartTime)+" ms");
					try {
						// The pool is stopped first so that late results are ignored by the
						// isStoppedExecuter check before completion is reported.
						clearExecutor();
						clearResources();
						notifyDownloadComplete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Static flags of GarlalixCruzActivity; sConsumeEvent is reset here only when
				// mInvokeCatDownloadCallback is set.
				if(GarlalixCruzActivity.mInvokeCatDownloadCallback){
					GarlalixCruzActivity.sConsumeEvent = false;
				}
				clearDownloadQueue();
			}
		}
	}
	
	/**
	 * Failure path, reached from the main thread and from download worker threads: failure is
	 * reported first, then clear() interrupts the pool and empties both maps, and clearExecutor
	 * sets the stop flag.
	 */
	private void clearDownloadQueue() {
		Log.d(getClass().getSimpleName(),"IMAGES_DOWNLOADED : Network Interrupted");
		notifyDownloadFailure();
		clear();
		clearExecutor();
	}

	/**
	 * Blocks the calling thread for up to about two seconds: if the pool has not been shut down,
	 * the first wait lasts the full second and returns false, then shutdownNow interrupts running
	 * tasks and a second wait follows.
	 */
	private void clearExecutor() {
		if(mExecutor!=null) {
			Log.d(getClass().getSimpleName(),"FileManager CleanUp");

			try {
				if (!mExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
					mExecutor.shutdownNow();
					if (!mExecutor.awaitTermination(1, TimeUnit.SECONDS))
						Log.d(TAG, "mExecutor did not terminate");
				}
			}
			catch (InterruptedException ie) {
				// On interruption the pool is stopped at once and the thread's interrupt status is
				// restored for the caller.
				mExecutor.shutdownNow();
				Thread.currentThread().interrupt();
				ie.printStackTrace();
				Log.d(getClass().getSimpleName(),"mExecutor.awaitTermination caught exception:"+ie.getMessage());
			}
		}
		// Set even when there is no pool. mJsonparams is read without a null check, so a prior
		// startJsonDataCache call is required.
		isStoppedExecuter =true;
		if(!mJsonparams.isBackgroundImageCaching()&& !mJsonparams.isSkeletonDownloading()) {
			GarlalixCruzActivity.sConsumeEvent = false;
		}
	}

	/**
	 * Recursive walk over categories. For each one it collects category_image_url, the cattr-named
	 * fields, the articles stored under the key equal to the cid as a string, and then the
	 * subcats. Each URL is mapped to its local path from FileManager. With deleteFile false the
	 * map is stored under the cid; with true the mapped files are deleted. The given map is
	 * returned.
	 */
	public HashMap<String, String> extractImageUrlsFromJson(HashMap<String, String> itemImageHashMap,
			JSONArray categoryJsonData, boolean deleteFile) {
		//Iterate over categories root
		for(int i = 0; i < categoryJsonData.length(); i++) {
			try {
				// A non-object element fails this cast with ClassCastException, which the
				// JSONException catch below does not handle, so it ends the whole walk and reaches
				// the caller's catch.
				JSONObject jsonObject = (JSONObject) categoryJsonData.get(i);

				//Article list id
				int id = jsonObject.getInt("cid");

				//catImage tag
				String catImageTag = jsonObject.optString(CAT_IMAGE);
				if(!TextUtils.isEmpty(catImageTag)) {
					Log.d("CAT_IMG", "(Extract URL)" + catImageTag );
					itemImageHashMap.put(catImageTag, FileManager.getLocalPathInSplashData(mActivity.get(), catImageTag));
				}

				//Category Attribute
				JSONArray cattrRootJsonArray = jsonObject.optJSONArray(CATTR);
				if(cattrRootJsonArray != null && cattrRootJsonArray.length() > 0) {
					for(int p=0; p < cattrRootJsonArray.length(); p++) {
						// Example: a cattr array of ["banner"] makes the value of this object's
						// banner field count as an image URL.
						String attrRootURL = jsonObject.optString(cattrRootJsonArray.optString(p));
						if(!TextUtils.isEmpty(attrRootURL)) {
							Log.d(TAG, "(Extract URL) CATTR   - " + cattrRootJsonArray.optString(p) + " Link :"+attrRootURL );
							itemImageHashMap.put(attrRootURL, FileManager.getLocalPathInSplashData(mActivity.get(), attrRootURL));
						}
					}

				}

				JSONArray articleJsonData;
				try{
					// A category without an article array still has its subcats walked, since an
					// empty array is used instead.
					articleJsonData = jsonObject.getJSONArray("" + id);
				}catch(JSONException e){
					articleJsonData = new JSONArray();
				}
				extractArticleObjects(itemImageHashMap, articleJsonData);

				// Because the map accumulates across categories, later categories check again the
				// files already deleted; the exists() check makes that repeat do nothing.
				if(!deleteFile){
					mImageUrlHashMap.put(id, itemImageHashMap);
				}else{
					deleteImages(itemImageHashMap);
				}

				JSONArray subcatsJsonArray = jsonObject.optJSONArray("subcats");
				if(subcatsJsonArray != null && subcatsJsonArray.length() > 0) {
					// The same map is passed down, so subcategory URLs join it and are stored
					// under the subcategory ids too.
					extractImageUrlsFromJson(itemImageHashMap, subcatsJsonArray, deleteFile);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return itemImageHashMap;

	}

	/**
	 * @param itemImageHashMap
	 * @param articleJsonData
	 * @throws JSONException
	 */
	private void extractArticleObjects(HashMap<String, String> itemImageHashMap,
			JSONArray articleJsonData) throws JSONException {

		// For each article it collects image_url, the img_det list, the cattr-named fields, the
		// properties named in user settings and any image URLs in the item_description text.
		for(int j = 0; j < articleJsonData.length(); j++) {

			JSONObject jsonObject = (JSONObject) articleJsonData.get(j);
			String url = jsonObject.optString(IMAGE_URL);
			if(!TextUtils.isEmpty(url)){
				itemImageHashMap.put(url, FileManager.getLocalPathInSplashData(mActivity.get(), url));
			}

			//get all image from imgdet.
			JSONArray imgDetJsonArray = jsonObject.optJSONArray(IMG_DET);
			getImageLinkFromImageDetLink(imgDetJsonArray, itemImageHashMap);

			//Category Attribute
			JSONArray cattrJsonArray = jsonObject.optJSONArray(CATTR);
			if(cattrJsonArray != null && cattrJsonArray.length() > 0) {
				for(int x=0; x < cattrJsonArray.length(); x++) {
					String attrURL = jsonObject.optString(cattrJsonArray.optString(x));
					if(!TextUtils.isEmpty(attrURL)) {
						Log.d(getClass().getSimpleName(), "(Extract URL) CATTR   - " + cattrJsonArray.optString(x) + " Link :"+attrURL );
						itemImageHashMap.put(attrURL, FileManager.getLocalPathInSplashData(mActivity.get(), attrURL));
					}
				}

			}
			getImageUrlsBasedOnAppSetting(jsonObject, itemImageHashMap);

			// Get all Images from the item description.
			startItemDesc(jsonObject, ITEM_DESCRIPTION, itemImageHashMap);
		}
	}

	/**
	 * Deletes the file at each mapped local path; the result of delete() is not checked, and an
	 * exception for one file does not stop the loop.
	 */
	public void deleteImages(final HashMap<String, String> imageUrlHashMap) {
		Set<Map.Entry<String, String>> itemSet = imageUrlHashMap.entrySet();
		for (Map.Entry<String, String> iterator : itemSet) {
			String filePath = iterator.getValue();
			try{
				File file = new File(filePath);
				if(file.exists()){
					file.delete();
				}
			}catch(Exception e){
				e.printStackTrace();
			}

		}

	}

	/**
	 * The settings list pairs a property name with a type: richText properties are scanned as
	 * text, list properties are read like img_det, and other types are ignored. A null type or
	 * settings object throws inside the outer try, which skips the remaining settings for this
	 * article.
	 */
	private void getImageUrlsBasedOnAppSetting(JSONObject jsonObject,
			HashMap<String, String> itemImageHashMap) throws JSONException {
		UserSettings usertemplate = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
		try{
			if(usertemplate.imageDownload != null && usertemplate.imageDownload.size() > 0){
				for(int x=0;x<usertemplate.imageDownload.size();x++){
					String key      =usertemplate.imageDownload.get(x).property;
					String type     =usertemplate.imageDownload.get(x).type;

					if(type.equals(RICH_TEXT)){
						startItemDesc(jsonObject, key, itemImageHashMap);
					}else if(type.equals(LIST)){
						try{
							if(jsonObject.has(key)){
								JSONArray jArray = jsonObject.getJSONArray(key);
								getImageLinkFromImageDetLink(jArray, itemImageHashMap);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Each element must be an object; its link is collected when non-empty, and its desc text is
	 * scanned for further image URLs.
	 */
	private void getImageLinkFromImageDetLink(JSONArray imgDetJsonArray, HashMap<String, String> itemImageHashMap) throws JSONException {
		if(imgDetJsonArray != null && imgDetJsonArray.length() > 0) {

			for(int k = 0; k < imgDetJsonArray.length(); k++) {

				JSONObject imgDetJsonObject = (JSONObject) imgDetJsonArray.get(k);

				String imgDetLink = imgDetJsonObject.optString(IMG_DET_LINK);
				if(!TextUtils.isEmpty(imgDetLink)){
					Log.d(getClass().getSimpleName(), "(Extract URL) imgDetLink :" + imgDetLink);
					itemImageHashMap.put(imgDetLink, FileManager.getLocalPathInSplashData(mActivity.get(), imgDetLink));
				}
				if(!TextUtils.isEmpty(imgDetJsonObject.optString(IMG_DET_DESC))) {
					startItemDesc(imgDetJsonObject, IMG_DET_DESC, itemImageHashMap);
				}
			}
		}
	}
	
	/**
	 * shutdownNow interrupts running downloads, and the pool is never recreated, so this instance
	 * cannot download again after clear().
	 */
	public void clear() {
		clearResources();
		try {
			if(mExecutor!=null && !mExecutor.isShutdown()) {
				mExecutor.shutdownNow();
			}
		} 
		catch(SecurityException e) {
			e.printStackTrace();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		if(mUrlsHashMap!=null) {
			mUrlsHashMap.clear();
		}
	}

	/**
	 * Exceptions are swallowed silently, so a failed scan adds nothing and reports nothing.
	 */
	public void startItemDesc(JSONObject jsonObject,String imageKey, HashMap<String, String> hashmap) {
		try {
			Matcher m1 = Utility.performPaternMatch(jsonObject.optString(imageKey), HTTP_URL_REGX);
			while(m1.find()) {
				String itemDescurl = m1.group();

				Log.d(TAG, "itemDescurl : "+itemDescurl);
				// Double quotes caught by the match are removed before the URL is stored.
				itemDescurl = itemDescurl.replace("\"", "");

				// Only the part before ? is lowercased for the extension test. Example: a match
				// ending in /a.PNG?w=2 is tested as /a.png and passes, while the stored key keeps
				// its case and ?w=2.
				String tempUrl = itemDescurl.split("\\?")[0].toLowerCase();

				if(tempUrl.startsWith("http") && (tempUrl.endsWith("jpg") ||
						tempUrl.endsWith("jpeg") || tempUrl.endsWith("png") || tempUrl.endsWith("gif"))) {
					hashmap.put(itemDescurl, FileManager.getLocalPathInSplashData(mActivity.get(), itemDescurl));
				}
			}
		} catch(Exception e) {

		}
	}

	//Show the progress button/notification or the progress bar
	private void notifyDownloadStart() {
		// Background caching with the sync-icon setting shows the app's progress button and a
		// notification; otherwise, if the params ask for it, the progress bar views are shown.
		// Exceptions are ignored.
		try {
			UserSettings usertemplate = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
			if(mJsonparams!=null && mJsonparams.isBackgroundImageCaching() && usertemplate!=null && usertemplate.preloadImagesSyncIcon){
				((BaseApplication) (mActivity.get().getApplication())).showProgressButton();
				((BaseApplication) (mActivity.get().getApplication())).showNotification(LocalizationFactory.getInstance(mActivity.get()).getString(R.string.image_caching_title), LocalizationFactory.getInstance(mActivity.get()).getString(R.string.download_in_progress_msg), R.drawable.launcher);
			}
			else if (mJsonparams!=null && mJsonparams.isDisplayProgressBar()){
				ProgressBar progress = (ProgressBar) mActivity.get().findViewById(R.id.cat_download_progress);
				progress.setActivated(true);
				progress.invalidate();
				mActivity.get().findViewById(R.id.parent_download_progress).setVisibility(View.VISIBLE);
				mActivity.get().findViewById(R.id.parent_download_progress).bringToFront();
			}
		} catch (Exception ex) {

		}
	}

	//Report download progress to the progress button, progress bar or javascript callback
	private void notifyDownloadProgress() {
		try {
			UserSettings usertemplate = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
			Log.d(getClass().getSimpleName(),mResourcesDownload+":"+ mResourceToBeDownloaded);
			// Truncated percentage of files done. Example: 1 of 3 gives 33; the total is at least
			// 1 on every path that reaches here.
			int percentage = (int) ((((float)mResourcesDownload)/((float)mResourceToBeDownloaded))*100);
			if(mJsonparams!=null && mJsonparams.isBackgroundImageCaching() && usertemplate!=null && usertemplate.preloadImagesSyncIcon){
				((BaseApplication) (mActivity.get().getApplication())).setProgress(percentage);
				((BaseApplication) (mActivity.get().getApplication())).setNotificationProgress(percentage);
			}
			else if (mJsonparams!=null && mJsonparams.isDisplayProgressBar()){
				Log.d(getClass().getSimpleName(),"Setting progress bar to "+percentage+"%");
				ProgressBar progress = (ProgressBar) mActivity.get().findViewById(R.id.cat_download_progress);
				progress.setActivated(true);
				progress.setProgress(percentage);
				progress.invalidate();
				mActivity.get().findViewById(R.id.parent_download_progress).setVisibility(View.VISIBLE);
				mActivity.get().findViewById(R.id.parent_download_progress).bringToFront();
			}
			else if(mJsonparams!=null && mJsonparams.getProgressCallback()!=null && !mJsonparams.isSkeletonDownloading()){
				// The JavaScript callback receives a fraction, e.g. 0.33 for 33 percent, and is
				// used only when neither other mode applies and no skeleton download is running.
				String js = mActivity.get().getString(R.string.js_download_progress_callback, mJsonparams.getProgressCallback(),(percentage/100f));
				((GarlalixCruzActivity)mActivity.get()).callCallback(js);
			}
		} catch (Exception ex) {
		}
	}

	//Receives the application cache completion broadcast
	private BroadcastReceiver mAppCacheCompleteBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, ">>>> Application cache completed");
			// A missing extra reads as false and is reported as a failure.
			boolean isAppCached = intent.getBooleanExtra("app_cache_status",false);
			if(isAppCached){
				processAfterDownloadComplete();
			}else{
				notifyDownloadFailure();
			}
			// Unregisters itself, so it handles one broadcast per registration.
			LocalBroadcastManager.getInstance(mActivity.get()).unregisterReceiver(mAppCacheCompleteBroadcastReceiver);

		}
	};

	//Finish now if the application is cached, otherwise wait for the cache completion broadcast
	private void notifyDownloadComplete() {
		// If the template is not cached yet, completion waits for the application_cache_complete
		// local broadcast.
		boolean isApplicationCached = PreferencesManager.instance(mActivity.get()).isTemplateCached();
		if(isApplicationCached){
			processAfterDownloadComplete();
		}else{
			LocalBroadcastManager.getInstance(mActivity.get()).registerReceiver(mAppCacheCompleteBroadcastReceiver, new IntentFilter("application_cache_complete"));
		}


	}

	/**
	 * Removes the background progress UI, records downloaded categories for foreground runs,
	 * messages the handler and resets the caching flags.
	 */
	private void processAfterDownloadComplete() {
		try {
			UserSettings usertemplate = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
			if(mJsonparams!=null && mJsonparams.isBackgroundImageCaching() && usertemplate!=null && usertemplate.preloadImagesSyncIcon){
				((BaseApplication) (mActivity.get().getApplication())).removeAllNotification();
				((BaseApplication) (mActivity.get().getApplication())).removeProgressButton();
			}

			if(mJsonparams!=null && !mJsonparams.isBackgroundImageCaching()){
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity.get());
				// The stored set is removed and written back as the union. Example: stored {1,2}
				// with mAllDownloadCatIds {2,3} gives {1,2,3}.
				Set<String> cachedCats = pref.getStringSet("OFFLINE_DOWNLOADED_CATS",new HashSet<String>());
				pref.edit().remove("OFFLINE_DOWNLOADED_CATS").apply();
				cachedCats.addAll(JsonManager.mAllDownloadCatIds);
				pref.edit().putStringSet("OFFLINE_DOWNLOADED_CATS",cachedCats).apply();
			}
			if(mNotifyHandler!=null){
				mNotifyHandler.sendEmptyMessage(JsonManager.MSG_CAT_IMAGES_DOWNLOADED);
			}
		} catch (Exception ex) {
		}
		// Outside the try, so the cached and in-progress flags are set even if a UI step above
		// throws.
		PreferencesManager.instance(mActivity.get()).setJsonImagesCached(true);
		JsonManager.getInstance(mActivity.get()).setCachingInProgress(false);

	}

	/**
	 * Mirrors processAfterDownloadComplete with the failure message and without recording
	 * categories.
	 */
	private void notifyDownloadFailure() {
		try {
			UserSettings usertemplate = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
			if(mJsonparams!=null && mJsonparams.isBackgroundImageCaching() && usertemplate!=null && usertemplate.preloadImagesSyncIcon){
				((BaseApplication) (mActivity.get().getApplication())).removeAllNotification();
				((BaseApplication) (mActivity.get().getApplication())).removeProgressButton();
			}
			if(mNotifyHandler!=null){
				mNotifyHandler.sendEmptyMessage(JsonManager.MSG_CAT_IMAGES_DOWNLOADED_FAILED);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Outside the try, so the flags are reset even when the notification steps throw.
		PreferencesManager.instance(mActivity.get()).setJsonImagesCached(false);
		JsonManager.getInstance(mActivity.get()).setCachingInProgress(false);
	}

	/**
	 * Delete all cached images referenced by the given json, then notify the callback.
	 * @param array
	 * @param imageDeletionCallBack
	 */
	public void extractAllImages(final JSONArray array, final JsonManager.IImageDeletion imageDeletionCallBack) {
		// Runs the deletion walk off the main thread; the callback runs on the main thread and
		// only if the activity is still present and not finishing.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try{
					if (mActivity.get() != null && !mActivity.get().isFinishing()) {
						extractImageUrlsFromJson(new HashMap<String,String>(), array, true);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try{
					if (mActivity.get() != null && !mActivity.get().isFinishing()) {
						imageDeletionCallBack.onImageDeletionComplete();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Downloads one URL to its local path and returns true unless a timeout, a refused connection
	 * or an unreachable server occurs; skipped downloads and other errors also return true.
	 */
	private class DownloadResourceAsyncTask extends AsyncTask<Void, Integer, Boolean> {
		private final String url;
		private String filePath;

		public DownloadResourceAsyncTask(String url, String urlFile) {
			this.url = url;
			this.filePath = urlFile;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess = true;
			try {
				// Skips all work and returns true when the run is stopped, the network is down or
				// the activity is gone or finishing; updateProgress then finds the missing network
				// or activity and aborts the run.
				if(!isStoppedExecuter && Utility.isNetworkAvailable(mActivity.get()) && mActivity != null && mActivity.get() != null && !mActivity.get().isFinishing() && Utility.isNetworkAvailable(mActivity.get())) {
					// A non-null path from FileManager skips the network, and that path is used
					// instead.
					String path = FileManager.getFilePath(mActivity.get(), filePath);
					if(path==null) {
						URL ur = new URL(url);
						HttpURLConnection urlConnection = (HttpURLConnection) ur.openConnection();
						File toSave = new File(this.filePath);
						long startTime = System.currentTimeMillis();
						try {

							urlConnection.setAllowUserInteraction(false);
							urlConnection.setDoOutput(false);
							// Timeouts come from the run's params, so mJsonparams must be set
							// before any task runs.
							urlConnection.setConnectTimeout(mJsonparams.getConnectTimeout());
							urlConnection.setReadTimeout(mJsonparams.getReadTimeOut());
							urlConnection.connect();

							InputStream in = new BufferedInputStream(urlConnection.getInputStream());
							FileOutputStream out = new FileOutputStream(toSave, false);
							// Copies the stream in 8096-byte chunks until read returns a negative
							// length; total is only logged.
							byte[] buffer = new byte[8096];
							int total = 0;
							while(true) {
								int len = in.read(buffer, 0, buffer.length);
								if(len < 0) break;
								out.write(buffer, 0, len);
								total += len;
							}
							out.close();
							in.close();
							Log.d(getClass().getSimpleName(),"Saved : "+url+" to: "+ this.filePath+" size (bytes): "+total+" took (ms): "+(System.currentTimeMillis()-startTime));

						} catch (IOException e) {
							e.printStackTrace();
							// The partial file is removed and either an alert or a silent retry is
							// scheduled; false keeps this task out of the count.
							if(e instanceof SocketTimeoutException || e instanceof ConnectException) {
								toSave.delete();
								displayBadNetworkAlert(url, filePath);
								isSuccess = false;
							} else if(e instanceof UnknownHostException) {
								toSave.delete();
								if(!Utility.isGarlalixReachable()) {
									clearDownloadQueue();
									isSuccess=false;
								}
							} else {
								// Other I/O errors remove the partial file but still return true.
								toSave.delete();
							}
						} finally {
							if(urlConnection != null){
								urlConnection.disconnect();
							}
						}
					}
					else {
						this.filePath = path;
					}
					this.filePath = FILE+this.filePath;
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// updateProgress is reached only from this callback and onCancelled, both on the main
			// thread.
			updateProgress(result);
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled(Boolean result) {
			Log.d(getClass().getSimpleName(), "Download cancelled for "+url);
			updateProgress(result);
			super.onCancelled(result);
		}
	}

}
