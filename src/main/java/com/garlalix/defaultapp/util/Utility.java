package com.garlalix.defaultapp.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.pager.WebViewPager;
import com.garlalix.defaultapp.dto.ApplicationInfo;
import com.garlalix.defaultapp.dto.Authentication;
import com.garlalix.defaultapp.dto.OAuthProviderInfo;
import com.garlalix.defaultapp.dto.OAuthProviderInfos;
import com.garlalix.defaultapp.dto.RefreshParams;
import com.garlalix.defaultapp.dto.SectionSetting;
import com.garlalix.defaultapp.dto.UniqueID;
import com.garlalix.defaultapp.factory.CustomizationFactory;
import com.garlalix.defaultapp.gcm.GCMIntentService;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.settings.activity.SettingsActivity;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.WebviewActivity;
import com.garlalix.localization.CustomLocalization;
import com.garlalix.localization.LocalizationFactory;
import com.garlalix.workspace.WorkspaceForgotPassword;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers of the app: alerts and dialogs, JavaScript into the pages, the
 * urls of the pages, network, device and app information, sign-in information,
 * reset and restart.
 *
 * Urls of the pages (all relative to base_url, e.g. http://127.0.0.1:8088/app/):
 * <pre>
 *   categories/&lt;netId&gt;/&lt;catId&gt;
 *   articles/&lt;netId&gt;/&lt;catId&gt;
 *   article/&lt;netId&gt;/&lt;catId&gt;/&lt;articleId&gt;
 *   sections/&lt;netId&gt;/&lt;catId&gt;
 * </pre>
 * each with an optional query of name=value pairs joined by '&amp;', for example
 * pageName (the template to use) and hideToolbar.
 */
public class Utility {

	private static final String TAG = Utility.class.getSimpleName();

	/** Page names (first path segments) of the "articles" template group. */
	public static final List<String> ARTICLES_GROUP = new ArrayList<String>(Arrays.asList(TemplateManager.ARTICLES));

	/** Page names (first path segments) of the "article" template group. */
	public static final List<String> ARTICLE_GROUP = new ArrayList<String>(Arrays.asList(TemplateManager.ARTICLE));

	/** What {@link #getConnectivityType(Context)} answers when there is no network. */
	public static final String NETWORK_DISABLED = "network_disabled";

	private static final String PREVIEW_MODE = "preview_mode";
	private static final String SECTION_PARAM = "param";
	private static final String CACHE_IMAGES = "cacheImages";
	private static final String CID = "cid";
	private static final String SUBCATS = "subcats";
	private static final String NOTIFICATION_CHANNEL = "garlalix";
	private static final String SAFE_URL_CHARACTERS = "@#&=*+-_.,:!?()/~'%;$[]";

	private static AlertDialog sAlertDialog;
	private static ProgressDialog sProgressDialog;
	private static Class<? extends Activity> sActivityClass;
	private static volatile boolean sLoginPageVisible = false;

	/* ************************ Alerts and dialogs ************************ */

	/** Runs the given work on the UI thread: now when already there, else posted to it. */
	private static void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	/**
	 * Shows the alert and keeps it as the open alert until it is dismissed.
	 */
	private static void showAlert(final AlertDialog.Builder builder, final DialogInterface.OnDismissListener dismissListener) {
		runOnMainThread(new Runnable() {

			@Override
			public void run() {
				final AlertDialog alertDialog = builder.create();
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (sAlertDialog == alertDialog) {
							sAlertDialog = null;
						}
						if (dismissListener != null) {
							dismissListener.onDismiss(dialog);
						}
					}
				});
				sAlertDialog = alertDialog;
				alertDialog.show();
			}
		});
	}

	private static AlertDialog.Builder getAlertBuilder(Context context, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		return builder;
	}

	public static void displayAlert(Context context, int titleRes, int msgRes, int btnRes,
			DialogInterface.OnClickListener listener) {
		displayAlert(context, context.getString(titleRes), context.getString(msgRes), btnRes, listener);
	}

	public static void displayAlert(Context context, String title, String msg, int btnRes,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = getAlertBuilder(context, title, msg);
		builder.setPositiveButton(btnRes, listener);
		showAlert(builder, null);
	}

	public static void displayAlert(Context context, String title, String msg, int positiveBtnRes, int negativeBtnRes,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = getAlertBuilder(context, title, msg);
		builder.setPositiveButton(positiveBtnRes, positiveListener);
		builder.setNegativeButton(negativeBtnRes, negativeListener);
		showAlert(builder, null);
	}

	/**
	 * Alert whose negative button (e.g. "Quit") closes the activity that shows it.
	 */
	public static void displayAlert(final Context context, DialogInterface.OnClickListener positiveListener,
			String title, String msg, String positiveText, String negativeText) {
		AlertDialog.Builder builder = getAlertBuilder(context, title, msg);
		builder.setPositiveButton(positiveText, positiveListener);
		builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		});
		showAlert(builder, null);
	}

	/**
	 * Alert with one button that cannot be cancelled (the mandatory upgrade).
	 */
	public static void displayAlert(Context context, String title, String msg, String positiveText,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnDismissListener dismissListener) {
		AlertDialog.Builder builder = getAlertBuilder(context, title, msg);
		builder.setPositiveButton(positiveText, positiveListener);
		builder.setCancelable(false);
		showAlert(builder, dismissListener);
	}

	/**
	 * Alert with a positive button and, when negativeText is not null, a negative one.
	 */
	public static void displayAlert(Context context, String title, String msg, String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
			DialogInterface.OnDismissListener dismissListener) {
		AlertDialog.Builder builder = getAlertBuilder(context, title, msg);
		builder.setPositiveButton(positiveText, positiveListener);
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, negativeListener);
		}
		showAlert(builder, dismissListener);
	}

	/**
	 * The "unreliable connection" alert; its button is "Retry" when retry is true, else "OK".
	 */
	public static void displayBadNetworkAlert(Activity activity, DialogInterface.OnClickListener listener, boolean retry) {
		AlertDialog.Builder builder = getAlertBuilder(activity, activity.getString(R.string.unreliable_connection_title),
				activity.getString(R.string.unreliable_connection_msg));
		builder.setPositiveButton(retry ? R.string.retry : R.string.ok, listener);
		showAlert(builder, null);
	}

	public static void showOkDialog(Activity activity, String msg) {
		AlertDialog.Builder builder = getAlertBuilder(activity, null, msg);
		builder.setPositiveButton(R.string.ok, null);
		showAlert(builder, null);
	}

	public static boolean isAnyAlertOpen() {
		AlertDialog alertDialog = sAlertDialog;
		return alertDialog != null && alertDialog.isShowing();
	}

	public static void dismissAnyOpenAlert() {
		AlertDialog alertDialog = sAlertDialog;
		sAlertDialog = null;
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	/**
	 * Shows the loading spinner, unless it is already shown.
	 */
	public static void displayProgressDailog(final Activity activity) {
		runOnMainThread(new Runnable() {

			@Override
			public void run() {
				if (sProgressDialog != null && sProgressDialog.isShowing()) {
					return;
				}
				newProgressDialog(activity).show();
			}
		});
	}

	/** The shared spinner, new (the one shown before goes), not cancelable; not shown yet. */
	private static ProgressDialog newProgressDialog(Activity activity) {
		if (sProgressDialog != null && sProgressDialog.isShowing()) {
			sProgressDialog.dismiss();
		}
		sProgressDialog = new ProgressDialog(activity);
		sProgressDialog.setIndeterminate(true);
		sProgressDialog.setCancelable(false);
		return sProgressDialog;
	}

	/**
	 * Shows the modal "please wait" dialog.
	 */
	public static void displayDialog(final FragmentActivity activity) {
		runOnMainThread(new Runnable() {

			@Override
			public void run() {
				newProgressDialog(activity).setMessage(activity.getString(R.string.please_wait_msg));
				sProgressDialog.show();
			}
		});
	}

	/**
	 * Shows the refresh dialog with its message; at x, y (dp from the top left) when
	 * they are set, else centred; without dimming when the params ask for a
	 * transparent overlay.
	 */
	public static void displayProgressDailogForRefresh(final Activity activity, final RefreshParams params,
			final String msg, final int x, final int y) {
		runOnMainThread(new Runnable() {

			@Override
			public void run() {
				newProgressDialog(activity);
				if (!TextUtils.isEmpty(msg)) {
					sProgressDialog.setMessage(msg);
				}
				Window window = sProgressDialog.getWindow();
				if (x > 0 || y > 0) {
					WindowManager.LayoutParams layoutParams = window.getAttributes();
					layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
					layoutParams.x = convertDpToPx(x, activity);
					layoutParams.y = convertDpToPx(y, activity);
					window.setAttributes(layoutParams);
				}
				if (params != null && params.overlayTransparent) {
					window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				}
				sProgressDialog.show();
			}
		});
	}

	/**
	 * Hides the spinner, the "please wait" or the refresh dialog, whichever is shown.
	 */
	public static void hideProgressDialog(boolean hide) {
		if (hide) {
			dissmissLoadingDialog();
		}
	}

	public static void dissmissLoadingDialog() {
		runOnMainThread(new Runnable() {

			@Override
			public void run() {
				if (sProgressDialog != null && sProgressDialog.isShowing()) {
					sProgressDialog.dismiss();
				}
				sProgressDialog = null;
			}
		});
	}

	/* ************************ JavaScript ************************ */

	/**
	 * Runs the script ("javascript:..." or plain JavaScript) in the web view on the UI thread.
	 */
	public static void executejavaScript(String js, final WebView webView, Activity activity) {
		if (js == null || webView == null) {
			return;
		}
		final String script = js.startsWith("javascript:") ? js : "javascript:" + js;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				webView.loadUrl(script);
			}
		};
		if (activity != null) {
			activity.runOnUiThread(runnable);
		} else {
			runOnMainThread(runnable);
		}
	}

	public static void executejavaScript(String js, WebView webView) {
		executejavaScript(js, webView, null);
	}

	/* ************************ Urls ************************ */

	/**
	 * Name/value pairs of a query "a=1&b=2", or of the query of a url: text with no
	 * '=' or '&' before its first '?', or a path with no '?' at all, is a url, and
	 * only what follows its '?' counts. A pair without '=' has the value "".
	 */
	private static Map<String, String> parseQuery(String query, boolean decode) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query == null) {
			return params;
		}
		int questionMark = query.indexOf('?');
		String head = questionMark == -1 ? query : query.substring(0, questionMark);
		if (head.indexOf('=') == -1 && head.indexOf('&') == -1 && (questionMark != -1 || head.indexOf('/') != -1)) {
			// a url, not a query: only its query counts
			query = questionMark == -1 ? "" : query.substring(questionMark + 1);
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int equals = pair.indexOf('=');
			String key = equals == -1 ? pair : pair.substring(0, equals);
			String value = equals == -1 ? "" : pair.substring(equals + 1);
			if (decode) {
				key = URLDecoder.decode(key, "UTF-8");
				value = URLDecoder.decode(value, "UTF-8");
			}
			params.put(key, value);
		}
		return params;
	}

	/**
	 * The decoded parameters of a query (or of a url's query); empty for null.
	 */
	public static Map<String, String> parseUrl(String query) throws UnsupportedEncodingException {
		return parseQuery(query, true);
	}

	/**
	 * The parameters of a query (or of a url's query), left as they are written.
	 */
	public static Map<String, String> parseUrlWithNoDecode(String query) {
		try {
			return parseQuery(query, false);
		} catch (UnsupportedEncodingException e) {
			// not thrown without decoding
			return new LinkedHashMap<String, String>();
		}
	}

	/**
	 * What a page url (see the class comment) asks for: "templateType" (the first path
	 * segment after base_url), "jsonId" (the category id), "article_jsonId" (the
	 * article id of an article page) and each query parameter under its own name
	 * (e.g. "pageName", "hideToolbar").
	 */
	public static Bundle parseUrl(Context context, String url) {
		Bundle bundle = new Bundle();
		if (url == null) {
			return bundle;
		}
		try {
			for (Map.Entry<String, String> param : parseUrl(url).entrySet()) {
				bundle.putString(param.getKey(), param.getValue());
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return bundle;
		}
		String basePath = Uri.parse(ConfigurationManager.getBaseAppUrl(context)).getPath();
		if (basePath != null && path.startsWith(basePath)) {
			path = path.substring(basePath.length());
		}
		List<String> segments = new ArrayList<String>();
		for (String segment : path.split("/")) {
			if (segment.length() > 0) {
				segments.add(segment);
			}
		}
		if (segments.size() > 0) {
			bundle.putString("templateType", segments.get(0));
		}
		if (segments.size() > 2) {
			bundle.putString("jsonId", segments.get(2));
		}
		if (segments.size() > 3) {
			bundle.putString("article_jsonId", segments.get(3));
		}
		return bundle;
	}

	/**
	 * Category id of a page or command url: its last path segment
	 * (.../articles/&lt;netId&gt;/&lt;catId&gt;, http://appsurl/download/&lt;catId&gt;), except on an
	 * article page (.../article/&lt;netId&gt;/&lt;catId&gt;/&lt;articleId&gt;) where it is the one
	 * before the article id.
	 */
	public static String getCatIDfromURL(String url) {
		if (url == null) {
			return null;
		}
		String[] segments = url.split("[?#]")[0].split("/");
		int last = segments.length - 1;
		if (segments.length > 3 && ARTICLE_GROUP.contains(segments[last - 3])) {
			return segments[last - 1];
		}
		return segments[last];
	}

	/**
	 * The script that a section url carries in its query parameter "param", or null.
	 */
	public static String extractSectionParam(String url) {
		try {
			return parseUrl(url).get(SECTION_PARAM);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Adds the template query parameters: dev=smartphone on a phone.
	 */
	public static String addQueryParams(String url) {
		if (!BaseActivity.IS_TABLET) {
			List<NameValuePair> qparams = new LinkedList<NameValuePair>();
			qparams.add(new BasicNameValuePair(TemplateManager.DEV, TemplateManager.SMARTPHONE));
			url = url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(qparams, "UTF-8");
		}
		return url;
	}

	/**
	 * Images of the content are cached when the url says cacheImages=true.
	 */
	public static boolean shouldCacheImages(String url) {
		if (url == null) {
			return false;
		}
		return "true".equalsIgnoreCase(Uri.parse(url).getQueryParameter(CACHE_IMAGES));
	}

	/**
	 * The items of a list of urls joined by "~~" (a page's "##" separator, escaped
	 * by the album viewer), or null when there is none.
	 */
	public static String[] splitUrl(String list) {
		if (TextUtils.isEmpty(list)) {
			return null;
		}
		return list.split("~~");
	}

	/**
	 * Percent-encodes the characters of a url that may not stand in one (e.g. spaces).
	 */
	public static String getEncodedUrl(String url) {
		if (url == null) {
			return null;
		}
		return Uri.encode(url, SAFE_URL_CHARACTERS);
	}

	public static String getEncodedValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * The text before the last '/' of a path or url ("" if it has none).
	 */
	public static String getSubstringFromString(String path) {
		int lastSlash = path.lastIndexOf('/');
		return lastSlash == -1 ? "" : path.substring(0, lastSlash);
	}

	/**
	 * The file name of a path: the text after its last '/'.
	 */
	public static String getRealFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static Matcher performPaternMatch(String input, String regex) {
		return Pattern.compile(regex).matcher(input);
	}

	/**
	 * Opens the url in another app: a Play Store page in the Play Store app, else
	 * the app that handles the url's scheme.
	 */
	public static void handleIntentUrls(Activity activity, String url) {
		Uri uri = Uri.parse(url);
		if (url.contains(WebViewHelper.HTTP_PLAY_GOOGLE_STORE)
				&& uri.getQueryParameter("id") != null) {
			uri = Uri.parse(WebViewHelper.MARKET_PLAY_STORE_URL + uri.getQueryParameter("id"));
		}
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No app for " + url);
		}
	}

	public static boolean isAbleToLaunchUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/**
	 * Opens the url in the in-app browser, whose closing url (WebviewActivity.close)
	 * comes back as the result of WebviewActivity.REQUEST_CODE.
	 */
	public static void launchExternalLink(String url, Activity activity) {
		Intent intent = new Intent(activity, WebviewActivity.class);
		intent.putExtra("external_webview_url", url);
		activity.startActivityForResult(intent, WebviewActivity.REQUEST_CODE);
	}

	/* ************************ Network ************************ */

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * "wifi", "mobile"... or {@link #NETWORK_DISABLED} when offline.
	 */
	public static String getConnectivityType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()) {
			return NETWORK_DISABLED;
		}
		switch (networkInfo.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return "wifi";
		case ConnectivityManager.TYPE_MOBILE:
			return "mobile";
		default:
			return String.valueOf(networkInfo.getTypeName()).toLowerCase(Locale.US);
		}
	}

	/**
	 * Whether the server answers: false while the last request to it failed for the
	 * network (HttpTask's bad network state). Makes no request, so it can be asked
	 * on the UI thread.
	 */
	public static boolean isGarlalixReachable() {
		return !HttpTask.isBadNetwork;
	}

	/* ************************ Device and app ************************ */

	public static boolean isSdcardExists(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isDeviceAutoRotateEnabled(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}

	public static boolean isPreviewMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREVIEW_MODE, false);
	}

	public static boolean isValidEmail(CharSequence target) {
		return WorkspaceForgotPassword.isValidEmail(target);
	}

	/**
	 * The net id of the app: the stored one, else the manifest's meta-data net_id.
	 */
	public static String getNetId(Context context) {
		if (context instanceof Activity) {
			return UrlManager.getInstance((Activity) context).getNetId();
		}
		String netId = PreferencesManager.instance(context).getNetid();
		if (netId == null) {
			try {
				android.content.pm.ApplicationInfo applicationInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				netId = Integer.toString(applicationInfo.metaData.getInt("net_id"));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return netId;
	}

	public static String getAppLable(Context context) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "0";
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static String getUserAgent(Context context) {
		return "Garlalix/" + getVersionName(context) + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/**
	 * Install date and id, package, net id and versions, for the About screen.
	 */
	public static ApplicationInfo getApplicationInfo(Context context) {
		ApplicationInfo applicationInfo = new ApplicationInfo();
		applicationInfo.packageName = context.getPackageName();
		applicationInfo.packageNetId = getNetId(context);
		applicationInfo.installId = UniqueID.getGobalUniqueAppID(context);
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			applicationInfo.installDate = DateFormat.getDateTimeInstance().format(new Date(packageInfo.firstInstallTime));
			applicationInfo.majorVersion = packageInfo.versionName;
			applicationInfo.minorVersion = String.valueOf(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return applicationInfo;
	}

	/**
	 * The device information handed to the pages (oIP.deviceInfo), as JSON text.
	 */
	public static String getDeviceInfo(Context context) {
		Map<String, Object> deviceInfo = new LinkedHashMap<String, Object>();
		deviceInfo.put("deviceId", UniqueID.getGobalUniqueDeviceID(context));
		deviceInfo.put("netId", getNetId(context));
		deviceInfo.put("platform", "android");
		deviceInfo.put("deviceType", BaseActivity.IS_TABLET ? "tablet" : "smartphone");
		deviceInfo.put("osVersion", Build.VERSION.RELEASE);
		deviceInfo.put("manufacturer", Build.MANUFACTURER);
		deviceInfo.put("model", Build.MODEL);
		deviceInfo.put("appVersion", getVersionName(context));
		deviceInfo.put("locale", Locale.getDefault().toString());
		return new Gson().toJson(deviceInfo);
	}

	/**
	 * The default body of the app's POST requests, a JSON object: the device, the
	 * app and, when signed in, the user and the profile.
	 */
	public static String getPOSTBody(Context context) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("deviceId", UniqueID.getGobalUniqueDeviceID(context));
		body.put("netId", getNetId(context));
		body.put("platform", "android");
		body.put("deviceType", BaseActivity.IS_TABLET ? "tablet" : "smartphone");
		body.put("appVersion", getVersionName(context));
		String userId = getUserId(context);
		if (!TextUtils.isEmpty(userId)) {
			body.put("userId", userId);
		}
		OAuthProviderInfo providerInfo = getOAuthProvider(context, null);
		if (providerInfo != null && providerInfo.profile != null) {
			body.put(OAuthProviderInfo.PROFILE, providerInfo.profile);
		}
		return new Gson().toJson(body);
	}

	/**
	 * The app's labels as the server localised them, as JSON text ("{}" when there are none).
	 */
	public static String getLocalizationData(Context context) {
		Map<String, String> labels = null;
		if (LocalizationFactory.localization instanceof CustomLocalization) {
			labels = ((CustomLocalization) LocalizationFactory.localization).mAndroidLablesMap;
		}
		return new Gson().toJson(labels != null ? labels : new HashMap<String, String>());
	}

	/**
	 * The cached user settings (JSON text) of this app, or null.
	 */
	public static String getUserSetting(Context context) {
		int urlId = BaseActivity.IS_TABLET ? R.string.user_setting_tablet_url : R.string.user_setting_smartphone_url;
		String url = ConfigurationManager.getBaseAppUrl(context) + context.getString(urlId, getNetId(context));
		return FileManager.getUserSettingsData(url, context);
	}

	/**
	 * Writes the device log into the target file; null when it cannot be read.
	 */
	public static File getDeviceLog(Context context, File target) {
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			FileUtils.copyInputStreamToFile(process.getInputStream(), target);
			return target;
		} catch (IOException e) {
			Log.w(TAG, e);
		}
		return null;
	}

	public static BitmapDrawable getBitmap(Context context, String filePath) {
		if (filePath == null || !new File(filePath).exists()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Colour of a toolbar "BackgroundColor" value such as "#336699" or "336699".
	 */
	public static int getColorFromString(String color) {
		color = color.trim();
		return Color.parseColor(color.startsWith("#") ? color : "#" + color);
	}

	public static int convertDpToPx(int dp, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Despite its name, like SectionTemplateController.convertPixToDp, it scales a
	 * size in dp to device pixels.
	 */
	public static int convertPixToDp(int pixel, Context context) {
		return convertDpToPx(pixel, context);
	}

	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Hides the soft keyboard when the user touches the view or any of its children
	 * that is not an input field.
	 */
	public static void hideSoftKeyboardOnTouchOutside(View view, final Activity activity) {
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(activity);
					return false;
				}
			});
		}
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				hideSoftKeyboardOnTouchOutside(viewGroup.getChildAt(i), activity);
			}
		}
	}

	public static String getISO8601(Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
	}

	/* ************************ Activities ************************ */

	public static boolean isActivityRecycled(WeakReference<? extends Activity> activity) {
		return activity == null || activity.get() == null || activity.get().isFinishing();
	}

	/**
	 * Records the class of the activity in front.
	 */
	public static void setActivity(Class<? extends Activity> activityClass) {
		sActivityClass = activityClass;
	}

	/**
	 * When the app's home activity is gone (the process was restarted on another
	 * screen), starts it again and answers true: the caller then closes.
	 */
	public static boolean restoreHomeActivity(Activity activity) {
		if (GarlalixCruzActivity.mNetID != null) {
			return false;
		}
		Intent intent = new Intent(activity, GarlalixCruzActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		return true;
	}

	public static void launchSetting(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Starts the app again shortly: the callers end the process right after.
	 */
	public static void restartApplication(Activity activity) {
		Intent intent = new Intent(activity, GarlalixCruzActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
	}

	public static void resetApp(Activity activity, boolean clearPreferences) {
		resetApp(activity, clearPreferences, false);
	}

	/**
	 * Removes the downloaded content and starts the app afresh, as on its first launch.
	 *
	 * @param clearPreferences also forget all the app's preferences (the user's "reset app")
	 * @param clearSignIn also forget the sign-in tokens (reset asked by a page, appsurl/reset)
	 */
	public static void resetApp(Activity activity, boolean clearPreferences, boolean clearSignIn) {
		FileManager.deleteBaseDirectory(activity);
		PreferencesManager preferencesManager = PreferencesManager.instance(activity);
		if (clearPreferences) {
			preferencesManager.clearData();
		} else {
			preferencesManager.setAllCatsDownloaded(null);
			preferencesManager.setTemplateCached(false);
			preferencesManager.setJsonImagesCached(false);
		}
		if (clearSignIn) {
			saveProviderInfos(activity, new OAuthProviderInfos());
		}
		preferencesManager.setFirstLaunch(true);

		Intent intent = new Intent(activity, GarlalixCruzActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	public static CustomizationFactory getCustomizerFactoryInstance(Activity activity) {
		try {
			return (CustomizationFactory) Class.forName(activity.getString(R.string.customization_factory))
					.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		return null;
	}

	/**
	 * Calls onPause on the web views of the pager's pages.
	 */
	public static void pauseWebViews(WebViewPager viewPager) {
		if (viewPager != null) {
			setWebViewsPaused(viewPager, true);
		}
	}

	/**
	 * Calls onResume on the web views of the pager's pages.
	 */
	public static void resumeWebViews(WebViewPager viewPager) {
		if (viewPager != null) {
			setWebViewsPaused(viewPager, false);
		}
	}

	private static void setWebViewsPaused(ViewGroup viewGroup, boolean paused) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof WebView) {
				if (paused) {
					((WebView) child).onPause();
				} else {
					((WebView) child).onResume();
				}
			} else if (child instanceof ViewGroup) {
				setWebViewsPaused((ViewGroup) child, paused);
			}
		}
	}

	/* ************************ Sign-in ************************ */

	/**
	 * The stored sign-in providers (never null).
	 */
	public static OAuthProviderInfos getOauthProvidersInfo(Context context) {
		String providers = PreferencesManager.instance(context).getHash(PreferencesManager.OAUTH_PROVIDERS_INFO);
		if (!TextUtils.isEmpty(providers)) {
			try {
				OAuthProviderInfos providerInfos = new Gson().fromJson(providers, OAuthProviderInfos.class);
				if (providerInfos != null) {
					return providerInfos;
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		return new OAuthProviderInfos();
	}

	public static void saveProviderInfos(Context context, OAuthProviderInfos providerInfos) {
		PreferencesManager.instance(context).addHash(PreferencesManager.OAUTH_PROVIDERS_INFO, new Gson().toJson(providerInfos));
	}

	/**
	 * The sign-in provider of the id, or the default one for a null id; null if none.
	 */
	public static OAuthProviderInfo getOAuthProvider(Context context, String providerId) {
		OAuthProviderInfos providerInfos = getOauthProvidersInfo(context);
		String id = providerId != null ? providerId : providerInfos.defaultProvider;
		if (id == null || providerInfos.providerInfos == null) {
			return null;
		}
		return providerInfos.providerInfos.get(id);
	}

	/**
	 * Stores the context that the server sent with the content into the default
	 * sign-in provider.
	 */
	public static void updateAuthProviderInfo(Context context, JSONObject appContext) {
		OAuthProviderInfos providerInfos = getOauthProvidersInfo(context);
		OAuthProviderInfo providerInfo = providerInfos.defaultProvider == null || providerInfos.providerInfos == null ? null
				: providerInfos.providerInfos.get(providerInfos.defaultProvider);
		if (providerInfo != null) {
			providerInfo.context = new Gson().fromJson(appContext.toString(), HashMap.class);
			saveProviderInfos(context, providerInfos);
		}
	}

	/**
	 * The signed in user: the e-mail of the default provider's profile, else the
	 * workspace account; null when nobody is signed in.
	 */
	public static String getUserId(Context context) {
		OAuthProviderInfo providerInfo = getOAuthProvider(context, null);
		if (providerInfo != null && providerInfo.profile != null && providerInfo.profile.get("email") != null) {
			return String.valueOf(providerInfo.profile.get("email"));
		}
		return PreferencesManager.instance(context).getWorkspaceUname();
	}

	/**
	 * Opens the sign-in page of a 401 answer in the in-app browser, unless it is open.
	 */
	public static void presentLoginForm(final Activity activity, final Authentication conf) {
		if (sLoginPageVisible || conf == null || conf.oAuth == null) {
			return;
		}
		sLoginPageVisible = true;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(activity, WebviewActivity.class);
				intent.putExtra("external_webview_url", conf.oAuth.url);
				intent.putExtra("loginEnabled", true);
				intent.putExtra("oathItem", conf.oAuth);
				activity.startActivityForResult(intent, WebviewActivity.REQUEST_CODE);
			}
		});
	}

	public static void setLoginPageVisible(boolean visible) {
		sLoginPageVisible = visible;
	}

	/* ************************ Content ************************ */

	private static List<String> getDownloadedCats(Context context) {
		List<String> cats = new ArrayList<String>();
		String allCats = PreferencesManager.instance(context).getAllCatsDownloaded();
		if (!TextUtils.isEmpty(allCats)) {
			cats.addAll(Arrays.asList(allCats.split("\\s*,\\s*")));
		}
		return cats;
	}

	/**
	 * Adds the category to the ones downloaded for offline use.
	 */
	public static void addDownloadedCat(Context context, String catId) {
		List<String> cats = getDownloadedCats(context);
		if (!cats.contains(catId)) {
			cats.add(catId);
			PreferencesManager.instance(context).setAllCatsDownloaded(TextUtils.join(",", cats));
		}
	}

	public static void removeDowloadedCat(Context context, String catId) {
		List<String> cats = getDownloadedCats(context);
		if (cats.remove(catId)) {
			PreferencesManager.instance(context).setAllCatsDownloaded(cats.isEmpty() ? null : TextUtils.join(",", cats));
		}
	}

	public static boolean isCategoryDownloaded(Context context, String catId) {
		return getDownloadedCats(context).contains(catId);
	}

	/**
	 * The top level category of the skeleton that is or holds the category; null
	 * when the skeleton has no such category.
	 */
	public static String getParentCategory(JSONArray skeleton, String catId) {
		if (skeleton == null || catId == null) {
			return null;
		}
		for (int i = 0; i < skeleton.length(); i++) {
			JSONObject category = skeleton.optJSONObject(i);
			if (category != null && holdsCategory(category, catId)) {
				return category.optString(CID);
			}
		}
		return null;
	}

	private static boolean holdsCategory(JSONObject category, String catId) {
		if (catId.equals(category.optString(CID))) {
			return true;
		}
		JSONArray subcats = category.optJSONArray(SUBCATS);
		if (subcats != null) {
			for (int i = 0; i < subcats.length(); i++) {
				JSONObject subcat = subcats.optJSONObject(i);
				if (subcat != null && holdsCategory(subcat, catId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds the article's title, id and category to the analytics parameters.
	 */
	public static void addExtaArticleInfo(Context context, Map<String, ? super String> params, String articleId) {
		JsonManager jsonManager = JsonManager.getInstance((Activity) context);
		JSONArray skeleton = jsonManager.getSkeleton();
		if (skeleton == null || articleId == null) {
			return;
		}
		for (int i = 0; i < skeleton.length(); i++) {
			JSONObject category = skeleton.optJSONObject(i);
			JSONArray articles = category == null ? null
					: jsonManager.getArticlesBasedOnCategoryId(category.optString(CID), true);
			if (articles == null) {
				continue;
			}
			for (int j = 0; j < articles.length(); j++) {
				JSONObject article = articles.optJSONObject(j);
				if (article != null && articleId.equals(article.optString("item_id"))) {
					params.put("GarlalixEventArticleId", articleId);
					params.put("GarlalixEventArticleTitle", article.optString("item_title"));
					params.put("GarlalixEventCategoryId", article.optString("category_id"));
					params.put("GarlalixEventCategoryTitle", article.optString("category_title"));
					return;
				}
			}
		}
	}

	/* ************************ JSON and streams ************************ */

	public static void appendToJsonArray(List<JSONObject> destination, JSONArray source, String duplicateKey,
			Map<String, Boolean> addedValues) {
		for (int i = 0; i < source.length(); i++) {
			JSONObject item = source.optJSONObject(i);
			if (item != null) {
				appendItem(destination, item, duplicateKey, addedValues);
			}
		}
	}

	public static void appendToJsonArray(List<JSONObject> destination, List<JSONObject> source, String duplicateKey,
			Map<String, Boolean> addedValues) {
		for (JSONObject item : source) {
			appendItem(destination, item, duplicateKey, addedValues);
		}
	}

	/**
	 * Adds the item, unless duplicateKey is given and an item with the same value
	 * of it was added already.
	 */
	private static void appendItem(List<JSONObject> destination, JSONObject item, String duplicateKey,
			Map<String, Boolean> addedValues) {
		if (duplicateKey != null) {
			String value = item.optString(duplicateKey);
			if (addedValues.containsKey(value)) {
				return;
			}
			addedValues.put(value, true);
		}
		destination.add(item);
	}

	/**
	 * Copies the keys of the second object into the first one.
	 */
	public static JSONObject mergeJsonObjects(JSONObject target, JSONObject source) throws JSONException {
		Iterator<String> keys = source.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			target.put(key, source.get(key));
		}
		return target;
	}

	public static Map<String, String> convertHashtableToMap(Hashtable<String, Object> hashtable) {
		Map<String, String> map = new HashMap<String, String>();
		if (hashtable != null) {
			for (Map.Entry<String, Object> entry : hashtable.entrySet()) {
				map.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		return map;
	}

	/**
	 * Reads the whole stream (UTF-8) and closes it.
	 */
	public static String convertStreamToString(InputStream inputStream) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			inputStream.close();
		}
	}

	/**
	 * The section settings that a template registers with
	 * oIP.registerSettings('{...}'); default settings when it has none.
	 */
	public static SectionSetting getSectionSettings(String templateData) {
		SectionSetting sectionSetting = null;
		if (templateData != null) {
			int start = templateData.indexOf(TemplateManager.SECTION_SETTINGS_KEY_WORD_START);
			if (start != -1) {
				start += TemplateManager.SECTION_SETTINGS_KEY_WORD_START.length();
				int end = templateData.indexOf(TemplateManager.SECTION_SETTINGS_KEY_WORD_END, start);
				if (end != -1) {
					String settings = templateData.substring(start, end);
					try {
						sectionSetting = new Gson().fromJson(settings, SectionSetting.class);
						if (sectionSetting != null) {
							sectionSetting.jsonObject = new JSONObject(settings);
						}
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return sectionSetting != null ? sectionSetting : new SectionSetting();
	}

	/* ************************ Notifications ************************ */

	/**
	 * Builds a status bar notification; a progress bar is shown when max is above 0.
	 */
	public static Notification notification(Context context, String ticker, int icon, long when, PendingIntent intent,
			String title, String text, int progress, int max) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			android.app.NotificationManager notificationManager = (android.app.NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getAppLable(context), android.app.NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setTicker(ticker).setSmallIcon(icon).setWhen(when).setContentIntent(intent).setContentTitle(title)
				.setContentText(text);
		if (max > 0) {
			builder.setProgress(max, progress, false);
		}
		return builder.build();
	}

	/**
	 * Posts a status bar notification with the message (e.g. a background download's status).
	 */
	public static void generateNotification(Context context, String message) {
		GCMIntentService.generateNotification(context, message, null, null);
	}
}
