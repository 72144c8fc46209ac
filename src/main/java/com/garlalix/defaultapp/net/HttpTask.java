/*
 * Runs one HTTP request per task on a background thread and hands the result to a callback on the
 * UI thread. It builds a GET, a DELETE with a body, or a POST, attaches a bearer token from the
 * OAuth provider, and decodes gzip responses. Failures are sorted into ResponseStatus codes and
 * also sent to an optional Handler. Tasks given failure params share one static timer on the UI
 * thread. While any of them is still waiting, that timer fires every total timeout and either
 * cancels the task or shows a bad-network alert. Tasks join the waiting set in onPreExecute and
 * leave it in the finally block of doInBackground or in onCancelled.
 */
package com.garlalix.defaultapp.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.OAuthProviderInfo;
import com.garlalix.defaultapp.dto.UnAuthorizedResponse;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.localization.LocalizationFactory;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.params.HttpParams;

public class HttpTask extends AsyncTask<HttpTask.HttpRequest, Integer, HttpTask.HttpResponse> {
	private static final String TAG = HttpTask.class.getSimpleName();
	/**
	 * Rewritten by every getTimeout call, so this starting value only holds until the first task
	 * is built.
	 */
	private static int TIME_OUT = 60000;
	public static int myTimeOut = 500;

	public static final String UNCOMPRESSED_CONTENT_LENGTH = "Uncompressed-Content-Length";

	/**
	 * Shared by all tasks: set true when a request fails with a network-class error, and reset to
	 * false by any request that completes normally.
	 */
	public static boolean isBadNetwork = false;

	private int mId; // Service id
	private HttpCallback mCallback;
	private int mTimeout;

	private String mUserAgent;
	private Handler mHandler;
	private Activity activity;
	private String mRequestUrl;

	ProgressDialog prgDialog;
	private boolean showCancelDialog = false;

	/**
	 * Created in doInBackground and also read by the timer runnable on the UI thread, which must
	 * allow for it being null before the request starts.
	 */
	private HttpResponse mResponse;
	private Throwable mException;
	private HttpFailureParams failureParams;

	private long mTimeStart;
	private long mTimeEnd;
	private long mTimeTaken;
	/**
	 * Holds -1 until a bad-network alert is dismissed or a retry is tapped; isGoodTimeToShowAlert
	 * uses it to space out alerts.
	 */
	private static long lastTimerCompletedAt = -1;

	private static Runnable waitAlertTimer;
	private static Handler waitHandler;
	/**
	 * A synchronized set because doInBackground removes tasks on the background thread while the
	 * timer iterates on the UI thread.
	 */
	private static Set<HttpTask> waitTimerRequests = Collections.synchronizedSet(new HashSet<HttpTask>());
	/**
	 * Filled by addToLog from both the timer and doInBackground, and emptied only by
	 * reportRequestsLog.
	 */
	private static List<Map<String, String>> logList = new ArrayList<Map<String, String>>();

	/**
	 * Must be set before execute(), because onPreExecute reads it to decide whether to start the
	 * wait timer.
	 */
	public void setFailureParams(HttpFailureParams failureParams) {
		this.failureParams = failureParams;
	}

