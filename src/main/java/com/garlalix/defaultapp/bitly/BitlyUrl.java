/*
 * Turns a long url into a short one with a blocking GET to the service url, built from a string
 * resource and the UTF-8 url-encoded long url. It reads the "url" field of the JSON answer. Any
 * exception, a non-200 status or an empty field makes it return the long url unchanged.
 */
package com.garlalix.defaultapp.bitly;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.douglascrockford.JSONObject;

/**
 * Shortens share links through the short-link service; call it off the UI thread.
 */
public class BitlyUrl {
	private static final String TAG = BitlyUrl.class.getSimpleName();

	/**
	 * Milliseconds, used both as the connect timeout and as the read timeout.
	 */
	private static final int TIME_OUT = 5000;

	public BitlyUrl() {
	}

	/**
	 * @return the short link of longUrl, or longUrl itself when the service
	 * gives none
	 */
	public String getShortUrl(String longUrl) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(BaseApplication.mAppContext.getString(R.string.short_url_service,
					URLEncoder.encode(longUrl, "UTF-8")));
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIME_OUT);
			connection.setReadTimeout(TIME_OUT);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String shortUrl = new JSONObject(Utility.convertStreamToString(connection.getInputStream()))
						.optString("url");
				// optString gives an empty string when "url" is missing, so that case falls
				// through to returning longUrl.
				if (shortUrl.length() > 0) {
					return shortUrl;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "No short url for " + longUrl + ": " + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return longUrl;
	}
}
