/*
 * Bridges scripts running in an app web view to native Android code: the page calls the
 * @JavascriptInterface methods to store OAuth tokens, report analytics, set the web view's
 * background color or image, signal that a page finished loading, pass context data to the hosting
 * activity and hand results to manager callbacks. The web view is held weakly, and most methods
 * cast the stored Context to Activity or GarlalixCruzActivity, so the context must be such an
 * activity. Background images flow through BitmapWorkerTask, which decodes a stored file or starts
 * DownloadImageTask to fetch and save it before calling setBackgroundImage again. Results go back
 * to the page as JavaScript built from string resources, and to the activity as handler messages.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.pager.WebViewPager;
import com.garlalix.defaultapp.dto.OAuthProviderInfo;
import com.garlalix.defaultapp.dto.OAuthProviderInfos;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.AjaxCallManager.RemoteAdhocURLManager;
import com.garlalix.defaultapp.manager.CustomContent.CustomContentManager;
import com.garlalix.defaultapp.manager.FeedbackManager.FeedbackManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.FBLoginActivity;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONObject;

import uk.co.senab.photoview.PhotoView;

/**
 * One instance serves one PagerWebView; setWebview, setHandler and setContext can rebind it to a
 * different view, handler or context after construction.
 */
public class JavaScriptInterface implements Constants.HandlerConstants {

	/**
	 * Handler message code sent by postToTwitter when the page reports a successful post.
	 */
	public static final int POST_TO_TWITTER = 5099;

	/**
	 * Weak reference so this bridge does not keep the web view alive; get() returns null once the
	 * view has been collected.
	 */
	WeakReference<PagerWebView> mWebView;
	boolean mIsUserLoggedIn = false;
	/**
	 * Default text until the page supplies its own through getFacebookText.
	 */
	private String mFBdefaultMsg = "Enter your comment";
	private String mShareUrl;
	private UserSettingManager mUserSettings;
	/**
	 * Last context payload without swipe navigation, returned by getMContextCall; empty until the
	 * first such call.
	 */
	private String mToolbarContent = "";

	/**
	 * Static, so it is shared by every instance; getContextCall replaces it whenever a payload
	 * contains swipe_nav.
	 */
	public static JSONArray		sSwipeNavJSONArray = null;
	public static boolean 		sPageShown = false;
	/**
	 * Filled by populateSize in density-independent units, not raw pixels.
	 */
	private double deviceWidth;
	private double deviceHeight;
	String 						mTwResponse = null;
	Context mContext;
	private Handler mHandler;
	/**
	 * Per-instance guard so the main web view's first-load steps in appsurlFinish run once, until
	 * setPageShown resets it.
	 */
	private boolean pageShown = false;
	/**
	 * appsurlFinish clears this when a popover web view finishes loading.
	 */
	private boolean invokeContextOnLoad = true;

	/**
	 * The context is cast to Activity here, so passing any other Context fails at construction.
	 */
	public JavaScriptInterface(Context c, Handler handler,PagerWebView webView) {
		mContext = c;
		mUserSettings = UserSettingManager.getInstance((Activity) mContext);
		mHandler = handler;
		setWebview(webView); 
	}

	/**
	 * Divides pixel metrics by the screen density; for example, 1080 px wide at density 3.0 gives
	 * a width of 360.0.
	 */
	private void populateSize() {
		DisplayMetrics dm = new DisplayMetrics();
		int width =0;
		int height =0;
		float dens =0;
		((Activity)mContext).getWindowManager().getDefaultDisplay() .getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		dens = dm.density;
		deviceWidth = (double) width / dens;
		deviceHeight = (double) height / dens;
	}
	
