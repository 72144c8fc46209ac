/*
 * Watches page loads in a pager WebView opened from inline links and enforces a load timeout. Each
 * page start restarts a countdown whose expiry stops loading, hides the progress bar and shows a
 * timeout alert. A finished page cancels the countdown and passes the hosting activity a JSON
 * context naming the URL. For template type 10 it also runs the script from user settings whose
 * URL-prefix key matches. The activity and view are cast unchecked to GarlalixCruzActivity and
 * PagerWebView.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.util.CountDownTimer;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class InlineLinksWebviewClient extends WebViewHelper {
   
    private Activity mContext;
    private CountDownTimer mCountDownTimer;
    private ProgressBar mProgressBar;
    private ArrayList<WebviewDto> mWebviewDtoList;
    /**
     * The raw list is stored as WebviewDto entries and is indexed by each view's pager position,
     * so it needs an entry for every position in use.
     */
    public InlineLinksWebviewClient(Activity context,  Handler handler, ArrayList webviewDto, ProgressBar progressbar) {
        super(context, handler);
        mContext = context;
        mWebviewDtoList = webviewDto;
        mProgressBar = progressbar;
    }
  
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.d(TAG, ">>> onPageStarted : " + url);
        startUrlRequestCountDown(view);
          
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) { 
        // Returning false lets the WebView load every link and redirect itself, so each navigation
        // fires onPageStarted again and restarts the timeout.
        return false;

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Cancelling first keeps the timeout alert from appearing after the page has already
        // loaded.
        cancelUrlRequestCountDown();
        mWebView = (PagerWebView) view;
        ((PagerWebView) view).loadingFinished(true);
        setContext(url, view);
        Log.d(TAG, ">>> onPageFinished" + url);
        loadPageJavascript(view, url);
        mProgressBar.setVisibility(View.GONE);
        super.onPageFinished(view, url);
    }

    /**
     * The JSON always has the fixed title, type "external" and the finished URL; a JSONException
     * is only printed, and the object is sent anyway.
     */
    private void setContext(String url, WebView view) {
        JSONObject object = new JSONObject();
        try {
            object.put("title", "northwind");
            object.put("type", "external");
            object.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((GarlalixCruzActivity) mContext).setContextForWebLinkView(object.toString(), (PagerWebView)view);
        Log.d(TAG, "context >>> " + object.toString());
    }
    
    private void loadPageJavascript(WebView view, String url) {
        // A position outside the list makes get throw.
        WebviewDto dto = mWebviewDtoList.get(((PagerWebView)view).getPosition());
        if (dto.templateType == 10) {
            Map<String, Map<String, String>> externalUrlsInfo = UserSettingManager.getInstance(mContext).getUserSettings().externalUrls;
            Set<String> keys = externalUrlsInfo.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (url.startsWith(key)) {
                    String value = externalUrlsInfo.get(key).get("pageJavascript");
                    Utility.executejavaScript(value, view);
                   return ;
                }
           }
            
        }  
    }
    
    public void startUrlRequestCountDown(final WebView view) {
        
        // Dropping any earlier timer keeps one countdown live, so the timeout counts from the
        // latest page start.
        cancelUrlRequestCountDown();
        
        int time = mContext.getResources().getInteger(R.integer.article_external_url_time_out);
        // The tick interval is 1000 and onTick is empty, so only onFinish has an effect.
        mCountDownTimer = new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                mProgressBar.setVisibility(View.GONE);
                view.stopLoading();
                Utility.displayAlert(
                        mContext, 
                        "", 
                        mContext.getString(R.string.request_time_out_message), 
                        mContext.getString(R.string.ok), 
                        null, 
                        null, 
                        null, 
                        null);
            }
        };

        mCountDownTimer.start();
        
    }
    
    @Override
    public void cancelUrlRequestCountDown() {
        
        if (mCountDownTimer != null) {
            Log.d(TAG, ">>> cancelUrlRequestCountDown");
            mCountDownTimer.cancel();
            // Clearing the field makes repeated cancels no-ops.
            mCountDownTimer = null;
        }
    }
}
