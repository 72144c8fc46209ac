package com.garlalix.defaultapp.manager.RefreshManager;

/**
 * Callback interface for content refresh downloads.
 */
public interface IRefreshListener {

    /**
     * Called when all files have been downloaded.
     */
    public void onDownloadComplete();

    /**
     * Called when the download of any of the files failed.
     */
    public void onDownloadFailed();
}
