/*
 * Backs a WebViewPager with one WebView page per WebviewDto. getView inflates a page, configures
 * its PagerWebView, picks a web client by templateType, and loads either a URL or inline HTML.
 * During the initial load, instantiateItem builds only the current position and returns null for
 * the rest; updateOtherPages later clears initialLoad and calls notifyDataSetChanged so the
 * skipped pages get built. A jump to a distant page follows a fixed order. scrollToPage builds the
 * target in an overlay, slide animates the overlay in, and the animation listener switches the
 * pager. instantiateItem then adopts the overlay's page, and moveSlideView hides the overlay.
 */
package com.garlalix.defaultapp.adapter;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.pager.WebViewPager;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.AdsWebviewClient;
import com.garlalix.defaultapp.io.InlineLinksWebviewClient;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.ObserverCallback;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.WebViewChromeHelper;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

public class ViewPagerAdapter extends PagerAdapter implements Constants.HandlerConstants {
    public final String TAG = ViewPagerAdapter.class.getSimpleName();
    private WebViewHelper mWebViewHelper;
    private Activity mContext;
    /**
     * Reset to true whenever a page finishes loading.
     */
    protected boolean mShouldPerformGetContext = true;
    private ArrayList<WebviewDto> mWebviewDtoList;
    private Handler mHandler;
    private WebViewChromeHelper mChromeHelper;
    /**
     * Web view of the page last made primary; completedUpdates compares against it so the JS
     * context is set once per page change.
     */
    private PagerWebView mCurrWebView;
    private ProgressBar mProgressBar;
    /**
     * Overlay used for page jumps; non-null only between scrollToPage and the delayed cleanup in
     * moveSlideView.
     */
    private LinearLayout scrollToView = null;
    /**
     * While true, only the pager's current position is built.
     */
    private boolean initialLoad = true;
    private PagerFragment mPagerFragment;
    private static final String SUBSCRIBE = "subscribe";
    private Bundle mBundle;
    public static final String MAIN_WEB = "mainweb";
    public static final String POPOVER = "popover";
    public static final String INTERSTITIAL = "Interstitial";
    private static final String EVENT = "event";
    private static final String JSON = "json";
    public static final String FILE = "file:///";
    /**
     * Position last given through setCurrentItem; used for the progress dialog check and
     * getCurrentPageUrl.
     */
    private int mCurrentItem;
    /**
     * Static, so it holds the time the most recent page build in any adapter instance started
     * loading.
     */
    public static  long mWebViewLoadTime = 0;
    public static final String INTERSTITIAL_NO_NETWORK_MESSAGE = "<html><body style='background:black'><head> <meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, user-scalable=0'/></head> <div style='position: absolute; width:90%;  left:50%; top: 48%; margin-left: -45%; font-size:larger; color:white; text-align:center;'> No Internet Connection. Content can't be downloaded.</div></body>";

    public ViewPagerAdapter(Activity context, ArrayList<WebviewDto> webviewDtoList, Handler handler, Bundle bundle, PagerFragment pagerFragment) {
        mContext = context;
        mWebviewDtoList = webviewDtoList;
        mHandler = handler;
        mBundle = bundle;
        mChromeHelper = new WebViewChromeHelper(context);
        initializeWebviewhelper();
        mPagerFragment = pagerFragment;
    }

    /**
     * Runs only after scrollToPage has armed the overlay, and the flag is cleared first so a
     * second call does nothing. The overlay starts one width off to the side of the target page
     * and animates to 0. For example, with current page 2, target 5 and width 1080, it moves from
     * 1080 to 0 over 500 ms after a 100 ms delay.
     */
    public void slide(WebviewDto webViewDto) {
        // scrollToPage stores the Boolean true, whose toString is "true", so the string comparison
        // matches it.
        if(webViewDto != null && scrollToView != null && scrollToView.getTag(R.string.json_data).toString().equalsIgnoreCase("true")) {
            scrollToView.setTag(R.string.json_data,"false");
            Integer page =(Integer) scrollToView.getTag();
            Log.d("View Pager", "Sliding to page "+page);
            if(page>=0) {
                float locationToAnimate= page>mPagerFragment.mViewPager.getCurrentItem()?scrollToView.getWidth():-scrollToView.getWidth();
                scrollToView.bringToFront();
                GarlalixCruzActivity.sConsumeEvent = false;
                scrollToView.setTranslationX(locationToAnimate);
                scrollToView.animate().translationX(0).setStartDelay(100).setDuration(500).setListener(getSlideAnimationListener()).start();
            }
        }
    }
    /**
     * Fires only once; notifyDataSetChanged re-instantiates the null slots from the initial load
     * because getItemPosition reports them as POSITION_NONE.
     */
    public void updateOtherPages() {
        if(initialLoad) {
            initialLoad=false;
            notifyDataSetChanged();
        }
    }

