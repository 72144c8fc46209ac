package com.garlalix.defaultapp.gcm;

import android.content.Context;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.UniqueID;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registers the device's GCM registration id with the app's push server
 * (base_pns_url), and removes it.
 *
 * POST base_pns_url + "register" and base_pns_url + "unregister", form encoded:
 * regId, netId, deviceId, platform ("android"). Any answer but 200 is a failure.
 */
public final class ServerUtilities {

	private static final String TAG = CommonUtilities.TAG;
	private static final int MAX_ATTEMPTS = 3;
	private static final long BACKOFF_MILLI_SECONDS = 2000;
	private static final int TIMEOUT_MILLI_SECONDS = 10000;

	/**
	 * Registers the device on the push server, trying again a few times with a
	 * growing pause; answers whether it worked.
	 */
	static boolean register(final Context context, final String regId) {
		Log.i(TAG, "registering device (regId = " + regId + ")");
		String serverUrl = ConfigurationManager.getBasePNSUrl(context) + "register";
		Map<String, String> params = getParams(context, regId);
		long backoff = BACKOFF_MILLI_SECONDS;
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d(TAG, "Attempt #" + i + " to register");
			try {
				CommonUtilities.displayMessage(context, context.getString(R.string.server_registering, i, MAX_ATTEMPTS));
				post(serverUrl, params);
				GCMRegistrar.setRegisteredOnServer(context, true);
				CommonUtilities.displayMessage(context, context.getString(R.string.server_registered));
				return true;
			} catch (IOException e) {
				Log.e(TAG, "Failed to register on attempt " + i + ": " + e);
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Log.d(TAG, "Thread interrupted: abort remaining retries!");
					Thread.currentThread().interrupt();
					return false;
				}
				backoff *= 2;
			}
		}
		CommonUtilities.displayMessage(context, context.getString(R.string.server_register_error, MAX_ATTEMPTS));
		return false;
	}

	/**
	 * Removes the device from the push server.
	 */
	static void unregister(final Context context, final String regId) {
		Log.i(TAG, "unregistering device (regId = " + regId + ")");
		String serverUrl = ConfigurationManager.getBasePNSUrl(context) + "unregister";
		try {
			post(serverUrl, getParams(context, regId));
			GCMRegistrar.setRegisteredOnServer(context, false);
			CommonUtilities.displayMessage(context, context.getString(R.string.server_unregistered));
		} catch (IOException e) {
			// The server still has the device: it will get a "NotRegistered" error when it
			// sends a message to it, and can remove it then.
			CommonUtilities.displayMessage(context, context.getString(R.string.server_unregister_error, e.getMessage()));
		}
	}

	private static Map<String, String> getParams(Context context, String regId) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("regId", regId);
		params.put("netId", Utility.getNetId(context));
		params.put("deviceId", UniqueID.getGobalUniqueDeviceID(context));
		params.put("platform", "android");
		return params;
	}

	/**
	 * POSTs the parameters, form encoded, to the endpoint.
	 *
	 * @throws IOException when the request fails or the answer is not 200
	 */
	private static void post(String endpoint, Map<String, String> params) throws IOException {
		URL url = new URL(endpoint);
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			bodyBuilder.append(param.getKey()).append('=')
					.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		byte[] bytes = bodyBuilder.toString().getBytes("UTF-8");
		Log.v(TAG, "Posting '" + bodyBuilder + "' to " + url);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLI_SECONDS);
			conn.setReadTimeout(TIMEOUT_MILLI_SECONDS);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			int status = conn.getResponseCode();
			if (status != 200) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