	/**
	 * Constructor
	 * 
	 * @param id
	 *            Service id.
	 * @param callback
	 *            Callback upon completion of request.
	 * @param userAgent
	 *            Unused; a fixed user agent string is sent on each http request.
	 * @param handler
	 *            Handler for specific downloading components
	 */
	public HttpTask(int id, HttpCallback callback, String userAgent, Handler handler, Activity activityContext, boolean showCancelDialog) {
		mId = id;
		mCallback = callback;
		mUserAgent = "Garlalix%20default/2.0 CFNetwork/548.0.3 Darwin/11.3.0";
		mHandler = handler;
		activity = activityContext;
		this.showCancelDialog = showCancelDialog;
		// If reqTimeout is not numeric, parsing throws and mTimeout keeps its default of 0.
		try {
			mTimeout = getTimeout(activity);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls extended constructor with showCancelDialog param as false
	 * 
	 * @param id
	 *            Service id
	 * @param callback
	 *            Callback upon completion of request.
	 * @param userAgent
	 *            Unused; a fixed user agent string is sent on each http request.
	 * @param handler
	 *            Handler for specific downloading components
	 * @param activityContext
	 *            Activity from which the Http Request is fired.
	 */
	public HttpTask(int id, HttpCallback callback, String userAgent, Handler handler, Activity activityContext) {
		this(id, callback, userAgent, handler, activityContext, false);
	}

	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}

	/**
	 * The list is cleared even when no analytics instance exists, so in that case the entries are
	 * dropped.
	 */
	public static void reportRequestsLog() {
		if(AnalyticsFactory.getAnalyticsInstance() != null){
			AnalyticsFactory.getAnalyticsInstance().reportRequestsLog(logList);
		}
		logList.clear();
	}

	/**
	 * Returns milliseconds, with preview mode taking priority. A reqTimeout of "7.5" (seconds)
	 * gives 7500. The fallback is 10000 when no bad-network settings exist. It also overwrites the
	 * static TIME_OUT.
	 */
	public static int getTimeout(Activity activity) {
		if (Utility.isPreviewMode(activity)) {
			TIME_OUT = 500000;
		} else if(UserSettingManager.getInstance(activity) != null && UserSettingManager.getInstance(activity).getUserSettings() != null && UserSettingManager.getInstance(activity).getUserSettings().badNetwork != null){
			String reqTimeout = UserSettingManager.getInstance(activity).getUserSettings().badNetwork.reqTimeout;
			Double doubleTimeout = Double.parseDouble(reqTimeout);
			TIME_OUT = (int) (doubleTimeout.doubleValue() * 1000);
		} else {
			TIME_OUT = 10000;
		}
		return TIME_OUT;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showCancelDialog) {

			// Tapping the dialog cancels with interrupt. The listener casts activity to
			// GarlalixCruzActivity, so only that activity type may pass true for showCancelDialog.
			prgDialog = ProgressDialog.show(activity, null, LocalizationFactory.getInstance(activity).getString(R.string.loading_with_tap_to_cancel_msg), true);
			prgDialog.setCancelable(true);
			prgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					cancel(true);
					((GarlalixCruzActivity) activity).sConsumeEvent = false;
					prgDialog.dismiss();
				}
			});
		}

		// The timer is only (re)started for the first waiting task or when forced. A later task
		// with failure params is not added to the waiting set, so the timer never visits it.
		if (failureParams != null && (waitTimerRequests.size() == 0 || failureParams.isForceInitTimer())) {
			waitTimerRequests.add(HttpTask.this);
			// Cancel waiting timer. Reschedule...
			if (waitHandler == null) {
				waitHandler = new Handler();
			} else {
				// The old runnable is dropped so that initiateTotalTimer builds a new one using
				// this task's total timeout.
				waitHandler.removeCallbacks(waitAlertTimer);
				if (waitAlertTimer != null) {
					waitAlertTimer = null;
				}
			}
			initiateTotalTimer(activity, failureParams.getTotalTimeout());
		}
	}

	/**
	 * Posts on the UI thread. An existing runnable is reused, so the timeout it reschedules with
	 * is the one captured when it was created.
	 */
	private static void initiateTotalTimer(final Activity activity, final int timeOut) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (waitAlertTimer == null) {
					waitAlertTimer = getTimerRunnable(activity, timeOut);
				}
				waitHandler.postDelayed(waitAlertTimer, timeOut);
			}
		});
	}

	/**
	 * SlowNetwork is stored as the negation of noNetwork. TimeTaken is the milliseconds elapsed
	 * since startTime.
	 */
	private static void addToLog(String url, boolean noNetwork, Date startTime) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Url", url);
		params.put("SlowNetwork", (!noNetwork) + "");
		params.put("StartTime", Utility.getISO8601(startTime));
		params.put("TimeTaken", (System.currentTimeMillis() - startTime.getTime()) + "");
		logList.add(params);
	}

	/**
	 * On each tick, every waiting task set to cancel on wait timeout gets its wait callback and is
	 * cancelled. Each other task may trigger an alert. The runnable reschedules itself only while
	 * the set is non-empty, so the timer stops once all tasks have finished.
	 */
	private static Runnable getTimerRunnable(final Activity activity, final int timeOut) {
		return new Runnable() {
			@Override
			public void run() {
				Log.d("HTTP_TASK", "Total Requests Waiting: " + waitTimerRequests.size());
				if (waitTimerRequests.size() > 0) {

					// Iterating a synchronizedSet needs a manual lock on it. Holding the lock also
					// blocks the finally block of doInBackground from removing a task mid-loop.
					synchronized (waitTimerRequests) {
					Iterator<HttpTask> it = waitTimerRequests.iterator();

					HttpTask request;

					while (it.hasNext()) {
						request = (HttpTask) it.next();
						if (request.failureParams.isCancelOnWaitTimeout()) {
							if (!request.isCancelled()) {
								request.failureParams.getWaitCallback().callback(request.mResponse, request.failureParams.getTotalTimeout());
								request.cancel(true);
							}
						} else {
							if (isGoodTimeToShowAlert(request)) {
								// Falls back to the current time when doInBackground has not yet
								// created the response.
								addToLog(request.mRequestUrl, false, (request.mResponse == null ? new Date() : request.mResponse.startTime));
								Utility.displayBadNetworkAlert(request.activity, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// Dismissing stamps the time so that no new alert appears
										// within the next total-timeout window.
										lastTimerCompletedAt = System.currentTimeMillis();									
									}
								}, false);
							}
						}

					}
					}
					initiateTotalTimer(activity, timeOut);
				}

			}
		};
	}

	@Override
	protected HttpResponse doInBackground(HttpRequest... requests) {
		// Exactly one request is accepted; zero or several throw.
		if (requests == null || requests.length == 0)
			throw new IllegalArgumentException("request is empty");

		if (requests.length > 1)
			throw new UnsupportedOperationException("multiple requests not supported");

		HttpRequest request = requests[0];

		mRequestUrl = request.url;

		HttpClient httpClient = null;
		HttpParams httpParams = null;

		httpParams = HttpHelper.setConnectionParams(mTimeout);
		httpClient = new DefaultHttpClient(httpParams);
		mResponse = new HttpResponse();
		mResponse.startTime = new Date();
		mResponse.requestUrl = request.url;

		InputStream responseStream = null;

		mTimeStart = System.currentTimeMillis();
		Log.i(TAG, "Request Started for Url: " + request.url);

		// When no provider is found, the token stays empty and the header is sent as just "Bearer
		// ".
		OAuthProviderInfo authProviderInfo = Utility.getOAuthProvider(activity, null);
		try {
			// request.entity is Hw request for Post. Otherwise we assume it is from
			// a refresh request. They have different set of headers. So we have a bit
			// of duplication of code here.
			AbstractHttpMessage httpRequest = null;
			String access_token = "";
			URI aURI = new URI(request.url);
			if (authProviderInfo != null) {
				access_token = authProviderInfo.access_token;
			}

			// The method code picks the headers. Only GET_WITHOUT_HEADER sends none of Host,
			// User-Agent or Authorization.
			switch (request.method) {
			case HttpRequest.METHOD_GET:
				httpRequest = new HttpGet(request.url);
				String[][] getHeaders = { { "Host", aURI.getHost() }, { "User-Agent", mUserAgent },
						{ "Authorization", "Bearer " + access_token } };
				// get so we don't set all the headers
				HttpHelper.setHeaders((HttpGet) httpRequest, getHeaders);
				break;
			// Method without Authorization header
			case HttpRequest.METHOD_GET_WITHOUT_HEADER:
				httpRequest = new HttpGet(request.url);
				// Don't set any headers
				break;
			case HttpRequest.METHOD_DELETE:
				httpRequest = new HttpDeleteWithBody(request.url);
				String[][] deleteHeaders = { { "Host", aURI.getHost() }, { "User-Agent", mUserAgent },
						{ "Authorization", "Bearer " + access_token } };

				HttpHelper.setHeaders((HttpDeleteWithBody) httpRequest, deleteHeaders);
				// The body and its extra postHeader are only attached when an entity is given;
				// postHeader is ignored otherwise.
				if (request.entity != null) {
					if (request.postHeader != null) {
						((HttpDeleteWithBody) httpRequest).setHeader(request.postHeader);
					}
					((HttpDeleteWithBody) httpRequest).setEntity(request.entity);
				}
				break;
			case HttpRequest.METHOD_POST:
				httpRequest = new HttpPost(aURI);
				String[][] postHeaders = { { "Host", aURI.getHost() }, { "User-Agent", mUserAgent },
						{ "Authorization", "Bearer " + access_token } };
				// POST sends HttpHelper's shared headers as well as Host, User-Agent and
				// Authorization.
				HttpHelper.setHeaders((HttpPost) httpRequest, HttpHelper.headers, postHeaders);
				// With no entity, the POST body is the JSON built by Utility.getPOSTBody.
				if (request.entity == null) {
					((HttpPost) httpRequest).setHeader("Content-type", "application/json");
					((HttpPost) httpRequest).setEntity(new StringEntity(Utility.getPOSTBody(activity)));
				} else {
					if (request.postHeader != null) {
						((HttpPost) httpRequest).setHeader(request.postHeader);
					}
					((HttpPost) httpRequest).setEntity(request.entity);
				}
				Log.v(TAG, "Sending request POST " + request.url);
				break;
			default:
				throw new UnsupportedOperationException("method not supported");
			}

			mResponse.status = HttpTask.ResponseStatus.RESPONSE_WAITING;
			// We want to know uncompressed content length
			((HttpUriRequest) httpRequest).addHeader("Accept-Encoding", "gzip");

			// addHeader appends rather than replaces, so caller headers sit alongside any of the
			// same name already set.
			if (request.httpHeaders != null && !request.httpHeaders.isEmpty()) {
				for (Map.Entry<String, String> entry : request.httpHeaders.entrySet()) {
					((HttpUriRequest) httpRequest).addHeader(entry.getKey(), entry.getValue());
				}
			}

			org.apache.http.HttpResponse httpResponse = httpClient.execute((HttpUriRequest) httpRequest);
			responseStream = httpResponse.getEntity().getContent();
			Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
			// Only a gzip Content-Encoding header triggers decoding; any other encoding is passed
			// through raw.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				responseStream = new GZIPInputStream(responseStream);
			}

			// In binary mode, the caller receives the open stream and must close it; the finally
			// block skips closing it.
			if (request.isResponseBinary) {
				mResponse.respStream = responseStream;
			} else {
				mResponse.response = Utility.convertStreamToString(responseStream);
			}

			// On 401, display the login dialog to get a new authToken.
			if (httpResponse.getStatusLine().getStatusCode() == 401) {
				Gson gson = new Gson();
				UnAuthorizedResponse resp = gson.fromJson(mResponse.response, UnAuthorizedResponse.class);
				Utility.presentLoginForm(activity, resp.conf);
				return null;
			} else {
				// Check uncompressed content length
				if (httpResponse.getFirstHeader(UNCOMPRESSED_CONTENT_LENGTH) != null) {
					int contentLength = Integer.parseInt(httpResponse.getFirstHeader(UNCOMPRESSED_CONTENT_LENGTH).getValue());
					// Compares the header against the UTF-8 byte count of the decoded text. For
					// example, a header of 1200 with 1100 bytes received marks NW_UNAVAILABLE and
					// throws into the IOException branch. Binary responses are never checked.
					if (mResponse.response != null && contentLength != mResponse.response.getBytes("UTF-8").length) {
						// Treat as failure, incomplete response
						mResponse.status = ResponseStatus.NW_UNAVAILABLE;
						throw new IOException("Incomplete response");
					}

				}
				mResponse.status = HttpTask.ResponseStatus.COMPLETE;
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			mException = e;
			setError();
			this.cancel(false);
		} catch (IOException e) {
			e.printStackTrace();
			mException = e;
			setError();
			// Status is NW_UNAVAILABLE either from the length check or because setError mapped a
			// socket, timeout, DNS or connect error to it.
			if (mResponse.status == ResponseStatus.NW_UNAVAILABLE || e instanceof SocketTimeoutException || e instanceof ConnectException) {

				mTimeEnd = System.currentTimeMillis();
				mTimeTaken = mTimeEnd - mTimeStart;
				Log.d(TAG, "IOException " + "NW_UNAVAILABLE : " + "url : " + mResponse.requestUrl + " Time Consumed : " + mTimeTaken);
				isBadNetwork = true;
				String handlerString = "";

				// Handlers whose toString contains "DownloadManager" get no 506 message.
				if (mHandler != null) {
					handlerString = mHandler.toString();
				}

				if (failureParams != null) {
					showRetryDialog();
					addToLog(mResponse.requestUrl, false, mResponse.startTime);
				} else if (!handlerString.contains("DownloadManager")) {
					if (mHandler != null) {
						// Network unavailable message
						mHandler.sendEmptyMessage(506);
					}
				}

			}
			// Cancelling here means onCancelled runs instead of onPostExecute, so the callback is
			// not called for IO failures.
			this.cancel(true);

		} catch (URISyntaxException e) {
			e.printStackTrace();
			mException = e;
			setError();
			this.cancel(false);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (failureParams != null) {
				// Leaves the waiting set whether the request succeeded or failed, so the timer
				// stops visiting it.
				waitTimerRequests.remove(HttpTask.this);
			}
			if (!request.isResponseBinary && responseStream != null) {
				try {
					responseStream.close();
				} catch (IOException e) {
					// This is irrecoverable. Just ignore.
				}
			}
		}

		return mResponse;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Log.d(TAG, "Task cancelled for url ");
		waitTimerRequests.remove(HttpTask.this);
	}

	/**
	 * A task set to cancel on wait timeout only gets its wait callback with the elapsed time.
	 * Otherwise an alert offers retry, or, if an alert is already showing, the retry callback runs
	 * at once.
	 */
	private void showRetryDialog() {
		if (failureParams.isCancelOnWaitTimeout()) {
			failureParams.getWaitCallback().callback(mResponse, mTimeTaken);
		} else {
			if (!Utility.isAnyAlertOpen()) {
				Utility.displayBadNetworkAlert(activity, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// retry happened
						lastTimerCompletedAt = System.currentTimeMillis();
						failureParams.getRetryCallback().callback(mResponse, mTimeTaken);					
					}
				}, true);
			} else {
				failureParams.getRetryCallback().callback(mResponse, mTimeTaken);
			}
		}

	}

	/**
	 * Example: with a total timeout of 30000 and the last dismissal 20000 ms ago, this returns
	 * false. It also returns false while any alert is open.
	 */
	private static boolean isGoodTimeToShowAlert(HttpTask request) {
		return (!Utility.isAnyAlertOpen()) && (lastTimerCompletedAt == -1 || (System.currentTimeMillis() - lastTimerCompletedAt) > request.failureParams.getTotalTimeout());
	}

	@Override
	protected void onPostExecute(HttpResponse result) {
		if (showCancelDialog && prgDialog != null && prgDialog.isShowing()) {
			showCancelDialog = false;
			prgDialog.dismiss();
		}
		// Only a non-null, uncancelled result reaches the callback. That leaves out the 401 path
		// and every cancelled failure.
		if (result != null && !isCancelled()) {
			if (mCallback != null)
				mCallback.callback(mId, result);

			mTimeEnd = System.currentTimeMillis();
			mTimeTaken = mTimeEnd - mTimeStart;
			Log.i(TAG, "Request Completed: " + result.requestUrl + " Time Consumed : " + mTimeTaken);
			isBadNetwork = false;
		}
	}

	/**
	 * Sends the exception to the handler with what set to the service id. A waiting status becomes
	 * CANCELLED, then network-class exceptions override it with NW_UNAVAILABLE. A
	 * URISyntaxException happens before the status is set to RESPONSE_WAITING, so the status stays
	 * NONE.
	 */
	private void setError() {
		Log.w(TAG, mException);
		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(mId, mException));
		}

		if (mResponse.status == ResponseStatus.RESPONSE_WAITING) {
			mResponse.status = ResponseStatus.CANCELLED;
		}

		if(mResponse.status != HttpTask.ResponseStatus.COMPLETE &&  (mException instanceof SocketTimeoutException || mException instanceof ConnectTimeoutException || mException instanceof SocketException || mException instanceof UnknownHostException || mException instanceof ConnectException)) {
			mResponse.status = ResponseStatus.NW_UNAVAILABLE;
		}
	}

	/**
	 * A DELETE that can carry an entity, which the standard HttpDelete does not enclose.
	 */
	class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

		public final static String METHOD_NAME = "DELETE";

		@Override
		public String getMethod() {
			return METHOD_NAME;
		}

		public HttpDeleteWithBody(final String uri) {
			super();
			setURI(URI.create(uri));
		}

		public HttpDeleteWithBody(final URI uri) {
			super();
			setURI(uri);
		}

		public HttpDeleteWithBody() {
			super();
		}

	}

	/**
	 * Status moves from NONE to RESPONSE_WAITING once the request is built, then to COMPLETE,
	 * CANCELLED or NW_UNAVAILABLE.
	 */
	public static class ResponseStatus {
		public static final int NONE = 0;
		public static final int RESPONSE_WAITING = 1;
		public static final int CANCELLED = 2;
		public static final int COMPLETE = 3;
		public static final int ERROR = 4;

		// /Status when response is Server Unavailable/ Bad Network /Bad Connection / No Internet / Request Timed Out
		public static final int NW_UNAVAILABLE = 5;

	}

	/**
	 * Holds either response text or respStream, depending on the request's isResponseBinary flag.
	 */
	public static class HttpResponse {
		public String response;
		public InputStream respStream;
		public int status = ResponseStatus.NONE;
		public String requestUrl;
		public Date startTime;

		@Override
		public String toString() {
			return String.format("HttpResponse{response: %s, status: %d}", response, status);
		}
	}

	/**
	 * A plain holder filled in by the caller. Method must be one of the four codes below, or
	 * doInBackground throws.
	 */
	public static class HttpRequest {
		public static final int METHOD_GET = 0;
		public static final int METHOD_POST = 1;
		public static final int METHOD_GET_WITHOUT_HEADER = 2;
		public static final int METHOD_DELETE = 3;

		public HttpEntity entity = null;	// POST json. 
		public Map<String, String> httpHeaders = null;
		public Header postHeader;
		public String url;
		public int method;
		public boolean isResponseBinary;

		public void setEntity(HttpEntity entity) {
			this.entity = entity;
		}

	}

	/**
	 * Called on the UI thread with the id given to the constructor.
	 */
	public interface HttpCallback {
		public void callback(int id, HttpResponse result);
	}
}