	@JavascriptInterface
	public void setOAuthProvider(String providerId, String token, String tokenType, boolean defaultProvider, String appContext) {

		// Only tokenType and appContext are URL-decoded; providerId and token are used as
		// received.
		try {
			// values coming from the webview are URL encoded
			tokenType = URLDecoder.decode(tokenType, "UTF-8");
			appContext = URLDecoder.decode(appContext, "UTF-8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		// Reads the stored provider set, changes it in memory, then writes the whole set back at
		// the end.
		OAuthProviderInfos oauthProviders = Utility.getOauthProvidersInfo(mContext);
		// An empty or null token means removal; the default is cleared only if it pointed to this
		// provider.
		if (TextUtils.isEmpty(token)) { //remove token
			if (providerId.equals(oauthProviders.defaultProvider)) {

				oauthProviders.defaultProvider = null;
			}
			oauthProviders.providerInfos.remove(providerId);

		} else {
			// Adds or replaces the entry for this id; a false defaultProvider leaves any existing
			// default unchanged.
			OAuthProviderInfo oauthInfo = new OAuthProviderInfo(token, tokenType, appContext);
			oauthProviders.providerInfos.put(providerId, oauthInfo);

			if (defaultProvider) {
				oauthProviders.defaultProvider = providerId;
			}
		}
		Utility.saveProviderInfos(mContext, oauthProviders);
	}
		
	@JavascriptInterface
	public void setAppContext(String accessToeken, String tokenType) {
		// Stores the token under provider id "default", makes it the default, and uses "{}" as app
		// context; an empty token removes that entry.
		setOAuthProvider("default", accessToeken, tokenType, true, "{}");

	}


	@JavascriptInterface
	public String getOAuthProviders() throws JSONException {

		// Serializes the whole stored OAuthProviderInfos, including the default provider and every
		// token, as JSON for the page.
		Gson gson = new Gson();

		OAuthProviderInfos oauthInfo = Utility.getOauthProvidersInfo(mContext);
		return gson.toJson(oauthInfo);
	}

	@JavascriptInterface
	public void resetApp() {
		Utility.resetApp(((Activity) mContext),false);
	}

	/**
	 * 
	 *    Returns the device width in density-independent pixels.
	 */
	@JavascriptInterface
	public double getWidth() {
		// Recomputed on every call, so a rotation or display change is reflected in the next
		// result.
		populateSize();
		return deviceWidth;
	}

	/**
	 * 
	 *   Returns the device height in density-independent pixels.
	 */
	@JavascriptInterface
	public double getHeight() {
		populateSize();
		return deviceHeight;
	}


	@JavascriptInterface
	public void setBackgroundColor(String bgColor) {
		// A 4- or 5-character value keeps its first character and doubles characters 1 to 3, so
		// "#abc" becomes "#aabbcc"; any other length passes through unchanged.
		StringBuffer hexa = new StringBuffer();
		if (bgColor.length() < 6 && bgColor.length() > 3) {
			hexa.append(bgColor.charAt(0));
			hexa.append(bgColor.charAt(1));
			hexa.append(bgColor.charAt(1));
			hexa.append(bgColor.charAt(2));
			hexa.append(bgColor.charAt(2));
			hexa.append(bgColor.charAt(3));
			hexa.append(bgColor.charAt(3));
		} else {
			hexa.append(bgColor);
		}
		final String color = hexa.toString();
		// Runs the view changes on the web view's UI thread, because bridge methods are invoked on
		// a background thread of the WebView.
		mWebView.get().post(new Runnable() {

			@Override
			public void run() {
				if (mWebView.get() != null) {
					try {
						((View) (mWebView.get().getParent())).setBackgroundColor(Color.parseColor(color));
						// Makes the web view transparent so the parent's color shows through; the
						// web view itself is colored only when a PhotoView exists and has no tag.
						mWebView.get().setBackgroundColor(0);
						if (getPhotoView() != null && getPhotoView().getTag() == null) {
							mWebView.get().setBackgroundColor(
									Color.parseColor(color));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Decodes an image file scaled to fit reqWidth by reqHeight, reading the file twice: once for
	 * its dimensions only and once for the pixels.
	 */
	private Bitmap decodeSampledBitmapFromResource(File resource, int reqWidth,
			int reqHeight) throws IOException {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		FileInputStream stream = new FileInputStream(resource);
		BitmapFactory.decodeStream(stream, null, options);
		stream.close();
		int inSampleSize = 1;

		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {

			// Computes 2 to the power ceil(log2(largest image side / largest requested side)); for
			// a 4000x3000 image and 360x640 requested, 4000/640 gives 2.64, which rounds up to 3,
			// so the result is 8.
			inSampleSize = (int) Math.pow(
					2,
					(int) Math.ceil(Math.log((double) Math.max(reqWidth,
							reqHeight)
							/ Math.max(options.outHeight, options.outWidth))
							/ Math.log(0.5)));

		}

		// Decode bitmap with inSampleSize set
		BitmapFactory.Options secondOptions = new BitmapFactory.Options();
		// Halves the factor before decoding, so the decoded largest side stays at least the
		// largest requested side; in the example, 8 becomes 4, giving 1000x750.
		secondOptions.inSampleSize = inSampleSize > 1 ? inSampleSize / 2
				: inSampleSize;
		FileInputStream bitmapStream = new FileInputStream(resource);
		Bitmap resultBitmap = BitmapFactory.decodeStream(bitmapStream, null,
				secondOptions);
		bitmapStream.close();
		// Scales and center-crops to exactly reqWidth by reqHeight, so an image smaller than
		// requested is scaled up.
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(resultBitmap,
				reqWidth, reqHeight);
		return thumbnail;

	}

	@JavascriptInterface
	public void setBackgroundImage(String path, String callback) {
		// Width and height of -1 mean the device size, substituted in the BitmapWorkerTask
		// constructor.
		setBackgroundImage(path, -1, -1, 0, 0, callback);
	}

	@JavascriptInterface
	public void setBackgroundImage(String path, int width, int height,
			String callback) {
		setBackgroundImage(path, width, height, 0, 0, callback);
	}

	@JavascriptInterface
	public void setBackgroundImage(String path, int width, int height, int x,
			int y, String callback) {


		// Each call starts a new task; nothing cancels an earlier one still running for the same
		// web view.
		new BitmapWorkerTask(width, height, x, y, callback).execute(path);

	}

	/**
	 * Loads a background image for the given path, applies it to the PhotoView and reports success
	 * or failure to the named JavaScript callback.
	 */
	private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

		private String path = null;
		private int width = -1;
		private int height = -1;
		private int x = 0;
		private int y = 0;
		String callback;
		public static final String SUCCESS = "success";

		public BitmapWorkerTask(int width, int height, int x, int y,
				String callback) {

			// A -1 size is replaced by the device size in density-independent units from getWidth
			// and getHeight.
			this.width = width == -1 ? (int) getWidth() : width;
			this.height = height == -1 ? (int) getHeight() : height;
			this.x = x;
			this.y = y;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					PhotoView photoView = getPhotoView();
					if (photoView != null) {
						photoView.setImageResource(0);
					}
				}
			});
		}

		/**
		 * Sets the locally stored image for the given path as the webview
		 * background, or downloads it first if it is not stored yet.
		 * 
		 * @param paths The path of the image to be loaded.
		 *     
		 * @return Always null; the background is applied directly.
		 */
		@Override
		protected Bitmap doInBackground(String... paths) {

			// Only the first path is used.
			path = paths[0];
			// Maps the path to its local copy in the splash data store; DownloadImageTask saves to
			// the same location.
			String localPath = FileManager.getLocalPathInSplashData(
					mContext, path);
			File file = new File(localPath);
			if (file.exists()) {
				try {
					populateSize();
					Bitmap result = decodeSampledBitmapFromResource(file, width, height);
					setWebviewBackground(result, width, height, x, y);
					// The callback gets success true only after decoding and posting succeed; any
					// exception sends false.
					sendNotification(true);
				} catch (Exception e) {
					sendNotification(false);
					e.printStackTrace();
				}

			} else {
				// When the file is missing, no callback is sent here; the download task saves the
				// file and then calls setBackgroundImage again, which starts a new worker that
				// finds it.
				new DownloadImageTask(width, height, callback).execute(path);
			}

			return null;
		}

		/**
		 * Builds {"success":true} or {"success":false}, places it with the callback name into the
		 * js_deviceinfo_callback string resource, and runs the result in the web view.
		 */
		private void sendNotification(boolean success) {

			try {
				JSONObject json = new JSONObject();
				json.put(SUCCESS, success);
				String jsCallback = mContext.getResources().getString(
						R.string.js_deviceinfo_callback, callback,
						json.toString());
				Utility.executejavaScript(jsCallback, mWebView.get(),
						(Activity) mContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// Logs on every outcome, since doInBackground always returns null.
			Log.d("Javascript Interface", "Background is set for webview");
		}

	}

	/**
	 * Downloads an image URL into the local splash data path, then reruns setBackgroundImage so
	 * the freshly saved file is decoded.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		private int width = -1;
		private int height = -1;
		private String callback = "";

		public DownloadImageTask(int width, int height, String callback) {

			// These sizes are already resolved by BitmapWorkerTask, so they are never -1 here.
			this.width = width;
			this.height = height;
			this.callback = callback;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];

			try {

				String localPath = FileManager.getLocalPathInSplashData(
						mContext, urldisplay);

				InputStream in = new BufferedInputStream(new URL(urldisplay)
						.openStream());
				FileManager.saveAssetFile(mContext, in,
						localPath);

				// If opening or saving the stream throws, the catch below skips this call, so no
				// callback reaches the page.
				setBackgroundImage(urldisplay, width, height, callback);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Bitmap result) {

		}
	}

	/**
	 * Returns early if the web view has been collected; otherwise posts the layout changes to the
	 * web view's thread.
	 */
	private void setWebviewBackground(final Bitmap bmp, int width, int height,
			int x, int y) {

		if (mWebView.get() == null) {

			return;
		}

		mWebView.get().post(new Runnable() {

			@Override
			public void run() {

				if (mWebView.get() != null) {
					PhotoView photoView = getPhotoView();

					if (photoView != null) {
						photoView.setVisibility(View.VISIBLE);
						android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT);
						// x and y offset the image from the top-left; the view still fills its
						// parent and FIT_XY stretches the bitmap to that area.
						params.setMargins(x, y, 0, 0);
						photoView.setLayoutParams(params);
						BitmapDrawable drawable = new BitmapDrawable(
								mContext.getResources(), bmp);
						photoView.setImageDrawable(drawable);
						photoView.setScaleType(ImageView.ScaleType.FIT_XY);

						// Makes the web view transparent so the image behind it is visible;
						// without a PhotoView nothing changes.
						mWebView.get().setBackgroundColor(0);

					}
				}
			}
		});

	}

	/**
	 * Looks up the view with id webview_background in the web view's pull-to-refresh layout; null
	 * if that layout has none.
	 */
	private PhotoView getPhotoView() {
		return (PhotoView) ((mWebView.get()).getPullToRefreshLayout().findViewById(R.id.webview_background));
	}

	@JavascriptInterface
	public void enableSwipe(boolean flag) {
		// Writes a static field of WebViewPager, so the setting is shared rather than held per
		// pager.
		WebViewPager.ENABLE_PAGING = flag;
	}

	@JavascriptInterface
	public void customAnalyticsEvent(String eventName, String customMap) throws JsonSyntaxException, UnsupportedEncodingException {

		Map<String, Map<String, String>> eventMap = new HashMap<String, Map<String, String>>();

		Gson gson = new Gson();

		// The map arrives URL-encoded JSON; a decoding or parsing error is thrown back to the
		// caller.
		customMap = URLDecoder.decode(customMap, "UTF-8");

		Map<String, String> customMapInstance = gson.fromJson(customMap, Map.class);
		// Keyed by the event name, so each call reports a single event.
		eventMap.put(eventName, customMapInstance);

		if(AnalyticsFactory.getAnalyticsInstance() != null)
			AnalyticsFactory.getAnalyticsInstance().reportCustomEvent(eventMap);

	} 

	@JavascriptInterface
	public void setArticlesSwipeArray(final String array) {
		// Parses the array and restarts the merge task; bad JSON or a non-GarlalixCruzActivity
		// context is caught and only logged.
		try {
			GarlalixCruzActivity activity = (GarlalixCruzActivity) mContext;
			ArticleHTMLJSONMerger merger = activity.mMergerManager.mArticleHTMLJSONMerger;
			if(merger != null) {
				merger.setArticleArray(new JSONArray(array));
				merger.reInitMergeTask();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void appsurlFinish(){
		appsurlFinish(null);
	}

	/**
	 * The web view's tag selects the path: "mainweb" runs the first-load steps once, "popover"
	 * runs the finish callback on every load, and others may request context; the tag must be a
	 * non-null String.
	 */
	@JavascriptInterface
	public void appsurlFinish(String redirectUrl) {
		//don't change any sequence of these codes.
		if(redirectUrl != null &&
				((GarlalixCruzActivity)mContext).mPagerFragment.getMainWebView() == mWebView.get()){
			// Message 5045 carries the redirect URL and is sent only when this bridge belongs to
			// the pager's main web view.
			Message message = new Message();
			message.what = 5045;
			Bundle bundle = new Bundle();
			bundle.putString("redirection_url", redirectUrl);
			message.setData(bundle);
			mHandler.sendMessage(message);
		}
		String currentWebview = (String) mWebView.get().getTag();
		GarlalixCruzActivity activity = (GarlalixCruzActivity) mContext;
		WebviewDto webDto = mWebView.get().getDto();
		if(currentWebview.equalsIgnoreCase("mainweb")){
			// Logs the time elapsed since the web view's DTO recorded its start time.
			Log.d(getClass().getSimpleName(), "Time taken for appsurlFinish: "+ 
					 (System.currentTimeMillis() - webDto.startTime) + " ms , url: "+ webDto.url);
			}
		Log.d(getClass().getSimpleName(), "appsurlFinish got called for :" + mWebView.get().getTag());
	   if(currentWebview.equalsIgnoreCase("sectionweb")){
		   // A section web view requests context here and again below if it is also the pager's
		   // main web view.
		   invokeSetContext();
	   }
	   if(currentWebview.equalsIgnoreCase("mainweb") &&
	    		!isPageShown()){ 
	    	// First finish of the main web view: runs the page callback, marks the page shown,
	    	// slides the pager to this DTO, then sends message 5005.
	    	appsurlFinishCallback();
		    sPageShown = true;
		    setPageShown(true);
		    if(activity != null && activity.mPagerFragment != null){
		        activity.mPagerFragment.slide(webDto);
		    }
		    mHandler.sendEmptyMessage(5005);
	    }else{	
		   if(currentWebview.equalsIgnoreCase("popover")){
			   invokeContextOnLoad = false;
			   appsurlFinishCallback();
		   }else{
			  // Later finishes of the main web view, and other tags, request context only when
			  // this bridge's web view is the pager's main web view.
			  if(mContext instanceof GarlalixCruzActivity  &&
			     activity.mPagerFragment != null &&
			     activity.mPagerFragment.getMainWebView() == mWebView.get()){
			     	invokeSetContext();
			      }
		      }
	         }
     }


	@JavascriptInterface
	public void isUserLoggedIn(String status) {
		Log.d("JavaScriptInterface", " status");
		// Only "true", in any case, sets the flag; null or any other text clears it.
		if (Boolean.parseBoolean(status)) {
			mIsUserLoggedIn = true;
		} else {
			mIsUserLoggedIn = false;
		}

	}

	@JavascriptInterface
	public void getContextCall(final String content) {
		
		// Any payload containing the text swipe_nav is parsed as an object with a swipe_nav array,
		// stored statically and passed to the activity.
		if ( content.contains("swipe_nav") )
		{
			Log.d("SWIPE_NAV", "Sections getContext got called");
			try {
				
				sSwipeNavJSONArray = new JSONObject(content).getJSONArray("swipe_nav");
				GarlalixCruzActivity cruz = (GarlalixCruzActivity)mContext;
				cruz.prepareSwipeNav(sSwipeNavJSONArray);
				
			} catch (org.json.douglascrockford.JSONException e) {
				
				e.printStackTrace();
			}
		}
		else
		{
			mToolbarContent = content;
			// The handler is bound to the main looper, so setContext runs on the UI thread, 200 ms
			// after posting.
			Handler m = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					((GarlalixCruzActivity) mContext).setContext(content, mWebView.get());
					super.handleMessage(msg);
				}
			};
			final Handler handler = m;
			((Activity)mContext).runOnUiThread(new Runnable() {
				public void run() {
					handler.sendEmptyMessageDelayed(0, 200);
				}
			});
		}
	}

	public String getMContextCall() {
		return mToolbarContent;
	}

	@JavascriptInterface
	public void shareMenu(String shareMenuObj) {
		mShareUrl = shareMenuObj;
		Log.d("Share", ": " + mShareUrl);
	}

	/**
	 * Returns the share menu text exactly as the page sent it; null until shareMenu is called.
	 */
	public String getMshareMenu() {
		return mShareUrl;
	}

	@JavascriptInterface
	public void getFacebookText(String text) {
		mFBdefaultMsg = text;
	}

	public String getMFacebookText() {
		return mFBdefaultMsg;
	}

	public boolean isMUserLoggedIn() {
		return mIsUserLoggedIn;
	}

	/**
	 * Replaces the reference, so the previous web view is no longer reachable from this bridge.
	 */
	public void setWebview(PagerWebView webView) {
		mWebView = new WeakReference<PagerWebView>(webView);
	}
	@JavascriptInterface
	public void postToTwitter(String callBackUrl){
		
		// "success" in any case sends POST_TO_TWITTER; a URL containing twitter.com/oauth opens
		// FBLoginActivity with request code 1001; any other value is ignored.
		if ( "success".equalsIgnoreCase( callBackUrl ))
			mHandler.sendEmptyMessage( POST_TO_TWITTER ) ;
		else if ( callBackUrl.contains("twitter.com/oauth") )
		{
			Intent intent = new Intent(mContext,FBLoginActivity.class);
			intent.putExtra("tw_login_url", callBackUrl );
			((Activity) mContext).startActivityForResult(intent, 1001);
		}
	}
	public void setHandler(Handler handler){
		
		mHandler = handler;
	}
	/**
	 * The new context must still be an Activity, and for most methods a GarlalixCruzActivity,
	 * because of the casts elsewhere.
	 */
	public void setContext(Context context){
		mContext = context;
	}
	@JavascriptInterface
	public String getDeviceInfo(){
		return Utility.getDeviceInfo((Activity)mContext);
	}
	
	@JavascriptInterface
	public boolean isSmartPhone() {
		// Reports the inverse of the tablet flag.
		boolean status = BaseActivity.IS_TABLET;
		Log.d("JavaScriptInterface", "isSmartphone called");
		return !status;
	}


	@JavascriptInterface
	public boolean isNetworkAvailable(){
		return Utility.isNetworkAvailable(mContext);
	}
	/**
	 * On first launch, passes "false" to the quit-to-launch callback and reports a home launch;
	 * otherwise, if the static refresh flag is set, passes "true", clears the flag and reports;
	 * else runs the plain callback.
	 */
	public void appsurlFinishCallback(){
		Log.d("getContext", "appsurlFinishCallback  got called invokeContextOnLoad: " +  invokeContextOnLoad);
		if(PreferencesManager.instance(mContext.getApplicationContext()).isFirstLaunch()){
			Utility.executejavaScript(mContext.getString(R.string.js_callback_quit_to_launch,"false"),mWebView.get(),(Activity) mContext); 
			AnalyticsFactory.getAnalyticsInstance().reportHomeLaunchEvent();
		}
		else {
			if(GarlalixCruzActivity.mIsQuitToLaunchRefresh){
				Utility.executejavaScript(mContext.getString(R.string.js_callback_quit_to_launch,"true"),mWebView.get(),(Activity) mContext); 
				GarlalixCruzActivity.mIsQuitToLaunchRefresh = false;
				AnalyticsFactory.getAnalyticsInstance().reportHomeLaunchEvent();
			}else{
				Utility.executejavaScript(mContext.getString(R.string.js_callback),mWebView.get(),(Activity) mContext); 
			}
		}
	}

	/**
	 * Asks the page for its context only when user settings exist and their invokeGetContext value
	 * is true.
	 */
	public void invokeSetContext() {
		Log.d("getContext", "invokeSetContext got called");
		if(mUserSettings != null && mUserSettings.getUserSettings() != null){
			Boolean invokeGetContext = Boolean.valueOf(mUserSettings.getUserSettings().invokeGetContext);
			if(invokeGetContext){
				Utility.executejavaScript(mContext.getString(R.string.js_get_context),mWebView.get(),(Activity) mContext);
			}
		}
	}

	public boolean isPageShown() {
		return pageShown;
	}

	public void setPageShown(boolean pageShown) {
		this.pageShown = pageShown;
	}

	public boolean isInvokeContextOnLoad() {
		return invokeContextOnLoad;
	}

	public void setInvokeContextOnLoad(boolean invokeContextOnLoad) {
		this.invokeContextOnLoad = invokeContextOnLoad;
	}
	
	/**
	 * Reads a stored value by key from PreferencesManager; the context must be a
	 * GarlalixCruzActivity.
	 */
	@JavascriptInterface
	public String _getHash(String key) {
		
		PreferencesManager mPreferences = PreferencesManager.instance((GarlalixCruzActivity)mContext);
		String value = mPreferences.getHash(key);
		
		return value;
	}
	
	@JavascriptInterface
	public void _addHash(String key, String value)
	{
		PreferencesManager mPreferences = PreferencesManager.instance((GarlalixCruzActivity)mContext);
		mPreferences.addHash(key, value);
	}
	
	@JavascriptInterface
	public String getConnectionState() 
	{
		// "network_disabled" yields only network_state "false"; any other type yields "true" plus
		// the type.
		HashMap<String, String> map = new HashMap<String, String>();
		
		String connectionState = Utility.getConnectivityType((GarlalixCruzActivity) mContext);
		
		if ( !connectionState.equals("network_disabled"))
		{
			map.put("network_state", "true");
			map.put("network_type", connectionState);
		}
		else 
		{
			map.put("network_state", "false");
		}
		
		String out = "{}";
		try {
			// HashMap.toString produces text like {network_state=false}, which is passed to the
			// JSON parser; on a parse error the method returns "{}".
			out = new JSONObject(map.toString()).toString();
		} catch (org.json.douglascrockford.JSONException e) {
			e.printStackTrace();
		}
		
		return out;
	}
	@JavascriptInterface
	public void setExtendedAttributes(String result) {
		// Hands the result to BookJsonManager's pending callback, the same target
		// setCustomContentBookData uses; it is dropped when no callback is set.
		BookJsonManager manager = BookJsonManager.getInstance(((Activity) mContext));
		if(manager.mTemplateCallBack!=null){
			manager.mTemplateCallBack.setResult(result);
		}
	}
	
	@JavascriptInterface
	public void setCustomContentData(String result) {
		CustomContentManager manager = CustomContentManager.getInstance(((Activity) mContext));
		if(manager.mTemplateCallBack!=null){
			manager.mTemplateCallBack.setResult(result);
		}
	}
	
	@JavascriptInterface
	public void setCustomContentBookData(String result) {
		BookJsonManager manager = BookJsonManager.getInstance(((Activity) mContext));
		if(manager.mTemplateCallBack!=null){
			manager.mTemplateCallBack.setResult(result);
		}
	}
	
	@JavascriptInterface
	public String getJsonObject(String passedId){
		JsonManager jsonManager = JsonManager.getInstance((Activity) mContext);
		String result =null;
		// An empty or null id returns the full JSON; otherwise the category array as text, or null
		// when the category is absent.
		if(!TextUtils.isEmpty(passedId)){
			JSONArray categoryData =jsonManager.getCategoryData(passedId);
			result =categoryData!=null?categoryData.toString():null;
		}else{
			result =JsonManager.getInstance((Activity) mContext).getFullJson();
		}
		return result; 
	}
	
	@JavascriptInterface
	public void setPublishData(String urlFields,String json) {
		try {
			Bundle bundle = new Bundle();
			// The "json" entry goes in first, so a urlFields key named "json" overwrites it.
			Map<String, String> map = new HashMap<String, String>();
			map.put("json", json);
			if(urlFields !=null){
				JSONObject structuredJson = new JSONObject(urlFields);
				// names() is null for an empty object
				for(int i =0;structuredJson.names() != null && i<structuredJson.names().length();i++){
					String name = (String) structuredJson.names().get(i);
					String value = structuredJson.getString(name);
					map.put(name, value);
				}
			}
			bundle.putSerializable("publish", (Serializable) map);
			Message message = new Message();
			message.setData(bundle);
			// Sends the map as a Serializable bundle entry named "publish" with message code 4013.
			message.what =4013;
			mHandler.sendMessage(message);
		} catch (org.json.douglascrockford.JSONException e) {
			e.printStackTrace();
		}

	}
	
	@JavascriptInterface
	public void setReviewData(String result) {
		// The result goes to FeedbackManager's pending callback, if one is set.
		FeedbackManager manager = FeedbackManager.getInstance(((Activity) mContext));
		if(manager.mTemplateCallBack!=null){
			manager.mTemplateCallBack.setResult(result);
		}
	}
	
	@JavascriptInterface
	public void setRedeemData(String result) {
		// The result goes to RemoteAdhocURLManager's pending callback, if one is set.
		RemoteAdhocURLManager manager = RemoteAdhocURLManager.getInstance(((Activity) mContext));
		if(manager.mTemplateCallBack!=null){
			manager.mTemplateCallBack.setResult(result);
		}
	}

	@JavascriptInterface
	public void openExternalBrowser(String url){

		// Starts an ACTION_VIEW intent for the parsed URL, so the system chooses the app that
		// opens it.
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setData(Uri.parse(url));
		mContext.startActivity(sendIntent);
	}

}
