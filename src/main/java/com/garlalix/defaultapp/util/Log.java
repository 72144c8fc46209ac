package com.garlalix.defaultapp.util;

/**
 * Wrapper over {@link android.util.Log} used by the whole app: it writes only the
 * messages whose level is at least {@link #LOG_LEVEL}, and accepts a null message
 * (android.util.Log would throw on it).
 */
public class Log {

	/** Lowest level written, an android.util.Log level (VERBOSE 2 to ASSERT 7). */
	public static final int LOG_LEVEL = android.util.Log.VERBOSE;

	public static void v(String tag, String msg) {
		if (LOG_LEVEL <= android.util.Log.VERBOSE) {
			android.util.Log.v(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (LOG_LEVEL <= android.util.Log.DEBUG) {
			android.util.Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (LOG_LEVEL <= android.util.Log.INFO) {
			android.util.Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (LOG_LEVEL <= android.util.Log.WARN) {
			android.util.Log.w(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, Throwable tr) {
		if (LOG_LEVEL <= android.util.Log.WARN) {
			android.util.Log.w(tag, tr);
		}
	}

	public static void e(String tag, String msg) {
		if (LOG_LEVEL <= android.util.Log.ERROR) {
			android.util.Log.e(tag, String.valueOf(msg));
		}
	}
}
