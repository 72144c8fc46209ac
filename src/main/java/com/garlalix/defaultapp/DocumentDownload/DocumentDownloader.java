/*
 * Downloads one document's file over HTTP on a background thread and writes it to the document's
 * local path, or to a temp path when the request is a refresh. While copying it publishes
 * percentage progress, and at the end it marks the document succeeded or failed and tells the
 * listener. setDocuments and setDownloadStatusListener must be called before the task runs,
 * because doInBackground reads the document and the UI-thread callbacks call the listener without
 * null checks. When the result is not success, doInBackground deletes the file so no partial copy
 * is left.
 */
package com.garlalix.defaultapp.DocumentDownload;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garlalix.defaultapp.DocumentDownload.DownloadManager.DownloadRequest;
import com.garlalix.defaultapp.DocumentDownload.DownloadManager.DownloadStatusListener;
import com.garlalix.defaultapp.dto.DocumentResourceItem;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Downloads the file of one document of a download request into the splash
 * data (into its Temp folder on a refresh) and reports to the listener.
 */
public class DocumentDownloader extends AsyncTask<Void, Integer, Integer> {
	private static final String TAG = DocumentDownloader.class.getSimpleName();

	/**
	 * Result code of a finished download; any other result is one of the listener's error codes.
	 */
	private static final int DOWNLOAD_SUCCEEDED = 0;

	/**
	 * Kept weak so a running task does not hold on to its activity; once the activity is gone, the
	 * task ends with a file error before any network access.
	 */
	private WeakReference<Activity> mActivity;
	private DownloadRequest mRequest;
	private DocumentResourceItem mDocument;
	private DownloadStatusListener mListener;

	public DocumentDownloader(Activity activity, DownloadRequest request) {
		mActivity = new WeakReference<Activity>(activity);
		mRequest = request;
	}

	public DocumentDownloader setDocuments(DocumentResourceItem document) {
		mDocument = document;
		return this;
	}

	public DocumentDownloader setDownloadStatusListener(DownloadStatusListener listener) {
		mListener = listener;
		return this;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Activity activity = mActivity.get();
		if (activity == null) {
			return DownloadStatusListener.ERROR_FILE_ERROR;
		}
		// The local path is derived from the url once and stored on the document, so the listener
		// callbacks later see it too.
		if (TextUtils.isEmpty(mDocument.filePath)) {
			mDocument.filePath = DocumentDownloadUtils.getLocalPathInSplashData(activity, mDocument.fileUrl);
		}
		// On a refresh the bytes go to a temp path instead, so this task never writes to the file
		// at filePath.
		File file = new File(mRequest.isRefresh()
				? DocumentDownloadUtils.getTempPathInSplashData(activity, mDocument.fileUrl) : mDocument.filePath);
		int result = download(activity, file);
		if (result != DOWNLOAD_SUCCEEDED) {
			// Removes whatever was written before the failure, including a file cut short by
			// cancellation or an error mid-copy.
			file.delete();
		}
		return result;
	}

	private int download(Activity activity, File file) {
		HttpURLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			connection = (HttpURLConnection) new URL(mDocument.fileUrl).openConnection();
			connection.setConnectTimeout(HttpTask.getTimeout(activity));
			connection.setReadTimeout(HttpTask.getTimeout(activity));
			// Only 200 is accepted; any other status that reaches this check, such as 206 or 304,
			// ends as an unhandled-code error.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return DownloadStatusListener.ERROR_UNHANDLED_HTTP_CODE;
			}
			String mimeType = connection.getContentType();
			// The check uses the url without its query string and the mime type without its
			// parameters. For example, "…/a.pdf?x=1" with "application/pdf; charset=binary" is
			// checked as "…/a.pdf" and "application/pdf". When the server sends no content type,
			// the check is skipped.
			if (mimeType != null && !DocumentDownloadUtils.isMimeTypeSupportedToDownload(activity,
					mDocument.fileUrl.split("\\?")[0], mimeType.split(";")[0].trim())) {
				return DownloadStatusListener.ERROR_RESTRICTED_MIME_TYPE;
			}
			// -1 when the server gives no length; progress is then never published.
			int length = connection.getContentLength();
			input = connection.getInputStream();
			try {
				file.getParentFile().mkdirs();
				output = new FileOutputStream(file);
			} catch (IOException e) {
				e.printStackTrace();
				return DownloadStatusListener.ERROR_FILE_ERROR;
			}
			byte[] buffer = new byte[8192];
			long total = 0;
			int count;
			while ((count = input.read(buffer)) != -1) {
				// Checked once per buffer read; a cancelled task reports a data error, and
				// doInBackground then deletes the file.
				if (isCancelled()) {
					return DownloadStatusListener.ERROR_HTTP_DATA_ERROR;
				}
				output.write(buffer, 0, count);
				total += count;
				if (length > 0) {
					// Example: 4096 of 16384 bytes gives 4096*100/16384 = 25. total is a long, so
					// total*100 does not overflow for large files.
					publishProgress((int) (total * 100 / length));
				}
			}
			output.flush();
			return DOWNLOAD_SUCCEEDED;
		} catch (MalformedURLException e) {
			return DownloadStatusListener.ERROR_MALFORMED_URI;
		} catch (SocketTimeoutException e) {
			return DownloadStatusListener.ERROR_HTTP_SOCKET_TIME_OUT;
		} catch (ConnectException e) {
			return DownloadStatusListener.ERROR_HTTP_CONNECTION_TIME_OUT;
		} catch (UnknownHostException e) {
			return DownloadStatusListener.ERROR_HTTP_CONNECTION_TIME_OUT;
		} catch (ProtocolException e) {
			return DownloadStatusListener.ERROR_TOO_MANY_REDIRECTS;
		} catch (IOException e) {
			e.printStackTrace();
			return DownloadStatusListener.ERROR_HTTP_DATA_ERROR;
		} finally {
			// Runs on every return, including the early error returns, so the streams are closed
			// and the connection is released.
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		mListener.onProgress(mRequest, mDocument, progress[0]);
	}

	/**
	 * Network errors are reported for the request, then as a failure of this
	 * document like any other error.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		if (result == DOWNLOAD_SUCCEEDED) {
			// The status is set before the listener call, so the listener sees the final state of
			// the document.
			mDocument.status = "succeeded";
			mListener.onDownloadComplete(mRequest, mDocument);
			return;
		}
		Log.d(TAG, "Download of " + mDocument.fileUrl + " failed with error " + result);
		mDocument.status = "failed";
		if (result == DownloadStatusListener.ERROR_HTTP_SOCKET_TIME_OUT
				|| result == DownloadStatusListener.ERROR_HTTP_CONNECTION_TIME_OUT) {
			mListener.onNetworkError(mRequest);
		}
		mListener.onDownloadFailed(mRequest, mDocument);
	}
}
