/*
 * Callbacks through which a download reports progress, partial or complete items, failures,
 * overall completion and cancellation, each with an untyped payload.
 */
package com.garlalix.defaultapp.DocumentDownload;

public interface IResourceDownloadStatusListener {

	public abstract void onProgressUpdate(Object objectData);

	public abstract void onPartialDownload(Object objectData);

	public abstract void onNetworkFailure(Object objectData);

	public abstract void onDownloadComplete(Object objectData);

	public abstract void onDownloadFailed(Object objectData);

	public abstract void onAllDownloadComplete(Object objectData);

	/**
	 * Cancellation is the only event that carries no payload.
	 */
	public abstract void onDownloadCancelled();

}
