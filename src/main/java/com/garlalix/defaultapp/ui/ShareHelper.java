/*
 * Turns share parameters into a share sheet and launches the chosen app with its link, text and
 * images. A share call first converts the parameters into a ShareItem through a Gson round trip.
 * It then queries installed ACTION_SEND handlers, filters them and shows them in a grid dialog,
 * with a second "see more" list. When an app is picked, downloadShareImage finds its images in
 * local storage or downloads them, launchTraget may shorten the link with BitlyUrlTask, and
 * setIntentProperties fills the intent before the adapter launches it. Every later method reads
 * mActivity and mShareItem, so share must run first; a matching target package skips the dialog
 * and goes straight to download and launch.
 */
package com.garlalix.defaultapp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.bitly.BitlyUrl;
import com.garlalix.defaultapp.dto.ShareItem;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.localization.LocalizationFactory;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * Holds the state of one share session; each share call overwrites mActivity and mShareItem, and
 * showShareDialog replaces the adapter.
 */
public class ShareHelper implements Constants.ShareConstants {
	public static final String GOOGLE_PLUS = "com.google.android.apps.plus";
	private static final String LINKEDIN = "com.linkedin.android";
	public static final String GMAIL = "com.google.android.gm";
	public static final String MAIL = "com.android.email";
	public static final String FACEBOOK = "com.facebook.katana";
	public static final String TWITTER = "com.twitter.android";
	public static final String PINTEREST="com.pinterest";
	public static final String EVENT_NAME="event";	
	/**
	 * Static and regenerated by populateShareUI on each share; reportAnalytics sends it as the
	 * share GUID parameter.
	 */
	public static String mShareUniqueId;
	public final static String TAG=ShareHelper.class.getSimpleName();
	/**
	 * Only ever added to or overwritten by reportAnalytics, so keys from earlier reports remain in
	 * the map.
	 */
	public HashMap<String, String>mShareAnalyticsParams=new HashMap<String, String>();

	private AlertDialog customShareDialog;
	private FragmentActivity mActivity;
	private ShareItem mShareItem;
	private ShareIntentListAdapter adapter;
	/**
	 * Raw share parameters; reportAnalytics reads the "analytics" entry and keys with the event
	 * prefix from it.
	 */
	public Map<String, String> mShareurlParamMap;
	/**
	 * Set by populateShareUI only when the item's target equals one of the MAIL, GMAIL, TWITTER or
	 * FACEBOOK constants; cleared when a resolved package matches it or when launchIntent runs.
	 */
	private String mTargetPackage;
	private boolean mShouldShowPinterest;
	/**
	 * Reset by both share methods; set when the target package was found, so populateIntentData
	 * skips the dialog.
	 */
	private boolean mTargetPackageHandled=false;

