/*
 * Keeps a user's favourite tags as a JSON object that maps each tag name to an array of item id
 * strings. The object is stored in one file in the favourites directory, named by the MD5 hex of a
 * per-network URL. Each Bundle handler reads that file, may change the map, stores it through
 * setmJsonData and saveFavJsondata, and answers the page by running a script that calls a callback
 * on oTmpl in the given WebView; most handlers also report an analytics book event. Tag item ids
 * can be resolved to full favourite objects held by FavoriteHtmlJsonManager, or sent out in a
 * search request. backup and restore move the file out of the favourites directory and back.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.androidquery.util.AQUtility;
import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Handlers start from the stored file, not from mJsonData; mJsonData only carries the map that is
 * written next.
 */
public class FavTaggedJsonManager extends BaseManager{
	private final String TAG = "FavTaggedJsonManager ";
	/**
	 * Weak so the singleton does not keep an Activity alive; get() returns null once it is
	 * collected, and the methods that use it dereference the result without a check.
	 */
	private WeakReference<Activity> mActivity;
	/**
	 * Latest tag map handed to saveFavJsondata; the background writer reads this field when it
	 * runs, not when it is queued.
	 */
	private JSONObject mJsonData = new JSONObject();
	public static final String       ITEMS	                 = "items";
	private final UrlManager mUrlManager;
	public static final String BOOK_ADD_OPERATION = "add";
	public static final String BOOK_DELETE_OPERATION ="delete";
	public static final String BOOK_ITEM_REMOVE_OPERATION = "remove";

	private static FavTaggedJsonManager mInstance;
	/**
	 * Favourite item objects picked for one tag, set by setFavoriteTagDataForItemIds and
	 * updateFavJsonData.
	 */
	private JSONArray mJsonDataFavoriteTag= new JSONArray();;
	/**
	 * Fixed at construction; its MD5 hex is the file name used by getFileData, saveFavJsondata,
	 * backup and restore.
	 */
	private final String             mUrl;
	
	private FavTaggedJsonManager(Activity activity){
		mActivity = new WeakReference<Activity>(activity);
		mUrlManager= UrlManager.getInstance(mActivity.get());
		// The string resource is formatted with "tagged/" plus the net id and with the unique id,
		// then appended to the base app URL.
		mUrl = ConfigurationManager.getBaseAppUrl(mActivity.get()) + mActivity.get().getString(R.string.favourite_json_url, "tagged/"+mUrlManager.getNetId(),GarlalixCruzActivity.uniqueId);
		// Runs restore before any read, so a file moved out by backup is back in the favourites
		// directory first.
		restore();
	}
	
	/**
	 * The Activity is used only on first creation; later calls return the existing instance, still
	 * bound to that first Activity, until destroy clears it.
	 */
	public static FavTaggedJsonManager getInstance(Activity activity){
		if(mInstance ==null){
			mInstance = new FavTaggedJsonManager(activity);
		}
		return mInstance;
	}

	/**
	 * The next getInstance then builds a new instance, which recomputes mUrl and runs restore
	 * again.
	 */
	public static void destroy() {
		mInstance = null;
	}
	
