/*
 * Maps the app's cached content onto a folder tree on external storage and reads, writes and
 * deletes files in it. Most paths are built as base directory, then netId, then a named subfolder;
 * the base is the external files directory or a fallback path, the netId comes from UrlManager or
 * Utility.getNetId, and most folder getters create their folder on demand. Downloads are stored
 * under the MD5 hex of their URL, so a writer such as cacheTemplateFile and a reader such as
 * getTemplateFile must be given the same URL. saveFile hands writes to a shared thread pool and
 * returns null at once, while saveFileSync, saveFileToCache and the JSON savers write on the
 * caller's thread. The executor and an MD5-keyed map of splash image paths are static and persist
 * until CleanUp clears the map and stops the pool.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.DocumentDownload.DocumentDownloadUtils;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * FileManager : Handles app files
 */
public class FileManager implements Constants.JsonFileWritingState
{
	 private static final String TAG = FileManager.class.getSimpleName ();
	/**
	 * Subfolder names resolved under the per-netId Temp folder. Articles and Categories each split
	 * into portrait and landScape children picked from the current orientation, while Article and
	 * Section are used unchanged in both orientations.
	 */
	private  static final  String ARTICLE = "Article/";
	private  static final  String ARTICLES_PORT = "Articles/portrait/";
	private  static final  String ARTICLES_LAND = "Articles/landScape/";
	private  static final  String ARTICLES = "Articles/";
	/**
	 * Folder names joined after the netId folder with File.separator; java.io.File collapses the
	 * separator doubled by the trailing slash.
	 */
	private  static final  String FAVOURITES = "Favourites/";
	private  static final  String CATEGORIES_PORT = "Categories/portrait/";
	private static final String CATEGORIES_LAND = "Categories/landScape/";
	private static final String CATEGORIES = "Categories/";
	private static final String BOOKS = "Books/";
	private static final String CUSTOM_CONTENT = "CustomContent/";
	private static final String FEEDBACK_CONTENT = "feedbackContent/";
	private  static final  String GARLALIX_ADS = "GarlalixAds/";
	private static final String SECTION = "Section/";
	public static final String ANDROID_SPLASH_ASSETS_FOLDER = "assets_Android_";
	private static final String GE_CACHE_BACKUP = "_GECache";
    public static final  String ISSUES = "Issues/";
    /**
     * TEMP_DATA and DATABASE carry no trailing slash; ISSUES is resolved as a child of the
     * TEMP_DATA folder by getIssuesDirectory.
     */
    private static final  String TEMP_DATA = "TempData";
    private static final  String DATABASE = "Database";


	private static final String TEMPLATES = "Templates/";
	private static final String GALLARY_TEMPLATES = "Templates/Gallery";
	private static final String USER_SETTING = "UserSetting/";
	private static final String JSON_DATA = "JsonData/";
	/** Vcards */
	private static final String VCARDS = "VCards/";
	/** SplashData to store Splash image data */
	private static final String SPLASH_DATA = "SplashData/";
	/** TimeStampData to store TimeStamps data */
	private static final String TIMESTAMP = "TimeStamp/";
	/* Notifications */
	public static final String NOTIFICATION = "Notification/";

	/** Temp directory, root folder of the Article, Articles, Categories and Section directories. */
	public static final String TEMP  = "Temp/";
	/** Cache directory inside the base directory. */
	public static final  String GE_CACHE = "GECache";
	/**
	 * Fixed file names: templates.json, skeleton.json and data.json are read from TempData, and
	 * notif.json lives in the Notification folder.
	 */
	public static final String TEMPLATES_JSON = "templates.json";

	public final static String SKELETON_JSON = "skeleton.json";
    public static final String NOTIFICATION_JSON  = "notif.json";

	public static final String DATA_JSON = "data.json";

	public static final String LAND_SCAPE_FILE = "";
	public static final String PORTRAIT_FILE = "";
	/** Default splash image, which shows on application startup... */
	public static final String APP_DEFAULT_SPLASH_IMAGE = "default_launcher.png";

	/** Scheme prefix for local file paths. */
	public static final String FILE= "file://";
	
	/**
	 * Return codes of getSDcardInfo, ordered from no access to full read-write access.
	 */
	public static final int NO_SD_CARD = 0;
	public static final int SD_CARD_READ_ONLY = 1;
	public static final int SD_CARD_READ_WRITE = 2;


	/**
	 * Pool used by saveFile. It is created lazily and replaced whenever it reports isShutdown.
	 * Being static, it outlives any single Activity.
	 */
	private static ExecutorService mExecutor = null;
	/**
	 * Maps the MD5 hex of an image URL to the local path chosen by getLocalPathInSplashData. It is
	 * emptied only by CleanUp.
	 */
	private static HashMap<String, String> mJsonImageUrlHashMap = new HashMap<String, String>();


