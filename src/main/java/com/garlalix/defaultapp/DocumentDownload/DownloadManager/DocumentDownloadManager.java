/*
 * Coordinates document downloads through one lazily created shared instance. Each new request is
 * kept in an active list and split into one downloader task per document, and all tasks run on a
 * shared five-thread pool. The tasks are stored by request id so they can be cancelled. Tasks
 * report back through the listener callbacks, which pass each result to the request itself. A
 * request leaves the active list once it reports being finished or hits a network error. Requests
 * are matched only by request id, never by object identity.
 */
package com.garlalix.defaultapp.DocumentDownload.DownloadManager;

import android.app.Activity;
import android.os.AsyncTask;

import com.garlalix.defaultapp.DocumentDownload.DocumentDownloader;
import com.garlalix.defaultapp.dto.DocumentResourceItem;
import com.garlalix.defaultapp.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DocumentDownloadManager implements DownloadStatusListener
{
    private static final String TAG = DocumentDownloadManager.class.getSimpleName();
    /**
     * Static pool used by every task; each construction of a manager replaces it with a new
     * five-thread pool.
     */
    private static ExecutorService mExecutor;
    private static DocumentDownloadManager mDocumentDownloadManager;
    /**
     * Weak so the manager does not keep the activity alive; get() can return null once it is
     * collected, and that value is passed to each new downloader.
     */
    private WeakReference<Activity> mActivity;
    private List<DownloadRequest> mDownloadRequestList;
    /**
     * Maps a request id to the tasks started for it, for cancelAllTask; put replaces any earlier
     * list stored under the same id.
     */
    private HashMap<Integer,ArrayList<AsyncTask>> mDocumentDownloadTaskMap;

    /**
     * Later calls return the existing instance and ignore their activity argument until destroy
     * clears it.
     */
    public static DocumentDownloadManager getInstance(Activity activity)
    {
        if (mDocumentDownloadManager == null)
        {
            mDocumentDownloadManager = new DocumentDownloadManager(activity);
        }
        return mDocumentDownloadManager;
    }

    public static void destroy()
    {
        mDocumentDownloadManager = null;
    }

    private DocumentDownloadManager(Activity activity)
    {
        mActivity = new WeakReference<>(activity);
        mDownloadRequestList = new ArrayList<>();
        mExecutor= Executors.newFixedThreadPool(5);
        mDocumentDownloadTaskMap=new HashMap<>();
    }
    /**
     * Only a request whose id is not already active is added and launched, so a repeated start
     * with the same id just logs.
     */
    public void start(DownloadRequest downloadRequest)
    {
        if (!exist(downloadRequest))
        {
            mDownloadRequestList.add(downloadRequest);
            startNewDownloadRequest(downloadRequest);
        }else
        {
            Log.d(TAG, ">>>> download request is already added or in progress");
        }
    }

    /**
     * Builds one DocumentDownloader per map entry and ignores the keys; a request with three
     * documents yields three tasks, sharing the five threads with other requests' tasks.
     */
    private void startNewDownloadRequest(DownloadRequest downloadRequest)
    {
        final Set<Map.Entry<String, DocumentResourceItem>> resourceTypes= downloadRequest.getDocuments().entrySet();
        final Iterator<Map.Entry<String, DocumentResourceItem>> iterator =resourceTypes.iterator();
        ArrayList<AsyncTask>  downloadTasks = new ArrayList<>();
        while (iterator.hasNext())
        {
            final Map.Entry<String, DocumentResourceItem> entry = iterator.next();
            final DocumentResourceItem value = entry.getValue();
            DocumentDownloader documentDownloader= new DocumentDownloader(mActivity.get(), downloadRequest).setDocuments(value).setDownloadStatusListener(this);
            documentDownloader.executeOnExecutor(mExecutor);
            downloadTasks.add(documentDownloader);
        }
        mDocumentDownloadTaskMap.put(downloadRequest.getRequestId(),downloadTasks);
    }

    @Override
    public void onDownloadComplete(DownloadRequest request, Object object)
    {
        // downloadComplete reports whether the whole request is finished, so a partial result
        // keeps the request in the active list.
        final boolean isDownloadComplete= request.downloadComplete((DocumentResourceItem) object);
        if(isDownloadComplete)
            removeDownloadRequest(request);
    }
    @Override
    public void onDownloadFailed(DownloadRequest request, Object object)
    {
        // A failed document can also finish the request; the request decides this, and only then
        // is it removed.
        final boolean isDownloadComplete= request.downloadFailed((DocumentResourceItem) object);
        if(isDownloadComplete)
            removeDownloadRequest(request);
    }
    @Override
    public void onProgress(DownloadRequest request, DocumentResourceItem entry, int progress)
    {
        request.updateProgress(entry, progress);
    }

    @Override
    public void cancel(Object object)
    {

    }
    @Override
    public void onNetworkError(DownloadRequest request)
    {
        // Unlike the other outcomes, a network error removes the request at once, whatever
        // documents remain.
        request.handleNetworkError();
        removeDownloadRequest(request);
    }
    /**
     * Removes the first entry with a matching id; the task map entry for that id stays.
     */
    private void removeDownloadRequest(DownloadRequest request)
    {
        for(int i=0;i<mDownloadRequestList.size();i++)
        {
            if(mDownloadRequestList.get(i).getRequestId()==request.getRequestId())
            {
                mDownloadRequestList.remove(i);
                break;
            }
        }
    }
    /**
     * Does nothing unless a request with this id is active; otherwise it stops the tasks, notifies
     * the stored request's listener, and then cancels the passed request.
     */
    public void cancel(DownloadRequest downloadRequest)
    {
        for(int i=0;i<mDownloadRequestList.size();i++)
        {
            if(mDownloadRequestList.get(i).getRequestId() == downloadRequest.getRequestId())
            {
                cancelAllTask(downloadRequest.getRequestId());
                mDownloadRequestList.get(i).getResourceDownloadStatusListener().onDownloadCancelled();
                mDownloadRequestList.remove(i);
                downloadRequest.cancel();
                break;
            }
        }
    }
    /**
     * cancel(true) allows tasks that are already running to be interrupted.
     */
    public void cancelAllTask(int requestId)
    {
        final ArrayList<AsyncTask>  downloadTasks = mDocumentDownloadTaskMap.get(requestId);
        for(int i=0;i<downloadTasks.size();i++)
        {
            downloadTasks.get(i).cancel(true);
        }
    }
    private boolean exist(DownloadRequest downloadRequest)
    {
        for(int i=0;i<mDownloadRequestList.size();i++)
        {
            if(mDownloadRequestList.get(i).getRequestId() == downloadRequest.getRequestId())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same cancellation steps as cancel to every active request in list order, leaving
     * the list empty.
     */
    public void cancelAll()
    {
        for(int i=0;i<mDownloadRequestList.size();i++)
        {
            DownloadRequest downloadRequest=mDownloadRequestList.get(i);
            cancelAllTask(downloadRequest.getRequestId());
            downloadRequest.getResourceDownloadStatusListener().onDownloadCancelled();
            mDownloadRequestList.remove(i);
            // the next request has shifted into this index
            i--;
            downloadRequest.cancel();
        }
    }
}
