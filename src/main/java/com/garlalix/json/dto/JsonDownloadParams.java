/*
 * Holds the settings for one JSON download request: the URL, a category, a callback message id,
 * image-caching flags, timeouts, an article count and optional progress, failure and refresh
 * hooks. The constructor sets the four core values and every other field keeps its default until a
 * setter changes it. Most setters return this so they can be chained, but setMessage, setUrl,
 * setCacheImages, the two timeout setters and setFailureParams return void and end a chain.
 * getClone gives a shallow copy, so the copy and the source share the failure params and refresh
 * listener objects.
 */
package com.garlalix.json.dto;

import com.garlalix.defaultapp.manager.RefreshManager.IRefreshListener;
import com.garlalix.defaultapp.net.HttpFailureParams;

public class JsonDownloadParams implements Cloneable{
	/**
	 * The only constructor always assigns msg here, so this default of 202 never survives
	 * construction.
	 */
	private int message = 202; //it's used for download message id for the corresponding callback method
	private String url;
	private String category;
	private boolean cacheImages = false;
	/**
	 * Defaults differ between the two image flags: cacheImages starts false while
	 * backgroundImageCaching starts true.
	 */
	private boolean backgroundImageCaching = true;
	private boolean multiCatDownload = false;
	private boolean displayProgressBar = false;
	
	/**
	 * Both timeouts default to 60000, and the setters accept any int without checking its range.
	 */
	private int readTimeOut = 60000;
	private int connectTimeout = 60000;
	private int fetchArticleSize = -1;
	
	
	private boolean isSkeletonDownloading;
	private String progressCallback;
	private HttpFailureParams failureParams;
	
	private IRefreshListener iRefreshListener;
	
	/**
	 * The downloadImage argument is stored as cacheImages; note that category comes before url in
	 * the argument order.
	 */
	public JsonDownloadParams(String category, String url, int msg, boolean downloadImage) {
		this.url = url;
		this.category = category;
		this.message = msg;
		this.cacheImages = downloadImage;
	}
	public int getMessage() {
		return message;
	}
	public void setMessage(int message) {
		this.message = message;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getCategory() {
		return category;
	}
	public JsonDownloadParams setCategory(String category) {
		this.category = category;
		return this;
	}
	public boolean isCacheImages() {
		return cacheImages;
	}
	public void setCacheImages(boolean cacheImages) {
		this.cacheImages = cacheImages;
	}
	public boolean isMultiCatDownload() {
		return multiCatDownload;
	}
	public JsonDownloadParams setMultiCatDownload(boolean multiCatDownload) {
		this.multiCatDownload = multiCatDownload;
		return this;
	}
	public boolean isBackgroundImageCaching() {
		return backgroundImageCaching;
	}
	public JsonDownloadParams setBackgroundImageCaching(boolean backgroundImageCaching) {
		this.backgroundImageCaching = backgroundImageCaching;
		return this;
	}
	
	public boolean isDisplayProgressBar() {
		return displayProgressBar;
	}
	public JsonDownloadParams setDisplayProgressBar(boolean displayProgressBar) {
		this.displayProgressBar = displayProgressBar;
		return this;
	}
	/**
	 * The class implements Cloneable, so super.clone does not throw here and the catch branch,
	 * which would return null, is not reached. The copy is shallow: reference fields point to the
	 * same objects as the original, and changing the listener on one copy does not affect the
	 * other.
	 */
	public JsonDownloadParams getClone(){
		JsonDownloadParams obj = null;
		 try {
		   obj = (JsonDownloadParams) this.clone();
		 } catch (CloneNotSupportedException e) {
		   e.printStackTrace();
		 }
		return obj;
		
	}
	@Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
	public int getFetchArticleSize() {
		return fetchArticleSize;
	}
	public JsonDownloadParams setFetchArticleSize(int fetchArticleSize) {
		this.fetchArticleSize = fetchArticleSize;
		return this;
	}
	public int getReadTimeOut() {
		return readTimeOut;
	}
	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}
	public int getConnectTimeout() {
		return connectTimeout;
	}
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	public boolean isSkeletonDownloading() {
		return isSkeletonDownloading;
	}
	public JsonDownloadParams setSkeletonDownloading(boolean isSkeletonDownloading) {
		this.isSkeletonDownloading = isSkeletonDownloading;
		return this;
	}
	public String getProgressCallback() {
		return progressCallback;
	}
	public JsonDownloadParams setProgressCallback(String progressCallback) {
		this.progressCallback = progressCallback;
		return this;
	}
	public HttpFailureParams getFailureParams() {
		return failureParams;
	}
	public void setFailureParams(HttpFailureParams failureParams) {
		this.failureParams = failureParams;
	}
	public JsonDownloadParams setRefreshListener(IRefreshListener iRefreshListener) {
		this.iRefreshListener = iRefreshListener;
		return this;
	}
	public IRefreshListener getRefreshListener() {
		return this.iRefreshListener;
	}
}
