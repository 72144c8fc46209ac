/*
 * Hosts a swipeable pager of web pages built from merged HTML templates, with an optional banner
 * ad and a timer that can close an apps URL page. onActivityCreated takes the page list from the
 * search merger or from the merged-template map keyed by the original URL, resolves the page and
 * template values from the arguments, and wires a ViewPagerAdapter, a page-change listener and a
 * transition into the WebViewPager. A page asks for more items through
 * sendRequestForIncrementalFetch, which starts a background download. Once the data is cached,
 * mergeIncrementalData re-merges it into pages or hands it back to the page through a JavaScript
 * callback, and new pages are appended to the adapter. The message Handler is a static field set
 * by newInstance, so every instance posts to the handler passed in most recently.
 */
package com.garlalix.defaultapp.ui;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.garlalix.ads.AdmobListener;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.DocumentDownload.DocumentRequestHandler;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.adapter.ViewPagerAdapter;
import com.garlalix.defaultapp.animation.viewpager.TransitionFactory;
import com.garlalix.defaultapp.customview.AppsUrlTimer;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.pager.ViewPager;
import com.garlalix.defaultapp.customview.pager.WebViewPager;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.TemplateSetting;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.ArticleHTMLJSONMerger;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.ToolBarController;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.io.merger.impl.SearchHtmlJSONMerger;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.EventHandlingFramelayout;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.localization.Localization;
import com.garlalix.localization.LocalizationFactory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class PagerFragment extends Fragment implements Constants.BundleKeys, ViewPagerAdapter.OnPageLoadFinsishListener, Constants.AdsKeys, Constants.HandlerConstants {
    
    /**
     * Intent extra key that carries the current page's template name to PdfWebviewActivity.
     */
    public static final String PREVIOUS_TEMPLATE_NAME = "PREVIOUS_TEMPLATE_NAME";
    private static final String TAG = PagerFragment.class.getSimpleName();
    /**
     * Pages backing the adapter. Because the instance is retained, this list survives
     * configuration changes, which is why onActivityCreated refills it only when it is empty or
     * the URL is the home page.
     */
    ArrayList<WebviewDto> mUrls = new ArrayList<WebviewDto>();
    public ToolBarController mTopWebviewController, mBottomWebviewController;
    public ViewPagerAdapter mPagerAdapter;
    /**
     * Recomputed by setIncrementalFetch and read by fetchIncrementalForSwipe to decide whether
     * reaching the last page asks for more items.
     */
    public boolean mIncrementalFetchRequired = true;
    public WebView mPdfWebview;
    public WebviewDto mPreviousWebviewDto;
	public WebView topWebView;
	public String mPageName;
	private String mHomePageUrl;
	public String mTemplateType;
	private Template mTemplate;
	private TemplateSetting mTemplateSetting;
	public boolean mIsLoadSearchUrl;	
	public boolean mIsLoading=false;
	protected static final String SECTION = "Section";
	/**
	 * Stays -1 until the first onPageSelected, so the first selection is never reported as a
	 * swipe.
	 */
	public int mCurrentPage = -1;

    private CirclePageIndicator mDotIndicator;
    private boolean mGlobalPanelVisible = false;
    private boolean mAnimationRunning = false;
    /**
     * Static, so the value is shared by every PagerFragment instance; handleAppsUrlDownload clears
     * sPreviousCategoryUrl.
     */
    public static String mPreviousSectionUrl = null;
    public static String sPreviousCategoryUrl = null;
    /**
     * Static flag that blocks swipe-triggered fetching and is passed on to createArticlePages.
     */
    public static boolean mIsFavoritesFragment;

    private AppsUrlTimer mAppsUrlTimer;

   public static final String JSON_DATA = "json";

    public static final String NO_ALERT = "noAlert";

    public static final String PDF_URL = "pdf_url";


    public boolean mHideToolbar;

    /**
     * Set to true only by handleAppsUrlDownload.
     */
    private boolean mIsloadingAppsUrlDownload;

    public JavaScriptInterface mJavaScriptInterface;
	
	private JsonManager mJsonManager;
	private TemplateManager mTemplateManager;
	private MergerManager mMergerManager;
	private UrlManager mUrlManager;
	private UserSettingManager mUserSettingsManager;
	public WebViewPager mViewPager;
	private Animation.AnimationListener mAnimationListener;
	
	private String mOriginalUrl;
	private AsyncTask<Void, Void, Void> mfetchAllAsyncTask;
	
	private Animator.AnimatorListener mAnimatorListener;
	private ViewPager.PageTransformer pageTransformer;
	public int mSelectedPage;
	private Handler bannerAdHandler;
	private Runnable bannerAdRunnable;
	private AdView mAdView;
	
	public String mCategoriesJsonID;
    public String mArticleJsonID;
    public int mTotalPages; 
    private static Display mDisplay = null;
        private View mRightPane = null;
    /**
     * Static handler set by newInstance and shared by all instances; incremental fetch, favorites
     * and swipe messages all go here.
     */
    private static Handler mHandler;
    /**
     * Number of records handed to the template after the last incremental slice; it is only
     * logged.
     */
    private int mObjectsSuppliedToTemplate;
    /**
     * -1 means the whole cached category array is used; any other value is the fetch_size from the
     * last request and limits the slice in addIncrementalData.
     */
    private int incrementalFetchCount;
    /**
     * Kept so sendIncrementalJson can find the JavaScript callback name that the requesting page
     * supplied.
     */
    private Bundle mLastIncrementalFetchMessage;
    /**
     * Server-side total and locally cached counts for the template type; setIncrementalFetch
     * compares them.
     */
    private int mTotalRecords;
    private int mAvailableRecords;
    private View mDummyView = null;
    private Bitmap webviewBitmap;
    int mBitMapWidth = 650;
    int mChunkHeight = 700;
    ScrollView scrollView;
    public boolean shouldLoadHome = false;


    /**
     * Retaining the instance keeps fields such as mUrls, mAdView and the timer across
     * configuration changes while the views are rebuilt.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setRetainInstance(true);
	}

	/**
	 * The handler goes into a static field, so calling this again changes the handler for every
	 * live instance.
	 */
	public static PagerFragment newInstance(Bundle bundle,Handler handler) {
		PagerFragment newFragment = new PagerFragment();
		newFragment.setArguments(bundle);
		mHandler = handler;
		return newFragment;
	}

    /**
     * Returns null until onActivityCreated has built the adapter; every JavaScript call in this
     * class reaches the page through this web view.
     */
    public PagerWebView getMainWebView() {
        return mPagerAdapter != null ? mPagerAdapter.getCurrentWebview() : null;
    }
   
    /**
     * Only finds views here; the adapter and listeners are attached later in onActivityCreated.
     * mSelectedPage starts at 0 and is replaced by article_id there, and mDisplay is captured for
     * the whole class.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        EventHandlingFramelayout root = (EventHandlingFramelayout) inflater.inflate(R.layout.articles_layout_with_top_and_bottom_webview, null);
        topWebView = (WebView) root.findViewById(R.id.top_webview);
        mAdsLayout = (RelativeLayout) root.findViewById(R.id.adview_layout);
        mViewPager = (WebViewPager) root.findViewById(R.id.viewpager);
        mSelectedPage = 0;
        mDisplay = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mRightPane =   root.findViewById(R.id.base_frame);
        return root;
    }

	private RelativeLayout mAdsLayout;

    /**
     * Tears down the existing AdView only when both it and its layout exist, then always clears
     * the field so initAdmobBannerAds builds a fresh view instead of reusing the old one.
     */
    public void resetBannerAds() {
		if(mAdView != null && mAdsLayout != null) {
			mAdsLayout.removeAllViews();
			mAdView.removeAllViews();
			mAdView.destroy();
		}
        mAdView = null;
        initAdmobBannerAds();
    }

	/**
	 * Hides the ad area when there is no activity, the activity is finishing, no AdMob settings
	 * exist or there is no network. Otherwise it creates the AdView once and loads a new request
	 * on every call, so calling it again refreshes the banner.
	 */
	public void initAdmobBannerAds() {
		Log.d("Admob", "initAdmobBannerAds called");
			
		UserSettings userSettings = UserSettingManager.getInstance(getActivity()).getUserSettings();
		
        if(getActivity() == null || getActivity().isFinishing() || userSettings.adMob == null || !Utility.isNetworkAvailable(getActivity())){
        	mAdsLayout.setVisibility(View.GONE);
        	return;
        }
        
        mAdsLayout.setVisibility(View.VISIBLE);
        String unitId = userSettings.adMob.unitId;
        // Width and height arrive as strings; a non-numeric value throws NumberFormatException
        // here.
        int width = Integer.parseInt(userSettings.adMob.width);
        int height = Integer.parseInt(userSettings.adMob.height);
        
        if(mAdView == null) {
            mAdView = new AdView(getActivity());
            setBannerAdSize(width, height);
            mAdView.setAdUnitId(unitId);
            mAdsLayout.addView(mAdView,0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot
            // parse.
            mAdsLayout.setBackgroundColor(Color.parseColor(userSettings.adMob.adBackgroundColor));
            mAdView.setAdListener(new AdmobListener(null, unitId, "Banner"));
        }

        mAdView.loadAd(new AdRequest.Builder().build());
	}
	

	/**
	 * Set the size of the ad banner based on the Custom Settings of Admob ads
	 * @param width
	 * @param height
	 */
	private void setBannerAdSize(int width, int height) {
    	// A width of -1 picks SMART_BANNER and ignores the height; for example, 320 by 50 gives a
    	// fixed AdSize(320, 50).
    	if(width == -1) {
    		mAdView.setAdSize(AdSize.SMART_BANNER);
    	} else {
	    	AdSize adSize = new AdSize(width, height);
        	mAdView.setAdSize(adSize);
    	}
	}
	
	/**
	 * Everything is inside one try block, so an exception anywhere is printed and the remaining
	 * setup steps are skipped.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        try{
		super.onActivityCreated(savedInstanceState);
        if(getActivity()== null || getActivity().isFinishing()){
        	return;
        }
		mMergerManager = MergerManager.getInstance(getActivity());
		mTemplateManager = TemplateManager.getInstance(getActivity());
		mJsonManager = JsonManager.getInstance(getActivity());
		mUrlManager = UrlManager.getInstance(getActivity());
		mUserSettingsManager = UserSettingManager.getInstance(getActivity());
		UserSettings userSettings = mUserSettingsManager.getUserSettings();
		Bundle bundle = getArguments();
        mOriginalUrl = bundle.getString("url_from_webviewHelper");
		mIsLoadSearchUrl = bundle.getBoolean("load_search_url");
		mHideToolbar = Boolean.valueOf(bundle.getString("hideToolbar"));
        HashMap<String, ArrayList<WebviewDto>> mAllMergedTemplates = MergerManager.getInstance(getActivity()).mAllMergedTemplates;

        // The search path appends the search merger's pages without clearing the list first.
        if (mIsLoadSearchUrl) {
            mUrls.addAll(SearchHtmlJSONMerger.getInstance(getActivity()).getMergedTemplate());
		} else {
            // A first creation fills the list from the merged map. A retained instance refills it
            // only when the URL equals the stored home page URL, so other URLs keep their pages
            // from before the configuration change.
            if (mUrls.size() == 0) {
                ArrayList<WebviewDto> mergedTemplateList = mAllMergedTemplates.get(mOriginalUrl);
                mUrls.addAll(mergedTemplateList);
            } else if(mOriginalUrl.equals(PreferencesManager.instance(
                    getActivity()).getOriginalHomePageUrl())){
                mUrls.clear();
                ArrayList<WebviewDto> mergedTemplateList = mAllMergedTemplates.get(mOriginalUrl);
                mUrls.addAll(mergedTemplateList);
            }
        }

        mSelectedPage = bundle.getInt("article_id");
        extractFromBundle(bundle);
        Log.d("TYPE", "TYPE : "  + mTemplateType +"PAGE : " + mPageName );
		// Favorites keep an empty page name. Otherwise the first page's template name is used, and
		// when there are no pages and the category id is not "-1", JsonManager supplies the zeroth
		// template.
		if (TextUtils.isEmpty(mPageName) && !"favorites".equals(mTemplateType)) {
            if (mUrls != null && mUrls.size() > 0) {
                mPageName = mUrls.get(0).templateName;
            } else if (!mCategoriesJsonID.equals("-1") && mTemplateType != null) {
                mPageName = mJsonManager.getZerothTemplate(mCategoriesJsonID, mTemplateType, null,mArticleJsonID);
            }
		}

        Log.d("TYPE", "PAGE : "  + mPageName );
        mTemplate = mTemplateManager.getTemplateBy(mTemplateType, mPageName);
        // The resolved name is written back into the arguments before the adapter receives the
        // same bundle.
        bundle.putString("page_name", mPageName);

        //adding variables for sending it in incremental fetch
        mArticleJsonID = bundle.getString("article_jsonId");
        mTotalPages = bundle.getInt("total_pages");
        
        // The adapter shares mUrls, so later appends through addItems go into the same data the
        // pager shows.
        mPagerAdapter = new ViewPagerAdapter(getActivity(), mUrls, mHandler,bundle,this);
        
        ViewPager.OnPageChangeListener pageChangedListener = getPageChangedListener(mPagerAdapter);
		mViewPager.setOnPageChangeListener(pageChangedListener);
		mViewPager.setAdapter(mPagerAdapter);

        // The start position comes from the static ArticleHTMLJSONMerger.mArticleFinalPosition,
        // not from mSelectedPage.
        mViewPager.setCurrentItem(ArticleHTMLJSONMerger.mArticleFinalPosition,false);

		mViewPager.setOffscreenPageLimit(userSettings.offScreenPageLimit);
		// Builds the pages now, so getViewAt and getTagAt can find views straight after setup.
		mViewPager.populate();
        
        // Transitions are only set when there is more than one page.
        if (mPagerAdapter.getCount() > 1) {

            pageTransformer  = TransitionFactory.getTransition(getActivity(), mRightPane);
            mViewPager.setPageTransformer(true, pageTransformer );
        }
        // Called directly so mCurrentPage and the adapter's current item match the start position;
        // because mCurrentPage is still -1 on the first setup, no swipe is reported.
        pageChangedListener.onPageSelected(ArticleHTMLJSONMerger.mArticleFinalPosition);
                // Enables the dot-circle indicator at the bottom of the screen when the count type is "1".
        if (mDotIndicator != null && userSettings.pageCountInfo != null && userSettings.pageCountInfo.countType.equalsIgnoreCase("1")) {
        	mDotIndicator.setViewPager(mViewPager);
        }
        
        // Decides whether a swipe to the end may request more items, then restarts the apps URL
        // timer.
        setIncrementalFetch();
        resetTheTimer();
        } catch(Exception e){
            e.printStackTrace();
        }

    }

	/**
	 * A visible ad area counts as a launch and uses initialDelay; otherwise refreshDelay is used.
	 * Without AdMob settings the delay stays 2000 ms. Removing the same runnable first keeps at
	 * most one ad run pending.
	 */
	public void checkAndDisplayAdmob() {
		boolean isLaunch = mAdsLayout.getVisibility() == View.VISIBLE ? true : false;
		
		UserSettings userSettings = UserSettingManager.getInstance(getActivity()).getUserSettings();

        int delayTime = 2000;
		try{
		    if(userSettings != null && userSettings.adMob != null) {
                if (isLaunch) {
                     delayTime = userSettings.adMob.initialDelay;
                } else {
                    delayTime = userSettings.adMob.refreshDelay;
                }
            }
        } catch(Exception e) {
			e.printStackTrace();
		}
	    
    	getAdHandler().removeCallbacks(getAdRunnable());
    	getAdHandler().postDelayed(getAdRunnable(), delayTime);
    }
    
    /**
     * Created lazily, so the handler binds to the looper of the thread that first calls it.
     */
    private Handler getAdHandler() {
        bannerAdHandler = bannerAdHandler == null ? new Handler() : bannerAdHandler;
        return bannerAdHandler;
    }

    /**
     * The runnable is created once and reused, so removeCallbacks in checkAndDisplayAdmob matches
     * the instance that was posted.
     */
    private Runnable getAdRunnable() {
    	bannerAdRunnable = bannerAdRunnable == null ? new Runnable() {
			@Override
			public void run() {
				try {
				// A template whose settings turn ads off hides the ad area and skips loading.
				if(mTemplate != null && mTemplate.setting != null && !mTemplate.setting.displayAd) {
					mAdsLayout.setVisibility(View.GONE);
					return;
				}
				
				// An AdView that exists but is not on screen is rebuilt from scratch; otherwise
				// the banner is created or reloaded.
				mAdsLayout.post(new Runnable() {
					
					@Override
					public void run() {
						if(mAdView != null && !mAdView.isShown()) {
							resetBannerAds();
						} else {
							initAdmobBannerAds();
						}
					}
				});
				
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		} : bannerAdRunnable;
        return bannerAdRunnable;
    }
    /**
     * Starts the apps url timer when it is enabled in the user settings.
     *
     **/
    private void initializeAndStartTimer() {
         if(getActivity() == null){ return;}
         boolean enabled = Boolean.valueOf((UserSettingManager.getInstance(getActivity()).getUserSettings()).appsurlFinishTimeout.enabled);
        
         if(enabled) {
            String skipCustomFinishInSec = UserSettingManager.getInstance(getActivity()).getUserSettings().appsurlFinishTimeout.timeoutInSec;
            long millisInFuture = Long.parseLong(skipCustomFinishInSec);

            mAppsUrlTimer = new AppsUrlTimer(getActivity(), mHandler, millisInFuture * 1000, 1000, getMainWebView());
            mAppsUrlTimer.start();
        }
    }
    
    /**
     * Fills the page fields from a map built by Utility.parseUrl, using keys that differ from
     * extractFromBundle. It runs on every pager scroll-state change and when an apps URL or home
     * page URL is loaded.
     */
    public void extractFromBundleFromUrl(Bundle bundle) {

        mCategoriesJsonID = bundle.getString("jsonId");

        mPageName = bundle.getString("pageName");

        mTemplateType = bundle.getString("templateType");

        mArticleJsonID = bundle.getString("article_jsonId");

        // With a real category id and no page name, the current page's template name is used.
        if (mCategoriesJsonID != null && !mCategoriesJsonID.equals("-1") && TextUtils.isEmpty(mPageName)) {
            mPageName = getCurDto().templateName;
        }

        mHideToolbar = Boolean.valueOf(bundle.getString("hideToolbar"));
        
    }

    /**
     * Reads the category, page, template type and article values from the bundle.
     * @param bundle 
     */
    private void extractFromBundle(Bundle bundle) {

        mCategoriesJsonID = bundle.getString("json_id");

        mPageName = bundle.getString("page_name");

        mTemplateType = bundle.getString("templateType");

        mArticleJsonID = bundle.getString("article_jsonId");


}
    /**
     * Categories always allow fetching. Other types allow it only when the server holds more than
     * is cached and the cache is below maxArticles; for example, total 100, available 40 and max
     * 50 give true, while available 50 gives false. Missing settings leave the flag as it was.
     */
    private void setIncrementalFetch(){

        mTotalRecords = ((GarlalixCruzActivity) getActivity()).mMergerManager.getTotalRecordsCount(mTemplateType);
        mAvailableRecords = ((GarlalixCruzActivity) getActivity()).mMergerManager.getAvailableRecordsCount(mTemplateType);

        if ("categories".equalsIgnoreCase(((GarlalixCruzActivity)getActivity()).mTemplateType)) {
            mIncrementalFetchRequired = true;
        } else if (getActivity()!=null) {
            mUserSettingsManager = UserSettingManager.getInstance(getActivity());
            UserSettings userSettings = mUserSettingsManager.getUserSettings();
            if (userSettings == null || userSettings.maxArticles == null) {
                return;
            }

            int maxNumArticles = Integer.valueOf(userSettings.maxArticles);



            if (mTotalRecords > mAvailableRecords
                    && mAvailableRecords < maxNumArticles) {
                mIncrementalFetchRequired = true;
            } else {
                mIncrementalFetchRequired = false;
            }
        }
    }

    /**
     * fetch_size defaults to -1, meaning all cached records. A busy downloader gets an immediate
     * DOWNLOAD_IN_PROGRESS reply. Otherwise a thread either replies NO_AVAILABLE_ITEMS with an
     * empty array, or starts JsonManager.incrementalFetch from the current count and marks the
     * download busy. The busy flag is cleared in the incremental merge listener.
     */
    public void sendRequestForIncrementalFetch(Bundle data) {
        int count = -1;
        if (data.containsKey("fetch_size")) {
            count = data.getInt("fetch_size");
        }
        mLastIncrementalFetchMessage = data;
        incrementalFetchCount = count;
        if (!DocumentRequestHandler.getInstance(getActivity()).isDownloadInProgress()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mAvailableRecords = ((GarlalixCruzActivity) getActivity()).mMergerManager.getAvailableRecordsCount(mTemplateType);

                    if(mAvailableRecords == 0)
                    {
                        sendIncrementalJson("[]","NO_AVAILABLE_ITEMS","No more items available to fetch");
                        Utility.dissmissLoadingDialog();

                    }
                    else
                    {
                        int currentlyAvailableRecordCount = mMergerManager.getCurrentlyavailableRecordCount();
                        int maxNumArticles = Integer.valueOf(UserSettingManager.getInstance(getActivity()).getUserSettings().maxArticles);
                        mJsonManager.incrementalFetch(getActivity(), mHandler, mCategoriesJsonID, currentlyAvailableRecordCount, maxNumArticles,null);
                        DocumentRequestHandler.getInstance(getActivity()).setDownloadInProgress(true);

                    }
                }

            }).start();

        } else {
            sendIncrementalJson("[]","DOWNLOAD_IN_PROGRESS","Another download is in progress");
        }
    }

    /**
     * Runs only while attached. Resetting the count to -1 makes addIncrementalData use the whole
     * cached category array.
     */
    public void mergeIncrementalData() {
        if (isAdded()) {
            Utility.dissmissLoadingDialog();
            incrementalFetchCount = -1;
            addIncrementalData();
        }
    }

    /**
     * Nothing cached means a server call is needed. Otherwise it is needed only while the device
     * holds fewer articles than the server total and fewer than maxArticles; for example, 30 on
     * device, total 80 and max 50 give true.
     */
    public boolean isIncrementalFetchServerCallRequired() {
        int avilableRecords = ((GarlalixCruzActivity) getActivity()).mMergerManager.getAvailableRecordsCount(mTemplateType);

        if (avilableRecords == 0) {
            return true;
        }

        UserSettingManager userSettingManager = UserSettingManager.getInstance(getActivity());
        UserSettings userSettings = userSettingManager.getUserSettings();

        int numberOfArticlesPresentOnDevice = mJsonManager.getCategoryData(mCategoriesJsonID)
                .length();
        int maxNumArticles = Integer.valueOf(userSettings.maxArticles);
        return (numberOfArticlesPresentOnDevice < mTotalRecords
                && numberOfArticlesPresentOnDevice < maxNumArticles);

    }

    /**
     * Appends merged pages to the adapter, frees the downloader, then refreshes the cached count,
     * the page total and the fetch flag when an activity is still attached.
     */
    private MergerManager.MergeListener getIncrementalMergerListener() {
        MergerManager.MergeListener listener = new MergerManager.MergeListener() {

            @Override
            public void onMergeFinished(int pageType, List<WebviewDto> mergedTemplate) {
                updateViewPagerAdapter(mergedTemplate);
                DocumentRequestHandler.getInstance(getActivity()).setDownloadInProgress(false);
                if(getActivity() != null) {
                    mAvailableRecords = ((GarlalixCruzActivity) getActivity()).mMergerManager.getAvailableRecordsCount(mTemplateType);

                    mTotalPages = mPagerAdapter.getCount();
                    setIncrementalFetch();
                }
            }

            @Override
            public void onMergeFaild(String message) {
            }
        };
        return listener;
    }

    /**
     * The cast requires the merged list to be an ArrayList. append is passed to the adapter, and
     * the overload below always passes true.
     */
    public void updateViewPagerAdapter(List<WebviewDto> mergedTemplate, boolean append) {
        mPagerAdapter.addItems((ArrayList<WebviewDto>) mergedTemplate,append);
        mPagerAdapter.notifyDataSetChanged();
    }

    public void updateViewPagerAdapter(List<WebviewDto> mergedTemplate) {

        updateViewPagerAdapter(mergedTemplate,true);
    }

    /**
     * Reads the cached category JSON and, for paged article templates, asks MergerManager to build
     * new pages, which arrive through the incremental listener. Non-paged templates get the
     * records back as a JSON string. Category id "0" returns without sending any reply.
     */
    public void addIncrementalData() {
        if (!mCategoriesJsonID.equals("-1") && TextUtils.isEmpty(mPageName)) {
            mPageName = mJsonManager.getZerothTemplate(mCategoriesJsonID, mTemplateType, null,mArticleJsonID);
        }
        
        if (mCategoriesJsonID.equals("0")) {
            return;
        }
        
        if(getActivity() != null && !getActivity().isFinishing()) {
            if (mJsonManager == null && getActivity()!= null) {
            	mJsonManager = JsonManager.getInstance(getActivity());
            }
            JSONObject jsonObject = mJsonManager.getCategory(mCategoriesJsonID);
            String jsonString = null;
            try {
                JSONArray categoryData = jsonObject.getJSONArray(mCategoriesJsonID);
    
                // The currently available count becomes the full cached length, and
                // sendRequestForIncrementalFetch uses it as the start offset of the next download.
                mMergerManager.setCurrentlyAvailableRecordsCount(categoryData.length());

                JSONArray incrementalCategoryRecords = new JSONArray();
                if (incrementalFetchCount != -1) {
                    // Takes the first mAvailableRecords plus the fetch size; for example, 40 and
                    // 20 copy indices 0 to 59. get throws JSONException when fewer are cached, and
                    // the catch below ends the method without a reply.
                    for (int i = 0; i < mAvailableRecords + incrementalFetchCount; i++) {
                        incrementalCategoryRecords.put(categoryData.get(i));
                    }
                } else {
                    incrementalCategoryRecords = categoryData;
                }
                if(incrementalCategoryRecords != null){
                mObjectsSuppliedToTemplate = incrementalCategoryRecords.length();
                Log.d(TAG, "Objects count supplied after refresh : "
                        + mObjectsSuppliedToTemplate);
                mMergerManager.setAvailableRecordsCount(mTemplateType,incrementalCategoryRecords.length());
                }
                if (mTemplateType.equalsIgnoreCase("articles")) {
                    // mPageName must be a key in the articles template map; the template's
                    // isPaging decides between merging pages and returning raw JSON.
                    if (mTemplateManager.getArticlesTemplates().get(mPageName).setting.isPaging) {
                        mMergerManager.createArticlesPages(mCategoriesJsonID,
                                getIncrementalMergerListener(), mAvailableRecords, mPagerAdapter.getCount(), mPageName, mOriginalUrl);
                    } else {
                        jsonString = incrementalCategoryRecords.toString();
                    }
                } else if (mTemplateType.equalsIgnoreCase("article")) {
                    LinkedHashMap<String,Template> articleTemplates = mTemplateManager
                            .getArticleTemplates();
                        if (!articleTemplates.get(mPageName).setting.isPaging) {
                            jsonString = incrementalCategoryRecords.toString();
                        } else {
                            // The all-pages listener does nothing here; new pages reach the
                            // adapter through getIncrementalMergerListener.
                            mMergerManager.createArticlePages(mArticleJsonID, mCategoriesJsonID,
                                    mPagerAdapter.getCount(), getIncrementalMergerListener(),new MergerManager.MergeAllPagesListener() {
                                @Override
                                public void onMergingcomplete(int type, List<WebviewDto> mergedtemplate) {

                                }
                            }, mOriginalUrl, mPageName, mIsFavoritesFragment,null);
                        }
                }
                else if (mTemplateType.equalsIgnoreCase("categories")) {
                    // Categories return the full cached array rather than the slice.
                    if (!mTemplateManager.getCategoriesTemplates().get(mPageName).setting.isPaging) {
                        jsonString = categoryData.toString();
                    }
                }
                // Always replies; jsonString is still null when the paging branch ran or the
                // template type matched no branch.
                sendIncrementalJson(jsonString,null,null);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When the last request named a callback, the reply formats that name, the data and a status
     * object whose success is true only when no failure code is given. For example,
     * NO_AVAILABLE_ITEMS yields success false with that code and reason. Otherwise the default
     * incremental callback receives only the data.
     */
    private void sendIncrementalJson(String jsonString,String failureStatusCode,String failureReason)
    {
        String javascriptCallback;
        if (mLastIncrementalFetchMessage != null
                && mLastIncrementalFetchMessage.containsKey("callback")) {
            JSONObject callBackObject = new JSONObject();
            try {
                callBackObject.put("success", failureStatusCode==null).put("reason_code", failureStatusCode).put("reason", failureReason);
            } catch (Exception e) {
                e.printStackTrace();
            }
            javascriptCallback = String.format(getString(R.string.js_incremetal_custom_callback),
                    mLastIncrementalFetchMessage.getString("callback"),
                    jsonString,callBackObject.toString());

        } else {
            javascriptCallback = String.format(getString(R.string.js_incremental_callback),
                    jsonString);
        }
        Utility.executejavaScript(javascriptCallback, getMainWebView(), getActivity());
    }

/**
 * The string is run as a script in the current page, not loaded as a URL.
 */
public void loadTheUrlInRightPane(String url) {
        if(getActivity() == null)
            return;
        /*Executes the given script in the current page webview*/
        Utility.executejavaScript(url, getMainWebView(), getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    /**
     * Removes ad views from the layout when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        mAdsLayout.removeAllViews();
        super.onDetach();
    }
    
    /**
     * Detaching the adapter before removing the views stops the pager from asking the adapter for
     * pages while it is torn down.
     */
    @Override
    public void onDestroyView() {
        mViewPager.setAdapter(null);
        mViewPager.removeAllViews();
        super.onDestroyView();
    }
    /**
     * Destroys the banner, cancels the async task without interrupting it and stops the timer.
     * super.onDestroy runs only while an activity is still attached; otherwise onDestroyView is
     * called instead.
     */
    @Override
    public void onDestroy() {
        mAdsLayout.removeAllViews();
        if (mAdView != null) {
            mAdView.removeAllViews();
            mAdView.destroy();
            mAdView = null;
        }
        if(mfetchAllAsyncTask!=null){
        	mfetchAllAsyncTask.cancel(false);
        }

        if(mAppsUrlTimer!=null){
            mAppsUrlTimer.cancel();
        }
        if(getActivity() != null){
            super.onDestroy();
        }
        else{
            onDestroyView();
        }
    }

    /**
     * Returns the tag of the PagerWebView inside the pager child at a position, or null when no
     * view exists there, for example one past the last page. The listener compares it with
     * "Interstitial".
     */
    private Object getTagAt(int position) {
        View childAt = mViewPager.getViewAt(position);
        Object tag = null;
        if (childAt!=null) {
            PagerWebView view = (PagerWebView) childAt.findViewById(R.id.pagerWebView1);
            tag = view.getTag();
        }
        return tag;
    }

    /**
     * The listener keeps its own state: currentPage is recorded when scrolling settles, and the
     * screen width and the tags of the current and neighbouring pages are captured when a drag
     * starts. onPageScrolled uses them to slide the activity's overlay alongside interstitial
     * pages.
     */
    private ViewPager.OnPageChangeListener getPageChangedListener(final ViewPagerAdapter adapter) {
        final GarlalixCruzActivity activity = (GarlalixCruzActivity) getActivity();
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            private boolean scrollStart = false;
            private int currentPage = 0;
            private int w = -1;
            Object currTag;
            Object nextTag;
            Object prevTag;
            @Override
            public void onPageSelected(int position) {
                // Reports a swipe only when the position really changes and a page was already
                // selected.
                if (mCurrentPage != position && mCurrentPage != -1) {
                    ((GarlalixCruzActivity)getActivity()).reportPageSwipe();
                }

                Log.d("onPageSelected", "" + position);
                mCurrentPage = position;
                adapter.setCurrentItem(position);

                // Reaching the last page sets the activity's isClearWebview to false.
                if (adapter.getCount() - 1 == position){
                    ((GarlalixCruzActivity)getActivity()).isClearWebview = false;
                }
            }

            @Override
            public void onPageScrolled(int page, float offset, int offsetPixels) {
                if ("Interstitial".equals(currTag) && currentPage == page) {
                    if (offset != 0) {
                        activity.setXPosition(w - (w * offset));
                        activity.hideToolbars(false);
                    }
                } else if (currentPage > page && "Interstitial".equals(currTag)) {
                    if (offset != 0) {
                        activity.setXPosition(-w * offset);
                        activity.hideToolbars(false);
                    }
                } else if (currentPage == page && "Interstitial".equals(nextTag)) {
                    activity.setXPosition(-w * offset);
                } else if (currentPage > page && "Interstitial".equals(prevTag)) {
                    activity.setXPosition(w - (w * offset));
                }
                if (scrollStart) {
                    scrollStart = false;
                }
            }

            // Every state change first re-reads the page fields from the current page's URL. State
            // 1 captures the width and neighbour tags for onPageScrolled; state 0 records the
            // settled page and resets the overlay unless that page is an interstitial. Toolbars
            // are then hidden when mHideToolbar is set or the template asks for it.
            @Override
            public void onPageScrollStateChanged(int state) {

                if(mPagerAdapter.getCurrentPageUrl() != null) {
                    extractFromBundleFromUrl(Utility.parseUrl(getActivity(), mPagerAdapter.getCurrentPageUrl()));
                }
                
                if (state == 1) {
                    DisplayMetrics dm = new DisplayMetrics();

                    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

                    w = dm.widthPixels;
                    
                    currTag = getTagAt(mViewPager.getCurrentItem());
                    nextTag = getTagAt(mViewPager.getCurrentItem() + 1);
                    prevTag = getTagAt(mViewPager.getCurrentItem() - 1);
                }else if (state == 0) {
                    scrollStart = true;
                    currentPage = mViewPager.getCurrentItem();

                    if (!"Interstitial".equals(getTagAt(mViewPager.getCurrentItem()))) {
                        activity.setXPosition(0);
                    }
                }
                if(mHideToolbar){
                    ((GarlalixCruzActivity) getActivity()).hideToolbars(true);
                }else {
                    Template template = TemplateManager.getInstance(getActivity()).getTemplateBy(mTemplateType, mPageName);
                    if(template != null && template.setting != null) {
                        if (template.setting.hideToolbar) {
                            ((GarlalixCruzActivity) getActivity()).hideToolbars(true);
                        }
                    }
                }
               Log.d("onPageScrollStateChanged", "" + state);
            }
        };

		return pageListener;
    }

	
	/**
	 * Requests more items only when fetching is allowed, this is not favorites, the last scroll
	 * went RIGHT, the type is neither articles nor categories, and the current page is the last
	 * one. The request goes to the shared handler as message 5012 with noAlert and a fetch size of
	 * 20, and a dialog is shown.
	 */
	private void fetchIncrementalForSwipe(ViewPagerAdapter viewPagerAdapter,
			GarlalixCruzActivity garlalixCruzActivity) {
		if (mIncrementalFetchRequired && !mIsFavoritesFragment) {
			if (mViewPager.getLastScrollDirection() == mViewPager.RIGHT
					&& !(mTemplateType.equalsIgnoreCase("articles") || mTemplateType
							.equalsIgnoreCase("categories"))
					&& viewPagerAdapter.getCount() - 1 == mCurrentPage) {

                Message msg = new Message();
                msg.what = 5012;
                Bundle bundle = new Bundle();
                bundle.putBoolean(NO_ALERT, true);
                bundle.putInt("fetch_size", Integer.parseInt(20 + ""));
                msg.setData(bundle);
                mHandler.sendMessage(msg);
                Utility.displayDialog(garlalixCruzActivity);
            }
        }
    }

    /**
     * Refreshes the page fields from the URL, clears the loading flag and the static category URL,
     * then has the activity reload the section from cache for the category id parsed from that
     * URL.
     */
    public void handleAppsUrlDownload(String url) {
        mIsloadingAppsUrlDownload = true;
        extractFromBundleFromUrl(Utility.parseUrl(getActivity(),url));
        processWebviewHelperMsg(url);
        mIsLoading=false;
        sPreviousCategoryUrl=null;
        ((GarlalixCruzActivity)getActivity()).loadSectionDataFromCache(mCategoriesJsonID);
    }

	@Override
	public void OnPageLoad() {
		
	}

    /**
     * Runs the add-favorite script with the activity's unique id. When no favorite cache exists
     * yet, it also sends message 5017 with favourite set to true to the shared handler.
     */
    public void handlefavorites() {
        String js = getActivity().getString(
                R.string.js_add_favorite, GarlalixCruzActivity.uniqueId);
        Log.d(TAG, js);
        Utility.executejavaScript(js, getMainWebView(), getActivity());
        if (!FavoriteHtmlJsonManager.getInstance(getActivity()).isFavoriteCacheExists()) {
            // Call MessageHandler when no favorite data exists.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            msg.what = 5017;
            bundle.putBoolean("favourite", true);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
            Log.d(TAG, "1> STORING FAV DATA AS NO FAV DATA EXISTS");
        }
    }
    
    /**
     * An item-id removal passes the UrlManager net id, the item id and the unique id; otherwise
     * only the unique id is passed.
     */
    public void removefavorites(boolean isItemIdList,String itemId) {
        String js;
        if(isItemIdList) {
        	js =  getActivity().getString(R.string.js_remove_favorite_item_id,
                     UrlManager.getInstance(getActivity()).getNetId(),itemId,GarlalixCruzActivity.uniqueId);
        } else {
        	js = getActivity().getString(R.string.js_remove_favorite,
                    GarlalixCruzActivity.uniqueId);
        }
        Log.d(TAG, js);
        Utility.executejavaScript(js, getMainWebView(), getActivity());

    }

    /**
     * A callback name selects the device-info callback; without one, the device info goes through
     * the generic incremental callback. The script runs only when a current web view exists.
     */
    public void handleDeviceInfo(String deviceInfoCallBackValue) {

        String favoriteJsonString;
        if(deviceInfoCallBackValue != null) {
            favoriteJsonString = getActivity().getString(
                    R.string.js_deviceinfo_callback, deviceInfoCallBackValue, Utility.getDeviceInfo(getActivity()).toString());
        } else {

            favoriteJsonString = getActivity().getString(
                    R.string.js_incremental_callback, Utility.getDeviceInfo(getActivity()).toString());
        }

        android.util.Log.d(TAG, "favoriteJsonString : " + favoriteJsonString);

        Log.d("SWIPE", "Handle Device Info called");
        if(getMainWebView() != null) {
            Utility.executejavaScript(favoriteJsonString, getMainWebView(), getActivity());
        }
    }
	
	public static void callCallbackOnBackShow(Activity activity,String url) {
		callCallbackOnBackShow(activity,url,null);
	}
	/**
	 * Acts only when JsonManager's stored activity is a GarlalixCruzActivity. The URL's query
	 * parameters become a JSON object, merged with map when one is given. A non-null URL runs the
	 * callback with the parameters; otherwise the plain cache-clean callback runs. For example, a
	 * null URL gives "{}" and takes the plain path.
	 */
	public static void callCallbackOnBackShow(Activity activity, String url, Map map) {
		JsonManager jsonManager= JsonManager.getInstance(activity);
		 try {
		Activity realActivity = jsonManager.mActivity.get();
		if (realActivity instanceof GarlalixCruzActivity) {
			JSONObject jO= new JSONObject(getParametersFromUrl(url));
			if(map!=null){
				 try {
					JSONObject jsonObjectMap = new JSONObject(map.toString());
					jO = Utility.mergeJsonObjects(jO,jsonObjectMap);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String js="";
			if (null != url && null != getParametersFromUrl(url)) {
				js = activity.getString(R.string.js_cache_clean_callback_with_url_params, jO.toString());
				Log.w(PagerFragment.class.getSimpleName(), js);
				Utility.executejavaScript(js, ((GarlalixCruzActivity) realActivity).mPagerFragment.getMainWebView(), realActivity);
			} else {
				js = activity.getString(R.string.js_cache_clean_callback);
				Log.w(PagerFragment.class.getSimpleName(), js);
				Utility.executejavaScript(js, ((GarlalixCruzActivity) realActivity).mPagerFragment.getMainWebView(), realActivity);
			}
		}} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void callCallbackOnBackShow(Activity activity) {
		callCallbackOnBackShow(activity,null);
	}
	
	/**
	 * The query is parsed into a map and serialised with Gson; a malformed or null URL leaves the
	 * map empty, so the result is "{}".
	 */
	public static String getParametersFromUrl(String url) {
		Gson gson = new Gson();
		Map<String, String> map = new HashMap<String, String>();
		try {
			URL urlWithQuery = new URL(url);
			map = Utility.parseUrl(urlWithQuery.getQuery());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String json = gson.toJson(map);
		return json;
	}

	/**
	 * The managers are fetched again when still null, for example when onActivityCreated returned
	 * early for a finishing activity or threw before assigning them.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mJsonManager == null) {
			mJsonManager = JsonManager.getInstance(getActivity());
		}
		if (mMergerManager == null) {
			mMergerManager = MergerManager.getInstance(getActivity());
		}
		if (mTemplateManager == null) {
			mTemplateManager = TemplateManager.getInstance(getActivity());
		}
        Utility.resumeWebViews(mViewPager);
    }
	public void processWebviewHelperMsg(String url) {
	}
	/**
	 * Same parsing as handleAppsUrlDownload, without changing the loading flags or reloading the
	 * section.
	 */
	public void loadHomePageurlInRightWebview(String url) {
        extractFromBundleFromUrl(Utility.parseUrl(getActivity(), url));
        processWebviewHelperMsg(url);
	}

	/**
	 * Uses the current page's WebviewDto, preferring jsonData and falling back to
	 * mergedTemplateData. When both are empty a localized alert is shown; otherwise
	 * PdfWebviewActivity starts with the JSON, the original URL and the template name.
	 */
	public void handlePdf(Bundle bundle) {
        mPdfUrl = bundle.getString("original_url");
        WebviewDto webviewDto = (WebviewDto) getMainWebView().getTag(R.string.json_data);
        String json = webviewDto.jsonData;
        if(TextUtils.isEmpty(json)) {
             json = webviewDto.mergedTemplateData;
        }

        Localization localization = LocalizationFactory.getInstance(getActivity());

        if(TextUtils.isEmpty(json)){
            new AlertDialog.Builder(getActivity()).setTitle(localization.getString(R.string.pdf_dialog_title))
                    .setMessage(localization.getString(R.string.not_creating_pdf_msg))
                    .setPositiveButton(localization.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();

        } else {
            Log.d(TAG, json);
            Intent intent = new Intent(getActivity(), PdfWebviewActivity.class);
            intent.putExtra(JSON_DATA, json);
            intent.putExtra(PDF_URL,mPdfUrl);
            intent.putExtra(PREVIOUS_TEMPLATE_NAME, webviewDto.templateName);
            getActivity().startActivity(intent);
        }

    }

    private String mPdfUrl;

	/**
	 * Cancelling first keeps one running timer per instance before a new one may start.
	 */
	private void resetTheTimer() {
        if(mAppsUrlTimer != null) {
            mAppsUrlTimer.cancel();
        }
        initializeAndStartTimer();
    }

	/**
	 * Case-insensitive match on the page URL; returns the first matching index, or -1 when none
	 * matches.
	 */
	public int getUrlPosition(String url) {
		for(int i = 0; i < mUrls.size(); i++) {
			WebviewDto dto = mUrls.get(i);
			if(dto.url.equalsIgnoreCase(url)) {
				return i;
			}
		}
		
		return -1;
	}

    /**
     * A tag that is not a WebviewDto causes ClassCastException, which is caught and turned into
     * null.
     */
    public WebviewDto getCurDto() {
        if (getMainWebView() != null && getMainWebView().getTag(R.string.json_data) != null) {
            try {
                return (WebviewDto) getMainWebView().getTag(R.string.json_data);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

	/**
	 * Also clears WebViewHelper.sPageStarted and drops the timer, so resetTheTimer later starts
	 * from nothing.
	 */
	public void cancelTimers() {
        if(mAppsUrlTimer != null) {
            mAppsUrlTimer.cancel();
            WebViewHelper.sPageStarted = false;
            mAppsUrlTimer = null;
        }
    }

	public void slide(final WebviewDto dto) {
		// Slides to the page after a short delay.
		mViewPager.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPagerAdapter.slide(dto);
			}
		},50);
	}
	
	public WebViewPager getViewPager() {
		return mViewPager;
	}
	
	public void setViewPager(WebViewPager viewPager) {
		this.mViewPager = viewPager;
	}

	/**
	 * A page whose view is already built is scrolled to smoothly; otherwise the adapter performs
	 * the move itself.
	 */
	public void scrollTo(int page) {
		View viewAt = mViewPager.getViewAt(page);
		if (viewAt != null) {
			mViewPager.setCurrentItem(page, true);
		} else {
			mPagerAdapter.scrollToPage(mViewPager, page);
		}
	}

    /**
     * Pauses every web view in the pager, matching resumeWebViews in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        Utility.pauseWebViews(mViewPager);
    }

    /**
     * Safe to call before onActivityCreated; it does nothing while the adapter is null.
     */
    public void updateOtherPages() {
        if (mPagerAdapter != null) {
            mPagerAdapter.updateOtherPages();
        }
    }

}
