/*
 * Finds downloadable media links inside JSON content, maps each one to a local file path under the
 * splash directory, and opens downloaded resources in a suitable viewer. The extractImageUrls
 * methods read a map of keys from user settings and, depending on each property's type, pass plain
 * strings, arrays or nested objects down to getUrlsFromRichText. That method scans the text for
 * http(s) URLs and keeps only those whose path ends in an allowed media type. Local file names
 * come from getFileNameFromUrl, so the same URL always maps to the same file. The remaining
 * helpers test download restrictions and mime support, build Temp folder paths, parse query
 * parameters, and dispatch openDocument by viewer kind.
 */
package com.garlalix.defaultapp.DocumentDownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.androidquery.util.AQUtility;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.DocumentResourceItem;
import com.garlalix.defaultapp.dto.Property;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.AlbumsActivity;
import com.garlalix.defaultapp.ui.VideoActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.io.FilenameUtils;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class DocumentDownloadUtils {

	/**
	 * These values are compared against Property.type to choose how the value under each key is
	 * searched for links.
	 */
	private static final String KEY_RICH_TEXT = "richText";
	private static final String KEY_JSON_OBJECT = "object";
	private static final String KEY_JSON_ARRAY = "array";
	private static final String KEY_URL = "url";
	public static final String TAG = DocumentDownloadUtils.class.getSimpleName();
	public static final String BROWSER = "browser";
	public static final String DOCUMENT = "document";
	public static final String PHOTO = "photo";
	public static final String VIDEO = "video";
	public static final String AUDIO = "audio";

	/**
	 * Returns a map from the encoded URL to its local splash path. Because every branch merges its
	 * results with putAll, a URL found under several keys is stored only once. A property whose
	 * type matches none of the four constants adds nothing.
	 */
	public static HashMap<String, String> extractImageUrls(Activity activity,
			JSONObject jsonObject, HashMap<String, Property> keysToDownload) {

		UserSettings userSettings = UserSettingManager.getInstance(activity).getUserSettings();
		HashMap<String, Set<String>> allowedMimeTypes = userSettings.documentDownloadRestrictions.allowedMimeTypes;
		ArrayList<String> allowedMediaTypeList = getAllowedMediaTypeList(allowedMimeTypes);

		HashMap<String, String> links = new HashMap<String, String>();
		Set<Entry<String, Property>> propListToBeDownloaded = keysToDownload.entrySet();
		Iterator<Entry<String, Property>> propListToBeDownloadedIt = propListToBeDownloaded.iterator();
		while (propListToBeDownloadedIt.hasNext()) {

			Entry<String, Property> property = propListToBeDownloadedIt.next();
			String key = property.getKey();
			Property propValue = property.getValue();
			Set<String> keys = propValue.key;
			// A "url" property is scanned the same way as rich text, so a single link is still
			// checked against the allowed media types.
			if(propValue.type.equals(KEY_URL)){
				String link = jsonObject.optString(key);
				if(!TextUtils.isEmpty(link))
				links.putAll(getUrlsFromRichText(activity,link,keys,allowedMediaTypeList ));
			}else if(propValue.type.equals(KEY_JSON_ARRAY)){
				// optJSONArray yields null when the key is missing or not an array, and
				// getImageLinkFromJsonArray returns an empty map for null.
				JSONArray jsonArray = jsonObject.optJSONArray(key);
				links.putAll(getImageLinkFromJsonArray(activity,jsonArray,keys,allowedMediaTypeList));
			}else if(propValue.type.equals(KEY_RICH_TEXT)){
				String	richTextPercontent = jsonObject.optString(key);
				links.putAll(getUrlsFromRichText(activity,richTextPercontent,keys,allowedMediaTypeList ));
			}else if(propValue.type.equals(KEY_JSON_OBJECT)){
				// As with arrays, a missing or non-object value becomes null and contributes no
				// links.
				JSONObject docJsonObj = jsonObject.optJSONObject(key);
				links.putAll(extractImageUrlsFromJsonObject(activity,docJsonObj,keys,allowedMediaTypeList));
			}
		}
		return links;
	}

	/**
	 * Uses the document-level keysToDownload. extractCatLevelImageUrls below differs only in
	 * reading catKeysToDownload.
	 */
	public static HashMap<String, String> extractImageUrls(Activity activity,JSONObject jsonObject ) {

		UserSettings userSettings = UserSettingManager.getInstance(activity).getUserSettings();
		HashMap<String,Property> keysToDownload = userSettings.documentDownloadRestrictions.keysToDownload;
		HashMap<String, String> urlhashMap = extractImageUrls(activity,jsonObject, keysToDownload);
		return urlhashMap;

	}
	
	public static HashMap<String, String> extractCatLevelImageUrls(Activity activity,JSONObject jsonObject ) {

		UserSettings userSettings = UserSettingManager.getInstance(activity).getUserSettings();
		HashMap<String,Property> keysToDownload = userSettings.documentDownloadRestrictions.catKeysToDownload;
		HashMap<String, String> urlhashMap = extractImageUrls(activity,jsonObject, keysToDownload);
		return urlhashMap;

	}


	/**
	 * Only the map's keys are kept, and the mime type sets are discarded. An empty settings map
	 * yields an empty list, so no URL passes isAllowedMediaType.
	 */
	private static ArrayList<String> getAllowedMediaTypeList(
			HashMap<String, Set<String>> allowedMimeTypes) {

		ArrayList<String> mediaTypeList = new ArrayList<String>();
		Set<Entry<String, Set<String>>> mimeTypes = allowedMimeTypes.entrySet();
		Iterator<Entry<String, Set<String>>> mimeTypeIt = mimeTypes.iterator();
		while (mimeTypeIt.hasNext()) {
			Entry<String, Set<String>> mimeType = mimeTypeIt.next();
			String key = mimeType.getKey();
			mediaTypeList.add(key);
		}
		return mediaTypeList;
	}


	private static Map<? extends String, ? extends String> getUrlsFromRichText(Activity activity,
			String richTextPercontent, Set<String> keys, ArrayList<String> allowedMediaTypeList) {

		HashMap<String, String> links = new HashMap<String, String>();

		try{
			if(!TextUtils.isEmpty(richTextPercontent)){
				// Matches a scheme, a host of letters, digits, dots and hyphens, an optional port,
				// then any number of "/"-led segments. Spaces are part of the segment character
				// class, so a path with unencoded spaces stays in one match.
				String pattern = "https?://[A-Za-z0-9\\.\\-]+(:[0-9]+)?(/[A-Za-z0-9\\?\\&\\=;\\+!'\\(\\)\\*\\-\\._~%" +
						" ]*)*";
				Matcher matcher = Utility.performPaternMatch(richTextPercontent, pattern );
				while(matcher.find()){		
					String	image_url = matcher.group().replace("\"", "");
					String basePartUrl = image_url.split("\\?")[0].toLowerCase().trim();
					// Both the map key and the local path are derived from the encoded form, so
					// callers must look up entries using encoded URLs.
					image_url = Utility.getEncodedUrl(image_url);
					if (isAllowedMediaType(basePartUrl, allowedMediaTypeList)){
						links.put(image_url, getLocalPathInSplashData(activity, image_url));
						Log.d(TAG, ">>> Extract URL link :"+image_url);
					}
				}
			}}catch (Exception e) {
				e.printStackTrace();
			}

		return links;
	}

	/**
	 * This is a case-insensitive suffix test with no dot required. An entry "jpg" accepts both
	 * "/a.jpg" and "/ajpg", and the loop stops at the first suffix that matches.
	 */
	private static boolean isAllowedMediaType(String image_url,
			ArrayList<String> allowedMediaTypeList) {

		boolean allowedMediaType = false;

		for (int i = 0; i < allowedMediaTypeList.size(); i++) {
			String mediaType = allowedMediaTypeList.get(i).toLowerCase();
			image_url =image_url.toLowerCase();
			if(image_url.endsWith(mediaType)){
				allowedMediaType = true;
				break;
			}
		}
		return allowedMediaType;
	}


	/**
	 * If an element is not a JSON object, getJSONObject throws and the loop stops. Links from
	 * earlier elements are kept.
	 */
	private static Map<? extends String, ? extends String> getImageLinkFromJsonArray(Activity activity,JSONArray jsonArray, Set keys, ArrayList<String> allowedMediaTypeList) {

		HashMap<String, String> links = new HashMap<String, String>();

		if(jsonArray !=null){
			try{
				for(int i=0;i< jsonArray.length(); i++){
					JSONObject jsonObject= jsonArray.getJSONObject(i);
					links.putAll(extractImageUrlsFromJsonObject(activity,jsonObject,keys,allowedMediaTypeList));
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}}
		return links;
	}

	/**
	 * getString throws when a key is absent, which skips every key after it. Links already merged
	 * from earlier keys are returned.
	 */
	private static Map<? extends String, ? extends String> extractImageUrlsFromJsonObject(Activity activity,JSONObject docJsonObj, Set<String> keys, ArrayList<String> allowedMediaTypeList) {

		HashMap<String, String> links = new HashMap<String, String>();

		if(docJsonObj != null){
			try{
				Iterator<String> keysIt= keys.iterator();
				while (keysIt.hasNext()) {
					String docKey = keysIt.next();
					String link = docJsonObj.getString(docKey);
					links.putAll(getUrlsFromRichText(activity,link,keys,allowedMediaTypeList ));
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}}
		return links;

	}

	/**
	 * The tag is appended after the extension. For example, tag "thumb" gives
	 * "<md5>_pic.jpg_thumb". When FileManager reports no splash directory, the method returns an
	 * empty string instead of a path.
	 */
	public static String getLocalPathInSplashData(Context activity, String resourceUrl, String tag){

		String fileName=null;
		if(tag == null){
			fileName = getFileNameFromUrl(resourceUrl.split("\\?")[0]);
		}else {
			fileName = getFileNameFromUrl(resourceUrl.split("\\?")[0])+"_"+tag;
		}

		String filePath="";

		File splashDir  = FileManager.getSplashDirectory(activity);
		if (splashDir != null) {
			filePath = splashDir.getPath()	+ File.separator + fileName;
		} else {
			filePath = "";
		}
		return filePath;

	}
	public static String getLocalPathInSplashData(Context activity, String resourceUrl){

		String fileName = getFileNameFromUrl(resourceUrl.split("\\?")[0]);
		String filePath="";

		File splashDir  = FileManager.getSplashDirectory(activity);
		if (splashDir != null) {
			filePath = splashDir.getPath()	+ File.separator + fileName;
		} else {
			filePath = "";
		}
		return filePath;

	}

	private static String getFileNameFromUrl(String url) {
		url = url.toLowerCase().trim();
		return AQUtility.getMD5Hex(url)+"_"+FilenameUtils.getBaseName(url) +"."+MimeTypeMap.getFileExtensionFromUrl(url);
	}

	/**
	 * Returns the path for the given resource inside the splash data "Temp"
	 * folder, creating the folder if it does not exist.
	 */

	public static String getTempPathInSplashData(Context activity, String resourceUrl){
		String fileName = getFileNameFromUrl(resourceUrl.split("\\?")[0]);
		String filePath="";
		if(TextUtils.isEmpty(filePath)){
			// The Temp folder, along with any missing parents, is created on first use, so the
			// returned path points into an existing directory.
			File tempDirectory= new File(FileManager.getSplashDirectory(activity),"Temp");
			if(!tempDirectory.exists()){
				tempDirectory.mkdirs();
			}
			filePath = tempDirectory.getPath()	+ File.separator + fileName;
		}
		return filePath;
	}

	public static File getSplashTempFolder(Context activity){
		File tempDirectory= new File(FileManager.getSplashDirectory(activity),"Temp");
		if(!tempDirectory.exists()){
			tempDirectory.mkdirs();
		}
		return tempDirectory;
	}

	/**
	 * Returns null when the link is not a valid URL or has no query string. Callers must therefore
	 * check for null before reading parameters.
	 */
	public static Map getParams(String link) {
		Map<String, String> params = null;
		try {
			URL url;

			url = new URL(link);
			String query = url.getQuery();
			if(!TextUtils.isEmpty(query) ){
				params = Utility
						.parseUrlWithNoDecode(query);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return params;
	}

	/**
	 * The activity must be a GarlalixCruzActivity, otherwise the cast throws ClassCastException. A
	 * viewer value other than the five constants does nothing. Analytics are reported only for the
	 * browser, photo and video cases.
	 */
	public static void openDocument( Activity activity, DocumentResourceItem documentResourceItem, String documentViewerApp) {

		GarlalixCruzActivity gwcActivity = (GarlalixCruzActivity) activity;
		String docUrl = documentResourceItem.fileUrl;

		Log.d(TAG, ">>>> open document  : "+documentResourceItem.toString());
		if(documentViewerApp.equals(BROWSER)){
			gwcActivity.reportLastViewAnalytics();
			Utility.launchExternalLink(docUrl, activity);

		}else if(documentViewerApp.equals(DOCUMENT)){
			// Opening in a document viewer needs a local file, so nothing happens while filePath
			// is null.
			if(documentResourceItem.filePath != null){ 
				String extension = FilenameUtils.getExtension(documentResourceItem.filePath);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String type = mime.getMimeTypeFromExtension(extension.toLowerCase());

				if(extension.equalsIgnoreCase("") || type == null){
					type = "text/*";
				}            	

				gwcActivity.openDocumentIntent(documentResourceItem.filePath,documentResourceItem.fileUrl, type);
			}

		}else if(documentViewerApp.equals(PHOTO)){
			gwcActivity.reportLastViewAnalytics();
			// Any album screen that is already running is finished before a new one is started
			// with the remote album URL.
			if(AlbumsActivity.getInstance() != null){
				AlbumsActivity.getInstance().finish();
			}
			Intent intent = new Intent(activity, AlbumsActivity.class);
			intent.putExtra("album_url", docUrl);
			activity.startActivity(intent);

		}else if(documentViewerApp.equals(VIDEO)){
			gwcActivity.reportLastViewAnalytics();
			Intent videoIntent = new Intent(gwcActivity, VideoActivity.class);
			// Unlike the photo case, the video screen receives the local file path, not the remote
			// URL.
			videoIntent.putExtra("video_url", documentResourceItem.filePath);
			gwcActivity.startActivity(videoIntent); 

		}else if(documentViewerApp.equals(AUDIO)){

				gwcActivity.openDocumentIntent(documentResourceItem.filePath,documentResourceItem.fileUrl, "audio/*");
		}

	}

	/**
	 * Returns true when the URL's ending matches no allowed media type. The query is not stripped
	 * here, so with "pdf" allowed, "a.pdf?x=1" counts as restricted.
	 */
	public static boolean isFileRestrictedToDownload(Activity activity,String url) {

		UserSettings userSettings = UserSettingManager.getInstance(activity).getUserSettings();
		HashMap<String, Set<String>> allowedMimeTypes = userSettings.documentDownloadRestrictions.allowedMimeTypes;
		ArrayList<String> allowedMediaTypeList = getAllowedMediaTypeList(allowedMimeTypes);
		boolean isAllowedMediaType = isAllowedMediaType(url, allowedMediaTypeList);

		return !isAllowedMediaType;
	}


	/**
	 * The extension is looked up first exactly as written and then in lowercase. Mime types are
	 * compared case-insensitively. The method returns false when the extension has no entry or
	 * none of its types equals fileMimeType.
	 */
	public static boolean isMimeTypeSupportedToDownload(Activity act, String filePath, String fileMimeType) {
		HashMap<String, Set<String>> mimeTypes = UserSettingManager.getInstance(act).getAllowedMimeTypes(act);
		String extension = FilenameUtils.getExtension(filePath);
		Set<String> mimeTypeSet = null;
		if(mimeTypes.get((extension)) != null){
			mimeTypeSet = mimeTypes.get(extension);
		}else{
			mimeTypeSet = mimeTypes.get(extension.toLowerCase());
		}

		if(mimeTypeSet != null){
			Iterator<String> mimeTypeListIt = mimeTypeSet.iterator();
			while(mimeTypeListIt.hasNext()){
				String mimeType = mimeTypeListIt.next().toLowerCase();
				if(mimeType.equals(fileMimeType.toLowerCase())){
					return true;
				}
			}
		}

		return false;
	}


}
