/*
 * Callback contract between downloader tasks and their coordinator. Each callback receives the
 * owning request and, where relevant, the document or result. Numeric error codes are declared as
 * implicit public static final constants.
 */
package com.garlalix.defaultapp.DocumentDownload.DownloadManager;

import com.garlalix.defaultapp.dto.DocumentResourceItem;

public interface DownloadStatusListener
{
    int ERROR_TOO_MANY_REDIRECTS = 1004;
    int ERROR_FILE_ERROR = 1001;
    int ERROR_UNHANDLED_HTTP_CODE = 1002;
    int ERROR_HTTP_DATA_ERROR = 1003;
    int ERROR_MALFORMED_URI = 1005;
    int ERROR_HTTP_SOCKET_TIME_OUT = 1006;
    int ERROR_HTTP_CONNECTION_TIME_OUT = 1007;
    int ERROR_RESTRICTED_MIME_TYPE = 1008;
    /**
     * DocumentDownloadManager casts data to DocumentResourceItem.
     */
    void onDownloadComplete(DownloadRequest request, Object data);
    void onDownloadFailed(DownloadRequest request, Object data);
    void cancel(Object data);
    void onNetworkError(DownloadRequest request);
    void onProgress(DownloadRequest request, DocumentResourceItem entry, int progress);
}
