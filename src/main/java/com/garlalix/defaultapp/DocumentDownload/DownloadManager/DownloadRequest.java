/*
 * Tracks one batch of resource downloads tied to a source URL and relays each event to a status
 * listener. setDocuments must run before any progress or completion call, since it builds the
 * per-item progress map and the total count, and the listener must be set before any event fires.
 * Completions and failures share one counter, and the call that reaches the total reports the
 * whole batch as done. Once cancelled, completion, failure and progress calls return without
 * notifying anyone.
 */
package com.garlalix.defaultapp.DocumentDownload.DownloadManager;

import com.garlalix.defaultapp.DocumentDownload.IResourceDownloadStatusListener;
import com.garlalix.defaultapp.dto.DocumentResourceItem;
import com.garlalix.defaultapp.util.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DownloadRequest
{
    private HashMap<String, DocumentResourceItem> mDocuments;
    private String mSourceUrl;
    private IResourceDownloadStatusListener iResourceDownloadStatusListener;
    private int mResourcesDownloaded;
    private int mTotalResourcesToDownload;
    private HashMap<String, Integer> progressUrlMap;
    private boolean mIsRefresh;
    private int requestId;
    private boolean isCancelled;
    private int mPreviousProgress;
    private boolean isNetworkFailed;

    public DownloadRequest(String virtualUrl)
    {
        this.mSourceUrl = virtualUrl;
        // The id comes from the URL's hash, so two requests for the same URL get the same id.
        this.requestId = virtualUrl.hashCode();
    }

    public HashMap<String, DocumentResourceItem> getDocuments()
    {
        return mDocuments;
    }
    public DownloadRequest setDocuments(HashMap<String, DocumentResourceItem> urlMap)
    {
        // Every key of the given map starts at progress 0; the map itself is stored as given
        // rather than copied.
        this.progressUrlMap = new HashMap<>();
        final Set<Map.Entry<String, DocumentResourceItem>> resourceTypes = urlMap.entrySet();
        mDocuments = urlMap;
        final Iterator<Map.Entry<String, DocumentResourceItem>> iterator = resourceTypes.iterator();
        while (iterator.hasNext())
        {
            final Map.Entry<String, DocumentResourceItem> entry = iterator.next();
            progressUrlMap.put(entry.getKey(), 0);
        }
        mTotalResourcesToDownload = urlMap.size();
        return this;
    }
    public DownloadRequest setResourceDownloadStatusListener(IResourceDownloadStatusListener iResourceDownloadStatusListener)
    {
        this.iResourceDownloadStatusListener = iResourceDownloadStatusListener;
        return this;
    }
    public IResourceDownloadStatusListener getResourceDownloadStatusListener()
    {
        return iResourceDownloadStatusListener;
    }

    public DownloadRequest setRefresh(boolean isRefresh)
    {
        this.mIsRefresh = isRefresh;
        return this;
    }
    public boolean isRefresh()
    {
        return mIsRefresh;
    }
    public int getRequestId()
    {
        return requestId;
    }
    public void setCancelled(boolean isCancelled)
    {
        this.isCancelled=isCancelled;
    }
    public boolean isCancelled()
    {
        return isCancelled;
    }
    /**
     * Success and failure both advance the same counter, so with three documents where two succeed
     * and one fails, whichever call comes third returns true after onAllDownloadComplete.
     */
    public boolean downloadComplete(DocumentResourceItem entry)
    {
        if(isCancelled)
            return false;
        final DocumentResourceItem documentResourceItem = updateExtraInfo(entry);
        getResourceDownloadStatusListener().onDownloadComplete(documentResourceItem);
        mResourcesDownloaded++;
        if(mResourcesDownloaded == mTotalResourcesToDownload)
        {
            getResourceDownloadStatusListener().onAllDownloadComplete(mSourceUrl);
            return true;
        }
        return false;
    }
    public boolean downloadFailed(DocumentResourceItem entry)
    {
        if(isCancelled)
            return false;
        final DocumentResourceItem documentResourceItem = updateExtraInfo(entry);
        getResourceDownloadStatusListener().onDownloadFailed(documentResourceItem);
        mResourcesDownloaded++;
        if(mResourcesDownloaded == mTotalResourcesToDownload)
        {
            getResourceDownloadStatusListener().onAllDownloadComplete(mSourceUrl);
            return true;
        }
        return false;
    }
    public void handleNetworkError()
    {
        // The flag keeps onNetworkFailure to at most one call per request; nothing here clears it,
        // and cancellation does not block it.
        if (isNetworkFailed)
            return;
        isNetworkFailed = true;
        getResourceDownloadStatusListener().onNetworkFailure(null);
    }
    public void updateProgress(DocumentResourceItem entry, int progress)
    {
        if (isCancelled)
            return;
        // Progress is stored under the item's fileUrl, and the overall figure averages every key
        // in the map.
        progressUrlMap.put(entry.fileUrl,progress);
        final int totalProgress = calculateProgress();
        // The listener hears only changes in the integer average: with two items at 50 and 0 the
        // total is 25, and moving the second item to 1 gives 51/2 = 25, so no event is sent.
        if (mPreviousProgress != totalProgress)
        {
            mPreviousProgress = totalProgress;
            Log.d("DownloadRequest", ">>>>>>>> total progress :: " + totalProgress);
            getResourceDownloadStatusListener().onProgressUpdate(totalProgress);
        }
    }

    public DocumentResourceItem updateExtraInfo(DocumentResourceItem entry)
    {
        // If the file is missing, the entry comes back unchanged.
        final File file= new File(entry.filePath);
        if(file.exists())
        {
            entry.createdTime= new Date(file.lastModified()).toString();
            // Size is in whole kilobytes, truncated, so a 1500-byte file gives "1".
            entry.fileSize= Long.toString(file.length() / 1024);
        }
        return entry;
    }
    public int calculateProgress()
    {
        int progress = 0;
        final Set<Map.Entry<String, Integer>> resourceTypes = progressUrlMap.entrySet();
        final Iterator<Map.Entry<String, Integer>> iterator = resourceTypes.iterator();
        while (iterator.hasNext())
        {
            final Map.Entry<String, Integer> entry = iterator.next();
            final int value = entry.getValue();
            progress += value;
        }
        // Integer division truncates, so items at 100 and 33 give 66.
        return progress / progressUrlMap.size();
    }
    public void cancel()
    {
        // The flag is set before the listener is told, so later completion, failure or progress
        // calls are already ignored.
        setCancelled(true);
        getResourceDownloadStatusListener().onDownloadCancelled();
    }


}
