/*
 * Loads a Facebook or Twitter login page, passed as an intent extra, into a web view and checks
 * each finished page's URL for the login callback. Every navigation stays inside the view, and a
 * progress dialog covers each page load. When the callback URL appears, the activity finishes with
 * RESULT_OK; leaving any other way keeps the default result.
 */
package com.garlalix.defaultapp.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

/**
 * Webview for Facebook or Twitter login; finishes with RESULT_OK once the login callback url is reached.
 */
public class FBLoginActivity extends BaseActivity{

    private WebViewHelper mWebViewHelper;

    private String mFBLoginUrl = null;
    private String mTWLoginUrl = null;

    /**
     * Handles no message types; it exists only to be handed to WebViewHelper.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what) {

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_login_layout);
        mFBLoginUrl = getIntent().getStringExtra("fb_login_url");
        mTWLoginUrl = getIntent().getStringExtra("tw_login_url");
        mWebViewHelper = new WebViewHelper(this, mHandler) {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                PagerWebView pagerWebView = (PagerWebView) view;
                Utility.displayProgressDailog(FBLoginActivity.this);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading redirects into the same view and returning true keeps the whole login
                // flow here, so each step reaches onPageFinished.
                view.loadUrl(url);
                Log.d(TAG, "url : " + url );
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "url : " + url );
                PagerWebView pagerWebView = (PagerWebView) view;

                // Hides the dialog shown in onPageStarted before deciding whether to finish.
                Utility.hideProgressDialog(true);
                // The Facebook URL takes precedence when both extras are set; success is any page
                // whose URL contains "code=" or "/true". Twitter instead needs both oauth_token
                // and oauth_verifier in the URL.
                if (mFBLoginUrl != null
                        && (url.contains("code=") || url.contains("/true"))) {
                    FBLoginActivity.this.setResult(Activity.RESULT_OK);
                    FBLoginActivity.this.finish();
                } else if (mTWLoginUrl != null) {
                    if (url != null
                            && url.contains("oauth_token")
                            && url.contains("oauth_verifier")) {
                        FBLoginActivity.this.setResult(Activity.RESULT_OK);
                        FBLoginActivity.this.finish();
                    }
                }
            }
        };

        PagerWebView webView = (PagerWebView) findViewById(R.id.fb_login_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The Facebook URL is loaded when present; otherwise the Twitter URL is loaded.
        if(mFBLoginUrl != null) {
            webView.loadUrl(mFBLoginUrl);
        } else {
            webView.loadUrl(mTWLoginUrl);
        }

        webView.setWebViewClient(mWebViewHelper);
    }


}
