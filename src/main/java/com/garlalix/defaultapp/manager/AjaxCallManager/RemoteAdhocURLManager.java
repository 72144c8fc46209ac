/*
 * Turns template requests from a WebView into HTTP calls and reports the outcome back to the page.
 * handleAdhocUrl reads the query parameters of a scheme URL and can ask the page's oTmpl data
 * provider for a request body. makeServerCall then sends a GET or POST through HttpTask, and every
 * result, failure or timeout reaches the page as a call to oTmpl.<callback> with a JSON object.
 * One shared instance holds the activity, WebView, handler, alert flag and pending
 * TemplateCallBack, so each new handleAdhocUrl call replaces the state that callbacks of earlier
 * requests still read.
 */
package com.garlalix.defaultapp.manager.AjaxCallManager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.DocumentDownload.DocumentDownloadUtils;
import com.garlalix.defaultapp.net.HttpFailureParams;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * This API helps in loading the url mentioned url scheme given as argument.<br>
 * Only GET and POST request are supported for now.<br>
 * Refer code for result format in failure / success of network call.
 *
 */
public class RemoteAdhocURLManager {

	/**
	 * Shared instance created on the first getInstance call and reused after that.
	 */
	private static RemoteAdhocURLManager mInstance  = null;
	
	/**
	 * Swapped on every getInstance call, so alerts, strings and scripts use the most recently
	 * supplied activity.
	 */
	private WeakReference<Activity> mActivity = null;
	
	public static final String TAG = RemoteAdhocURLManager.class.getSimpleName();
	
	public static final String PARAM_URL_SCHEME = "urlScheme";
	public static final String PARAM_DATA_PROVIDER = "dataProvider";
	public static final String PARAM_CALLBACK = "callback";
	public static final String PARAM_URL = "url";
	public static final String PARAM_IGNORE_ALERT = "ignoreAlert";
	public static final String PARAM_CONTENT_TYPE = "contentType";
	
	public static final String STATUS = "status";
	public static final String STATUS_SUCCESS = "SUCCESS";
	public static final String STATUS_FAIL = "FAIL";
	public static final String RESPONSE = "response";
	public static final String REQUEST_URL = "requestUrl";
	public static final String GARLALIX_USER_PROFILE = "GarlalixUserProfile";
	public static final String ANALYTICS = "analytics";
	public static final String MESSAGE = "message";
	
	private WebView mWebView = null;
	private boolean isIgnoreAlert;
	private Handler mHandler;
	
	public TemplateCallBack mTemplateCallBack;
	
	private RemoteAdhocURLManager(Activity activity){
		mActivity = new WeakReference<Activity>(activity);
	}
	
	/**
	 * The first caller creates the instance; later callers only replace the activity, and the
	 * WebView, handler and callback fields stay as they were.
	 */
	public static RemoteAdhocURLManager getInstance(Activity activity){
		if(mInstance == null){
			mInstance = new RemoteAdhocURLManager(activity);
		} else {
			mInstance.mActivity = new WeakReference<Activity>(activity);
		}
		return mInstance;
	}
	

