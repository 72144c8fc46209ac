/*
 * Opens a WebView on the PDF page named by the "pdf_url" extra and, after each finished load, runs
 * the context script built from the "json" extra. getPdfLink uses the URL's pdfLink query value
 * when present and otherwise loads the URL itself. Closing the screen first tells PagerFragment
 * that its page shows again.
 */
package com.garlalix.defaultapp.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.util.Utility;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Shows the print / PDF page of the current content: the "pdfLink" of the appsurl passed in
 * "pdf_url", given the page's JSON ("json") as its context once loaded.
 */
public class PdfWebviewActivity extends BaseActivity {

	private static final String PDF_LINK = "pdfLink";

	private String mJson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_webview);
		mJson = getIntent().getStringExtra(PagerFragment.JSON_DATA);

		WebView webView = (WebView) findViewById(R.id.pdf_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs after every finished load, so each loaded page receives the same context;
				// with no JSON no script runs.
				if (!TextUtils.isEmpty(mJson)) {
					Utility.executejavaScript(getString(R.string.js_set_context, mJson), view, PdfWebviewActivity.this);
				}
			}
		});
		webView.loadUrl(getPdfLink(getIntent().getStringExtra(PagerFragment.PDF_URL)));
		Utility.setActivity(PdfWebviewActivity.class);
	}

	private String getPdfLink(String url) {
		try {
			URL aURL = new URL(url);
			if (aURL.getQuery() != null) {
				Map<String, String> params = Utility.parseUrl(aURL.getQuery());
				if (params.get(PDF_LINK) != null) {
					return params.get(PDF_LINK);
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}

	@Override
	public void finish() {
		// Called before super.finish so PagerFragment's callback runs while this activity still
		// exists.
		PagerFragment.callCallbackOnBackShow(this);
		super.finish();
	}
}
