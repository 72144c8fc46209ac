/*
 * Shows a page's JavaScript alert() as a native dialog with one OK button that cannot be dismissed
 * any other way.
 */
package com.garlalix.defaultapp.io;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The WebChromeClient of the app's WebViews. A page's alert() is shown as the app's own dialog.
 */
public class WebViewChromeHelper extends WebChromeClient {

	private Context mContext;

	public WebViewChromeHelper(Context context) {
		mContext = context;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		new AlertDialog.Builder(mContext)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The page's script waits until confirm runs. Because the dialog is not
						// cancelable, this button is the only way to confirm.
						result.confirm();
					}
				})
				.setCancelable(false)
				.create()
				.show();
		// Returning true tells the WebView the alert is handled here, so it shows no dialog of its
		// own.
		return true;
	}
}