	/**
	 * Writes mJsonData off the caller's thread; because the field is read inside doInBackground, a
	 * later setmJsonData made before the task runs means the newer map is written.
	 */
	public void saveFavJsondata() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... paramArrayOfParams) {
				String fileName = AQUtility.getMD5Hex(mUrl);
				File file = FileManager.getFavouritesDirectory(mActivity.get());
				FileManager.saveJsonFile(file, fileName, mJsonData);
				Log.d(TAG ," dir : "+file.getAbsolutePath()+" file:"+fileName);
				return null;
			}

		}.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
	}
	
	public JSONObject getmJsonData() {
		return mJsonData;
	}

	public void setmJsonData(JSONObject mJsonData) {
		this.mJsonData = mJsonData;
	}
	
	/**
	 * Reads the stored file on every call and returns what FileManager.getFileFromCache gives;
	 * callers treat null as no saved tags.
	 */
	public String getFileData(){
		String fileName = AQUtility.getMD5Hex(mUrl);
		File file = new File(FileManager.getFavouritesDirectory(mActivity.get()),fileName);
		String data = FileManager.getFileFromCache(file);
		return data;
		
	}
	/**
	 * 
	 * @param bundle 
	 * 
	 * 
	 * Bundle needs to have
	 *  WebView object for its key "webview_type"
	 * 
	 *  and passed the items in map against key  FAV_TAG_MAP
	 * 
	 * */

	@SuppressWarnings("unchecked")
	public void addFavorite(Bundle bundle){
		// A missing map, item_id or tag throws here or at the splits below, before the try, so no
		// false callback is sent.
		Map<String, String> map = (Map<String,String>) bundle.getSerializable("FAV_TAG_MAP");
		String id			= map.get("item_id");
		String callbackfun 	= map.get("callback");
		String tag 			= map.get("tag");
		WebView webview 	= (WebView)bundle.getSerializable("webview_type");
		
		// Both values are comma separated; every id is added to every tag.
		String[] tags = tag.split(",");
		String[] ids 	= id.split(",");
		
		try{
			JSONObject favoriteData = new JSONObject();
			String currentFavData = getFileData();
			Log.d(TAG, "Add Favorite to tag, existing file data  : "+currentFavData);
			if(currentFavData!=null){
				favoriteData =new JSONObject(currentFavData);
			}
			
			/*if the first tag exists, an update event is reported,
			otherwise an add event */
			if(favoriteData.has(tags[0]))
			{
				//Updated to existing tags
				reportBookEvent(BOOK_ADD_OPERATION,"GarlalixBookUpdate", tag,id );
			}
			else{
				// Add events carry no operation entry, because the three-argument overload passes
				// null for it.
				reportBookEvent("GarlalixBookAdd", tag,id);
			}
				
			// Ids are appended without checking for duplicates; e.g. tag "a,b" and item_id "1,2"
			// on {"a":["1"]} give {"a":["1","1","2"],"b":["1","2"]}.
			for(int index =0;index< tags.length;index++){
				JSONArray oldJsonArray = null ;
				if(favoriteData.has(tags[index])){
					oldJsonArray= favoriteData.getJSONArray(tags[index]);
				}
				if(oldJsonArray!=null){
					for (int index1 =0;index1 < ids.length;index1++){
						oldJsonArray.put(ids[index1]);
					}
				}else{
					JSONArray newJsonArray = new JSONArray();
					for (int index1 =0; index1 < ids.length; index1++){
						newJsonArray.put(ids[index1]);
					}
					favoriteData.put(tags[index], newJsonArray);
				}		
			}
			Log.d(TAG, "Add Favorite to tag," + "saving data to file : "+ favoriteData.toString());
			// The map is set and the write only queued, so the callback below may run before the
			// file holds the new map.
			setmJsonData(favoriteData);
			saveFavJsondata();
			// With the extra parentheses the script becomes oTmpl["cb"](({"result":"true"})) for a
			// callback named cb; the failure path below builds oTmpl["cb"]({"result":"false"}).
			String status = "({\"result\":\"true\"})";
			String jsResponse = callbackExpression(callbackfun) + "(" + status + ")";
			Utility.executejavaScript(jsResponse,webview,mActivity.get());
			
		}catch(Exception e){
			String status = "({\"result\":\"false\"})";
			String jsResponse = callbackExpression(callbackfun) + status ;
			Utility.executejavaScript(jsResponse,webview,mActivity.get());
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param bundle 
	 * 
	 * 
	 * Bundle needs to have
	 *  WebView object for its key "webview_type"
	 * 
	 * */
	
	@SuppressWarnings("unchecked")
	public void getTagsList(Bundle bundle) {
		try {
			Map<String, String> map = (Map<String,String>) bundle.getSerializable("FAV_TAG_MAP");
			String callbackfun 	= map.get("callback");
			WebView webview 	= (WebView)bundle.getSerializable("webview_type");
			// With no file the map stays empty and the callback receives {}.
			String fileData = getFileData();
			HashMap<String, JSONArray>data = new HashMap<String, JSONArray>();
			if(fileData!=null)
			{
				
				JSONObject oTagData = new JSONObject(fileData);
				JSONArray names = oTagData.names();
				if(names!=null){
					for (int i = 0; i < names.length(); i++) {
						JSONArray jsontmp = oTagData.getJSONArray(names
								.getString(i));
						if(jsontmp==null){
							jsontmp = new JSONArray();
						}
						// Each tag maps to its whole id array, e.g. {"a":["1","2"]} is passed as
						// oTmpl["cb"]({"a":["1","2"]}).
						data.put(names.getString(i), jsontmp);
					}
				}
				
			}else{
				Log.d(TAG,"no tags found");
			}
			
			String jsResponse = callbackExpression(callbackfun) + "("
					+ new JSONObject(data) + ")";
			Log.d(TAG, "list of tags : " + jsResponse);
			Utility.executejavaScript(jsResponse,webview,mActivity.get());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param bundle 
	 * 
	 * 
	 * Bundle needs to have
	 *  WebView object for its key "webview_type"
	 * 
	 * and item id passed in the map against key  FAV_TAG_MAP
	 * 
	 * */
	@SuppressWarnings("unchecked")
	public String	getTagsForItem(Bundle bundle){
		// Returns the raw file text, null when no file exists, or "" when anything throws.
		String fileData="";
		try {
			Map<String, String> map = (Map<String,String>) bundle.getSerializable("FAV_TAG_MAP");
			String callbackfun 	= map.get("callback");
			WebView webview 	= (WebView)bundle.getSerializable("webview_type");
			String id		= map.get("item_id");
			Log.d("123456", "requested tags for item id: "+id);
			HashMap<String, JSONArray>data = new HashMap<String, JSONArray>();
			 fileData = getFileData();
			if(fileData!=null){
				// Every requested id gets an entry even if no tag holds it; with
				// {"a":["1","2"],"b":["2"]} and item_id "2,3" the callback gets
				// {"2":["a","b"],"3":[]}.
				String [] articleIds = id.split(",");
				JSONObject oTagData = new JSONObject(fileData);
				JSONArray names = oTagData.names();
				if(names!=null){
					for(int index3=0;index3< articleIds.length;index3++){
						ArrayList<String> tags = new ArrayList<String>();
						for (int i = 0; i < names.length(); i++) {
							JSONArray jsontmp = oTagData.getJSONArray(names.getString(i));

							for (int index2 = 0; index2 < jsontmp.length(); index2++) {
								// A tag that lists the same id twice is added twice for that id.
								if ((jsontmp.getString(index2))
										.equals(articleIds[index3])) {
									tags.add(names.getString(i));
								}
							}
						}
						data.put(articleIds[index3], new JSONArray(tags));
					
					}
				}
				
			}
			String jsResponse = callbackExpression(callbackfun) + "("
					+ new JSONObject(data) + ")";
			Log.d( TAG,  " get fav tags for an Article : "+jsResponse);
			Utility.executejavaScript(jsResponse,webview,mActivity.get());
		} catch (Exception e) {
			e.printStackTrace();
			fileData = "";
		}
		return fileData;
	}
	
	/**
	 * 
	 * @param bundle 
	 * 
	 * 
	 * Bundle needs to have
	 *  WebView object for its key "webview_type"
	 * 
	 * and tag to be deleted passed in the map against key  FAV_TAG_MAP
	 * 
	 * */
	@SuppressWarnings("unchecked")
	public void handleDeleteFavTag(Bundle bundle){
		// A missing map throws before the try; a missing tag throws inside it and answers false.
		Map<String, String> map = (Map<String,String>) bundle.getSerializable("FAV_TAG_MAP");
		String callbackfun 	= map.get("callback");
		String tag			= map.get("tag");
		WebView webview 	= (WebView)bundle.getSerializable("webview_type");
		try{
			String currentFavData = getFileData();
			// When no file exists nothing is removed and no callback runs.
			if(currentFavData!=null){
				String[] tags = tag.split(",");
				JSONObject oDelTagData = new JSONObject(currentFavData);
				for(int index=0;index<tags.length;index++){
					oDelTagData.remove(tags[index]);
					Log.d(TAG, "deleted favorite tag : "+ tags[index]);
				}
				setmJsonData(oDelTagData);
				saveFavJsondata();
				String status = "({\"result\":\"true\"})";
				// No outer parentheses here, so the call is oTmpl["cb"]({"result":"true"}).
				String jsResponse = callbackExpression(callbackfun)  + status;
				Utility.executejavaScript(jsResponse, webview,mActivity.get());
				// Reported after the callback, with the raw comma-separated tag string and no item
				// ids.
				reportBookEvent("GarlalixBookDelete", tag, null);
			}
		}catch(Exception e){
			String status = "({\"result\":\"false\"})";
			String jsResponse = callbackExpression(callbackfun)  + status;
			Utility.executejavaScript(jsResponse, webview,mActivity.get());
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param bundle 
	 * 
	 * 
	 * Bundle needs to have
	 *  WebView object for its key "webview_type"
	 * 
	 *  old tag name and new tag names passed in the map against key  FAV_TAG_MAP
	 * 
	 * */
	@SuppressWarnings("unchecked")
	public void handleRenameFavTag(Bundle bundle){
		Map<String, String> map = (Map<String,String>) bundle.getSerializable("FAV_TAG_MAP");
		String callbackfun 	= map.get("callback");
		String oldtag		= map.get("tag");
		String newName		= map.get("name");
		WebView webview 	= (WebView)bundle.getSerializable("webview_type");
		try{
			
			// Renaming a tag to itself skips all file work but still answers true and reports a
			// rename.
			if(!oldtag.equals(newName)){
				String currentFavData = getFileData();
				if(currentFavData!=null){
					JSONObject oRenameData = new JSONObject(currentFavData);
					// Throws when oldtag is absent, which lands in the catch and answers false.
					JSONArray favItems	   = oRenameData.getJSONArray(oldtag);
					// Renaming onto an existing tag merges: the old ids are appended without
					// removing duplicates, e.g. a:["1"] into b:["1","2"] leaves b:["1","2","1"].
					if(oRenameData.has(newName)){
						JSONArray existingItems = oRenameData.getJSONArray(newName);
						for(int i=0;i<favItems.length();i++){
							existingItems.put(favItems.get(i));
						}
					}else{
						oRenameData.put(newName, favItems);
					}
					// Runs after the put; it cannot drop the new key because the branch above
					// requires oldtag to differ from newName.
					oRenameData.remove(oldtag);
					setmJsonData(oRenameData);
					saveFavJsondata();
				}
			}
			String status = "({\"result\":\"true\"})";
			String jsResponse = callbackExpression(callbackfun) + "("+ status + ")";
			Utility.executejavaScript( jsResponse, webview,mActivity.get());
			reportBookEvent("GarlalixBookRename", oldtag, null);
		}catch(Exception e){
			String status = "({\"result\":\"false\"})";
			String jsResponse = callbackExpression(callbackfun) + "("+ status + ")";
			Utility.executejavaScript( jsResponse , webview,mActivity.get());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the analytics map: the book name is always put, even when null, while item ids and
	 * operation are added only when non-null.
	 */
	private void reportBookEvent(String operation,String event,String tag,String id ){
		Map<String, String> map = new HashMap<String,String>();
		map.put("GarlalixEventBookName",tag);
		if(id!=null){
			map.put("GarlalixEventItemIds",id);
		}
		if(operation!=null){
			map.put("GarlalixEventOperation", operation);
		}
		AnalyticsFactory.getAnalyticsInstance().reportBookEvent(event,map);
	}
	
	private void reportBookEvent(String event,String tag,String id ){
		reportBookEvent(null,event,tag,id);
	}

	/**
	 * JSONObject.quote turns the name into a quoted JavaScript string, so the script indexes oTmpl
	 * by that key, e.g. cb becomes oTmpl["cb"].
	 */
	private String callbackExpression(String callbackfun){
		return "oTmpl[" + JSONObject.quote(callbackfun) + "]";
	}
	/**
	 * 
	 * @param bundle 
	 * 
	 * 
	 * Bundle needs to have
	 *  WebView object for its key "webview_type"
	 * 
	 *  tag names passed in the map against key  FAV_TAG_MAP to retrieve favorites items 
	 *      for the given tag
	 * 
	 * */
	@SuppressWarnings("unchecked")
	public void handlegetFavItemsForTag(Bundle bundle){
		Map<String, String> map = (Map<String,String>) bundle.getSerializable("FAV_TAG_MAP");
		String callbackfun 	= map.get("callback");
		String tag			= map.get("tag");
		WebView webview 	= (WebView)bundle.getSerializable("webview_type");
		ArrayList<JSONObject> newList = null; 
		String [] tags = tag.split(",");
		FavoriteHtmlJsonManager favoriteHtmlJsonManager 
							= FavoriteHtmlJsonManager.getInstance(mActivity.get());
		// Full favourite objects, each read below by its item_id field.
		JSONArray favData  	= favoriteHtmlJsonManager.getmJsonData();
		try{
			String currentFavData = getFileData();
			// No callback runs when the tag file or the favourites list is missing, and exceptions
			// below are only printed.
			if(currentFavData!=null && favData!=null){
				JSONObject oRenameData 
							= new JSONObject(currentFavData);
				ArrayList<ArrayList <JSONObject>> mList 
							= new ArrayList<ArrayList<JSONObject>>(); 
				for(int j=0;j<tags.length;j++){
					if(oRenameData.has(tags[j])){
						JSONArray newidsJarray	   = oRenameData.getJSONArray(tags[j]);

						if(newidsJarray!=null){
							// One list collects matches for all requested tags, so the result is
							// their concatenation in tag order; an item under both tags "a,b"
							// appears twice.
							if(newList==null){
								newList = new ArrayList<JSONObject>();
							}
							for(int k=0;k<newidsJarray.length();k++){
								String id = newidsJarray.getString(k);
								for (int i=0;i< favData.length();i++){
									JSONObject tmpObj = favData.getJSONObject(i);
									String id1 = tmpObj.getString("item_id");
									// Matching ignores case here, unlike the other id comparisons
									// in this class.
									if(id.equalsIgnoreCase(id1)){
										newList.add(tmpObj);
									}
								}
							}
							mList.add(newList);
						}
					}
				}
				String status = new JSONArray(newList).toString();
				String jsResponse = callbackExpression(callbackfun) + "("+ status + ")" ;
				Log.d(TAG,"get favorite articles for the tag : "+jsResponse);
				Utility.executejavaScript(jsResponse, webview,mActivity.get());
			}
		}catch(Exception e){


			e.printStackTrace();
		}

	}
	
	/**
	 * 
	 * @param bundle 
	 * 
	 * 
	 * Bundle needs to have
	 *  WebView object for its key "webview_type"
	 * 
	 *  item id of  fav item which is to be removed from the given
	 * tag passed in the map against key  FAV_TAG_MAP
	 * 
	 * */
	@SuppressWarnings("unchecked")
	public void handleRemoveFavItemFromTag(Bundle bundle){
		Map<String, String> map = (Map<String,String>) bundle.getSerializable("FAV_TAG_MAP");
		String callbackfun 	= map.get("callback");
		String newId		= map.get("item_id");
		String tags = map.get("tag");
		WebView webview 	= (WebView)bundle.getSerializable("webview_type");
		// item_id is required; a missing map or id throws before the try with no callback.
		String [] oldidsarr = newId.split(",");
		try{
			String currentFavData = getFileData();
			if(currentFavData!=null){
				JSONObject oRenameData = new JSONObject(currentFavData);
				
				String [] allTags; 
				
				// With no tag given, the ids are removed from every tag in the map.
				if(tags==null){
					//Remove Id from All tags;
					JSONArray alltagsJsonArray =  oRenameData.names();
					allTags = new String[alltagsJsonArray.length()];
					for(int i=0;i<alltagsJsonArray.length();i++){
						allTags[i] = alltagsJsonArray.getString(i);
					}
				}else{
					allTags= tags.split(",");
				}
				
				for(int j=0;j<allTags.length;j++){
					if(oRenameData.has(allTags[j])){
						JSONArray oldIds	   		   = oRenameData.getJSONArray(allTags[j]);
						if(oldIds!=null){
							for(int index=0;index<oldidsarr.length;index++){
								
								for(int index1=0;index1< oldIds.length();index1++){
									if(oldIds.getString(index1).equals(oldidsarr[index])){
										// Every occurrence is removed, e.g. ["1","2","1"] minus
										// "1" leaves ["2"]; a tag left empty stays in the map.
										oldIds.remove(index1);
										// the next entry has shifted into this index
										index1--;
									}
								}
							}
						}
					}
				}
				setmJsonData(oRenameData);
				saveFavJsondata();
				String status = "({\"result\":\"true\"})";
				String jsResponse = callbackExpression(callbackfun) + status;
				Utility.executejavaScript(jsResponse, webview,mActivity.get());
				
				// tags is null when all tags were searched, so the event's book name is then null.
				reportBookEvent(BOOK_ITEM_REMOVE_OPERATION, "GarlalixBookUpdate", tags, newId);
			}
		}catch(Exception e){
			e.printStackTrace();
			String status = "({\"result\":\"false\"})";
			String jsResponse = callbackExpression(callbackfun) + status;
			Utility.executejavaScript(jsResponse, webview,mActivity.get());
		}
	}
	
	/**
	 * Returns the id array stored under exactly this tag name, or null when there is no file, no
	 * such tag, or a JSON error.
	 */
	public JSONArray getItemIdsForTag(String tag){
		JSONArray ids=null;
		try{
			String currentFavData = getFileData();
			HashMap<String, JSONArray>data = new HashMap<String, JSONArray>();
			if(currentFavData!=null){
				JSONObject oTagData = new JSONObject(currentFavData);
				for(int i=0;oTagData.names()!=null && i<oTagData.names().length();i++){
					if(oTagData.names().get(i).equals(tag)){
						ids = oTagData.getJSONArray(tag);
						return ids;
					}
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return ids;
	}
	
	/**
	 * Filters the favourites list to objects whose item_id equals one of ids, keeping favourites
	 * order, once per equal id; null ids store an empty array, and a JSON error stores what
	 * matched so far.
	 */
	public void setFavoriteTagDataForItemIds(JSONArray ids){
		FavoriteHtmlJsonManager manager = FavoriteHtmlJsonManager.getInstance(mActivity.get());
		JSONArray favsData = manager.getmJsonData();
		JSONArray newJsonArray = new JSONArray();;
		if(ids!=null){
		try{
		for(int i=0;i<favsData.length();i++){
			JSONObject jObj = favsData.getJSONObject(i);
			for(int j=0;j<ids.length();j++){
				if(jObj.get("item_id").equals(ids.get(j))){
					newJsonArray.put(jObj);
				}
			}
		}
		}catch(JSONException e){
			e.printStackTrace();
		}
		}
		setData(newJsonArray);
	}
	
	public JSONArray getData() {
		return mJsonDataFavoriteTag;
	}
	public void setData(JSONArray mJsonData) {
		this.mJsonDataFavoriteTag = mJsonData;
	}
	
	/**
	 * The url argument is parsed as a JSON array of item ids, not as a URL; e.g. ["1","2"] becomes
	 * {"query":{"terms":{"item_id":["1","2"]}}}. If it does not parse, the request is still sent
	 * with {} as its data.
	 */
	public void downloadFavTagItems(String url,final HttpTask.HttpCallback callback ){
				
         JSONObject jObject1 = new JSONObject();
         JSONObject jObject2,jObject3 = null;
         
                 try {                	        
                         JSONArray ids = new JSONArray(url);
                         jObject2 = new JSONObject();
                         jObject3 = new JSONObject();
                         jObject2.put("item_id", new JSONArray(url));
                         jObject3.put("terms", jObject2);
                         jObject1.put("query",jObject3);
                        
                 } catch (JSONException e1) {
                         e1.printStackTrace();
                 }
         
         HttpTask.HttpRequest request = new HttpTask.HttpRequest();
         request.method = 1;
         try{
                 request.url = mActivity.get().getString(R.string.elastic_search_url,GarlalixCruzActivity.mNetID);
                 List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
                 // The JSON is URL-encoded here, and the form entity encodes the pair again when
                 // building the body.
                 nvps.add(new BasicNameValuePair("data", URLEncoder.encode(jObject1.toString(), "UTF-8")));
                 request.entity = new UrlEncodedFormEntity(nvps);
         }catch (UnsupportedEncodingException e){
                 e.printStackTrace();
         }

         
         HttpTask httpTask = new HttpTask(-1,callback,Utility.getUserAgent(mActivity.get()),null,mActivity.get(),false);
         httpTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, request);
         // Recorded in mAsyncTasks, which BaseManager declares.
         mAsyncTasks.add(httpTask);
	}
	/**
	 * Stamps each object in place with the book name under the book_name_key resource key and
	 * stores the same array as the tag data; on a JSON error part way, earlier objects stay
	 * stamped and setData is skipped.
	 */
	public JSONArray updateFavJsonData(String bookname, JSONArray jsonArray){
		try{
		for (int i = 0; i < jsonArray.length(); i++) {
			jsonArray.getJSONObject(i).put(mActivity.get().getString((R.string.book_name_key)), bookname);
		}
		setData(jsonArray);
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return jsonArray;
	}
	/**
	 * Moves the tag file from the favourites directory into the parent of the base directory,
	 * keeping its hashed name.
	 */
	public void backup(){
		File tmpFile = new File(FileManager.getBaseDirectory(mActivity.get()).getParent(),AQUtility.getMD5Hex(mUrl));
		File inputFile =FileManager.getFavouritesDirectory(mActivity.get());
		File inputFile1 = new File(inputFile,AQUtility.getMD5Hex(mUrl));
		inputFile1.renameTo(tmpFile);
	}
	
	/**
	 * Moves a file left there by backup back into the favourites directory; when none exists
	 * nothing changes.
	 */
	public void restore(){
		File inputFile = new File(FileManager.getBaseDirectory(mActivity.get()).getParent(),AQUtility.getMD5Hex(mUrl));
		if(inputFile.exists()){
			File file = FileManager.getFavouritesDirectory(mActivity.get());
			File outputFile = new File(file,AQUtility.getMD5Hex(mUrl));
			inputFile.renameTo(outputFile);
		}
	}

}