	/**
	 * Parses the URL and maps each query name to its decoded value, for example
	 * "?shareLink=x&target=com.twitter.android" gives shareLink "x" and the TWITTER target. Any
	 * exception is printed and swallowed, so a bad URL shows no UI.
	 */
	public void share(String url, FragmentActivity activity) {
		Log.d("Share", url);
		mActivity = activity;
		mTargetPackageHandled=false;
		Uri uri;
		try {
			uri = Uri.parse(url);
			Set<String> queryNames = uri.getQueryParameterNames();
			mShareurlParamMap = new HashMap<String, String>();
			for (String key : queryNames) {
				String value = uri.getQueryParameter(key);
				mShareurlParamMap.put(key, value);
				Log.d("Share", " key: " + key + " Value : " + value);
			}
			// Serialising the map to JSON and reading it back as ShareItem fills its fields from
			// keys of the same name.
			Gson gson = new Gson();
			String jsonstr = gson.toJson(mShareurlParamMap);
			mShareItem = gson.fromJson(jsonstr, ShareItem.class);
			populateShareUI();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Chooses between three paths: no image URL launches without files, all images cached launches
	 * at once, and otherwise a progress dialog is shown while DownloadShareImageTask fetches them.
	 * The URL string may list several images separated by commas.
	 */
	public void downloadShareImage(ResolveInfo info)
	{
		boolean allImagesAlreadyDownload;
		String imagesURLS = getShareImageUrl(info);
		if(imagesURLS == null ){
			launchTraget(info, null);
		}else{
			List<File> files = new ArrayList<File>();
			String [] imagesURLArray = imagesURLS.split(",");
			// Fills files with one local path per non-empty URL, in the same order as the URLs.
			allImagesAlreadyDownload = allImagesAlreadyDownloaded(imagesURLArray, files);
			if(allImagesAlreadyDownload){	
				launchTraget(info, files);
			}else{
				Utility.displayDialog(mActivity);
				DownloadShareImageTask downloadShareImageTask = new DownloadShareImageTask(imagesURLArray, files,info);
				downloadShareImageTask.execute();		
			}
		}
	}
	
	/**
	 * Returns true when the list is empty, for example when every URL is blank, so the launch then
	 * gets an empty list and attaches nothing.
	 */
	private boolean allImagesAlreadyDownloaded(String[] imagesURLArray, List<File> files) {
		
		// Find Downloaded Files
		for (String imageURL : imagesURLArray) {
			if (imageURL!=null && !imageURL.isEmpty()) {		
				files.add(new File(FileManager.getLocalPathInSplashData(mActivity, imageURL)));
			}
		}
		
		// Verify if all are already downloaded
		for(File file : files){
			if(file.exists() == false){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Downloads the missing images off the UI thread and then launches the target, whether or not
	 * the downloads finished.
	 */
	private class DownloadShareImageTask extends AsyncTask <Void,Void,Void>{
		private String[] imagesURLArray;
		List<File> files;
		private ResolveInfo info;

		public DownloadShareImageTask(String[] imagesURLArray, List<File> files, ResolveInfo info){
			this.imagesURLArray = imagesURLArray;
			this.files = files;
			this.info = info;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// At most three downloads run at once; the rest wait in the pool's queue.
			ExecutorService executor = Executors.newFixedThreadPool(3);
			int count = 0;
			
			for (String imageURL : imagesURLArray) {
				if (imageURL!=null && !imageURL.isEmpty()) {
					// count advances only for non-empty URLs, which keeps it aligned with the
					// files list built by allImagesAlreadyDownloaded.
					if (files != null && files.get(count).exists() == false) {
						Runnable workerTask = new DownloadShareImageRunnable(imageURL,
								files.get(count).getAbsolutePath());
						executor.execute(workerTask);			
					}
					count++;
				}
			}
			// shutdown accepts no new tasks but lets queued ones finish.
			executor.shutdown();
			try {
				// After 30 seconds every file is deleted, finished ones included, and files
				// becomes null so the launch attaches no images; shutdownNow then interrupts the
				// downloads still running.
				if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
					Log.d(TAG, "Images Download did not complete in time.");
					for(File file: files){
						FileManager.deletAssetFile(mActivity , file.getAbsolutePath());
					}
					// Set to null
					files = null;
					executor.shutdownNow();
				} else {
					Log.d(TAG, "Images Download completed in time.");
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread, hides the progress dialog opened by downloadShareImage, and
		 * launches with whatever files remain.
		 */
		@Override
		protected void onPostExecute(Void result) {
			Utility.hideProgressDialog(true);
			launchTraget(info, files);
		}		
	}

	/**
	 * Streams one image URL into filePath. An IOException is only printed, so that file may be
	 * missing; its later copy in getShareImagePath then yields null and the attachment is skipped.
	 */
	private class DownloadShareImageRunnable implements Runnable {
		private final String url;
		private String filePath;
		
		DownloadShareImageRunnable(String url, String filePath) {
			this.url = url;
			this.filePath = filePath;
		}

		public void run() {
			try {
				URL purl = new URL(url);
				InputStream input = purl.openStream();
				FileManager.saveAssetFile(mActivity, input, filePath);
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
	}
	
	/**
	 * getBooleanQueryParameter is true for any shortenURL value except "false" or "0", or when the
	 * raw text contains "shortenURL=true". In that case the link is shortened asynchronously
	 * before the intent is filled. A null link skips shortening and passes null as shortUrl.
	 */
	private void launchTraget(ResolveInfo info, List<File> files) {
		String url=null;
		url = getShareLink(info);
		
		if(url!=null && (Uri.parse(url).getBooleanQueryParameter("shortenURL", false) || url.contains("shortenURL=true"))){
			BitlyUrlTask task = new BitlyUrlTask(info, files);
			task.execute(url);			
		}else{
			// The intent is looked up in the adapter by package name, so the adapter must already
			// hold an intent for this package.
			setIntentProperties(info, adapter.intents.get(info.activityInfo.packageName), url,files);
			adapter.launchShareTarget(info);
		}

	}

	/**
	 * Picks the per-app image override and falls back to shareImage. GOOGLE_PLUS always gets null,
	 * so no images are downloaded for it. The result may be a comma-separated list.
	 */
	public String getShareImageUrl(ResolveInfo info) {
		String pageURL;

		if (info.activityInfo.packageName.equals(ShareHelper.FACEBOOK)) {
			pageURL = mShareItem.fbShareImage != null ? mShareItem.fbShareImage: mShareItem.shareImage;
			return pageURL;
		} else if (info.activityInfo.packageName.equals(ShareHelper.TWITTER)) {
			pageURL = mShareItem.twShareImage != null ? mShareItem.twShareImage: mShareItem.shareImage;
			return pageURL;
		} else if (info.activityInfo.packageName.equals(ShareHelper.GOOGLE_PLUS)) {
			pageURL = null;
			return pageURL;
		}
		else if (info.activityInfo.packageName.equals(ShareHelper.GMAIL) || info.activityInfo.packageName.equals(ShareHelper.MAIL)) {
			pageURL= mShareItem.emShareImage != null ? mShareItem.emShareImage: mShareItem.shareImage;
	        return pageURL;	
		}else if (info.activityInfo.packageName.equals(ShareHelper.PINTEREST)) {
			pageURL = mShareItem.pinterestShareImage!=null?mShareItem.pinterestShareImage:mShareItem.shareImage;
			return pageURL;
		} else {
			pageURL=mShareItem.shareImage;
			return pageURL;
		}
	}

	/**
	 * Known apps get their dedicated ShareItem link. PINTEREST and the clipboard entry get the raw
	 * shareLink. Every other entry, including the LinkedIn and Print placeholders, gets
	 * emShareLink or shareLink with analytics parameters added for the app's label.
	 */
	public String getShareLink(ResolveInfo info) 
	{
        String link;
		if (info.activityInfo.packageName.equals(ShareHelper.FACEBOOK)) {
			link = mShareItem.getFBLink();
		} else if (info.activityInfo.packageName.equals(ShareHelper.TWITTER)) {
			link = mShareItem.getTwitterLink();
		} else if (info.activityInfo.packageName.equals(ShareHelper.GOOGLE_PLUS)) {
			link = mShareItem.getGooglePlusLink();
		}
		else if (info.activityInfo.packageName.equals(ShareHelper.GMAIL)
				|| info.activityInfo.packageName.equals(ShareHelper.MAIL)) {
			link= mShareItem.getEmailLink();
		} else if(info.activityInfo.packageName.equals(ShareHelper.PINTEREST) || info instanceof DummyClipboardLaunchable) {
			link = mShareItem.shareLink;
		}
		else {
			String url= mShareItem.emShareLink!=null?mShareItem.emShareLink:mShareItem.shareLink;
			String appName=info.loadLabel(mActivity.getPackageManager()).toString();
			link = mShareItem.appendExtraAnalyticsParameters(url, appName);
		}
		return link;
	}
	public void setIntentProperties(ResolveInfo info, Intent intent, String shortUrl,List<File> files) {

		ArrayList<Uri> imageUris = null;
		if (files != null) {
			imageUris = new ArrayList<Uri>();
			int count=1;
			for(File file : files)
			{
				// N starts at 1 and still advances when a copy fails, so the third file is always
				// "Attachment-3.png".
				String shareName="Attachment-"+(count)+".png";
				String shareImagePath = getShareImagePath(file,shareName);
				if (shareImagePath != null) {
					imageUris.add(Uri.parse("file://" + shareImagePath));
				}
				count++;
			}
		}
		if (info.activityInfo.packageName.equals(ShareHelper.FACEBOOK)) {			
			// Only the link is sent here, with the type forced to text/plain, so images are never
			// attached for this app.
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, mShareItem.getFBLink());
		} else if (info.activityInfo.packageName.equals(ShareHelper.TWITTER)) {

			if (imageUris != null && imageUris.size() > 0) {
				intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
			}
			// The text budget shrinks to 120 characters when the item has an image, and stays at
			// 140 without one.
			int maxLength = mShareItem.shareImage != null ? 120 : 140;
			intent.putExtra(Intent.EXTRA_TEXT, Uri.decode(mShareItem.getTwitterText(maxLength,shortUrl)));
		} else if (info.activityInfo.packageName.equals(ShareHelper.GOOGLE_PLUS)) {
			if (imageUris != null && imageUris.size() > 0) {
				intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
			}
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,mShareItem.getGooglePlusText(shortUrl));
			intent.putExtra(Intent.EXTRA_SUBJECT, mShareItem.getEmailSubject());
		}
		else if (info.activityInfo.packageName.equals(ShareHelper.GMAIL) || info.activityInfo.packageName.equals(ShareHelper.MAIL)) 
		{
			if (imageUris!=null && imageUris.size() > 0) {
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,imageUris);
			}
			
			intent.putExtra(Intent.EXTRA_TEXT, mShareItem.getShareMessage());
			intent.putExtra(Intent.EXTRA_SUBJECT, mShareItem.getEmailSubject());
			intent.setType("text/html");
			String emailText=mShareItem.getEmailText(shortUrl);
			// Replaces the plain message put above, because putExtra overwrites the same key; the
			// mail body is the HTML email text.
			intent.putExtra(android.content.Intent.EXTRA_TEXT,Html.fromHtml(emailText));
			String mailids = mShareItem.getEmailToIds();
			if (mailids != null) {
				// A value such as "a,b" becomes two recipient entries.
				String[] emailsArray = mailids.split(",");
				intent.putExtra(Intent.EXTRA_EMAIL, emailsArray);
			}
		}else if(info.activityInfo.packageName.equals(PINTEREST)){
			if (imageUris != null && imageUris.size() > 0) {
				intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
			}
			intent.putExtra(Intent.EXTRA_TEXT, mShareItem.getPinterestData());
		}
		
		else {
			if (imageUris != null && imageUris.size() > 0) {
				intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
			}
			intent.putExtra(Intent.EXTRA_SUBJECT, mShareItem.getEmailSubject());
			// The text is built from a fresh getShareLink(info) call, not from shortUrl.
			intent.putExtra(android.content.Intent.EXTRA_TEXT,mShareItem.getOtherShareText(getShareLink(info)));
		}
	}

	/**
	 * Returns null when the source file cannot be opened.
	 */
	private String getShareImagePath(File file,String shareName) {
		String localPath = null;
		try {
			localPath = copyToFile(file.getAbsolutePath(), shareName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return localPath;

	}

	/**
	 * Starts a share session with a new unique id. The target is matched exactly against four
	 * package constants; other values leave mTargetPackage as it was. The progress dialog is
	 * hidden once the intents are ready or the dialog is shown.
	 */
	private void populateShareUI() {
		mShareUniqueId = UUID.randomUUID().toString();
		Log.d("ShareHelper", ">>> unique id ::: "+mShareUniqueId);
		if(!TextUtils.isEmpty(mShareItem.target))
		{
			if(mShareItem.target.equals(MAIL))
			{
				mTargetPackage=MAIL;
			}
			else if(mShareItem.target.equals(GMAIL))
			{
				mTargetPackage=GMAIL;
			}
			else if(mShareItem.target.equals(TWITTER))
			{
				mTargetPackage=TWITTER;
			}
			else if(mShareItem.target.equals(FACEBOOK))
			{
				mTargetPackage=FACEBOOK;
			}
			
		}
		populateIntentData();
		Utility.hideProgressDialog(true);		
	}

	/**
	 * Queries image/png handlers first, and only when the item has an image, then text/plain
	 * handlers. The shared shareAppFilter keeps a package from being added twice, so an app
	 * handling both keeps the image type.
	 */
	private void populateIntentData() {
		Map<String, Intent> targetedShareIntents = new HashMap<String, Intent>();
		List<ResolveInfo> otherInfos = new ArrayList<ResolveInfo>();
		List<ResolveInfo> filteredResInfo = new ArrayList<ResolveInfo>();
		Map<String,Boolean> shareAppFilter=new HashMap<String, Boolean>();
		// Only the exact text "true", in any case, turns Pinterest on; null or any other value
		// hides it.
		mShouldShowPinterest = mShareItem.enablePinterest != null &&  mShareItem.enablePinterest.equalsIgnoreCase("true") ? true : false;
		if (mShareItem.shareImage!=null) {
			initShareIntents("image/png", targetedShareIntents, filteredResInfo,otherInfos,shareAppFilter);		
		}
		initShareIntents("text/plain", targetedShareIntents, filteredResInfo,otherInfos,shareAppFilter);
	    // The first query always adds the clipboard entry, so this empty case means
	    // disableShareOptions excluded every label found.
	    if(targetedShareIntents.size()==0)
	    {
	    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
			dialogBuilder.setTitle(LocalizationFactory.getInstance(mActivity).getString(R.string.information));
			dialogBuilder.setMessage(LocalizationFactory.getInstance(mActivity).getString(R.string.no_app_available_for_sharing_msg));
			dialogBuilder.setPositiveButton(LocalizationFactory.getInstance(mActivity).getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialogBuilder.setCancelable(false);
			AlertDialog dialog = dialogBuilder.create();
			dialog.show();
			
	    }else
	    {
	    	if(!mTargetPackageHandled)
	    	  showShareDialog(targetedShareIntents, filteredResInfo,otherInfos);
	    }	   
	}

	/**
	 * Builds the grid for the main list and keeps otherInfos behind the "see more" button, which
	 * appends them once and then hides. The adapter is given this helper, and the dialog is kept
	 * for closeCustomShareDialog.
	 */
	private void showShareDialog(Map<String, Intent> targetedShareIntents,
			final List<ResolveInfo> filteredResInfo,
			final List<ResolveInfo> otherInfos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Sharing Options");
		LayoutInflater infaltor= (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View scrollView = infaltor.inflate(R.layout.share_default_popover,null);
		adapter = new ShareIntentListAdapter(mActivity, this, R.layout.grid_item, filteredResInfo, targetedShareIntents);
		GridView grid = (GridView) scrollView.findViewById(R.id.share_expandable_grid_view);
		grid.setAdapter(adapter);
			
		final Button button = (Button)scrollView.findViewById(R.id.share_see_more);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				button.setVisibility(View.GONE);
				adapter.addItems(otherInfos);
			}
		});
		UserSettingManager userSettingManager = UserSettingManager.getInstance(mActivity);
		// When the enableIOS7Share setting is "false", the extra apps can never be shown.
		if("false".equalsIgnoreCase(userSettingManager.getUserSettings().enableIOS7Share)){
			button.setVisibility(View.GONE);
		}
		builder.setView(scrollView);
		customShareDialog = builder.create();
		customShareDialog.setCanceledOnTouchOutside(true);
		customShareDialog.show();
		
	}

	/**
	 * Resolves ACTION_SEND handlers for one MIME type and sorts them into the main list, the extra
	 * list and the intent map. disableShareOptions and defaultShareOptions must be non-null, since
	 * split is called on both. Excludes are matched against labels, defaults against package
	 * names.
	 */
	@SuppressWarnings("deprecation")
	private void initShareIntents(String type,
			Map<String, Intent> targetedShareIntents,
			List<ResolveInfo> filteredResInfo,List<ResolveInfo> otherinfo,Map<String,Boolean> shareAppFilter) {
		boolean hasLinkedIN=false;
		
		Intent mainIntent = new Intent(android.content.Intent.ACTION_SEND);
		mainIntent.setType(type);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		List<ResolveInfo> resInfoList = mActivity.getPackageManager().queryIntentActivities(mainIntent, 0);
		// The map is empty only on the first call of a session, so the placeholder entries are
		// added once.
		if(targetedShareIntents.size()==0)
		{
			hasLinkedIN=isPackageInstalled(LINKEDIN, mActivity);
			addDefaultShareImplementation(resInfoList,hasLinkedIN);
		}

		// The comparator reads loadLabel, which the placeholder classes override, so they sort by
		// their fixed names.
		Collections.sort(resInfoList,new ResolveInfo.DisplayNameComparator(mActivity.getPackageManager()));

		String[] exclusiveShare = mShareItem.disableShareOptions.split(",");
		Set<String> exShare = new HashSet<String>(Arrays.asList(exclusiveShare));
		String[] defaultShare = mShareItem.defaultShareOptions.split(",");
		Set<String> defaultShareSet = new HashSet<String>(Arrays.asList(defaultShare));
		//modify exclude list here
		addDefaultexcludeList(exShare);


		if (!resInfoList.isEmpty()) 
		{
			for (ResolveInfo resInfo : resInfoList) 
			{
				
				String packageName = resInfo.activityInfo.packageName;
				String pFilename = mShareItem.shareImage;
				String targetAppName =resInfo.loadLabel(mActivity.getPackageManager()).toString();
				// The package is marked seen before the Pinterest check, so a disabled Pinterest
				// is also skipped by the second query.
				if(shareAppFilter.get(packageName)!=null || exShare.contains(targetAppName)){
					continue;
				}else{
					shareAppFilter.put(packageName, true);
				}
				
				String action="android.intent.action.SEND";
				// The mail apps get SEND_MULTIPLE so setIntentProperties can attach a list of
				// images.
				if (packageName.equalsIgnoreCase(GMAIL) || packageName.equalsIgnoreCase(MAIL)) {
					action="android.intent.action.SEND_MULTIPLE";
				} 
				Intent intent = new Intent(action);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setPackage(packageName);
				intent.setType(type);
				if(packageName.equalsIgnoreCase(PINTEREST) && !mShouldShowPinterest)
				{
					continue;
				}
				
				// These known apps always go to the main list, whatever defaultShareOptions says.
				if(packageName.equalsIgnoreCase(FACEBOOK) 
						|| packageName.equalsIgnoreCase(TWITTER)
						|| packageName.equalsIgnoreCase(PINTEREST)
						|| packageName.equalsIgnoreCase(GOOGLE_PLUS)
						|| packageName.equalsIgnoreCase(GMAIL)
						|| packageName.equalsIgnoreCase(MAIL)
						|| packageName.equalsIgnoreCase(LINKEDIN))
				{
					filteredResInfo.add(resInfo);
				}else
				{
					// Built-in entries (disabled) and configured defaults go to the main list
					if(!resInfo.activityInfo.enabled || (defaultShareSet.size()>0 && defaultShareSet.contains(packageName)))
					{
						filteredResInfo.add(resInfo);

					}else{
						otherinfo.add(resInfo);
					}
				}
				
			
			   
				// equalsIgnoreCase(null) is false, so this runs only when a target is set. The map
				// is cut down to this one intent, and the adapter is built before
				// downloadShareImage because launchTraget reads intents from it. The loop then
				// stops.
				if(packageName.equalsIgnoreCase(mTargetPackage))
				{
					mTargetPackageHandled=true;
					mTargetPackage=null;
					targetedShareIntents.clear();
					targetedShareIntents.put(packageName, intent);
					adapter = new ShareIntentListAdapter(mActivity, this, R.layout.grid_item, filteredResInfo, targetedShareIntents);
					downloadShareImage(resInfo);
					break;
				}
				else
				{
					targetedShareIntents.put(packageName, intent);
				}
			}

		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, and that is read as
	 * not installed.
	 */
	private boolean isPackageInstalled(String linkedinPackageName,Context context) {
		PackageManager pm = context.getPackageManager();
	     boolean app_installed = false;
	     try{
	         pm.getPackageInfo(linkedinPackageName,PackageManager.GET_ACTIVITIES);
	         app_installed = true;
	     }
	     catch(PackageManager.NameNotFoundException e){
	         app_installed = false;
	     }
		return app_installed;
	}

	public String addExtraParam(String url,String appname)
	{
		return mShareItem.appendExtraAnalyticsParameters(url, appname);
	}
	
	/**
	 * Clears the target after starting the activity, so the next query does not match it again.
	 */
	private void launchIntent(Intent intent)
	{
		mActivity.startActivity(intent);
		mTargetPackage=null;
		
	}

	/**
	 * Leaves the set unchanged, so exclusions come only from disableShareOptions.
	 */
	private void addDefaultexcludeList(Set<String> list) {
	}

	/**
	 * The clipboard entry is always added. LinkedIn is added only when it is enabled and its app
	 * is missing, and Print only when enablePdf is "true" on API 19 or later, where the platform
	 * print framework exists. Always returns true.
	 */
	private boolean addDefaultShareImplementation(List<ResolveInfo> list,boolean hasLinkedIn) {
		ResolveInfo info= new DummyClipboardLaunchable();
		list.add( info);
		if("true".equalsIgnoreCase(mShareItem.enableLinkedIn) && !hasLinkedIn){
			//Add linkedIN only when it is enabled and the LinkedIn app is not installed
			ResolveInfo info2 = new DummyLinkedIn();
			list.add(info2);
		}
		if("true".equalsIgnoreCase(mShareItem.enablePdf) && android.os.Build.VERSION.SDK_INT >= 19){
			ResolveInfo info2 = new DummyPrint();
			list.add(info2);
		}
		return true;
	}
	
	/**
	 * A fake handler with a disabled ActivityInfo and a made-up package. The disabled flag puts it
	 * in the main list, and it makes reportAnalytics report it by its fixed label.
	 */
	class DummyClipboardLaunchable extends ResolveInfo{
		public DummyClipboardLaunchable()
		{
			activityInfo= new ActivityInfo();
			activityInfo.enabled=false;
			activityInfo.packageName="com.garlalix.clipboard";
		}
		
		@Override
		public Drawable loadIcon(PackageManager pm) {
			return mActivity.getResources().getDrawable(R.drawable.clipboard);
		}
		
		@Override
		public CharSequence loadLabel(PackageManager pm) {
			return "Clipboard";
		}
		
		@Override
		public String toString() {
			return "Dummy Clipboard";
		}
	}
	
	/**
	 * Placeholder used in place of the LinkedIn app when that app is not installed; it follows the
	 * same rules as the clipboard entry.
	 */
	class DummyLinkedIn extends ResolveInfo{
		public DummyLinkedIn()
		{
			activityInfo= new ActivityInfo();
			activityInfo.enabled=false;
			activityInfo.packageName="com.garlalix.linkedin";
		}
		
		@Override
		public Drawable loadIcon(PackageManager pm) {
			return mActivity.getResources().getDrawable(R.drawable.linkedin);
		}
		

		@Override
		public CharSequence loadLabel(PackageManager pm) {
			return "LinkedIn";
		}
		
		@Override
		public String toString() {
			return "Dummy Linkedin";
		}
	}

	/**
	 * Placeholder for printing, added only on API 19 or later; it follows the same rules as the
	 * clipboard entry.
	 */
	class DummyPrint extends ResolveInfo{
		public DummyPrint()
		{
			activityInfo= new ActivityInfo();
			activityInfo.enabled=false;
			activityInfo.packageName="com.garlalix.print";
		}
		
		@Override
		public Drawable loadIcon(PackageManager pm) {
			return mActivity.getResources().getDrawable(R.drawable.print);
		}
		
		@Override
		public CharSequence loadLabel(PackageManager pm) {
			return "Print";
		}
		
		@Override
		public String toString() {
			return "Dummy Print";
		}
	}

	
	/**
	 * Copies the image to a fixed name in the splash directory. A missing source throws
	 * FileNotFoundException to the caller. A copy error is only printed and the path is still
	 * returned.
	 */
	private String copyToFile(String shareImage,String shareName) throws FileNotFoundException{
		File actualFile = new File(shareImage);
        File copyOfFile = new File(FileManager.getSplashDirectory(mActivity) + File.separator + shareName);
        //Deleting the old copy of the file which was used to maintain the same cache location
        copyOfFile.delete();
        InputStream in = new FileInputStream(actualFile);
        // Append mode is harmless here because the old copy was just deleted.
        OutputStream out = new FileOutputStream(copyOfFile, true);
		try {
			IOUtils.copy(in, out);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			//Clean up
			copyOfFile.deleteOnExit();
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
		return copyOfFile.getAbsolutePath();
	}
	
	/**
	 * Only valid after showShareDialog has created the dialog.
	 */
	public void closeCustomShareDialog() {
		customShareDialog.dismiss();
	}
	
	/**
	 * Same flow as the URL version but without parsing and without a try/catch, so failures reach
	 * the caller. The caller's map is kept as given.
	 */
	public void share(Map<String, String> shareUrlParamMap, FragmentActivity activity) {
		mShareurlParamMap = shareUrlParamMap;
		mActivity = activity;
		mTargetPackageHandled = false;
		Gson gson = new Gson();
		String jsonstr = gson.toJson(mShareurlParamMap);
		mShareItem = gson.fromJson(jsonstr, ShareItem.class);
		populateShareUI();
		
	}
	
	/**
	 * Reports the chosen entry together with the session GUID and any article details. Without an
	 * event, placeholders are named by label and real apps by getAppName. With an event, the event
	 * name and every parameter with the event prefix are added. An "analytics" JSON value is also
	 * parsed into a map and sent as a custom event.
	 */
	public void reportAnalytics(ResolveInfo info){

		//Support share analytics
		mShareAnalyticsParams.put("GarlalixShareGUID", mShareUniqueId);
		
		if(mShareItem.articleId != null){
			Utility.addExtaArticleInfo(mActivity,mShareAnalyticsParams,mShareItem.articleId);
		}
		
		if(mShareItem.event==null){
			if (!info.activityInfo.enabled) 
			{
				AnalyticsFactory.getAnalyticsInstance().reportShare(info.loadLabel(mActivity.getPackageManager()).toString(),mShareAnalyticsParams);
			}
			else
			{
				AnalyticsFactory.getAnalyticsInstance().reportShare(getAppName(info.activityInfo.applicationInfo),mShareAnalyticsParams);
			}
		}
		else
		{
			mShareAnalyticsParams.put(EVENT_NAME, mShareItem.event);
			for(Map.Entry<String, String> entry:mShareurlParamMap.entrySet())
			{
				if(entry.getKey().startsWith("GarlalixEvent"))
				{
					mShareAnalyticsParams.put(entry.getKey(), entry.getValue());
				}
			}
			AnalyticsFactory.getAnalyticsInstance().reportShare(getAppName(info.activityInfo.applicationInfo),mShareAnalyticsParams);
		}
		
		if(mShareurlParamMap!=null && mShareurlParamMap.get("analytics") != null){
			Gson gson = new Gson();
			Map<String, Map<String,String>> analyticsData = gson.fromJson(mShareurlParamMap.get("analytics"),Map.class);
			AnalyticsFactory.getAnalyticsInstance().reportCustomEvent(analyticsData);
		}
		
		
	}
	

	/**
	 * Maps the known packages to the adapter's share names; mail apps share one name, and any
	 * other app is reported by its installed label.
	 */
	public String getAppName(ApplicationInfo applicationInfo) {
		if(applicationInfo.packageName.equalsIgnoreCase(FACEBOOK))
		{
			return ShareIntentListAdapter.SHARE_FB;
		}
		else if(applicationInfo.packageName.equalsIgnoreCase(TWITTER))
		{
			return ShareIntentListAdapter.SHARE_TW;
		}
		else if(applicationInfo.packageName.equalsIgnoreCase(GMAIL) || applicationInfo.packageName.equalsIgnoreCase(MAIL))
		{
			return ShareIntentListAdapter.SHARE_EMAIL;
		}
		else if(applicationInfo.packageName.equalsIgnoreCase(PINTEREST))
		{
			return ShareIntentListAdapter.SHARE_PINTREST;
		} 
		else
		{
			return applicationInfo.loadLabel(mActivity.getPackageManager()).toString();
		}
		
	}
	
	/**
	 * Shortens the link on a background thread, then finishes on the UI thread exactly as
	 * launchTraget does, passing the short URL as shortUrl.
	 */
	class BitlyUrlTask extends AsyncTask<String, Void, String> {
		ResolveInfo info;
		List<File> files;
		BitlyUrlTask(ResolveInfo info, List<File> files){
			this.info = info;
			this.files = files;
		}
		@Override
		protected String doInBackground(String... params) {
			BitlyUrl bitly = new BitlyUrl();
			return bitly.getShortUrl(params[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			setIntentProperties(info, adapter.intents.get(info.activityInfo.packageName), result,files);
			adapter.launchShareTarget(info);			
		}		
		
	}


}