    /**
     * The overlay's plain tag holds the target position, and its json_data tag arms slide. It
     * starts one pager width to the right until slide sets its real start.
     */
    public void scrollToPage(WebViewPager mViewPager, int position) {
        View parent = (View)mViewPager.getParent();
        scrollToView = (LinearLayout) parent.findViewById(R.id.warehouse_loader_view);
        scrollToView.setTag(R.string.json_data,true);
        scrollToView.removeAllViews();
        scrollToView.setTag(position);
        scrollToView.setTranslationX(mViewPager.getWidth());
        scrollToView.setVisibility(View.VISIBLE);
        WebviewDto webviewDto = mWebviewDtoList.get(position);
        scrollToView.addView(getView(position, webviewDto, scrollToView));
    }

    /**
     * A snapshot of the overlay becomes its background, so the overlay still looks filled after
     * its children are removed. Removing them here happens before instantiateItem adds the adopted
     * page to the pager, which a view with a parent would refuse. Tag -1 stops further adoption,
     * and after 50 ms the overlay is hidden and the pager's page load check is re-enabled.
     */
    private void moveSlideView() {
        scrollToView.setDrawingCacheEnabled(true);
        scrollToView.setBackground(new BitmapDrawable(mContext.getResources(),Bitmap.createBitmap(scrollToView.getDrawingCache())));
        scrollToView.removeAllViews();
        scrollToView.setTag(-1);
        scrollToView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToView.setVisibility(View.GONE);
                scrollToView = null;
                mPagerFragment.mViewPager.setDisablePageLoadCheck(false);
            }
        }, 50);
    }

    public Animator.AnimatorListener getSlideAnimationListener() {
        return new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The page load check stays disabled until moveSlideView re-enables it.
                mPagerFragment.mViewPager.setDisablePageLoadCheck(true);
                int position = (int)scrollToView.getTag();
                // Switching without smooth scroll triggers instantiateItem for the target, which
                // adopts the page already built in the overlay.
                mPagerFragment.mViewPager.setCurrentItem(position, false);
                mPagerFragment.mViewPager.forceCurrentItem(position);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }

    public void setCurrentItem(int mCurrentItem) {
        this.mCurrentItem = mCurrentItem;
    }

    public int getCount() {
        return mWebviewDtoList.size();
    }

    @Override
    public void startUpdate(View container) {

    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Only a page whose web view differs from mCurrWebView triggers completedUpdates, so
        // repeated setPrimaryItem calls for the same page do nothing.
        if(object!=null) {
            PagerWebView webView =(PagerWebView)((View)object).findViewById(R.id.pagerWebView1);
            if(webView !=null) {
                if(webView!=mCurrWebView)
                    completedUpdates(webView);
            }
        }
        super.setPrimaryItem(container,position,object);
    }

    /**
     * Interstitial pages and adapters whose fragment is no longer the activity's current one are
     * skipped. Otherwise the context is set now if the page is shown, or marked to be set once it
     * loads.
     */
    public void completedUpdates(PagerWebView webView) {
            mCurrWebView=webView;
           if(!webView.getTag().equals(INTERSTITIAL) && isSameFragment()) {
            if (webView.getJsInterface().isPageShown()) {
                webView.getJsInterface().invokeSetContext();
            } else {
                webView.getJsInterface().setInvokeContextOnLoad(true);
            }
          }
    }

    private boolean isSameFragment() {
        // Casts mContext to GarlalixCruzActivity.
        return mContext !=null && ((GarlalixCruzActivity)mContext).mPagerFragment == mPagerFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        // The pager may already hold a view for this position; it is null when none exists.
        View layout = ((WebViewPager) collection).getViewAt(position);
        WebviewDto webviewDto =   mWebviewDtoList.get(position);
        // The overlay's Integer tag is compared as text with the position, and its page is adopted
        // only if it is still present.
        if(scrollToView!=null && scrollToView.getTag().toString().equals(""+position) && scrollToView.findViewById(R.id.pager_webview_parent) !=null) {
            layout = scrollToView.findViewById(R.id.pager_webview_parent);
            moveSlideView();
        }
        // Other positions return null during the initial load, and destroyItem and getItemPosition
        // both handle that null.
        if(position==mPagerFragment.mViewPager.getCurrentItem() || !initialLoad) {
            if(layout==null) {
                layout = getView(position,webviewDto,collection);
            }
            layout.setTag(position);
            collection.addView(layout, 0);
        } else
            layout =null;

        return layout;
    }
    @Override
    public int getItemPosition(Object object) {
        // Null slots from the initial load report POSITION_NONE so the next notifyDataSetChanged
        // instantiates them; built pages keep the default answer.
        return object == null ? POSITION_NONE : super.getItemPosition(object);
    }

    private View getView(final int position, final WebviewDto webviewDto, ViewGroup rootView) {
        final View layout1 =mContext.getLayoutInflater().inflate(R.layout.pager_webview_layout, rootView, false);
        final PagerWebView webView = (PagerWebView) layout1.findViewById(R.id.pagerWebView1);
        // Overwritten by every page built, so it refers to the newest page's progress bar.
        mProgressBar =(ProgressBar) layout1.findViewById(R.id.progressBar);
        // Assigning the shared field means this page, every page built afterward, and the
        // countdown cancel in destroyItem all use this client.
        if(webviewDto.templateType== 10){
            mWebViewHelper = new InlineLinksWebviewClient(mContext, mHandler, mWebviewDtoList, mProgressBar);
        }
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebChromeClient(mChromeHelper);
        webView.setWebViewClient(mWebViewHelper);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setPosition(position);
        webView.setTag(MAIN_WEB);
        webView.setBackgroundColor(Color.WHITE);
        webView.getSettings().setDomStorageEnabled(true);
        // App cache files go under the app's private data directory.
        webView.getSettings().setAppCachePath("/data/data/"+mContext.getPackageName()+"/cache");
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        JavaScriptInterface js  = new JavaScriptInterface(mContext, mHandler,webView);
        // Page scripts reach the JavaScriptInterface under the name GarlalixAndroid.
        webView.addJavascriptInterface(js, "GarlalixAndroid");
        webView.setJsInterface(js);
        String htmlData = webviewDto.mergedTemplateData;
        // The keyed json_data tag stores the DTO separately from the plain tag, which holds
        // MAIN_WEB or INTERSTITIAL.
        webView.setTag(R.string.json_data,webviewDto);
        webView.setPullToRefreshLayout((SwipeRefreshLayout)layout1.findViewById(R.id.ptr_layout));
        webView.setPullToRefresh();
        js.setInvokeContextOnLoad(false);
        // Interstitials replace the MAIN_WEB tag and web client and count as shown at once, so
        // completedUpdates never waits for their load.
        if(webviewDto.templateType==6) {
            webView.setTag(INTERSTITIAL);
            webView.setWebViewClient(new AdsWebviewClient(mContext, null));
            webView.getJsInterface().setPageShown(true);
        }
        mWebViewLoadTime =System.currentTimeMillis();
            // An interstitial loaded offline shows the built-in no-connection page instead of its
            // own content.
            if(webviewDto.templateType==6 && !Utility.isNetworkAvailable(mContext)) {
                Log.d("WEBVIEWLOAD", "Loading interstital Data in the Webview :" + webView.getTag());
                webView.loadDataWithBaseURL(mContext.getString(R.string.base_resources_url) + GarlalixCruzActivity.mNetID , INTERSTITIAL_NO_NETWORK_MESSAGE, "text/html", "UTF-8",null);
            } else if((htmlData.startsWith(FILE)) || (htmlData.startsWith("http://")) || (htmlData.startsWith("https://"))) {
                Log.d("WEBVIEWLOAD", "Loading url in the Webview :" + webView.getTag());
                webView.loadUrl(htmlData);
                if(webviewDto.templateType== 10)
                    webView.getJsInterface().appsurlFinish();
            } else {
                Log.d("WEBVIEWLOAD", "Loading Data in the Webview :" + webView.getTag());
                webView.loadDataWithBaseURL(mContext.getString(R.string.base_resources_url) + GarlalixCruzActivity.mNetID, htmlData,"text/html", "UTF-8", null);
            }
        webView.setObsever();
        // On each observer callback, the page's subscribe JSON is computed from the template named
        // by the constructor bundle's templateType and page_name. It is published together with
        // the page tag and the web view itself.
        webView.setObserverCallback(new ObserverCallback() {
            @Override
            public void handleCallback(Bundle bundle) {
                Template template = TemplateManager.getInstance(mContext).getTemplateBy(mBundle.getString("templateType"),mBundle.getString("page_name"));
                bundle.putString("subscribe_json_data",webView.getSubscribeJsonData(template));
                bundle.putString("webview_type",(String)webView.getTag());
                bundle.putSerializable("webview", webView);
                webView.notifyOnPublish(bundle);
            }
        });
        return layout1;
    }

    /**
     * Collects the stored hash for every key in the template's hashValues and injects them as JSON
     * through the ohash_script string just before </head>. Keys a and b give {"a":..,"b":..}. HTML
     * without </head>, or a template with no keys, comes back unchanged.
     */
    private String addHash(int position, String htmlData) {
        Template template = TemplateManager.getInstance(mContext).getTemplate(mWebviewDtoList.get(position).templateName);
        List<String> keys = template.sectionSetting.hashValues;
        PreferencesManager mPreferences = PreferencesManager.instance(mContext);
        if(keys!=null) {
            Map<String,String> hashes = new HashMap<String, String>();
            for(String key:keys){
                hashes.put(key,mPreferences.getHash(key));
            }
            Gson gson = new Gson();
            htmlData = htmlData.replace("</head>",mContext.getString(R.string.ohash_script ,gson.toJson(hashes))+"</head>");
        }
        return htmlData;
    }

    private void initializeWebviewhelper() {
        mWebViewHelper = new WebViewHelper(mContext, mHandler) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                PagerWebView webView = (PagerWebView) view;
                    // The progress dialog appears only for the current page, while the activity is
                    // not finishing and the page was not opened from the workspace.
                    if(!mContext.isFinishing() && webView.getPosition()==mCurrentItem && !GarlalixCruzActivity.mFromWorkspace)
                        Utility.displayProgressDailog((FragmentActivity) mContext);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean status = true;
                // This webkit asset URL returns true without reaching the base handler; every
                // other URL is decided by the base handler.
                if (!url.equals("file:///android_asset/webkit/")) {
                    status = super.shouldOverrideUrlLoading(view, url, mHandler);
                }
               return status;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                mShouldPerformGetContext = true;
                mWebView = (PagerWebView) view;
                PagerWebView webView = (PagerWebView) view;
                webView.loadingFinished(true);
                super.onPageFinished(view, url);
            }
        };
    }

    @Override
    public void destroyItem(final ViewGroup collection, final int position, final Object view) {
            // Cleanup is posted to the UI thread. Each page is blanked before destroy so its
            // content stops, its background photo is released, and its drawables are unbound.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(view !=null) {
                        mWebViewHelper.cancelUrlRequestCountDown();
                        ((WebViewPager) collection).removeView((View) view);
                        PagerWebView webView = (PagerWebView) ((View) view).findViewById(R.id.pagerWebView1);
                        if(webView !=null) {
                            webView.loadUrl("about:blank");
                            webView.destroy();
                        }
                        PhotoView bgView = (PhotoView) ((RelativeLayout)view).findViewById(R.id.webview_background);
                        if(bgView!=null){
                            bgView.setImageResource(0);
                            ((RelativeLayout)view).removeAllViews();
                        }
                        unbindDrawables((View)view);
                    }
                }
            });
    }
    /**
     * Works depth-first and removes children only after the loop, so the child indices stay valid
     * while recursing.
     */
    protected void unbindDrawables(View view) {
        Log.d(TAG, "unbindDrawables >>>> " + view);
        if (view != null) {
            if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return(view ==(View)object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {

    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    public static interface OnPageLoadFinsishListener {
        void OnPageLoad();
    }
       /**
        * The adapter is not notified here, so the pager sees the new list only after
        * notifyDataSetChanged is called.
        */
       public void addItems(ArrayList<WebviewDto> itemsTobeAdded, boolean append) {
           if(!append) {
               mWebviewDtoList.clear();
           }
           mWebviewDtoList.addAll(itemsTobeAdded);
    }
    public PagerWebView getCurrentWebview() {
        return mCurrWebView;
    }

    /**
     * Returns null when mCurrentItem is out of range or the list lookup fails, for example on an
     * empty list.
     */
    public String getCurrentPageUrl(){
        String url = null;
        try {
            Log.d("SWIPE_NAV", "mCurrentItem  " +
                    mCurrentItem + " url  " + mWebviewDtoList.get(mCurrentItem).url);
            url = mWebviewDtoList.get(mCurrentItem).url;
        }catch (Exception e){
            //swallow exception
        }

        return url;
    }
}
