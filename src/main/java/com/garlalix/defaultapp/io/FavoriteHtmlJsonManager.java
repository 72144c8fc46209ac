/*
 * Keeps one shared copy of the user's favourites as a JSON array and turns it into a single
 * WebviewDto by merging it with the favourite template. The array is loaded from a cache file or
 * downloaded over HTTP, and constructFavoritesTemplate picks which. The download callbacks parse
 * and store the response, and can apply an add, delete or is-favourite action through the activity
 * before rewriting the JSON file. MergerTask and refreshFavorites append the merged result to
 * mWebviewDtos and pass the list to a listener with the code 5. mUrl, set by
 * ConstructFavoriteReqUrl, names the cache file, so it must be built before anything is stored or
 * saved.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.androidquery.util.AQUtility;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.localization.Localization;
import com.garlalix.localization.LocalizationFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class FavoriteHtmlJsonManager extends BaseManager
{
    /**
     * The one shared instance: created by the first getInstance call and cleared by onDestroy.
     */
    private static FavoriteHtmlJsonManager sFavoriteHtmlJsonManager;
    /**
     * Held weakly, so get() can return null once the activity is gone; storeFavourites and
     * restoreFromCache return early in that case.
     */
    private WeakReference<Activity>        mActivity;
    /**
     * The favourites currently in memory. It stays null until a cache read, a response or
     * setmJsonData fills it.
     */
    private JSONArray                      mJsonData;
    /**
     * Once set to true, isFavoriteCacheExists returns true without looking at the file again.
     * Nothing in this class sets it back to false.
     */
    public boolean                         mIsFavoriteCacheExits;
    private MergerManager.MergeListener mMergeListener;
    private UrlManager mUrlManager;
    /**
     * The last merged template output. It is kept across runs, so when mJsonData is null a later
     * WebviewDto reuses the previous merge.
     */
    private String mMergeData;
    private String mTemplate;
    /**
     * The favourites JSON URL. storeFavourites and saveFavJsondata use it as the cache key.
     */
    String                                 mUrl;
    /**
     * The URL placed on each WebviewDto. It comes from the bundle or from the favourite template
     * URL.
     */
    private String mFavoriteUrl;
    
    /**
     * The same list object is handed to listeners. It is cleared at the start of
     * constructFavoritesTemplate and refreshFavorites, and each merge appends one entry to it.
     */
    private ArrayList<WebviewDto> mWebviewDtos;
    
    private FavoriteHtmlJsonManager(Activity context)
    {
        mActivity = new WeakReference<Activity>(context);
        mUrlManager = UrlManager.getInstance(mActivity.get());
        mWebviewDtos = new ArrayList<WebviewDto>();
        // Fills mUrl early, but only when the network is up.
        if (Utility.isNetworkAvailable(context)) {
        	ConstructFavoriteReqUrl();
        }
    }

    /**
     * Later calls ignore their argument and return the instance bound to the first activity until
     * onDestroy runs.
     */
    public static FavoriteHtmlJsonManager getInstance(Activity context)
    {
        if (sFavoriteHtmlJsonManager == null)
        {
            sFavoriteHtmlJsonManager = new FavoriteHtmlJsonManager(context);
        }
        return sFavoriteHtmlJsonManager;
    }
    
    /**
     * When isCallForStoringOnlyFav is true, the cached path only restores data without merging,
     * and the network path uses the callback that stores the data without merging it.
     */
    public void constructFavoritesTemplate(MergerManager.MergeListener listener, boolean isCallForStoringOnlyFav, Bundle bundle, Handler handler) {
    	mWebviewDtos.clear();
    	HttpTask.HttpRequest request;
    	mMergeListener = listener;
    	// A caller can set the page URL through the bundle key url_from_webviewHelper; otherwise
    	// it is built from the base URL and the net id.
    	if (bundle != null && bundle.containsKey("url_from_webviewHelper")) {
    		mFavoriteUrl = bundle.getString("url_from_webviewHelper");
    	} else {
    		mFavoriteUrl = ConfigurationManager.getBaseAppUrl(mActivity.get()) + mActivity.get().getString(R.string.favourite_template_url, mUrlManager.getNetId());
    	}
    	// Rebuilt on every call, so the callbacks store the data under the current net id and
    	// uniqueId.
    	request = ConstructFavoriteReqUrl();
    	if (isFavoriteCacheExists()) {
    		if (mJsonData == null) {
    			restoreFromCache();
    		}
    		if (!isCallForStoringOnlyFav) {
    			processFavoritesFromCache();
    		}
    	} else {
    		if (!TextUtils.isEmpty(request.url)) {
                request.method = 0;
                request.isResponseBinary = false;
                HttpTask task;
                if (isCallForStoringOnlyFav) {
                	// The task id is -1 in both branches; only the callback differs.
                	task = new HttpTask(-1, favouritedownloadAndSavaOnlyCallback(bundle), Utility.getUserAgent(mActivity.get()), handler, mActivity.get());
                } else {
                	task = new HttpTask(-1, favouritedownloadCallback(bundle), Utility.getUserAgent(mActivity.get()), handler, mActivity.get());
                }
                task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, request);
                // Tracked in mAsyncTasks, which is inherited from BaseManager.
                mAsyncTasks.add(task);
            }
    	}
    }
    
    private void processFavoritesFromCache() {
    	 MergerTask mergerTask = new MergerTask();
         mergerTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
	}

	/**
	 * Builds the request URL from the base URL, the net id and GarlalixCruzActivity.uniqueId, and
	 * also stores it in mUrl.
	 */
	public HttpTask.HttpRequest ConstructFavoriteReqUrl() {
    	
    	HttpTask.HttpRequest request = new HttpTask.HttpRequest();
    	request.url = ConfigurationManager.getBaseAppUrl(mActivity.get()) + mActivity.get().getString(R.string.favourite_json_url, mUrlManager.getNetId(), GarlalixCruzActivity.uniqueId);
    	mUrl = request.url;
    	return request;
    	
    }
    /**
     * Parses the response and starts a merge, stores the raw text, then, if the bundle carries an
     * item_id, passes the option to the activity and rewrites the JSON file.
     */
    private HttpTask.HttpCallback  favouritedownloadCallback(final Bundle bundle) {
    	
    	HttpTask.HttpCallback callback = new HttpTask.HttpCallback() {
			
			@Override
			public void callback(int task, HttpTask.HttpResponse response) {
				
				processFavResponse(response.response);
				// storing json respnse to File.
				storeFavourites(mUrl, response.response);
				// store jsondata object to file.
				
				if (bundle != null && bundle.getString("item_id") != null) {
					
                   JSONObject contextObj = new JSONObject();
                   
                   String item_id = bundle.getString("item_id");
                   String time = bundle.getString("callback");
                   String option = bundle.getString("option");
                   // The WebView travels in the bundle under the key webview_type.
                   WebView wb = (WebView) bundle.getSerializable("webview_type");
                   
					// The option is matched case-insensitively. An unknown option skips the
					// activity update, but the file is still rewritten.
					if (option.equalsIgnoreCase("add_fav")) {
						((GarlalixCruzActivity)mActivity.get()).updateAddFavoriteToCache(item_id, time, wb);
					} else if (option.equalsIgnoreCase("del_fav")) {
						((GarlalixCruzActivity)mActivity.get()).updateDelFavoriteToCache(item_id, time, wb);
					} else if (option.equalsIgnoreCase("is_fav")) {
						((GarlalixCruzActivity)mActivity.get()).updateIsFavFromCache(item_id, time, wb);
					}
					// Writes the in-memory array back under mUrl after the activity has handled
					// the item.
					saveFavJsondata();
				}
			}
		};
    	return callback;
    	
    }
    
    public void addAnalyticsParamsForFavoritesPage(WebviewDto webviewDto, String templateName) {
    	//Added for Analytics
        webviewDto.analyticsInfo.setType("GarlalixFavoritesDisplay");
        // The template name is added only when it is non-empty; the type is always set.
        if (!TextUtils.isEmpty(templateName)) {
        	webviewDto.analyticsInfo.setParam("GarlalixEventTemplateName", templateName);
        }
	}
    
    /**
     * Parses and stores the response without merging. If parsing fails, the previous array stays
     * in place, but the raw text is still written to the cache.
     */
    public void persistFavorites(HttpTask.HttpResponse response) {
    	try {
			setmJsonData(new JSONArray(response.response));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	
	    storeFavourites(mUrl, response.response);
    }
    
    /**
     * The store-only variant. Unlike the full callback, it returns early on a null response.
     */
    private HttpTask.HttpCallback  favouritedownloadAndSavaOnlyCallback(final Bundle bundle) {
    	
    	HttpTask.HttpCallback callback = new HttpTask.HttpCallback() {
			
			@Override
			public void callback(int task, HttpTask.HttpResponse response) {
				
				if (response == null ) {
					return;
				}
				persistFavorites(response);
				
				// The same item handling as in the full callback, done after persisting.
				if (bundle != null && bundle.getString("item_id") != null) {
					
                   String item_id = bundle.getString("item_id");
                   String option = bundle.getString("option");
                   String time = bundle.getString("callback");
                   WebView wb = (WebView) bundle.getSerializable("webview_type");
                   
					if (option.equalsIgnoreCase("add_fav")) {
						((GarlalixCruzActivity)mActivity.get()).updateAddFavoriteToCache(item_id, time, wb);
					} else if (option.equalsIgnoreCase("del_fav")) {
						((GarlalixCruzActivity)mActivity.get()).updateDelFavoriteToCache(item_id, time, wb);
					} else if (option.equalsIgnoreCase("is_fav")) {
						((GarlalixCruzActivity)mActivity.get()).updateIsFavFromCache(item_id, time, wb);
					}
					saveFavJsondata();
				}
			}
		};
    	return callback;
    	
    }
    

    /**
     * A null input does nothing, so no merge runs and the listener is not called.
     */
    public void processFavResponse(String data)
    {
        if (data != null)
        {
            // replaceAll takes a regex in which each dot matches any one character, so "adStr"
            // together with its surrounding quotes becomes an empty string literal: {"a":"adStr"}
            // turns into {"a":""}.
            String processedData = data.replaceAll(".adStr.", "\"\"");
            try
            {
                JSONArray jsonData = new JSONArray(processedData);
                setmJsonData(jsonData);
                MergerTask mergerTask = new MergerTask();
                mergerTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                if (getmJsonData() == null)
                {
                    setmJsonData(new JSONArray());
                }
                MergerTask mergerTask = new MergerTask();
                mergerTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
            }
        }
    }

    /**
     * On null data the method only logs; the listener is neither stored nor called.
     */
    public void processFavResponse(String data, MergerManager.MergeListener mergeListener)
    {
        if (data == null)
        {
            Log.e(TAG, "No favourites article cached");
        }
        else
        {
            mMergeListener = mergeListener;
            processFavResponse(data);
        }
    }

    public void onDestroy()
    {
        // The next getInstance builds a fresh instance bound to the new activity. Tasks already
        // started are not cancelled here.
        sFavoriteHtmlJsonManager = null;
    }

    public JSONArray getmJsonData()
    {
        return mJsonData;
    }

    private final String TAG = FavoriteHtmlJsonManager.class.getSimpleName();

    public void setmJsonData(JSONArray mJsonData)
    {
        this.mJsonData = mJsonData;

    }
    
    /**
     * Writes only when FileManager.getSDcardInfo() returns 2 and the enableCaching setting equals
     * "true" in any case; otherwise it silently does nothing.
     */
    public void storeFavourites(String filename, String data ) 
	{
		if (mActivity == null || mActivity.get() == null) {
			return;
		} 
		
		UserSettings settings = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
		
		if (FileManager.getSDcardInfo() == 2 && settings != null) {
			if (settings.enableCaching.equalsIgnoreCase("true")) {
				FileManager.cacheFavouritesFile(filename, data, mActivity.get());
			}
		}
	}
    
    /**
     * Returns the raw cached text, or null. If the file is missing and the device is offline, it
     * shows a dialog that cannot be cancelled; if the file is missing but the device is online,
     * mJsonData is left untouched. A file holding invalid JSON yields an empty array.
     */
    public String restoreFromCache() {
    	
    	if (mActivity == null || mActivity.get() == null) {
    		return null;
    	} 
    	String favData = FileManager.getFavouritesFile(mActivity.get());
    	if ( favData == null ) {
    		if (!Utility.isNetworkAvailable(mActivity.get())) {
    			// network not available, no favorite cache  so show alert
    			Localization localization = LocalizationFactory.getInstance(mActivity.get());
				AlertDialog alertDialog = new AlertDialog.Builder(mActivity.get())
				.setTitle(localization.getString(R.string.information))
				.setMessage(localization.getString(R.string.no_internet_connection_on_favorite_cache_msg))
				.setPositiveButton(localization.getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Pressing OK also resets the activity's static sConsumeEvent flag.
						GarlalixCruzActivity.sConsumeEvent = false;
					}
				}).setCancelable(false).create();
				
				alertDialog.show();
    		}
    	} else {
    		try {
    			setmJsonData(new JSONArray(favData));
    		} catch (Exception ex) {
    			setmJsonData(new JSONArray());
    			ex.printStackTrace();
    		}
    	}
    	return favData;
    	
    }
    
    /**
     * Looks for a file named by the MD5 hex of the JSON URL in the favourites directory. If it is
     * found, this check also loads mJsonData as a side effect.
     */
    public boolean isFavoriteCacheExists() {
    	
    	if (mIsFavoriteCacheExits) {
    		return mIsFavoriteCacheExits;
    	}
    	// Builds the same URL as ConstructFavoriteReqUrl but leaves mUrl unchanged.
    	String url = ConfigurationManager.getBaseAppUrl(mActivity.get()) + mActivity.get().getString(R.string.favourite_json_url, UrlManager.getInstance(mActivity.get()).getNetId(), GarlalixCruzActivity.uniqueId);
		String md5FileName = AQUtility.getMD5Hex(url);
		File file = new File(FileManager.getFavouritesDirectory(mActivity.get()).getPath() + File.separator + md5FileName);
		if (file.exists()) {
			mIsFavoriteCacheExits = true;
			try {
				mJsonData = new JSONArray(FileManager.getFavouritesFile(mActivity.get()));
			} catch (JSONException ex) {
				ex.printStackTrace();
				mJsonData = new JSONArray();
			}
			return mIsFavoriteCacheExits;
		} else {
			mIsFavoriteCacheExits = false;
			return mIsFavoriteCacheExits;
		}
    }
    
    /**
     * Merges in doInBackground, then reports through whichever mMergeListener is set when the task
     * finishes, so a listener must have been assigned before the task runs.
     */
    class MergerTask extends AsyncTask<Void , Void, Void>  {

		@Override
		protected Void doInBackground(Void... params) {
			TemplateManager templateManager = TemplateManager.getInstance(mActivity.get());
			String jsonData = null;
			Template favoriteTemplate = templateManager.getFavoriteTempalte();
			if (getmJsonData() != null) {
				jsonData = getmJsonData().toString();
				// If the favourites are null, the merge is skipped and mMergeData keeps its
				// earlier value.
				mMergeData = templateManager.getMergedData(favoriteTemplate, jsonData);
			}
			WebviewDto webviewDto = new WebviewDto();
			// Only this path adds analytics; refreshFavorites builds its dto without them.
			addAnalyticsParamsForFavoritesPage(webviewDto, favoriteTemplate.name);
			webviewDto.mergedTemplateData = mMergeData;
			webviewDto.jsonData = jsonData;
			// jsonData may be null, but jsonArray is never null because it falls back to an empty
			// array.
			webviewDto.jsonArray = getmJsonData() != null ? getmJsonData() : new JSONArray();
			webviewDto.url = mFavoriteUrl;
			webviewDto.templateName = favoriteTemplate.name;
		    webviewDto.templateType = favoriteTemplate.type;
			mWebviewDtos.add(webviewDto);
			return null;
		}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		mMergeListener.onMergeFinished(5, mWebviewDtos);
    	}
    	
    }
    
    /**
     * Writes mJsonData to the file named by the MD5 of mUrl, run on
     * BaseApplication.MAIN_THREAD_EXECUTOR.
     */
    public void saveFavJsondata() {    	
    	new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				String md5FileName = AQUtility.getMD5Hex(mUrl);
				File dFile = FileManager.getFavouritesDirectory(mActivity.get());
				FileManager.saveJsonArrayToFile(dFile, md5FileName, mJsonData);
				return null;
			}
    	}.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
    	
    }
    /**
     * Reloads from cache on the calling thread, where the offline dialog may appear. It then runs
     * the same merge as MergerTask without analytics and reports to fetchListener with the code 5.
     */
    public void refreshFavorites(final MergerManager.FetchListener fetchListener) {
    	restoreFromCache();
    	new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				mWebviewDtos.clear();
				// A fallback for when constructFavoritesTemplate has never set the page URL.
				if (TextUtils.isEmpty(mFavoriteUrl)) {
		    		mFavoriteUrl = ConfigurationManager.getBaseAppUrl(mActivity.get()) + mActivity.get().getString(R.string.favourite_template_url, mUrlManager.getNetId());
		    	}
				TemplateManager templateManager = TemplateManager.getInstance(mActivity.get());
				Template favoriteTemplate = templateManager.getFavoriteTempalte();
				String jsonData = null;
				if (getmJsonData() != null) {
					jsonData = getmJsonData().toString();
					mMergeData = templateManager.getMergedData(favoriteTemplate, jsonData);
				}
				WebviewDto webviewDto = new WebviewDto();
				webviewDto.templateName = favoriteTemplate.name;
			    webviewDto.templateType = favoriteTemplate.type;
				webviewDto.jsonData = jsonData;
				webviewDto.jsonArray = getmJsonData() != null ? getmJsonData() : new JSONArray();
				webviewDto.url = mFavoriteUrl;
				webviewDto.mergedTemplateData = mMergeData;
				mWebviewDtos.add(webviewDto);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				fetchListener.onFetch(5, mWebviewDtos);
			}
    	}.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
    }
    
    /**
     * Scans the array in order and compares item_id case-insensitively: with [{"item_id":"A1"}],
     * the input "a1" returns true. Any exception, such as a null array or an entry without
     * item_id, is printed and ends the scan with false.
     */
    public boolean isFavoriteExists(String itemId) {
    	boolean isExist = false;
    	String item_id;
    	JSONArray jsonarray = mJsonData;
    	int size = 0;
		try {
			size = jsonarray.length();
			for (int iterator = 0; iterator < size; iterator++) {
				JSONObject jsonObject = jsonarray.getJSONObject(iterator);
				item_id = jsonObject.getString("item_id");
				if (itemId.equalsIgnoreCase(item_id)) {
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	return isExist;
    }
}
