/*
 * Holds the failure-handling settings for an HTTP request: a total timeout in milliseconds,
 * whether to cancel on wait timeout, whether to reset the timer per request, and two callbacks.
 * Both callbacks start as no-op objects, so they can be called without a null check unless a
 * setter replaces one with null.
 */
package com.garlalix.defaultapp.net;

public class HttpFailureParams {

	/**
	 * Does nothing by default, so a caller that never sets one gets no notice.
	 */
	private HttpFailureCallback waitCallback = new HttpFailureCallback() {
		@Override
		public void callback(HttpTask.HttpResponse resp, long timeTaken) {
		}
	};

	private HttpFailureCallback retryCallback = new HttpFailureCallback() {
		@Override
		public void callback(HttpTask.HttpResponse resp, long timeTaken) {
		}
	};

	//	Specifies total timeout for request
	private int totalTimeout = 30000; // in MilliSeconds

	//	Specifies if the HttpTask should be cancelled when the wait timeout expires
	private boolean cancelOnWaitTimeout = true;

	//	Specifies if the timer should be recalculated for each request
	private boolean forceInitTimer = false;

	public boolean isForceInitTimer() {
		return forceInitTimer;
	}

	public void setForceInitTimer(boolean forceInitTimer) {
		this.forceInitTimer = forceInitTimer;
	}

	public HttpFailureCallback getRetryCallback() {
		return retryCallback;
	}

	public void setRetryCallback(HttpFailureCallback retryCallback) {
		this.retryCallback = retryCallback;
	}

	public HttpFailureCallback getWaitCallback() {
		return waitCallback;
	}

	public void setWaitCallback(HttpFailureCallback waitCallback) {
		this.waitCallback = waitCallback;
	}

	public int getTotalTimeout() {
		return totalTimeout;
	}

	/**
	 * No range check is made; zero or negative values are stored as given.
	 */
	public void setTotalTimeout(int totalTimeout) {
		this.totalTimeout = totalTimeout;
	}

	public boolean isCancelOnWaitTimeout() {
		return cancelOnWaitTimeout;
	}

	public void setCancelOnWaitTimeout(boolean cancelOnWaitTimeout) {
		this.cancelOnWaitTimeout = cancelOnWaitTimeout;
	}

	/**
	 * Each callback gets the response of the HttpTask and the time it took.
	 */
	public static interface HttpFailureCallback {
		void callback(HttpTask.HttpResponse resp, long timeTaken);
	}


}
