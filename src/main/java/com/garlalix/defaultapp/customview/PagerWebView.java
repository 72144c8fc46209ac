/*
 * A WebView for one pager page that ties together template-driven pull-to-refresh, an app-wide
 * observer channel and JavaScript callbacks. The page's WebviewDto is stored as a view tag under
 * R.string.json_data. setPullToRefresh reads that tag and the section settings to decide whether
 * the SwipeRefreshLayout given by setPullToRefreshLayout is enabled and how it is styled. A pull
 * down runs the configured oTmpl pull-down callback, and scrolling to the bottom with pull-up
 * enabled runs the pull-up callback. setObsever registers the view with the application's
 * observable, whose updates reach the ObserverCallback as Bundles, while notifyOnPublish turns a
 * published event into script run in a target web view. setPullToRefreshLayout must come before
 * setUpPullToRefresh, which uses the layout without a null check.
 */
package com.garlalix.defaultapp.customview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.RefreshDto;
import com.garlalix.defaultapp.dto.SectionSetting;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.ObserverCallback;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.ToolBarController;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class PagerWebView extends WebView implements Constants.HandlerConstants, Observer, Serializable, SwipeRefreshLayout.OnRefreshListener {

    public static final String WEBVIEW = "webview";
    public static final String SUBSCRIBE_JSON_DATA = "subscribe_json_data";
    public static final String EVENT = "event";
    public static final String JSON = "json";
    public static final String SUBSCRIBE = "subscribe";

    private static final long serialVersionUID = 1L;

    private static final String TAG = PagerWebView.class.getSimpleName();

    /**
     * Must be set through setJsInterface before any setTag(int, Object) call, because setTag
     * dereferences it without a check.
     */
    private JavaScriptInterface jsInterface;
    private boolean mIsFinish;
    /**
     * update calls this without a null check, so it must be set before the application observable
     * notifies.
     */
    public ObserverCallback mObserverCallback;
    public BaseApplication mBaseApplication;
    private int mCurrentItem;
    /**
     * Cast at different points to Activity, GarlalixCruzActivity and BaseActivity, so the view
     * must be created with a GarlalixCruzActivity that is also a BaseActivity.
     */
    private Context mContext;

    public static final String WEBVIEW_TYPE = "webview_type";
    private SwipeRefreshLayout mPullToRefreshLayout;
    /**
     * Assigned only in setUpPullToRefresh. onRefresh dereferences it unconditionally, while
     * onScrollChanged checks it for null.
     */
    private RefreshDto mRefreshItem;

    /**
     * Returns null if no tag was stored under R.string.json_data, and throws ClassCastException if
     * a tag of another type was stored there.
     */
    public WebviewDto getDto() {
        return (WebviewDto) getTag(R.string.json_data);
    }

    public int getPosition() {
        return mCurrentItem;
    }

    /**
     * Every keyed tag assignment marks the page as not shown and sets the interface to invoke its
     * context on load, before the new tag is stored.
     */
    @Override
    public void setTag(int key, Object tag) {
        getJsInterface().setPageShown(false);
        getJsInterface().setInvokeContextOnLoad(true);
        super.setTag(key, tag);
    }

    /**
     * Any exception, such as a missing dto, missing section settings or a bad colour string,
     * disables the refresh layout instead of propagating.
     */
    public void setPullToRefresh() {
        try {
            WebviewDto dto = (WebviewDto) getTag(R.string.json_data);
            Log.d("PagerWebview", "Setting up pull to refresh for " + dto.templateName);
            boolean shouldEnablePullDown = false;
            boolean shouldEnablePullUp = false;

            SectionSetting sectionSetting = Utility.getSectionSettings(dto.mergedTemplateData);
            // Page-type defaults apply only when the section has no refresh config. For example,
            // the home page with no config forces pull-down, and template type 3 with no config
            // forces pull-up. With a config, both forcing flags are false and the config alone
            // decides.
            shouldEnablePullDown = sectionSetting.refresh == null ? isHomePage(dto) : false;
            shouldEnablePullUp = sectionSetting.refresh == null ? isArticles(dto) : false;

            // The fallback is a fresh RefreshDto, so setUpPullToRefresh always gets a non-null dto
            // and the forcing flags can take effect.
            RefreshDto refreshItem = sectionSetting.refresh == null ? new RefreshDto() : sectionSetting.refresh;
            setUpPullToRefresh((Activity) mContext, refreshItem, shouldEnablePullDown, shouldEnablePullUp);
        } catch (Exception ex) {
            if (mPullToRefreshLayout != null) {
                mPullToRefreshLayout.setEnabled(false);
            }
        }
    }

    private boolean isHomePage(WebviewDto dto) {
        // Case-insensitive match against the stored original home page URL. A null dto.url throws,
        // and setPullToRefresh catches it.
        return dto.url.equalsIgnoreCase(PreferencesManager.instance(getContext()).getOriginalHomePageUrl());
    }

    private boolean isArticles(WebviewDto dto) {
        return dto.templateType == 2 || dto.templateType == 3;
    }

    public void setPosition(int currentItem) {
        mCurrentItem = currentItem;
    }

    /**
     * Each constructor keeps the context for the later activity casts.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PagerWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        mContext = context;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PagerWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public PagerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public PagerWebView(Context context) {
        super(context);
        mContext = context;
    }
    
    public void loadingFinished(boolean status) {
        mIsFinish = status;
    }

    /**
     * The application is looked up from the activity once and cached. Repeat calls are harmless
     * because java.util.Observable.addObserver ignores an observer that is already registered.
     */
    public void setObsever() {
        if (mBaseApplication == null) {
            mBaseApplication = (BaseApplication) ((GarlalixCruzActivity) mContext).getApplication();
            mBaseApplication.getObserver().addObserver(this);
        } else {
            mBaseApplication.getObserver().addObserver(this);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        Log.d("OBSERVER", "calledUpdate");
        mObserverCallback.handleCallback((Bundle) data);
    }

    public void setObserverCallback(ObserverCallback observerCallback) {
        mObserverCallback = observerCallback;
    }

    public JavaScriptInterface getJsInterface() {
        return jsInterface;
    }

    public void setJsInterface(JavaScriptInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    /**
     * refreshDto.pullUp is dereferenced unconditionally, so it must be non-null. Pull-down is
     * enabled only when pullDown exists and is either forced or configured as enabled. For
     * example, with forcePullDown true it is enabled even if pullDown.enabled is false, but a null
     * pullDown disables it even when forced.
     */
    public void setUpPullToRefresh(Activity activity, RefreshDto refreshDto, boolean forcePullDown, boolean forcePullUp) {
        if (refreshDto != null) {
            mRefreshItem = refreshDto;
            // The local flag takes precedence over the configured one
            mRefreshItem.pullUp.enabled = forcePullUp || mRefreshItem.pullUp.enabled;

            if (refreshDto.pullDown != null && (forcePullDown || refreshDto.pullDown.enabled)) {
                mPullToRefreshLayout.setEnabled(true);
                // The spinner starts just below the top toolbar and ends 100dp further down.
                mPullToRefreshLayout.setProgressViewOffset(false, getTopToolbarHeight(), Utility.convertDpToPx(100, mContext));
                if (!TextUtils.isEmpty(refreshDto.pullDown.bgColor)) {
                    // Color.parseColor throws on a malformed string. When called from
                    // setPullToRefresh, that is caught and the layout is disabled again.
                    mPullToRefreshLayout.setProgressBackgroundColorSchemeColor(Color.parseColor(refreshDto.pullDown.bgColor));
                }

                if (!TextUtils.isEmpty(refreshDto.pullDown.fontColor)) {
                    int spinnerForegroundColor = Color.parseColor(refreshDto.pullDown.fontColor);
                    mPullToRefreshLayout.setColorSchemeColors(spinnerForegroundColor);
                }

            } else {
                mPullToRefreshLayout.setEnabled(false);
            }
        } else {
            mPullToRefreshLayout.setEnabled(false);
        }
        // The listener is attached in every branch, but onRefresh can only fire while the layout
        // is enabled.
        mPullToRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Returns 0 when the activity has no top toolbar, so the spinner starts at the top edge.
     */
    private int getTopToolbarHeight() {
        BaseActivity activity = (BaseActivity) mContext;
        ToolBarController toolController = activity.getTopToolbar();
        int topToolbarHeight = 0;
        if (toolController != null) {
            topToolbarHeight = toolController.getHeight();
        }
        return topToolbarHeight;
    }

    @Override
    public void onRefresh() {
        // While these static flags are set, onInterceptTouchEvent swallows touches. The call
        // string is built from the callback name, so a callback "reload" becomes
        // "oTmpl.reload();".
        GarlalixCruzActivity.sConsumeEvent = true;
        GarlalixCruzActivity.mIsPullDownRefresh = true;
        String callback = "oTmpl." + mRefreshItem.pullDown.callback + "();";
        Log.d("PullDown", "Loading " + callback);
        Utility.executejavaScript(callback, this, (Activity) mContext);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // canScrollVertically(1) is false once the page is at its bottom. Because this runs on
        // every scroll change, the callback can fire several times while the page sits at the end.
        if (mRefreshItem != null && mRefreshItem.pullUp != null && mRefreshItem.pullUp.enabled && !canScrollVertically(1)) {
            // Unlike the pull-down call, this one carries a "javascript:" prefix.
            String callback = "javascript:oTmpl." + mRefreshItem.pullUp.callback + "();";
            Utility.executejavaScript(callback, this, (Activity) mContext);
            Log.i("Pull up", "Reached the webview end. Calling pullup callback");
        }
    }

    public SwipeRefreshLayout getPullToRefreshLayout() {
        return mPullToRefreshLayout;
    }

    public void setPullToRefreshLayout(SwipeRefreshLayout mPullToRefreshLayout) {
        this.mPullToRefreshLayout = mPullToRefreshLayout;
        // The layout starts disabled and stays so until setUpPullToRefresh enables it.
        mPullToRefreshLayout.setEnabled(false);
    }

    public void completeRefresh() {
        if (mPullToRefreshLayout != null) {
            // Posting to the layout's queue runs setRefreshing on the UI thread, whatever thread
            // calls completeRefresh.
            mPullToRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mPullToRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the shared flag is set, every touch is intercepted here instead of reaching child
        // views.
        if (GarlalixCruzActivity.sConsumeEvent) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Reads the target view from WEBVIEW, the subscriber's subscription JSON from
     * SUBSCRIBE_JSON_DATA, and a "publish" map carrying "event" and "json". If the JSON has no
     * "subscribe" object, no script runs. Only JSONException is caught, so a null map or a
     * non-String tag still throws.
     */
    public void notifyOnPublish(Bundle bundle) {
        try {
            WebView webView = (WebView) bundle.getSerializable(WEBVIEW);
            String subscribeData = bundle.getString(SUBSCRIBE_JSON_DATA);
            JSONObject json = new JSONObject(subscribeData);
            Log.d(TAG, ">>> publish - Webview : " + (String) webView.getTag());
            if (json.has(SUBSCRIBE)) {
                JSONObject subscribes = json.getJSONObject(SUBSCRIBE);
                @SuppressWarnings("unchecked")
                Map<String, String> publishMap = (Map<String, String>) bundle.get("publish");
                Set<Map.Entry<String, String>> publishEntrySet = publishMap.entrySet();
                Iterator<Map.Entry<String, String>> entrySetIT = publishEntrySet.iterator();
                while (entrySetIT.hasNext()) {
                    Map.Entry<String, String> mapEntry = (Map.Entry<String, String>) entrySetIT.next();
                    String key = mapEntry.getKey();                    
                    String value = mapEntry.getValue();
                    // Only the "event" entry can match. For example, publish {event: "login"} with
                    // subscribes {"login": "onLogin"} formats js_publish with "onLogin", "login"
                    // and the json payload, then stops.
                    if (key.equalsIgnoreCase(EVENT) && subscribes.has(value)) {
                        String eventData = (String) subscribes.get(value);
                        String publishJS = mContext.getString(R.string.js_publish, eventData, value, publishMap.get(JSON));
                        Log.d(TAG, ": " + publishJS + ": " + webView.getTag());
                        Utility.executejavaScript(publishJS, webView, (Activity) mContext);
                        return;
                    }
                }
                // No subscribed event matched, so trigger the event directly
                String eventTrigger = mContext.getString(R.string.js_event_trigger, publishMap.get(EVENT), publishMap.get(JSON));
                Utility.executejavaScript(eventTrigger, webView, (Activity) mContext);
            }
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Returns the section setting's JSON as text, or "{}" when the template, its sectionSetting or
     * its jsonObject is null.
     */
    public String getSubscribeJsonData(Template template) {
        JSONObject subscribeObj = null;
        JSONObject json = new JSONObject();
        SectionSetting sectionSetting = template != null ? template.sectionSetting : null;
        if (sectionSetting != null) {
            subscribeObj = sectionSetting.jsonObject;
        }
        if (subscribeObj != null) {
            json = subscribeObj;
        }
        return json.toString();
    }

}
