/*
 * Routes document requests that a WebView sends as action URLs to a document manager chosen from
 * the request's parameters, and runs downloads one at a time through a FIFO queue. documentRequest
 * matches the request's prefix and dispatches to info, download, refresh, archive or file-listing
 * handling, and each of these builds a new manager from the stored activity, WebView and Handler.
 * A download without a url parameter goes through the queue, whose head is the running request,
 * and its listener moves the queue on after each outcome. A url download or a refresh skips the
 * queue, and when it ends it starts any request queued in the meantime. Outcomes appear as an
 * in-app status view or as a notification, and failures go back to the page as JSON through
 * updateDownloadStatus.
 */
package com.garlalix.defaultapp.DocumentDownload;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.localization.LocalizationFactory;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class DocumentRequestHandler {
	public static final String TAG = DocumentRequestHandler.class
			.getSimpleName();
	/**
	 * Request prefixes tested by documentRequest; the rest of each request holds the parameters
	 * that DocumentDownloadUtils.getParams extracts.
	 */
	private final String DOCUMENT_DOWNLOAD = "http://appsurl/document/download";
	private final String DOCUMENT_REFRESH = "http://appsurl/document/refresh";
	private final String DOCUMENT_INFO = "http://appsurl/document/info";
	private final String DOCUMENT_ARCHIVE = "http://appsurl/document/archive";
	private final String DOCUMENT_LIST_FILE_INFO = "http://appsurl/listFileInfo";

	/**
	 * Failure reasons, plus the keys FAILURE_REASON and REQUEST of the data object passed to a
	 * page's failure callback.
	 */
	public static final String MULTIPLE_DOWNLOAD_NOT_ALLOWED = "multipleDownloadNotAllowed";
	public static final String REQUESTED_FILE_IS_RESTRICTED_TO_DOWNLOAD = "requestedFileIsRestrictedToDownload";
	public static final String BAD_NETWORK = "bad_network";
	public static final String OFFLINE = "offline";
	public static final String FAILURE_REASON = "failureReason";
	public static final String REQUEST = "request";
	public static final String ARCHIVE_BLOCKED_DUE_TO_DOWNLOAD_IN_PROGRESS = "archiveBlockedDueToDownloadInProgress";

	/**
	 * Parameter names read from requests; url, artId and catId decide which document manager
	 * handles a request.
	 */
	public static final String PARAM_FORCE_REFRESH = "forceRefresh";
	public static final String PARAM_FORCE_DOWNLOAD_JSON = "forceDownloadJson";
	public static final String PARAM_CALLBACK = "callback";
	public static final String PARAM_FAILURE_CALLBACK = "failureCallback";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_VIEWER = "viewer";
	public static final String PARAM_CATEGORY_ID = "catId";
	public static final String PARAM_ARTICLE_ID = "artId";
	public static final String PARAM_URL = "url";

	/**
	 * The shared instance from getInstance; cleanup clears it, so the next getInstance builds a
	 * new one with the activity passed at that time.
	 */
	private static DocumentRequestHandler mDocumentRequestHandler;
	/**
	 * Held weakly, so the long-lived singleton does not keep the activity from being collected.
	 */
	private WeakReference<Activity> mActivity;
	/**
	 * Queued download requests; while a queued download runs, its request stays at the head until
	 * handleDownloadComplete removes it.
	 */
	private Queue<String> mRequestQueue;
	private DocumentManager mDocumentManager;
	private Handler mHandler;
	private WebView mWebView;
	/**
	 * True while a queued download runs; it blocks archiving and makes a further non-url download
	 * either queue or fail.
	 */
	public boolean isDownloadInProgress;
	/**
	 * True from the start of a url download or refresh until its listener's first outcome, so
	 * handleUnqueuedDownloadComplete acts only once for it.
	 */
	private boolean isUnqueuedDownloadInProgress;

	private DocumentRequestHandler(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
		mRequestQueue = new LinkedList<String>();
	}

	/**
	 * The activity from the first call is kept, and activities passed later are ignored until
	 * cleanup.
	 */
	public static DocumentRequestHandler getInstance(Activity activity) {
		if (mDocumentRequestHandler == null) {
			mDocumentRequestHandler = new DocumentRequestHandler(activity);
		}
		return mDocumentRequestHandler;

	}

	/**
	 * The WebView and Handler are stored for this and later requests. Prefixes are tested in the
	 * order info, download, refresh, archive, listing, and a request that matches none does
	 * nothing.
	 */
	public void documentRequest(String request, WebView webView, Handler handler) {
		mWebView = webView;
		mHandler = handler;
		if (request.startsWith(DOCUMENT_INFO)) {
			Map<String, String> params = DocumentDownloadUtils.getParams(request);
			handleDocumentInfo(request, params);
		} else if (request.startsWith(DOCUMENT_DOWNLOAD)) {
			handleDocumenDownloadRequest(request);

		} else if (request.startsWith(DOCUMENT_REFRESH)) {

			Map<String, String> params = DocumentDownloadUtils.getParams(request);
			handleDocumentRefresh(request, params);
		} else if (request.startsWith(DOCUMENT_ARCHIVE)) {
			Map<String, String> params = DocumentDownloadUtils.getParams(request);
			handleArchive(request, params);
		} else if (request.startsWith(DOCUMENT_LIST_FILE_INFO)) {
			handleFileListing(request, null);
		}

	}

	/**
	 * Chooses whether to refuse, run now, queue, or start the queue. Example with queueing
	 * enabled: A arrives while idle, so the queue is [A] and A starts; B arrives, so the queue is
	 * [A,B] and a toast shows; A ends, poll leaves [B] and B starts; B ends, the queue is empty
	 * and the handler is idle.
	 */
	private void handleDocumenDownloadRequest(String request) {

		Map<String, String> params = DocumentDownloadUtils.getParams(request);
		String url = params.get(PARAM_URL);

		// When settings disable queueing, a second non-url download while one runs is refused with
		// MULTIPLE_DOWNLOAD_NOT_ALLOWED.
		if (isDownloadInProgress
				&& !isMultipleDownloadEnabled()
				&& url == null) {
			handleFailureCallback(request, params);
		} else if (url != null) {
			handleDocumentDownload(request);
		} else if (isDownloadInProgress && isMultipleDownloadEnabled()) {
			addRequestInQueue(request);
		} else {
			// The request is added before the head is started, so that the later poll in
			// handleDownloadComplete removes this request.
			isDownloadInProgress = true;
			mRequestQueue.add(request);
			String requestHead = mRequestQueue.peek();
			handleDocumentDownload(requestHead);
		}
	}

	/**
	 * The most specific parameter wins (url, then artId, then catId), with the base
	 * DocumentManager as fallback; a request holding both artId and catId gets an
	 * ArticleDocumentManager.
	 */
	private void handleDocumentInfo(String request, Map<String, String> params) {
		String catId = params.get(PARAM_CATEGORY_ID);
		String artId = params.get(PARAM_ARTICLE_ID);
		String url = params.get(PARAM_URL);
		if (url != null) {
			mDocumentManager = new FileDocumentManager(mActivity.get(),
					mWebView, mHandler);
		} else if (artId != null) {
			mDocumentManager = new ArticleDocumentManager(mActivity.get(),
					mWebView, mHandler);
		} else if (catId != null) {
			mDocumentManager = new CategoryDocumentManager(mActivity.get(),
					mWebView, mHandler);
		} else {
			mDocumentManager = new DocumentManager(mActivity.get(), mWebView,
					mHandler);
		}
		mDocumentManager.getDownloadedResourceInfo(request);
	}

	/**
	 * Listing always goes through the base DocumentManager, whatever the request holds.
	 */
	private void handleFileListing(String request, Map<String, String> params) {
		mDocumentManager = new DocumentManager(mActivity.get(), mWebView,
				mHandler);
		mDocumentManager.getDownloadedFileList(request);
	}

	/**
	 * Picks the manager as handleDocumentInfo does, then picks the listener: a url download
	 * reports to iUnqueuedDownloadStatus, so its end leaves the queue head in place.
	 */
	private void handleDocumentDownload(String request) {

		Map<String, String> params = DocumentDownloadUtils.getParams(request);

		String failureCallback = params.get(PARAM_FAILURE_CALLBACK);
		String catId = params.get(PARAM_CATEGORY_ID);
		String artId = params.get(PARAM_ARTICLE_ID);
		String url = params.get(PARAM_URL);

		if (url != null) {
			mDocumentManager = new FileDocumentManager(mActivity.get(),
					mWebView, mHandler);
		} else if (artId != null) {
			mDocumentManager = new ArticleDocumentManager(mActivity.get(),
					mWebView, mHandler);
		} else if (catId != null) {
			mDocumentManager = new CategoryDocumentManager(mActivity.get(),
					mWebView, mHandler);
		} else {
			mDocumentManager = new DocumentManager(mActivity.get(), mWebView,
					mHandler);
		}
		// Set before download is called, so an outcome reported during that call still finds the
		// flag in the right state.
		isUnqueuedDownloadInProgress = url != null;
		mDocumentManager.download(request,
				url != null ? iUnqueuedDownloadStatus : iResourceDownloadStatus);

	}

	/**
	 * Each request string is queued at most once; a duplicate is dropped without the toast.
	 */
	private void addRequestInQueue(String request) {
		if (!mRequestQueue.contains(request)) {
			mRequestQueue.add(request);
			Toast.makeText(mActivity.get(),
					LocalizationFactory.getInstance(mActivity.get())
							.getString(R.string.add_request_in_queue_msg),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Sends MULTIPLE_DOWNLOAD_NOT_ALLOWED to the failureCallback named in the request.
	 */
	private void handleFailureCallback(String request, Map<String, String> params) {
		String failureCallback = params.get(PARAM_FAILURE_CALLBACK);
		DocumentRequestHandler
				.getInstance(mActivity.get())
				.callFailureCallback(
						request,
						DocumentRequestHandler.MULTIPLE_DOWNLOAD_NOT_ALLOWED,
						failureCallback);

	}

	/**
	 * Queueing is on when the user settings have no documentDownload section.
	 */
	public boolean isMultipleDownloadEnabled() {
		UserSettings userSettings = UserSettingManager.getInstance(mActivity.get())
				.getUserSettings();
		return userSettings.documentDownload != null ? userSettings.documentDownload.queueEnabled
				: true;

	}

	/**
	 * Refresh chooses artId before catId, otherwise the base manager; it never uses
	 * FileDocumentManager and always reports through the unqueued listener.
	 */
	private void handleDocumentRefresh(String request, Map<String, String> params) {

		String catId = params.get(PARAM_CATEGORY_ID);
		String artId = params.get(PARAM_ARTICLE_ID);
		String urlId = params.get(PARAM_URL);

		if (artId != null) {
			mDocumentManager = new ArticleDocumentManager(mActivity.get(),
					mWebView, mHandler);
		} else if (catId != null) {
			mDocumentManager = new CategoryDocumentManager(mActivity.get(),
					mWebView, mHandler);
		} else {
			mDocumentManager = new DocumentManager(mActivity.get(), mWebView,
					mHandler);
		}
		isUnqueuedDownloadInProgress = true;
		mDocumentManager.refresh(request, iUnqueuedDownloadStatus);

	}

	/**
	 * Listener for queued downloads: each outcome calls handleDownloadComplete to drop the head
	 * and start the next request, and all-complete, partial, failed and network-failure outcomes
	 * also show a status message.
	 */
	IResourceDownloadStatusListener iResourceDownloadStatus = new IResourceDownloadStatusListener() {
		@Override
		public void onProgressUpdate(Object state) {
			Log.d(TAG, ">>> onProgressUpdate");
			handleDownloadComplete();
		}

		@Override
		public void onDownloadFailed(Object state) {
			Log.d(TAG, ">>> onDownloadFailed");
			handleDownloadComplete();
			showStatusNotification("failed");
		}

		@Override
		public void onDownloadCancelled() {
			Log.d(TAG, ">>> onDownloadCancelled");
			handleDownloadComplete();
		}

		@Override
		public void onDownloadComplete(Object state) {
			Log.d(TAG, ">>> >> onDownloadComplete");
			handleDownloadComplete();
		}

		@Override
		public void onAllDownloadComplete(Object state) {
			Log.d(TAG, ">>> >> onAllDownloadComplete");
			handleDownloadComplete();
			showStatusNotification("succeeded");
		}

		@Override
		public void onPartialDownload(Object state) {
			Log.d(TAG, ">>> onPartialDownload");
			handleDownloadComplete();
			showStatusNotification("partial");
		}

		@Override
		public void onNetworkFailure(Object state) {
			Log.d(TAG, ">>> onNetworkFailure");
			handleDownloadComplete();
			showStatusNotification("failed");
		}
	};

	// Reports the outcome of url downloads and refreshes, which are not queued.
	private IResourceDownloadStatusListener iUnqueuedDownloadStatus = new IResourceDownloadStatusListener() {
		@Override
		public void onProgressUpdate(Object state) {
		}

		@Override
		public void onDownloadFailed(Object state) {
			handleUnqueuedDownloadComplete();
			showStatusNotification("failed");
		}

		@Override
		public void onDownloadCancelled() {
			handleUnqueuedDownloadComplete();
		}

		@Override
		public void onDownloadComplete(Object state) {
			handleUnqueuedDownloadComplete();
		}

		@Override
		public void onAllDownloadComplete(Object state) {
			handleUnqueuedDownloadComplete();
			showStatusNotification("succeeded");
		}

		@Override
		public void onPartialDownload(Object state) {
			handleUnqueuedDownloadComplete();
			showStatusNotification("partial");
		}

		@Override
		public void onNetworkFailure(Object state) {
			handleUnqueuedDownloadComplete();
			showStatusNotification("failed");
		}
	};

	public void setDownloadInProgress(boolean isDownLoadInProgress) {
		this.isDownloadInProgress = isDownLoadInProgress;

	}

	public boolean isDownloadInProgress() {
		return this.isDownloadInProgress;
	}

	/**
	 * While a queued download runs, the archive is refused with
	 * ARCHIVE_BLOCKED_DUE_TO_DOWNLOAD_IN_PROGRESS through the request's failureCallback; otherwise
	 * the manager is chosen as for downloads.
	 */
	private void handleArchive(String request, Map<String, String> params) {

		String failureCallback = params.get(PARAM_FAILURE_CALLBACK);

		String catId = params.get(PARAM_CATEGORY_ID);
		String artId = params.get(PARAM_ARTICLE_ID);
		String url = params.get(PARAM_URL);

		if (isDownloadInProgress) {
			callFailureCallback(request,
					ARCHIVE_BLOCKED_DUE_TO_DOWNLOAD_IN_PROGRESS,
					failureCallback);
		} else {
			if (url != null) {
				mDocumentManager = new FileDocumentManager(mActivity.get(),
						mWebView, mHandler);
			} else if (artId != null) {
				mDocumentManager = new ArticleDocumentManager(mActivity.get(),
						mWebView, mHandler);
			} else if (catId != null) {
				mDocumentManager = new CategoryDocumentManager(mActivity.get(),
						mWebView, mHandler);
			} else {
				mDocumentManager = new DocumentManager(mActivity.get(),
						mWebView, mHandler);
			}
			mDocumentManager.archive(request);
		}

	}

	/**
	 * Sends the reason and the original request as the data of an incomplete status with progress
	 * 0, for example status false, progress 0, data holding failureReason
	 * multipleDownloadNotAllowed.
	 */
	public void callFailureCallback(String request, String reason,
			String failureCallback) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(FAILURE_REASON, reason);
			jsonObject.put(REQUEST, request);
			updateDownloadStatus(false, 0, jsonObject, failureCallback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Drops the finished request and starts the next queued one, if any.
	private void handleDownloadComplete() {
		// Cleared first, so that with an empty queue the handler ends idle and the next download
		// request starts at once.
		isDownloadInProgress = false;
		mRequestQueue.poll();
		if (!mRequestQueue.isEmpty()) {
			isDownloadInProgress = true;
			String request = mRequestQueue.peek();
			handleDocumentDownload(request);
		}

	}

	// Ends the url download or refresh, once, and starts the request queued meanwhile, which stays in the queue.
	private void handleUnqueuedDownloadComplete() {
		if (isUnqueuedDownloadInProgress) {
			isUnqueuedDownloadInProgress = false;
			// The queued head keeps the handler busy; with an empty queue the handler becomes
			// idle.
			isDownloadInProgress = !mRequestQueue.isEmpty();
			if (isDownloadInProgress) {
				handleDocumentDownload(mRequestQueue.peek());
			}
		}
	}

	/**
	 * Switches to the UI thread. If the application is in the foreground, the HTML message goes to
	 * the activity's status view; otherwise the plain message becomes a notification.
	 */
	private void showStatusNotification(final String message) {
		mActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (((BaseApplication) mActivity.get().getApplication())
						.isInForeground()) {
					String foregroundDownloadMsg = getForegroundDownloadStatusMessage(message);
					((GarlalixCruzActivity) mActivity.get())
							.showDownloadStatusView(foregroundDownloadMsg);
				} else {
					String backgroundDownloadMsg = getBackgroundDownloadStatusMessage(message);
					Utility.generateNotification(mActivity.get(),
							backgroundDownloadMsg);
				}
			}
		});
	}

	/**
	 * Maps "succeeded", "failed" and "partial" to HTML strings; any other key gives an empty
	 * string.
	 */
	public String getForegroundDownloadStatusMessage(String message) {
		if (message.equals("succeeded")) {
			return mActivity.get().getString(R.string.download_complete_html);
		} else if (message.equals("failed")) {
			return mActivity.get().getString(R.string.download_failed_html);
		} else if (message.equals("partial")) {
			return mActivity.get().getString(R.string.download_partial_html);
		}
		return "";
	}

	/**
	 * The plain-text counterpart of getForegroundDownloadStatusMessage, used for notifications.
	 */
	public String getBackgroundDownloadStatusMessage(String message) {
		if (message.equals("succeeded")) {
			return mActivity.get().getString(R.string.download_complete_msg);
		} else if (message.equals("failed")) {
			return mActivity.get().getString(R.string.download_failed_msg);
		} else if (message.equals("partial")) {
			return mActivity.get().getString(R.string.download_partial_msg);
		}
		return "";
	}

	/**
	 * The status field ends up equal to isComplete, and data is added only for a non-null object.
	 * The JSON text and the callback name go to the activity's updateViews with the current
	 * WebView, which requires the activity to be a GarlalixCruzActivity.
	 */
	public void updateDownloadStatus(boolean isComplete, int percentage,
			JSONObject jsonObject, String callback) {

		try {
			JSONObject status = new JSONObject();
			status.put("status", false);
			if (isComplete) {
				status.put("status", isComplete);
			}
			status.put("progress", percentage);
			if (jsonObject != null) {
				status.put("data", jsonObject);
			}

			((GarlalixCruzActivity) mActivity.get()).updateViews(status.toString(),
					callback, mWebView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After this the old instance's queue is null, so only an instance from a new getInstance call
	 * may handle further requests.
	 */
	public void cleanup() {
		mDocumentManager = null;
		mRequestQueue = null;
		mDocumentRequestHandler = null;
	}
}
