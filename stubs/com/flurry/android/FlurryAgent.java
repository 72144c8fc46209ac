// Stand-in for the Flurry analytics service's FlurryAgent (the old SDK calls the app makes; the
// served Flurry SDK lacks them), with no network: it keeps the session and writes the session, its
// events and page views to the log (tag "FlurryAgent") when logging is on, at or above the log level.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private static boolean sLogEnabled;
	private static boolean sLogEvents = true;
	private static int sLogLevel = Log.WARN;
	private static boolean sUseHttps;
	private static String sApiKey;

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean logEnabled) {
		sLogEnabled = logEnabled;
	}

	/** Whether events are recorded. */
	public static void setLogEvents(boolean logEvents) {
		sLogEvents = logEvents;
	}

	public static void setLogLevel(int logLevel) {
		sLogLevel = logLevel;
	}

	public static void setUseHttps(boolean useHttps) {
		sUseHttps = useHttps;
	}

	/**
	 * This stub only writes to the log, unlike the Flurry SDK, which reports sessions to its
	 * servers.
	 */
	public static void onStartSession(Context context, String apiKey) {
		sApiKey = apiKey;
		log("Session started for " + apiKey + (sUseHttps ? " (https)" : ""));
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		if (sApiKey != null && sLogEvents) {
			log("Event " + eventId + " " + parameters);
		}
	}

	public static void onPageView() {
		if (sApiKey != null) {
			log("Page view");
		}
	}

	public static void onEndSession(Context context) {
		if (sApiKey != null) {
			log("Session ended for " + sApiKey);
			sApiKey = null;
		}
	}

	private static void log(String message) {
		if (sLogEnabled && Log.INFO >= sLogLevel) {
			Log.i(TAG, message);
		}
	}
}