	/**
	 * This Method defines whether this current SDCard is read only or read-write
	 * @return 0, 1  or 2 depends on SDCard current state
	 */
	public static int getSDcardInfo(){
		// Any state other than the two mounted values, such as removed or unmounted media, maps to
		// NO_SD_CARD.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			return SD_CARD_READ_WRITE;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			return  SD_CARD_READ_ONLY;
		} else {
			// We can neither read nor write
			return NO_SD_CARD;
		}
	}
	/**
	 * Get the root file path of the GarlalixCruz App, the external files directory or,
	 * if that fails, the sdcard app directory.
	 *  @param ctx to access the Android system Information
	 * @return local path of the GarlalixCruz Application
	 */
	public static synchronized File getBaseDirectory (Context ctx)
	{
        // appDir starts as null, so the null check below always passes and getExternalFilesDir is
        // always asked first. An Error thrown by it is caught and printed, which leaves appDir
        // null.
        File appDir = null;
        try {
            if ((appDir == null)  || (appDir.exists()==false)) {
                appDir = ctx.getExternalFilesDir(null);
            }
        }
        catch (Error e) {
            e.printStackTrace();
        }
        // Fallback when no external files folder is available: a path from the sdcard_app_dir_path
        // resource, formatted with the package name, is created with its parents if it is missing.
        if (appDir == null) {
            appDir = new File (ctx.getString (R.string.sdcard_app_dir_path, ctx.getPackageName()));
            if (appDir.exists() == false) {
                appDir.mkdirs ();
            }
        }
        Log.d("External Directory", appDir == null ? "External Folder is null" : appDir.getPath());
        return appDir;
	}
	
	/**
	 * Returns base/netId and creates it if absent. Every per-network folder below hangs off this
	 * one, so the content of different netIds stays apart.
	 */
	public static File getNetIdDirectory(Context ctx, String netId)
	{
		File netIdFolder = new File(getBaseDirectory(ctx).getPath() 
					+ File.separator + netId);		
		if(netIdFolder.exists() == false){
			netIdFolder.mkdirs();
		}
		return netIdFolder;
	}
	
	/**
	 * getTemplateDirectory creates the folder, so exists() is true here and the result rests on
	 * whether the folder holds at least one entry.
	 */
	public static boolean isTemplateDataExists(Context ctx){
		return getTemplateDirectory(ctx).exists()
				&&
				getTemplateDirectory(ctx).listFiles().length > 0;
	}

    /** Check Caption data exists or not */
    public static boolean isCaptionDataExists(Context ctx, String url) {

        // Caption files are named by the MD5 hex of their URL inside Templates/Gallery, which is
        // the same key that getCaptionData reads.
        File file = new File(getGallaryTemplateDirectory(ctx).getPath()+ File.separator + AQUtility.getMD5Hex(url));
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * The write goes through the asynchronous saveFile to TempData/templates.json. getTempTemplate
     * may therefore return null or older content if it is called before the background write
     * finishes.
     */
    public static void cacheTemplateFileToTemp(String url, String data, Context ctx){

        File dir = getTempDataDirectory(ctx);
        Log.d(TAG, "url : " +url+ " to: "+ TEMPLATES_JSON);
        saveFile(dir, TEMPLATES_JSON,data);
    }

	/**
	 * ctx must be an Activity, because it is cast for UrlManager.getInstance and any other Context
	 * throws ClassCastException. Every getter that reads the netId through UrlManager makes the
	 * same cast.
	 */
	public static File getTemplateDirectory(Context ctx) {

		File templateFolder = new File(getNetIdDirectory(ctx, UrlManager.getInstance((Activity)ctx).getNetId()).getPath()
					+ File.separator 
					+ TEMPLATES);
		if(templateFolder.exists() == false)
			templateFolder.mkdirs();
		return templateFolder;
	}
	
	public static File getGallaryTemplateDirectory(Context ctx)
	{

		File templateFolder = new File(getNetIdDirectory(ctx, UrlManager.getInstance((Activity)ctx).getNetId()).getPath()
				+ File.separator 
				+ GALLARY_TEMPLATES);
		if(templateFolder.exists() == false)
			templateFolder.mkdirs();
		return templateFolder;
	}
	/**
	 * TempData holds templates.json, skeleton.json, data.json and the Issues subfolder. It is a
	 * different folder from the Temp tree returned by getTempDirectory.
	 */
	public static File getTempDataDirectory(Context ctx){

		File templateFolder = new File(getNetIdDirectory(ctx, UrlManager.getInstance((Activity)ctx).getNetId()).getPath()
					+ File.separator
					+ TEMP_DATA);
		if(templateFolder.exists() == false)
			templateFolder.mkdirs();
		return templateFolder;
	}
    public static File getDatabaseDirectory(Context ctx){

        File DatabaseFolder = new File(getNetIdDirectory(ctx, UrlManager.getInstance((Activity)ctx).getNetId()).getPath()
                + File.separator
                + DATABASE);
        if(DatabaseFolder.exists() == false)
            DatabaseFolder.mkdirs();
        return DatabaseFolder;
    }

	/**
	 * Issues lives inside TempData, so deleteTempDataDirectory removes it together with the temp
	 * JSON files.
	 */
	public static File getIssuesDirectory(Context ctx){
        File IssueFolder = new File(getTempDataDirectory(ctx), ISSUES);

        if(IssueFolder.exists() == false)
            IssueFolder.mkdirs();
        return IssueFolder;
    }

    /**
     * Written synchronously, so the file is in place when this returns. The name is used exactly
     * as given, not hashed.
     */
    public static void saveCategoryToIssuesFolder(String name, String data,
                                         Context ctx) {
        File dir = getIssuesDirectory(ctx);
        saveFileSync(dir, name, data);
    }
    /**
     * Deletes TempData recursively on the calling thread. The next call to getTempDataDirectory
     * recreates it empty.
     */
    public static void deleteTempDataDirectory(Context ctx){

        File file = getTempDataDirectory(ctx);
        FileManager.deleteDirectory( file);
    }
	
	/**
	 * 
	 * @param ctx
	 * @return root directory of Favourites
	 */
	public static File getFavouritesDirectory(Context ctx){
		File favouritesFolder = new File(getNetIdDirectory(ctx, UrlManager.getInstance((Activity)ctx).getNetId()
						).getPath()
						+ File.separator
						+ FAVOURITES);
		
		if(favouritesFolder.exists() == false)
			favouritesFolder.mkdirs();
		return favouritesFolder;
	}
    /**
     *
     * @param ctx
     * @return root directory of Books
     */
    public static File getBooksDirectory(Context ctx){
        File booksFolder = new File(getNetIdDirectory(ctx, UrlManager.getInstance((Activity)ctx).getNetId()
                ).getPath()
                + File.separator
                + BOOKS);

        if(booksFolder.exists() == false)
            booksFolder.mkdirs();
        return booksFolder;
    }
    public static File getCustomContentDirectory (Context ctx)
    {
        File customContentFolder = new File(getNetIdDirectory(ctx, UrlManager.getInstance((Activity)ctx).getNetId()
                        ).getPath()
                        + File.separator
                        + CUSTOM_CONTENT);

        if(customContentFolder.exists() == false){
            customContentFolder.mkdirs();
        }
        return customContentFolder;
    }

    public static File getFeedbackDirectory (Context ctx) {

        File feedbackFolder = new File(getNetIdDirectory(ctx, UrlManager.getInstance((Activity)ctx).getNetId()
                        ).getPath()
                        + File.separator
                        + FEEDBACK_CONTENT);

        if(feedbackFolder.exists() == false){
            feedbackFolder.mkdirs();
        }
        return feedbackFolder;
    }
    /**
     * This check and the two below it first create the folder through its getter and then test it.
     * Each reports true only when the folder holds at least one entry.
     */
    public static boolean isBooksAvailable(Context ctx){
        return getBooksDirectory(ctx).exists()
                                    &&
                    getBooksDirectory(ctx).listFiles().length > 0;
    }
    public static boolean isCustomContentAvailable(Context ctx)
    {
        return getCustomContentDirectory(ctx).exists()
                &&
                getCustomContentDirectory(ctx).listFiles().length > 0;
    }
    public static boolean isFeedbackAvailable(Context ctx)
    {
        return getFeedbackDirectory(ctx).exists()
                &&
                getFeedbackDirectory(ctx).listFiles().length > 0;
    }
	public static File getUserSettingDirectory(Context ctx)
	{
        File usrSettingFolder = new File(getNetIdDirectory(ctx, UrlManager.getInstance((Activity)ctx).getNetId()
                        ).getPath()
                        + File.separator
						+ USER_SETTING);

        if(usrSettingFolder.exists() == false){
            usrSettingFolder.mkdirs();
        }
        return usrSettingFolder;
    }
    public static File getJsonDataDirectory(Context ctx)
    {
        File jsonFolder = new File(getNetIdDirectory(ctx, UrlManager.getInstance((Activity)ctx).getNetId()
                        ).getPath()
                        + File.separator
						+ JSON_DATA);

        if(jsonFolder.exists() == false){
            jsonFolder.mkdirs();
        }
        return jsonFolder;
    }
	public static File getVCardsDirectory(Context ctx)
	{
		File vCardFolder = new File(getNetIdDirectory(ctx, UrlManager.getInstance((Activity)ctx).getNetId()
				).getPath()
				+ File.separator
				+ VCARDS);

		if(vCardFolder.exists() == false){
			vCardFolder.mkdirs();
		}
		return vCardFolder;
	}
	/**
	 * Looks for backup/netId/JsonData without creating anything. It returns null unless both
	 * levels already exist, unlike the creating getters.
	 */
	public static File getBackupJsonDataDirectory(Context ctx)
	{
		File backupDir = getBackupDirectory(ctx);
		File netIdDir = new File(backupDir.getPath()+ File.separator + UrlManager.getInstance((Activity)ctx).getNetId());
		if(netIdDir.exists()) {
			File backupJsonDir = new File(netIdDir.getPath()+ File.separator +JSON_DATA);
			if(backupJsonDir.exists()){
				return backupJsonDir;
			}
		}
		return null;
	}
	/**
	 * Root directory of SplashData for storing splash images
	 * @param ctx context to access the Android system
	 * @return return the java.io.File of SplashData folder which is used to save the Splash Images..
	 */
	public static File getSplashDirectory(Context ctx)
	{
		File splashFolder = new File(getNetIdDirectory(ctx, UrlManager.getInstance((Activity)ctx).getNetId()
				).getPath()
				+ File.separator
				+ SPLASH_DATA);

		if(splashFolder.exists() == false){

			splashFolder.mkdirs();
		}
		return splashFolder;
	}
	/**
	 * This method returns the timestamp folder
	 * @param ctx
	 * @return
	 */
	public static File getTimestampDirectory(Context ctx)
	{
		File timeStampFolder = new File(getNetIdDirectory(ctx, UrlManager.getInstance((Activity)ctx).getNetId()
				).getPath()
				+ File.separator
				+ TIMESTAMP);

		if(timeStampFolder.exists() == false){
			timeStampFolder.mkdirs();
		}
		return timeStampFolder;
	}
	
	
	/**
	 * deleteTempData removes this whole tree on a background thread.
	 */
	public static File getTempDirectory(Context ctx)
	{
		File tempFolder = new File(getNetIdDirectory(ctx, UrlManager.getInstance((Activity)ctx).getNetId()).getPath()
					+ File.separator 
					+ TEMP);
		if(tempFolder.exists() == false)
			tempFolder.mkdirs();
		return tempFolder;
	}
	/**
	 * Returns the Categories directory name for the current orientation of the device.
	 * @param ctx
	 * @return landscape or portrait Categories directory name
	 */
	public static String getCateDirOnOrientation(Context ctx){
		String fileExt;
		// Any orientation other than landscape, including an undefined one, picks the portrait
		// folder.
		int currentOrientation = ctx.getResources().getConfiguration().orientation;
		if(Configuration.ORIENTATION_LANDSCAPE   ==  currentOrientation){
			fileExt = CATEGORIES_LAND  ;
		}
		else{
			fileExt = CATEGORIES_PORT ;
		}
		return fileExt;
	}

    /**
     * The result is Temp/Article/ in every orientation, because getArticleDirOnOrientation returns
     * the same name for both.
     */
    public static File getArticleDirectory(Context ctx){
        String fileExt = getArticleDirOnOrientation(ctx);

        File articleFolder = new File(getTempDirectory(ctx).getPath() + File.separator +  fileExt);
        if(articleFolder.exists() == false)
            articleFolder.mkdirs();
        return articleFolder;

    }
	/**
	 * Lists category files in Temp/Categories/portrait or landScape whose names end with tips,
	 * filtered by the jsonId overload of getDirectoryFiles. The folder is not created here, and a
	 * missing folder yields an empty list.
	 */
	public static CopyOnWriteArrayList<String> getCategoriesPaths(Context ctx,
			String tips, String jsonId, String pageName) {
		String fileExt = getCateDirOnOrientation(ctx);
		
		File articleFolder = new File(getTempDirectory(ctx).getPath() + File.separator +  fileExt);
		CopyOnWriteArrayList<String> tilesArray = getDirectoryFiles(articleFolder, tips, jsonId, pageName);
		return tilesArray;
	}
	
	/**
	 * Returns Arraylist of the path of the articleList, according to Orientation {portrait , Landscape } 
	 * Use this method, when you do not have page name for a json articles.
	 * @param ctx context
	 * @param tips file extension
	 * @return CopyOnWriteArrayList arrayObj of the directory path  with current tips 
	 */
	public static CopyOnWriteArrayList<String> getArticlesPaths(Context ctx, String tips){

		String articleDirOnOtn = getArticlesDirOnOrientation(ctx);
	    // MessageFormat with three string arguments only concatenates them. For example, a Temp
	    // path of /x/Temp in portrait gives /x/Temp/Articles/portrait/.
	    File _dir =  new File (MessageFormat.format("{0}{1}{2}",getTempDirectory(ctx).getPath()
				,File.separator , articleDirOnOtn));
		// A null page name makes getDirectoryFiles keep only files whose real name contains null.
		String pageName= null;
		CopyOnWriteArrayList<String> tilesArray = getDirectoryFiles(_dir, tips,pageName);
		return tilesArray;
	}
	
	/**
	 * Returns the articles paths, filtered by the given page name.
	 * @param ctx
	 * @param tips
	 * @return Arraylist of Files
	 */
	public static CopyOnWriteArrayList<String> getArticlesPaths(Context ctx, String tips, String pageName){

		String articleDirOnOtn = getArticlesDirOnOrientation(ctx);

		File _dir =  new File (MessageFormat.format("{0}{1}{2}",getTempDirectory(ctx).getPath()
				,File.separator , articleDirOnOtn));
		CopyOnWriteArrayList<String> tilesArray = getDirectoryFiles(_dir, tips, pageName);
		return tilesArray;
	}
	/**
	 * Returns the Articles directory name for the current orientation of the device.
	 */
	private static  String getArticlesDirOnOrientation(Context ctx){
		String fileExt;
		
		int currentOrientation = ctx.getResources().getConfiguration().orientation;
		if(Configuration.ORIENTATION_LANDSCAPE   ==  currentOrientation){
			fileExt = ARTICLES_LAND;
		}
		else{
			fileExt = ARTICLES_PORT ;
		}
		return fileExt;
	}
	
	/**
	 * Returns ARTICLE for both orientations, so single-article files share one folder whatever the
	 * screen rotation.
	 */
	private static  String getArticleDirOnOrientation(Context ctx){
		String fileExt;

		fileExt = ARTICLE ;
		return fileExt;
	}

	/**
	 * Lists files in Temp/Article/ that end with tips and match pageName, by the rules of the
	 * three-argument getDirectoryFiles.
	 */
	public static CopyOnWriteArrayList<String> getArticlePaths(Context ctx, String tips, String pageName)
	{
		String fileExt = getArticleDirOnOrientation(ctx);
		File articleFolder = new File(getTempDirectory(ctx).getPath() + File.separator +  fileExt);
		CopyOnWriteArrayList<String> tilesArray = getDirectoryFiles(articleFolder, tips, pageName);
		return tilesArray;
	}
	
	/**
	 * Lists the files of the directory ending with tips, filtered by page name, sorted in ascending order.
	 * Without a page name only files whose names contain "null" are kept; "-1" stands for favourites.
	 */
	private static CopyOnWriteArrayList<String> getDirectoryFiles(File _dir,  String tips, String pageName){
		CopyOnWriteArrayList<String> tilesArray = new CopyOnWriteArrayList<String>();
		ArrayList<String> sortedFilearray = new ArrayList<String>();
		
		if(_dir != null){
			try{
				// The page id -1 becomes fav, so favourites are picked by a fav substring in their
				// path. For example, with tips .json and files a_fav.json and b_home.json, only
				// a_fav.json is kept.
				if ("-1".equals(pageName))
				{
					pageName = "fav";
				}
				
				// Only names ending with tips pass. If the folder is missing, listFiles returns
				// null, and the NullPointerException from the loop is caught below, which leaves
				// the list empty.
				File[] fileArray = _dir.listFiles(new PortFilter(tips));
				for (File file : fileArray) {
					// With a page name, a file is kept when its full path, including folder names,
					// contains the page name as a substring.
					if(TextUtils.isEmpty(pageName) == false){ // Check for any page name 
						if(file.getPath().contains(pageName)){	// and check with filename with current pagename
							sortedFilearray.add(file.getPath());	
						}
					} // So there is pageName is null, it means there is no information, so load all file list which have tips
					else{
						// Both branches add the file, so without a page name every listed file is
						// collected here. The null filtering happens in the next pass.
						if(file.getPath().contains("null")){ // json filenames with null suffix are 
							sortedFilearray.add(file.getPath()); // eg toc bmnr_aboutus, events, aboutus etc
						}
						else{
							sortedFilearray.add(file.getPath());
						}
					}
				}

				// Second pass for an absent page name: it drops entries whose name from
				// Utility.getRealFileName lacks null, so x_null.json stays and x_home.json goes.
				// Restarting the iterator after each removal keeps the ArrayList from throwing
				// ConcurrentModificationException, at the cost of rescanning from the start.
				if(pageName == null || pageName.isEmpty()){
					Iterator<String> iterator = sortedFilearray.iterator();
					while (iterator.hasNext()) {
						String fileName = iterator.next();
						String str = Utility.getRealFileName(fileName);
						if(str.contains("null") == false){
							sortedFilearray.remove(fileName);
							iterator = sortedFilearray.iterator();
						}
					}
				}

				// Full path strings are sorted lexicographically, so a10.json comes before
				// a2.json.
				Collections.sort(sortedFilearray);
				for(String fileName : sortedFilearray){
					tilesArray.add(fileName);
				}
			}catch(SecurityException e){
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return tilesArray;
	}
	/**
	 * Variant keyed on jsonId. A non-empty id other than -1 keeps the files whose path contains
	 * it. An empty, null or -1 id keeps every file ending with tips, because both inner branches
	 * add the path. Results are sorted by path, and a missing folder yields an empty list through
	 * the caught NullPointerException.
	 */
	private static CopyOnWriteArrayList<String> getDirectoryFiles(File _dir, String tips, String jsonId, String pageName){
		CopyOnWriteArrayList<String> tilesArray = new CopyOnWriteArrayList<String>();
		ArrayList<String> sortedFilearray = new ArrayList<String>();
		
		if(_dir != null){
			try{
				File[] fileArray = _dir.listFiles(new PortFilter(tips));
				for (File file : fileArray) {
					if(TextUtils.isEmpty(jsonId) == false
							&& !jsonId.equalsIgnoreCase("-1")){ // Check for any json id 
						if(file.getPath().contains(jsonId)){	// and check with filename with current json id
							sortedFilearray.add(file.getPath());	
						}
					} // No json id, so load all file list which have tips
					else{
						if(file.getPath().contains("null")){ // json filenames with null suffix are 
							sortedFilearray.add(file.getPath()); // eg toc bmnr_aboutus, events, aboutus etc
						}
						else{
							sortedFilearray.add(file.getPath());
						}
					}
				}
				Collections.sort(sortedFilearray);
				for(String fileName : sortedFilearray){
					tilesArray.add(fileName);
				}
			}catch(SecurityException e){
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return tilesArray;
	}
	
	/**
	 * This method gets the json data file from the TempData directory and return as the string
	 * @param ctx 
	 * @return JsonDataString otherwise null
	 */
	public static String getTempJsonData(Context ctx) {
		// Reads TempData/data.json. The result is null when the file does not exist.
		File file = new File(getTempDataDirectory(ctx).getAbsoluteFile() + File.separator + DATA_JSON);
		return getFileFromCache(file);
	}
	public static String getTempJsonSkeleton(Context ctx) {
		File file = new File(getTempDataDirectory(ctx).getAbsoluteFile() + File.separator + SKELETON_JSON);
		return getFileFromCache(file);
	}

    public static String getTempTemplate(Context ctx) {
        File file = new File(getTempDataDirectory(ctx).getAbsoluteFile() + File.separator + TEMPLATES_JSON);
        return getFileFromCache(file);
    }
	/**
	 * 
	 * @param fileName pass the file full name with path
	 * @return true if the file exists
	 */
	public static boolean isFileExist(String fileName) {
		boolean flag = false;
		
		File file = new File(fileName);
		if(file.exists()){
			return true;
		}
		return flag;
	}
	
	
	///FOR DELETE OPERATIONS
	public static void deleteJsonData(Context context) {
		Log.d("BACKUP", "Deleting JSON Data");
		File file = getJsonDataDirectory(context);
		FileManager.deleteDirectory(file);
		// Clears the OFFLINE_DOWNLOADED_CATS preference together with the JsonData files. apply()
		// commits it asynchronously.
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.remove("OFFLINE_DOWNLOADED_CATS")
				.apply();
	}
	public static void deleteGallaryTemplates(Context context) {
        File file = getGallaryTemplateDirectory(context);
        FileManager.deleteDirectory(file);
    }

	/**
	 * Deletes the whole Temp tree on AsyncTask.THREAD_POOL_EXECUTOR with no listener. This returns
	 * before the deletion ends, and the caller is not notified when it finishes.
	 */
	public static void deleteTempData(Context context) {
		File file = getTempDirectory(context);
		DeleteDirectoryTask deleteTask = new DeleteDirectoryTask(null);
		deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
    }
	///End for delete operation...
	
	public static boolean deleteDirectory(File path) {
		// Works depth first, removing children before their parent. The first child that fails to
		// delete stops the walk and returns false, leaving the rest in place. A plain file is
		// deleted directly, and a missing path gets false from delete(). For example, dir holding
		// a.txt and sub/b.txt loses b.txt before sub, each entry in listing order, and dir itself
		// last.
		boolean result = false;

		try {
            if( path.exists() && path.isDirectory()) {

                String[] children = path.list();
                for (int i=0; i<children.length; i++) {
                    boolean success = deleteDirectory(new File (path, children[i]));
                    if (!success) {
                        return result;
                    }
                }
            }
            result = path.delete();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}


	/**
	 * Filename filter that accepts names ending with the given suffix. The comparison is
	 * case-sensitive, so .JSON does not match .json.
	 */
	public static class PortFilter implements FilenameFilter{
		private String mFileExt;

		public PortFilter(String fileExt){
			mFileExt = fileExt;

		}
		@Override
		public boolean accept(File file, String fileName) {
			if(fileName.endsWith(mFileExt))
				return true;
			return  false;
		}
	}
	 
	/**
	 * Reads the template cached for this URL. The file name is the URL's MD5 hex in the Templates
	 * folder, the same key cacheTemplateFile writes under. Returns null if nothing is cached.
	 */
	public static String getTemplateFile (String fileName, Context context)
	{
		String md5String = AQUtility.getMD5Hex(fileName);
		File temporaryFile = new File(getTemplateDirectory(context).getPath()
				+ File.separator + md5String );
		return getFileFromCache(temporaryFile);
	}
	/**
	 * Builds the same path as getTemplateFile but returns it without checking that the file
	 * exists.
	 */
	public static String getTemplateFilePath (String fileName, Context context){
		String md5String = AQUtility.getMD5Hex(fileName);
		File temporaryFile = new File(getTemplateDirectory(context).getPath()
				+ File.separator + md5String );
		return temporaryFile.getPath();
	}
    /**
     * Returns null when no caption is cached. Otherwise the whole file is read through
     * getJsonFile.
     */
    public static String getCaptionData(Activity activity, String fileName) {
        File file = new File(getGallaryTemplateDirectory(activity).getPath()+ File.separator + AQUtility.getMD5Hex(fileName));
        if (file.exists()) {
            return getJsonFile(file);
        }
        return null;

    }

    /**
     * Writes synchronously under mFileName exactly as given. For getCaptionData and
     * isCaptionDataExists to find the file, mFileName must be the MD5 hex of the URL those methods
     * receive.
     */
    public static String saveCaption(String mFileName, String data,
                                         Context ctx) {
        File dir = getGallaryTemplateDirectory(ctx);
        return saveFileToCache(dir,mFileName,data);

    }


    /**
     * Reads UserSetting/<MD5 hex of url>. Returns null when the file is absent.
     */
    public static String getUserSettingsFile (String url, Context ctx)
	{
		String md5String = AQUtility.getMD5Hex(url);
		File temporaryFile = new File(getUserSettingDirectory(ctx).getPath()
				+ File.separator + md5String );
		return getFileFromCache(temporaryFile);
	} public static String getGarlalixAdsFile (String url, Context ctx)
	{
		// Same MD5-of-URL lookup, here in the GarlalixAds folder.
		String md5String = AQUtility.getMD5Hex(url);
		File temporaryFile = new File(getGarlalixAdsDirectory(ctx).getPath()
				+ File.separator + md5String );
		return getFileFromCache(temporaryFile);
	}
	/**
	 * Timestamp files use the url argument itself as the file name, not its MD5 hex, so it must
	 * form a valid file name. Returns null when no such file exists.
	 */
	public static String getTimstampFile(Context ctx ,String url){
		String timeStampStr = null;
		if(isTimestampExist(ctx, url)){
			File timeStampFile = new File(getTimestampDirectory(ctx).getPath()
					+ File.separator + url );
			timeStampStr = getFileFromCache(timeStampFile);
		}
		return timeStampStr;
	}
	public static String getFavouritesFile(Context ctx){
		
		// The URL is rebuilt from the base app URL, the netId and GarlalixCruzActivity.uniqueId.
		// Its MD5 hex must match the name cacheFavouritesFile used, so both need the same inputs.
		String url = ConfigurationManager.getBaseAppUrl(ctx) + ctx.getString(R.string.favourite_json_url,UrlManager.getInstance((Activity) ctx).getNetId(),GarlalixCruzActivity.uniqueId);
		String md5String = AQUtility.getMD5Hex(url);
		File temporaryFile = new File( getFavouritesDirectory(ctx).getPath()
				+ File.separator + md5String );
		Log.e(TAG,"FAV FILE PATH : " + getFavouritesDirectory(ctx).getPath()
				+ File.separator + md5String );

		return getFavouritesFile(temporaryFile);
	}
	/**
	 * Loads a file from the app's assets as text. Returns null when it cannot be opened.
	 */
	public static String getTheme(Activity activity, String file) {
		try {
            InputStream stream = activity.getAssets().open(file);
            if(stream !=null)
			{
                return Utility.convertStreamToString(stream);
            }
        } catch (IOException e) {
			Log.w(TAG,"Theme file not found: "+file);
		}
        return null;
    }
	/**
	 * use to Read all data(text or json format) from the file provided in params.
	 * @param file file system file Path name..
	 * @return String of content, or null in case of an IO-Exception
	 */
	public static String getFileContent (String file) 
	{	
		File temporaryFile = new File(file);
		return getJsonFile(temporaryFile);
	}
	/**
	 * readFileToString without a charset decodes with the platform default. Any IOException,
	 * including a missing file, is printed and gives null.
	 */
	public static  String getJsonFile(File temporaryFile)
	{
		String data1 = null;
		try {
            data1 = FileUtils.readFileToString(temporaryFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data1;
	}

	public static void saveTempDataFiles(Context ctx) {
	}

	/////////////////////////////////////Save Operation of Files//////////////////////////////
	
	public static String cacheTemplateFile (String url, String data, Context ctx)
	{
		// Stores the data under the MD5 hex of url through the asynchronous saveFile. This
		// therefore always returns null, and the file may not exist yet when it returns.
		File dir = getTemplateDirectory(ctx);
		Log.d(TAG, "url : " +url+ "file name " + TEMPLATES_JSON);
		return saveFile(dir, AQUtility.getMD5Hex(url),data);
	}

	/**
	 * Reads the whole file in the same way as getJsonFile, giving null on IOException.
	 */
	public static String getFavouritesFile(File file)
	{
		String data1 = null;
		try {
            data1 = FileUtils.readFileToString(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data1;
	}
	/**
	 * This method and the three cache methods below all key the file by the MD5 hex of url and
	 * write asynchronously through saveFile. Each of them returns null.
	 */
	public static String cacheFavouritesFile (String url, String data, Context ctx)
	{
		File dir = getFavouritesDirectory(ctx);
		String filePath = AQUtility.getMD5Hex(url);
		return saveFile(dir, filePath,  data);
	}
    public static String cacheBooksFile (String url, String data, Context ctx)
    {
        File dir = getBooksDirectory(ctx);
        String filePath = AQUtility.getMD5Hex(url);
        return saveFile(dir, filePath,  data);
    }
    public static String cacheCustomContentFile (String url, String data, Context ctx)
    {
        File dir = getCustomContentDirectory(ctx);
        String filePath = AQUtility.getMD5Hex(url);
        return saveFile(dir, filePath,  data);
    }
    public static String cacheFeedbackFile (String url, String data, Context ctx)
    {
        File dir = getFeedbackDirectory(ctx);
        String filePath = AQUtility.getMD5Hex(url);
        return saveFile(dir, filePath,  data);
    }

	/**
	 * Synchronous write into JsonData under the given name. The path is returned even if the write
	 * failed.
	 */
	public static String saveJsonIncrementalDataFile(String data, Context ctx, String fileName) {
		Log.d("SAVEFILE", "Saving Json file :"+fileName);
		File dir = getJsonDataDirectory(ctx);
		return saveFileSync(dir, fileName, data);
	}

	/**
	 * Synchronous write into Temp/Article/. getArticleFilePath later finds the file by the same
	 * name.
	 */
	public static String saveDataToArticle(String mFileName, String data,
			Context ctx) {
		 File dir = getArticleDirectory(ctx);
        return saveFileToCache(dir,mFileName,data);
	}
	
	/**
	 * Returns Temp/Section/, creating it on demand. The orientation helper returns SECTION in both
	 * cases.
	 */
	private static File getSectionDirectory(Context ctx) {
		 String fileExt = getSectionDirOnOrientation(ctx);
		 File articleFolder = new File(getTempDirectory(ctx).getPath() + File.separator +  fileExt);
		 if(articleFolder.exists() == false){
				articleFolder.mkdirs();
			}
		return articleFolder;
	}
	private static  String getSectionDirOnOrientation(Context ctx){
		 String fileExt;
		 fileExt = SECTION ;
		return fileExt;
	}
    /**
     * Synchronous write into TimeStamp under fileName as given. getTimstampFile and
     * isTimestampExist then look it up unhashed.
     */
    public static String saveTimestamp(Context ctx , String data , String fileName){
        File root = getTimestampDirectory(ctx);
        return saveFileSync(root, fileName, data);
    }



	/** Writes the JSON object to the file; returns its path, or null if writing failed. */
	public static String saveJsonFile(File dir, String fileName,
                                          JSONObject data) {
        Log.d(TAG,"Inside saveJsonFile");
        // createNewFile only makes sure the file exists. The FileWriter below truncates any
        // earlier content either way.
        File jsonAbsoluteFile = new File(dir.getPath()+ File.separator + fileName);
        // if file doesnt exists, then create it
        try {
            jsonAbsoluteFile.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        BufferedWriter writer = null;
        boolean written = false;
        try {
            writer = new BufferedWriter(new FileWriter(jsonAbsoluteFile),8192);
            // A null data leaves an empty file and still counts as written.
            if(data != null)
            {
                data.write(writer);
            }
            written = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // BufferedWriter pushes its buffer out on close, so an IOException here may mean
            // incomplete data, and the result becomes null.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    written = false;
                }
            }
        }
        return written ? jsonAbsoluteFile.getPath() : null;
    }
	/** Writes the JSON array to the file; returns its path, or null if writing failed. */
    public static String saveJsonArrayToFile(File dir, String fileName,
                                              JSONArray data) {
        Log.d(TAG,"Inside saveJsonArrayToFile");
        // Same flow as saveJsonFile, for a JSONArray: create, write and close. The path is
        // returned only when both the write and the close succeeded.
        File jsonAbsoluteFile = new File(dir.getPath()+ File.separator + fileName);
        // if file doesnt exists, then create it
        try {
            jsonAbsoluteFile.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        BufferedWriter writer = null;
        boolean written = false;
        try {
            writer = new BufferedWriter(new FileWriter(jsonAbsoluteFile),8192);
            if(data != null)
            {
                data.write(writer);
            }
            written = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    written = false;
                }
            }
        }
        return written ? jsonAbsoluteFile.getPath() : null;
    }

	public static  String saveFileSync(File dir, String fileName, String data_) {
		Log.d(FileManager.class.getSimpleName(), "Saving file '"+dir+ File.separator+ fileName +"'");
		// Creates the target folder with its parents first, so callers may pass a folder that does
		// not exist yet.
		dir.mkdirs();
		File file = new File(dir, fileName);
		try {
			file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			// FileWriter truncates existing content and encodes with the default charset. On
			// IOException the path is still returned, so it does not prove the write succeeded.
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bufferedWriter = new  BufferedWriter(fw);
			bufferedWriter.write(data_);
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();

		}

		return file.getPath();
	}

	/** Saves the file asynchronously on the executor; always returns null. */
	public static String saveFile(File dir ,String fileName, String data) {
        // Recreates the pool once CleanUp has shut it down, so saveFile keeps working after a
        // cleanup.
        if(mExecutor == null || (mExecutor!=null && mExecutor.isShutdown()))
        {  
            //this will automatically configure the thread pool
            mExecutor = Executors.newCachedThreadPool();
        }
        List<Future<String>> list = new ArrayList<Future<String>>();
        Callable<String> worker = new FileCacheCallable(dir, fileName,data);
        // The Future is never waited on. The write runs on a pool thread and this method returns
        // before it completes, so a read right afterwards may miss the new data. Two calls for the
        // same path can also run at the same time in the cached pool.
        Future<String> submit = mExecutor.submit(worker);
        list.add(submit);
        for (int i = 0; i < list.size(); i++) {
        }
        Log.d(TAG, "FILE SAVED : Directory : "+ dir+ " File : " + fileName);
        return null;
    }
    /**
     * filePath names a file in the app's private files folder, since openFileOutput rejects path
     * separators. The bytes use the default charset.
     */
    public static void saveDataToFile (String filePath, String data, Context ctx){
        FileOutputStream fOut;
		try {
			fOut = ctx.openFileOutput(filePath, Context.MODE_WORLD_WRITEABLE);
			byte[] bytes = data.getBytes();
			fOut.write(bytes);
			fOut.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        }
        
	/**
	 * Task run by saveFile. It writes data to dir/name and returns the path, or null when dir is
	 * null or the write fails. It does not create dir, so a missing folder ends in
	 * FileNotFoundException and null.
	 */
	public static class FileCacheCallable implements Callable<String> {

		private final File dir;
		private final String name;
		private final String data;

		public FileCacheCallable(File dir, String name, String data) {
			this.dir = dir;
			this.name = name;
			this.data = data;
		}

		@Override
		public String call() {
			String relPath = null;
			FileOutputStream fileOutputStream = null;
			try {
				if (dir != null) {
					File file = new File(dir.getPath() + File.separator
							+ name);
					fileOutputStream = new FileOutputStream(file);
					fileOutputStream.write(data.getBytes());
					relPath = file.getPath();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
						fileOutputStream.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return relPath;
		};
	}


	////////////////////////////get The FullFilePath from the local directory structure/////////////////////

	public static String getArticleFilePath(Context ctx, String articleId) {
			
		// The concatenation gives Temp + / + Article/ + articleId, for example …/Temp/Article/42
		// for id 42. The result is null unless that file already exists.
		String articleDir = getArticleDirOnOrientation(ctx);
		File articleFile = new File(getTempDirectory(ctx).getPath() + File.separator +articleDir  
                                      +  articleId );
		if(articleFile.exists())
        {
			return articleFile.getPath();
        } 
        return null;
}

	/**
	 * Counts the entries in Templates. The getter creates the folder first, so an empty folder
	 * gives 0.
	 */
	public static int getFileCountForTemplates (Context ctx){
		int fileCount = 0;
		File dir = getTemplateDirectory(ctx);
		fileCount = dir.listFiles().length;
		return fileCount;
	}
	public static int getFileCountForJsonData(Context ctx)
	{
		int fileCount = 0;
		File dir = getJsonDataDirectory(ctx);
		fileCount = dir.listFiles().length;
		return fileCount;
	}
	/**
	 * Returns url unchanged as a path when a file exists there, otherwise null.
	 */
	public static String getFilePath (Context ctx, String url)
	{
		String relPath = null;
		File file = new File(url);

		if (file.exists()) {
			relPath = file.getPath();
		}
		return relPath;
	}
	public static String getLocalPathInSplashData(Context context, String url) {
		String imageName = AQUtility.getMD5Hex(url);
		// The static map is checked first, so a path resolved once is not looked up on disk again
		// until CleanUp empties the map.
		String filePath = mJsonImageUrlHashMap.get(imageName);
		if (TextUtils.isEmpty(filePath)) {
			File file = FileManager.getSplashDirectory(context);
			if (file != null) {
				filePath = file.getPath() + File.separator + imageName;
				File mediaFile = new File (filePath);
				// When the image is not in SplashData, the path comes from DocumentDownloadUtils
				// instead, and whichever path is found is remembered. A null or empty result is
				// stored too, but it counts as missing next time, so the lookup repeats.
				if (!mediaFile.exists()) {
					filePath = DocumentDownloadUtils.getLocalPathInSplashData(context, url);
				}
				mJsonImageUrlHashMap.put(imageName, filePath);
			}
		}

		return filePath;
	}

	/**
	 * Copies the stream into the file at filename and truncates any old content. An exclusive lock
	 * on the file's channel is held while it copies in 8192-byte chunks. On any failure the
	 * partial file is deleted, yet the path is still returned, so callers must check that the file
	 * exists. Both streams are closed in finally, the output through its BufferedOutputStream
	 * wrapper.
	 */
	public static String saveAssetFile(Context ctx, InputStream inStream, String filename) {
		InputStream inputStream = inStream;
		OutputStream output = null;
		String filePath = filename;
		File currFile = null;
		try {
			currFile = new File(filePath);
			FileOutputStream fos = new FileOutputStream(currFile,
					false);
			FileLock lock = fos.getChannel().lock();
			output = new BufferedOutputStream(fos);

			byte data[] = new byte[8192];
			int count = 0;
			while ( (count = inputStream.read(data)) != -1 ) {
				fos.write(data, 0, count);
			}
			lock.release();
		} catch (Exception error) {
			Log.d("PRELOAD", "Download corrupted!"+filePath);
			currFile.delete();
			error.printStackTrace(); 
		}
		finally {
			try {
				if (inputStream != null)
					inputStream.close();
				if (output != null)
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception exception) {
				exception.printStackTrace();
			}

		}
		return filePath;
	}

	/**
	 * Deletes the file at filename. The log line records the deletion as a download timeout.
	 */
	public static void deletAssetFile(Context ctx, String filename){

		String filePath = filename;

		File currFile = new File(filePath);
		Log.d("PRELOAD", "Download timeout!, deleting files"+filePath);
		if(currFile != null)
			currFile.delete();
	}
	/**
	 * This method checks whether the current assets Data is correctly Cached to file System or not .
	 * @return boolean false - cached data does not exist, True - cached data exist
	 */
	public static boolean isCacheDataExist(Context context) {

		// Delegates to isJsonDataExist, which tests for the skeleton file in JsonData.
		return (isJsonDataExist(context) );
	}
    /**
     * listFiles can return null for an unreadable folder, and that case counts as no data.
     */
    public static boolean isCatCacheDataExist(Context context) {
        File file = getJsonDataDirectory(context);
        if (file.listFiles() != null && file.listFiles().length > 0) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * True when any of the three template name files exists in Templates.
	 */
	public static boolean isTemplateNameDataExist(Context context) {

		File categories = new File (getTemplateDirectory(context).getPath()
				+ File.separator + "categories.txt");
		File articles = new File (getTemplateDirectory(context).getPath()
				+ File.separator + "articles.txt");
		File article = new File (getTemplateDirectory(context).getPath()
				+ File.separator + "article.txt");
		
		boolean flag = false;
		try{
			if(categories.exists()  ||(articles).exists()|| (article).exists()){
			flag = true;
			}
		}catch(SecurityException e){
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * Template codes map to files: 1 to article.txt, 2 to articles.txt, 3 to categories.txt and 6
	 * to toolbars.txt. Any other code leaves file null.
	 */
	public static String getTemplateNamesBy (Context context, int template)
	{	
		File file =null;
		switch (template) {
		case 3:
			file = new File (getTemplateDirectory(context).getPath() + File.separator + "categories.txt");
			break;
		case 2:
			file = new File (getTemplateDirectory(context).getPath() + File.separator + "articles.txt");
			break;
		case 1:
			file = new File (getTemplateDirectory(context).getPath() + File.separator + "article.txt");
			break;
			
		case 6:
			file = new File (getTemplateDirectory(context).getPath() + File.separator + "toolbars.txt");
			break;	
		default:
			break;
		}
		return getFileFromCache(file);
		
	}
	/**
	 * 
	 * @param context context of this Application  to get the current FilePath 
	 * @return true only when the skeleton file exists in the JsonData directory,
	 * otherwise false
	 */
	public static boolean isJsonDataExist(Context context) {
		boolean flag = false;
		String src = ConfigurationManager.getBaseAppUrl(context)
				+ context.getString (R.string.json_skeleton_url,
						UrlManager.getInstance((Activity)context).getNetId());
		// The whole test is whether a file named skeleton exists in JsonData.
		File firstFile = new File(getJsonDataDirectory(context).getPath()+ File.separator + "skeleton");
		try{
			return firstFile.exists();
		}
		catch(SecurityException e){
			e.printStackTrace();
		}
		return flag;
	}
	public static boolean isTimestampExist(Context context , String url){
		boolean flag = false;
		File firstFile = new File(getTimestampDirectory(context).getPath()+ File.separator + url);
		try{
			flag =  firstFile.exists();
		}
		catch(SecurityException e){
			e.printStackTrace();
		}
		return flag;
	}
	
 public static String createFileStructure(Context ctx,String path){
    	
		URL url;
		try {
			url = new URL(path);
			String base_path = "http://" + url.getHost();
			path = path.replace(base_path, "");
		
			// strip "../" segments
			if(path.contains("../"))
            {
    		    // Deletes every ../ segment rather than resolving it, so /a/../b/c.png becomes
    		    // /a/b/c.png.
    		    Pattern pattern = Pattern.compile("(\\.\\./)");
    		    Matcher matcher = pattern.matcher(path);
    		
    		      path = matcher.replaceAll("");
            }    
    	}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
    	
		// Joins the external files folder, the root_path_for_system resource formatted with the
		// netId twice, and the cleaned path. The whole result, last segment included, is created
		// as directories, and its path is returned.
		File dir = new File(ctx.getExternalFilesDir(null) + File.separator 
        		+ ctx.getString(R.string.root_path_for_system, 
        				UrlManager.getInstance((Activity)ctx).getNetId(),
        				UrlManager.getInstance((Activity)ctx).getNetId()) + File.separator + path);
        if(dir.exists() == false){
        	dir.mkdirs();
			Log.d("PATH", dir.getPath());
        }
        return dir.getPath();
}

	public static void deleteAssetsFolder(Context activity){
	    File file = getGECacheDirectory(activity);
	    FileManager.deleteDirectory(file);
	}
	/**
	 * Returns base/GECache, creating it on demand. deleteAssetsFolder removes this tree.
	 */
	public static File getGECacheDirectory(Context ctx){
	    File GECache = new File(getBaseDirectory(ctx) + File.separator + GE_CACHE);
	    if(GECache.exists() == false){
	        GECache.mkdirs();
	    }
	    return GECache;
	}
	/**
	 * Checks base/GECache/<netId> without creating it, taking the netId from Utility.getNetId.
	 */
	public static boolean isGECacheDirectoryAvailable(Context ctx){
	    File file =  new File(getBaseDirectory(ctx) 
	    		+ File.separator 
	    		+ GE_CACHE 
	    		+ File.separator
	    		+Utility.getNetId(ctx));
	    if(file != null && file.exists()){
	        return true;
	    }
	    return false;
	}

	/**
	 * The backup folder is a _files child of the string that Utility.getSubstringFromString
	 * derives from the base path. It is created if missing.
	 */
	public static File getBackupDirectory(Context ctx){
		File base = FileManager.getBaseDirectory(ctx);

        String bckDir = Utility.getSubstringFromString(base.getPath());
        File backupDirectory = new File(bckDir + File.separator + "_files");
        if(backupDirectory.exists() == false){

            backupDirectory.mkdirs();
        }

        return  backupDirectory;
	}
    /**
     * Removes the whole base folder, every netId tree included, on the calling thread.
     */
    public static void deleteBaseDirectory(Context ctx){
        File file = FileManager.getBaseDirectory(ctx);
        FileManager.deleteDirectory(file);
    }
	
	/**
	 * Synchronous write to dir/fileName with the default charset. The path is returned even if the
	 * write failed; null is returned only when dir is null.
	 */
	public static String saveFileToCache(File dir, String fileName, String data) {
        String relPath = null;
        if (dir != null) {
			final File file = new File(dir.getPath() + File.separator + fileName);
			FileOutputStream fileOutputStream;
			try {
				fileOutputStream = new FileOutputStream(file);
				fileOutputStream.write(data.getBytes());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			relPath = file.getPath();
		}
		return relPath;
	}
	/**
	 * A missing file gives null quietly. Other I/O errors are printed and also give null.
	 */
	public static String getFileFromCache(File file) {
		try {
			return Utility.convertStreamToString(new FileInputStream(file));
		}
		catch (FileNotFoundException e){
			return null;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	public static void CleanUp(){
		// Empty HashMap of Images key-value pair.
		if( mJsonImageUrlHashMap != null){
			// Clearing the splash path cache makes later getLocalPathInSplashData calls check the
			// disk again.
			mJsonImageUrlHashMap.clear();
		}
		
		if (mExecutor != null) {
			Log.d(TAG, "FileManager CleanUp");
			try {
				// awaitTermination runs without a prior shutdown, so it waits up to one second. If
				// the pool has not ended by then, shutdownNow interrupts running writes and a
				// second one-second wait follows. Once the pool reports isShutdown, the next
				// saveFile builds a new one.
				if (!mExecutor.awaitTermination(1, TimeUnit.SECONDS)) {  
					mExecutor.shutdownNow();
					if (!mExecutor.awaitTermination(1, TimeUnit.SECONDS)) 
						Log.d(TAG,"mExecutor did not terminate");

				} 
			} catch (InterruptedException ie) {   
				// Restores the interrupt status after stopping the pool so the caller can still
				// see the interruption.
				mExecutor.shutdownNow();
				Thread.currentThread().interrupt(); 
				ie.printStackTrace();
				Log.d(TAG,"mExecutor.awaitTermination caught exception:"+ ie.getMessage()); 
			}
		}
	}


    public static File getGarlalixAdsDirectory(Context ctx){
        File garlalixAdsFolder = new File(getNetIdDirectory(ctx, UrlManager.getInstance((Activity)ctx).getNetId()
        ).getPath()
                + File.separator
                + GARLALIX_ADS);

        if(garlalixAdsFolder.exists() == false)
            garlalixAdsFolder.mkdirs();
        return garlalixAdsFolder;
    }

    /** Return the reference to the Notification Directory */
    public static File getNotificationDirectory(Context ctx){
        // Unlike the UrlManager-based getters, this takes the netId from Utility.getNetId, so it
        // does not cast ctx to Activity.
        File notificationFolder = new File(FileManager.getNetIdDirectory(ctx , Utility.getNetId(ctx)).getPath()
                + File.separator
                +  NOTIFICATION);
        if(notificationFolder.exists() == false){
            notificationFolder.mkdirs();
        }
        return  notificationFolder;
    }

    /**
     * synchronized only covers the submission; the write itself runs later on the saveFile pool.
     */
    public static synchronized void saveNotificationData(String data , Context context){
        File root = getNotificationDirectory(context);
        saveFile(root, NOTIFICATION_JSON , data );
    }

    /**
     * This method return Notifications Data.
     * @param ctx
     * @return
     */
    public static String getNotificationData(Context ctx){
        return getFileFromCache(new File(getNotificationDirectory(ctx).getAbsoluteFile() + File.separator + NOTIFICATION_JSON));
    }
    public static boolean isNotificationDataExists(Context ctx){
        // getNotificationDirectory creates the folder, so this is true only when the folder holds
        // at least one entry.
        return getNotificationDirectory(ctx).exists() && getNotificationDirectory(ctx).listFiles().length > 0;
    }
    /** Get The User Settings File of Particular URL */
    public static String getUserSettingsData (String url , Context ctx){
        // Reads UserSetting/<MD5 hex of url> like getUserSettingsFile, but builds the folder from
        // Utility.getNetId instead of UrlManager.
        final String fileName = AQUtility.getMD5Hex(url);
        File file = new File(FileManager.getNetIdDirectory(ctx , Utility.getNetId(ctx)).getPath()
                + File.separator
                + USER_SETTING);

        if(file.exists() == false){
             file.mkdirs();
        }
        File temporaryFile = new File(file.getPath()+ File.separator + fileName);
        return getFileFromCache(temporaryFile);
    }



/**
 * Deletes the first File parameter off the main thread, then calls the listener's onDelete on the
 * main thread if one was given. deleteTempData passes none.
 */
static class DeleteDirectoryTask extends AsyncTask<File, Void, Void> {

		private DownloadManager.FileDeleteListneter mDeleteListneter;

		public DeleteDirectoryTask(DownloadManager.FileDeleteListneter deleteListneter) {
			this.mDeleteListneter = deleteListneter;
		}
		@Override
		protected Void doInBackground(File... params) {
			deleteDirectory(params[0]);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if(mDeleteListneter !=null)
				mDeleteListneter.onDelete();
		}
	}
}