	// Parent API to handle the GET / POST request called from webview.
	public void handleAdhocUrl(String schemeURl, WebView webView, Handler handler){
		mWebView = webView;
		mHandler = handler;
		Map<String, String> map 	= 	DocumentDownloadUtils.getParams(schemeURl);
		String urlScheme 			=	map.get(PARAM_URL_SCHEME);
		String contentType			=	map.get(PARAM_CONTENT_TYPE);
		String dataProviderMethodName	=	map.get(PARAM_DATA_PROVIDER);
		String callback					=	map.get(PARAM_CALLBACK);
		// Defaults to false when the parameter is missing or is anything other than "true" (case
		// ignored).
		isIgnoreAlert 			= 	Boolean.parseBoolean(map.get(PARAM_IGNORE_ALERT));
		String urlParam = null;
		try {
			urlParam = URLDecoder.decode(map.get(PARAM_URL), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Copied into a variable that is never reassigned so the anonymous TemplateCallBack below
		// can capture it.
		String url = urlParam;

		// The data provider and callback names go into script: names only
		if(!isScriptName(dataProviderMethodName) || !isScriptName(callback)){
			return;
		}
		
		
		// Return API specific data via data provider method and make a API call via call back
		if(!TextUtils.isEmpty(dataProviderMethodName)){
			// Replaces any pending provider request; the request is sent only when setResult is
			// later called with the provider's output, which becomes the post data.
			mTemplateCallBack = null;
			mTemplateCallBack = new TemplateCallBack() {
				@Override
				public void setResult(String result) {
					makeServerCall(url, urlScheme, contentType, result, callback, schemeURl);
				}
			};
			// For example, dataProvider "getBody" runs oTmpl.getBody() in the page.
			String js = "oTmpl."+dataProviderMethodName+"()";
			Utility.executejavaScript(js, webView, mActivity.get());
		}else{
			makeServerCall(url, urlScheme, contentType, null, callback, schemeURl);
		}
	}

	private void makeServerCall(String url, String urlScheme, String contentType, String postData, String callback, String schemeURl){
		if(Utility.isNetworkAvailable(mActivity.get())){
			// For GET, the provider's JSON is also moved into the query string, because the body
			// is still built in callServerApi.
			if(urlScheme.equalsIgnoreCase("GET") && !TextUtils.isEmpty(postData)){
				// For example, url "/p?a=1" with postData {"b":"x y"} becomes "/p?a=1&b=x+y",
				// since the values are form-encoded.
				url = getUrlWithParameters(postData, url);
			}
			callServerApi(url, urlScheme, contentType, postData, getHttpCallBack(callback, schemeURl), callback, schemeURl);
		}else{
			if(!isIgnoreAlert){
				Utility.displayAlert(mActivity.get(), mActivity.get().getString(R.string.connection_error), mActivity.get().getString(R.string.connection_error_msg), 
						mActivity.get().getString(R.string.ok), null, 
						null, null, null);	
			}
			// Notify the template of the failure so it does not keep loading
			String failureMsg = mActivity.get().getString(R.string.connection_error_msg);
			// Runs even when the alert is suppressed, so the page always learns of the offline
			// failure.
			callNetworkFailureCallback(schemeURl, failureMsg, callback);
		}
	}
	
	private String getUrlWithParameters(String postData, String url) {
		try {
			JSONObject jsonObject = new JSONObject(postData);
			// An empty object leaves the URL unchanged.
			if(jsonObject != null && jsonObject.keySet().size() != 0){
				Set<String> setKeys = jsonObject.keySet();
				List<NameValuePair> postParams = new LinkedList<NameValuePair>();
				for(String key : setKeys){
					String value = jsonObject.getString(key);
					postParams.add(new BasicNameValuePair(key, value));
				}
				String paramString = URLEncodedUtils.format(postParams, "utf-8");
				if(url.contains("?")){
					url += "&";
				}else{
					url += "?";
				}
				url += paramString;
			}
		} catch (JSONException e) {
			// Post data that is not valid JSON leaves the URL unchanged.
			e.printStackTrace();
		}
		return url;
	}

	public void callServerApi(String url, String urlScheme, String contentType, String postData, HttpTask.HttpCallback httpcallback, String callback, String schemeURl){
		HttpTask.HttpRequest mHttpRequest 		= 	new HttpTask.HttpRequest();
		mHttpRequest.url 				=	url;
		// Method 1 only for POST; any other scheme, GET included, is sent as method 0.
		mHttpRequest.method 			=	(urlScheme.equalsIgnoreCase("POST"))?1:0;
		mHttpRequest.setEntity(getBodyText(postData));
		// Falls back to application/json when the page gives no contentType.
		Header header = new BasicHeader("Content-type", TextUtils.isEmpty(contentType)? "application/json" : contentType);
		mHttpRequest.postHeader = header;
		
		Log.d(TAG, ">>> Request remote adhoc url : "+url);
		HttpTask mHttpTask				=	new HttpTask(0, httpcallback, null, mHandler, mActivity.get());
		// Attaches the timeout handling, which reports to the same page callback as a successful
		// response.
		mHttpTask.setFailureParams(getFailureHttpCallback(callback, schemeURl));
		mHttpTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, new HttpTask.HttpRequest[]{mHttpRequest});
	}
	
	private HttpTask.HttpCallback getHttpCallBack(final String callback, final String schemeURl){
		return new HttpTask.HttpCallback() {
			
			@Override
			public void callback(int id, HttpTask.HttpResponse httpResponse) {
				// With no response text, nothing is reported to the page.
				if(httpResponse != null && httpResponse.response != null){
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(httpResponse.response);
						callCallback(STATUS_SUCCESS, schemeURl, jsonObject, callback, mWebView);
					} catch (JSONException e) {
						e.printStackTrace();
						// A body that is not a JSON object is reported as a FAIL, with the raw
						// text as the message.
						callNetworkFailureCallback(schemeURl, httpResponse.response, callback);
					}
				}
			}
		};
	}
	
	private HttpFailureParams getFailureHttpCallback(final String callback, final String schemeURl){
		HttpFailureParams mFailureParam = new HttpFailureParams();
		// The request is cancelled when the wait times out, with a total limit of 20000; the wait
		// callback below then alerts the user and notifies the page.
		mFailureParam.setCancelOnWaitTimeout(true);
		mFailureParam.setTotalTimeout(20000);
		mFailureParam.setWaitCallback(new HttpFailureParams.HttpFailureCallback() {
			@Override
			public void callback(HttpTask.HttpResponse httpResponse, long totalTime) {
				// Request timed out.
				if(!isIgnoreAlert){
					Utility.displayAlert(mActivity.get(), mActivity.get().getString(R.string.connection_error), mActivity.get().getString(R.string.request_time_out_message), 
							mActivity.get().getString(R.string.ok), null, 
							null, null, null);
				}
				// Notify the template of the failure so it does not keep loading
				String failureMsg = mActivity.get().getString(R.string.request_time_out_message);
				callNetworkFailureCallback(schemeURl, failureMsg, callback);
			}
		});
		return mFailureParam;
	}
	
	/**
	 * Builds {"status":..., "response":..., "requestUrl":<original scheme URL>} and runs
	 * oTmpl.<callback>(that JSON), so the page can match the result to its request.
	 */
	private void callCallback(String status, String schemeUrl, JSONObject response, String callback, WebView webView) {
		try {
			JSONObject jobject = new JSONObject();
			jobject.put(STATUS, status);
			jobject.put(RESPONSE, response);
			jobject.put(REQUEST_URL, schemeUrl);
			String js = "oTmpl."+callback+"("+jobject.toString()+")";
			Utility.executejavaScript(js, webView, mActivity.get());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void callNetworkFailureCallback(String schemeUrl, String message, String callback) {
		try {
			JSONObject jobject = new JSONObject();
			// The inner status is the boolean false while the outer status is "FAIL", so the page
			// reads response.status and response.message.
			jobject.put(STATUS, false);
			jobject.put(MESSAGE, message);
			
			callCallback(STATUS_FAIL, schemeUrl, jobject, callback, mWebView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
	
	
	/**
	 * Returns the caller's JSON with the merged analytics and the user profile added; any parsing
	 * error, including the post data, makes the result null.
	 */
	public StringEntity getBodyText(String jsonString){
		StringEntity entity = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			jsonObject.put(ANALYTICS, getAnalyticsInfo(jsonObject));
			jsonObject.put(GARLALIX_USER_PROFILE, new JSONObject(Utility.getPOSTBody(mActivity.get())));
			entity = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}
	
	/**
	 * Starts from the default analytics info, then copies the page's "analytics" keys over it, so
	 * page values win when a key appears in both.
	 */
	private JSONObject getAnalyticsInfo(JSONObject jsonObject){
		JSONObject result = new JSONObject(AnalyticsFactory.getAnalyticsInstance().getDefaultInfo());
		try {
			String analyticsString = jsonObject.optString(ANALYTICS);
			// A missing analytics key gives an empty string, which skips the merge.
			if(!TextUtils.isEmpty(analyticsString)){
				JSONObject jsonObjectLocal = jsonObject.getJSONObject(ANALYTICS);
				if(jsonObjectLocal != null){
					Iterator<?> keys = jsonObjectLocal.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						result.put(key, jsonObjectLocal.getString(key));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Allows null, letters, digits, underscore, $ and dots only, so "a.b" passes but "a(1)" is
	 * rejected and no request is made.
	 */
	private static boolean isScriptName(String name){
		return name == null || name.matches("[\\w$.]*");
	}
	
	/**
	 * Receives the data provider's output; its setResult triggers the pending server call.
	 */
	public interface TemplateCallBack{
		public void setResult(String data);
	}
}
