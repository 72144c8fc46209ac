/*
 * Shows a photo album described by one URL passed in the "album_url" intent extra; its query
 * parameters supply the image list, captions, title, start index and display flags. onCreate
 * parses that URL, may fetch a caption HTML template first with a 3-second cap, and then
 * createAlbum builds one AlbumItem per image URL. It then shows either a swipeable ViewPager of
 * AlbumDetailFragment pages or a thumbnail grid whose taps open the pager at that image. Page
 * changes drive interstitial-ad counters and the analytics record kept in PreferencesManager, and
 * back from the pager returns to the grid when album view is on. A static instance lets other
 * classes reach the live activity and its pager, views and customizer.
 */
package com.garlalix.defaultapp.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.androidquery.util.AQUtility;
import com.garlalix.ads.InterstitialAd;
import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.ImageLoader.ImageCache;
import com.garlalix.defaultapp.ImageLoader.ImageFetcher;
import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.factory.CustomizationFactory;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.gallery.PhotoViewerActionUtils;
import com.garlalix.defaultapp.manager.DrawableManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.net.HttpFailureParams;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.customdefault.DefaultCustomizationFactory;
import com.garlalix.defaultapp.ui.gallery.PhotoViewerCustomizer;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class AlbumsActivity extends BaseActivity implements Constants.HandlerConstants {

    /**
     * Set at the end of onCreate and cleared in finish, so it is null before creation and after
     * the activity finishes.
     */
    public static AlbumsActivity mInstance;
    public static final String TAG = AlbumsActivity.class.getSimpleName();
    private static final String INDEX = "index";
    private static final String LIST = "list";
    private static final String CAPTIONS = "captions";
    private static final int VIEW_PAGER_ID = 100001;
    /**
     * Number of pages in the pager, set in startAlbumViewPager; analytics in onPageSelected only
     * fire when it is above 1.
     */
    int mTotalPages = 0;
    ViewPager mAlbumsViewPager;
    List<String> mUrls;
    List<AlbumItem> mAlbumItems;
    List<String> mCaptions;
    WebView mSelectedWebView;
    int mCurrentPos;
    private int mBackStackCount;
    private String mGalleryURL;
    private String mTitle;
    private String mCaptionHtmlUrl;
    private int mIndex;
    private PhotoViewerCustomizer mGalleryCustomView;
    private View mImageDescription;
    private boolean mIsDescriptionHider;
    private DrawableManager mDrawableManager;
    private ImagePagerAdapter mAlbumsPagerAdapter;
    private List<View> mViews;
    private boolean mDefaultShowCaption;
    private UserSettingManager mUserSettingsManager;
    private AlbumItem previousItem;
    private int mPreviousPosition = -1;
    private int mSwipeCount = 0;
    private Map<String, String> shareParams = new HashMap<String, String>();
    private boolean mIsForeground = false;
    private boolean mShareEnabled = false;
    private boolean mAlbumViewEnabled = false;
    private GridView mAlbumGridView = null;
    private AlbumGridAdapter mAlbumGridAdapter = null;
    /**
     * Which screen is showing: -1 before either is built, 0 for the grid and 1 for the pager;
     * onBackPressed reads it to decide between returning to the grid and finishing.
     */
    private int mCurrentView = -1;

    /**
     * Caches the inflated grid so going back from the pager reuses it; onBackPressed clears it
     * before finishing.
     */
    private View mGridLayout = null;
    public static AlbumsActivity getInstance() {
        return mInstance;
    }

    private Date startTime;

    /**
     * Lets image loading resume after onPause set it to stop early. If Utility.restoreHomeActivity
     * returns true, this calls super.finish directly, so the cleanup and analytics in this class's
     * finish override do not run on that path.
     */
    @Override
    protected void onResume() {
        Log.d("Image Gallery", "Resuming the activity");
        mUserSettingsManager = UserSettingManager.getInstance(this);
        mImageFetcher.setExitTasksEarly(false);
        super.onResume();
        if(Utility.restoreHomeActivity(this)) {
            super.finish();
        }
    }

    private String mContextJson;

    @Override
    protected void onRestart() {
        Log.d("Image Gallery", "Restarting the activity");
        super.onRestart();
        Utility.restoreHomeActivity(this);
    }

    /**
     * Stops pending image work, flushes the image cache, and stores the visible item as the
     * current analytics record, keeping the start time already saved there.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        if(previousItem != null) {
            setCurrentAnalyticsItem(previousItem);
        }
    }

    /**
     * initImageLoader must run before onResume, which uses mImageFetcher without a null check. The
     * lists are filled with empty ones when the URL is missing so later code can call size on
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initImageLoader();
        String url = getIntent().getStringExtra("album_url");
        startTime = new Date();
        parseUrl(url);
        if (mUrls == null)
            mUrls = new ArrayList<String>();
        if (mAlbumItems == null)
            mAlbumItems = new ArrayList<AlbumItem>();

        // The caption template is downloaded only when a template URL was given, no copy is stored
        // yet and the network is up; in every other case the album is built at once, with or
        // without a stored template.
        if ((mCaptionHtmlUrl != null) && (!FileManager.isCaptionDataExists(this, mCaptionHtmlUrl)) && Utility.isNetworkAvailable(this)) {
            downloadCaptionHtml(mCaptionHtmlUrl);
        } else {
            createAlbum();
        }
        Utility.setActivity(AlbumsActivity.class);
        mInstance = this;
    }

    /**
     * Sizes decoded images to the longest screen side, for example 1920 on a 1080x1920 display,
     * and keeps the disk cache under the splash directory with a memory cache of a quarter of app
     * memory.
     */
    private void initImageLoader(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int longest = (metrics.heightPixels > metrics.widthPixels ? metrics.heightPixels : metrics.widthPixels) / 1;
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, FileManager.getSplashDirectory(this).getAbsolutePath());
        cacheParams.setLongestImageHeightWidth(longest);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

        mImageFetcher = new ImageFetcher(this, longest);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFetcher.setImageFadeIn(false);
    }

    /**
     * mIndex is 0 unless the URL has an index parameter, so the grid appears only when
     * albumView=true and the index is negative, for example index=-1; otherwise the pager opens at
     * mIndex.
     */
    private void createAlbum() {
        prepareAlbumItems();
        if (!mAlbumViewEnabled || (mIndex >= 0)) {
            startAlbumViewPager(mIndex);
        } else {
            startAlbumGridView();
        }
    }

    /**
     * Both the HTTP timeout and the total failure timeout are 3000 ms, and the task runs on the
     * shared thread pool so it does not queue behind other AsyncTasks.
     */
    private void downloadCaptionHtml(String captionHtmlUrl) {
        final HttpTask.HttpRequest request = new HttpTask.HttpRequest();
        request.url = captionHtmlUrl;
        request.method = 1;
        HttpTask httpTask = new HttpTask(0, getCaptionDownloadCallback(captionHtmlUrl), null, null, this);
        httpTask.setTimeout(3000);
        HttpFailureParams failureParams = new HttpFailureParams();
        failureParams.setCancelOnWaitTimeout(true);
        failureParams.setTotalTimeout(3000);
        // If the caption download takes too long, build the album without it
        failureParams.setWaitCallback(new HttpFailureParams.HttpFailureCallback() {
            @Override
            public void callback(HttpTask.HttpResponse response, long timeTaken) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createAlbum();
                    }
                });
            }
        });
        httpTask.setFailureParams(failureParams);
        httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpTask.HttpRequest[]{request});
    }

    /**
     * Captures the template URL so the response can be stored under a key derived from it.
     */
    private HttpTask.HttpCallback getCaptionDownloadCallback(final String url) {
        HttpTask.HttpCallback callback = new HttpTask.HttpCallback() {

            @Override
            public void callback(int pCallbackId, HttpTask.HttpResponse pResponse) {

                handleCaptionDownloadResponse(url, pResponse.response);
            }
        };
        return callback;
    }

    /**
     * Stores the downloaded template under the MD5 hex of its URL, then builds the album, so
     * prepareAlbumItems can read it back through getCaptionData.
     */
    private void handleCaptionDownloadResponse(String url, String pResponse) {

        FileManager.saveCaption(AQUtility.getMD5Hex(url), pResponse, AlbumsActivity.this);
        createAlbum();
    }


    /**
     * Builds the grid layout on first use only; later calls, such as back from the pager, just set
     * the cached view again.
     */
    public void startAlbumGridView() {
        mCurrentView = 0;
        if (mGridLayout == null) {
            mGridLayout = initGridLayout();
        }
        setContentView(mGridLayout);
    }

    /**
     * The grid's top bar acts as a back button. Its background colour comes from the PHOTOVIEWER
     * section of the theme file named by the user's appCustomisation setting, when that file
     * exists.
     */
    private View initGridLayout() {
        mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View albumLayout = mLayoutInflater.inflate(R.layout.albumgridview, null);
        mAlbumGridView = ((GridView) albumLayout
                .findViewById(R.id.albumgrid));
        ((RelativeLayout) albumLayout.findViewById(R.id.album_top_layout))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleBack();
                    }
                });

        JSONObject themeObj = null;
        try {
            UserSettings appSettings = UserSettingManager.getInstance(this).getUserSettings();
            if ((appSettings != null) && (appSettings.appCustomisation != null)) {
                String themeData = FileManager.getTheme(this, appSettings.appCustomisation
                        + ".json");

                if (themeData != null) {
                    themeObj = new JSONObject(themeData);
                    JSONObject galleryThemeObj = (JSONObject) themeObj.get(
                            DefaultCustomizationFactory.PHOTOVIEWER);
                    String topBarString = galleryThemeObj
                            .getString(DefaultCustomizationFactory.TOPTOOLBAR);
                    // Takes the text between the parentheses and splits it on commas as r,g,b,a:
                    // for "rgba(10,20,30,255)" it yields 10,20,30,255, and Color.argb then gets
                    // alpha 255 with red 10, green 20 and blue 30. Each part must be a plain
                    // integer, or parseInt throws.
                    String[] topBarRGBAVals = topBarString.substring(topBarString
                            .indexOf("(") + 1, topBarString.indexOf(")"))
                            .split(",");
                    ((RelativeLayout) albumLayout.findViewById(R.id.album_top_layout))
                            .setBackgroundColor(Color.argb(Integer
                                            .parseInt(topBarRGBAVals[3]), Integer
                                            .parseInt(topBarRGBAVals[0]), Integer
                                            .parseInt(topBarRGBAVals[1]), Integer
                                            .parseInt(topBarRGBAVals[2])

                            ));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without network the grid gets no adapter and a no-internet image is shown instead, and
        // mDrawableManager stays null; getView is the only user of it and runs only when an
        // adapter is set.
        if (Utility.isNetworkAvailable(this)) {
            mDrawableManager = new DrawableManager(this);
            mAlbumGridAdapter = new AlbumGridAdapter();
            mAlbumGridAdapter.notifyDataSetChanged();
            mAlbumGridView.setAdapter(mAlbumGridAdapter);
        } else {
            ((ImageView)albumLayout.findViewById(R.id.album_image_no_internet)).setVisibility(View.VISIBLE);
        }
        return albumLayout;
    }

    /**
     * Requires a valid index into mAlbumItems, since get(index) throws on an empty list or an
     * index out of range. The pager's view must be built and set as content before the fragment
     * adapter is attached, and the first item is recorded as previousItem so the first swipe can
     * report it.
     */
    private void startAlbumViewPager(int index) {
        mCurrentView = 1;
        RelativeLayout pagerHolder = new RelativeLayout(this);
        initViews(pagerHolder);

        setContentView(pagerHolder);

        mAlbumsPagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
                mAlbumItems, this);

        mAlbumsViewPager.setAdapter(mAlbumsPagerAdapter);
        mAlbumsViewPager.setCurrentItem(index);
        mTotalPages = mAlbumItems.size();
        ViewPager.OnPageChangeListener defaultListener = getDefaultPageChangedListener();
        mAlbumsViewPager.setOnPageChangeListener(defaultListener);
        previousItem = mAlbumItems.get(index);
        mGalleryCustomView.setCurrentIndex(index, null, previousItem);

    }

    /**
     * Reacts only when the selected position changes. The page's fragment comes from
     * instantiateItem, which returns the existing fragment for that position, and nothing is
     * updated while its view is still null.
     */
    private ViewPager.OnPageChangeListener getDefaultPageChangedListener() {
        return new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "pos" + position);

                mCurrentPos = position;
                if (mPreviousPosition != position) {
                    int temp = mPreviousPosition;
                    mPreviousPosition = position;
                    Fragment page = (Fragment) mAlbumsPagerAdapter.instantiateItem(mAlbumsViewPager, position);
                    View container = page.getView();
                    AlbumItem tagContext = null;
                    if (container != null) {
                        tagContext = mAlbumItems.get(position);
                        mGalleryCustomView.setCurrentIndex(position, container, tagContext);
                        updateImageView(container);
                        boolean isLaunch = true;
                        // A previous position of -1 means this is the first selection since the
                        // activity started, which counts as a launch and resets the ad counters;
                        // later selections count as swipes.
                        if (temp != -1) {
                            isLaunch = false;
                        }
                        showInterstitial(isLaunch);
                        startTime = new Date();
                        // When the conditions hold, the item just left is reported as a gallery
                        // view and the new item becomes the analytics record timed from now;
                        // previousItem moves forward either way.
                        if (mTotalPages > 1 && previousItem != null && position != 0) {
                            sendAnalyticsForPhotoView(previousItem);
                            setCurrentAnalyticsItem(tagContext, startTime);
                        }
                        previousItem = tagContext;
                    }
                }
            }
        };
    }

    private InterstitialAd interstitialAd;

    /**
     * The ad object is created on first use from the user's galleryInterstitialAd setting and then
     * reused. A launch resets its counters, any other call reports a swipe, and both report a page
     * view.
     */
    public void showInterstitial(boolean isLaunch) {
        if (interstitialAd == null) {
            UserSettingManager mSettingManager = UserSettingManager.getInstance(this);
            UserSettings mSettings = mSettingManager.getUserSettings();
            interstitialAd = new InterstitialAd(this, mSettings.galleryInterstitialAd);

        }
        if (isLaunch)
            interstitialAd.resetCounters();
        else
            interstitialAd.reportSwipe();
        interstitialAd.reportPageView();
    }

    private void updateImageView(View container) {
        mImageDescription = container.findViewById(R.id.image_description_layout);
        if (mIsDescriptionHider && (mImageDescription != null))
            mImageDescription.setVisibility(View.INVISIBLE);

        View v = container.findViewById(R.id.progress_bar);
        if (mViews.size() == 1 && v != null)
            ((ProgressBar) v).setVisibility(View.GONE);

        Object tagContext = container.getTag();
        if ((tagContext != null) && (tagContext instanceof AlbumItem)) {
            AlbumItem item = (AlbumItem) tagContext;
            if (v != null && (item.url.startsWith("file://") || !Utility.isNetworkAvailable(this)))
                ((ProgressBar) v).setVisibility(View.GONE);
        }

    }

    /**
     * A contextJson that fails to parse as a map leaves the context null, and the customizer is
     * still created with it. The customizer gets read-only views of the album items, so it cannot
     * change the list the adapter pages over.
     */
    private void initViews(RelativeLayout layout) {
        Gson gson = new Gson();
        Map<?, ?> context = null;
        try {
            context = gson.fromJson(mContextJson, Map.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final CustomizationFactory galleryCustomizationFactory = Utility
                .getCustomizerFactoryInstance(this);
        if (galleryCustomizationFactory != null) {
            mGalleryCustomView = galleryCustomizationFactory.getPhotoViewerInstance(this, context,
                    Collections.unmodifiableList(mAlbumItems), new PhotoViewerActionUtils(this));
        }
        RelativeLayout.LayoutParams oparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Any exception thrown while the pager intercepts a touch is printed and treated as not
        // intercepted, so the event goes on to the child view instead of crashing.
        mAlbumsViewPager = new ViewPager(this) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {

                boolean ret = false;
                try {
                    ret = super.onInterceptTouchEvent(ev);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
            }
        };
        // Fragment pager adapters attach their fragments to the container by view id, so the pager
        // created in code needs a fixed id.
        mAlbumsViewPager.setId(VIEW_PAGER_ID);
        mAlbumsViewPager.setLayoutParams(oparams);
        layout.addView(mAlbumsViewPager);

        // Optional top and bottom toolbars from the customizer are pinned to the top and bottom
        // edges over the full-screen pager.
        if (mGalleryCustomView.getTopToolbar() != null) {
            View topView = mGalleryCustomView.getTopToolbar();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            topView.setLayoutParams(layoutParams);
            layout.addView(topView);
        }

        if (mGalleryCustomView.getBottomToolbar() != null) {
            View bottomView = mGalleryCustomView.getBottomToolbar();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomView.setLayoutParams(layoutParams);
            layout.addView(bottomView);
        }

        Map<Integer, View> map = mGalleryCustomView.getCustomViews(Collections
                .unmodifiableList(mAlbumItems));
        if (map != null) {
            mViews = getMergedList(map);
        } else {
            mViews = getMergedList(new HashMap<Integer, View>());
        }
    }

    /**
     * Builds one placeholder view per album item, tagged with that item, then inserts each custom
     * view at its key. With 3 items and a map {1: A}, the result is [item0, A, item1, item2]; a
     * key equal to the current size appends, and a larger key is dropped.
     */
    private List<View> getMergedList(Map<Integer, View> map) {
        List<View> list = new ArrayList<View>();
        ListIterator<AlbumItem> it = mAlbumItems.listIterator();
        while (it.hasNext()) {
            AlbumItem item = it.next();
            View v = new View(this);
            v.setTag(item);
            list.add(v);
        }
        Set<Integer> set = map.keySet();
        Iterator<Integer> iterator = set.iterator();
        while (iterator.hasNext()) {
            Integer next = iterator.next();
            if (next < list.size()) {

                list.add(next, map.get(next));
            } else if (next == list.size()) {
                list.add(map.get(next));
            }

        }
        return list;
    }

    private LayoutInflater mLayoutInflater;

    /**
     * Moves forward one page unless the pager is already on the last one.
     */
    public void next() {
        if (mAlbumsViewPager.getCurrentItem() != mAlbumsPagerAdapter.getCount() - 1)
            mAlbumsViewPager.setCurrentItem(mAlbumsViewPager.getCurrentItem() + 1);
    }

    /**
     * Moves back one page unless the pager is already on the first one.
     */
    public void prev() {
        if (mAlbumsViewPager.getCurrentItem() > 0)
            mAlbumsViewPager.setCurrentItem(mAlbumsViewPager.getCurrentItem() - 1);
    }

    private void prepareAlbumItems() {
        String captionHtmlData = null;
        if (mCaptionHtmlUrl != null)
            captionHtmlData = FileManager.getCaptionData(this, mCaptionHtmlUrl);
        for (int i = 0; i < mUrls.size(); i++) {
            AlbumItem albumItem = new AlbumItem();
            albumItem.origUrl = mGalleryURL;
            albumItem.url = mUrls.get(i);
            // Items past the end of the caption list, or with no captions given at all, leave
            // isCaptionAvailable at its default.
            if ((mCaptions != null) && !mCaptions.isEmpty() && (mCaptions.size() > i)) {
                if ((mCaptions.get(i) != null) && (mCaptions.get(i).trim().length() > 0)) {
                    String captionText = TextUtils.htmlEncode(mCaptions.get(i));
                    if (captionHtmlData != null) {
                        albumItem.caption = captionHtmlData.replace("{{@1}}", captionText);
                    }
                    else {
                        albumItem.caption = "<html><body style='color: #fff;'><div>" + captionText + "</div></body></html>";
                    }
                    albumItem.isCaptionAvailable = true;
                } else {
                    albumItem.isCaptionAvailable = false;
                }
            }
            if (!TextUtils.isEmpty(mTitle)) {
                albumItem.title = mTitle;
            }
            mAlbumItems.add(albumItem);
        }
        if((mAlbumItems != null) && (mAlbumItems.size() > 0)) {
            setCurrentAnalyticsItem(mAlbumItems.get(0), startTime);
        }
    }

    /**
     * Reads every setting from query parameters. The boolean flags are true only for a
     * case-insensitive "true" and false when absent, and an index that is not numeric makes
     * Integer.valueOf throw.
     */
    private void parseUrl(String url) {

        if (!TextUtils.isEmpty(url)) {

            // Escape the "##" list separator so it is not read as a URL fragment
            url = url.replaceAll("##", "~~");
            Uri uri = Uri.parse(url);

            mTitle = uri.getQueryParameter("title");
            mShareEnabled = (uri.getQueryParameter("enableShare") != null) ? uri.getQueryParameter(
                    "enableShare").equalsIgnoreCase("true") : false;
            mAlbumViewEnabled = (uri.getQueryParameter("albumView") != null) ? uri
                    .getQueryParameter("albumView").equalsIgnoreCase("true") : false;

            mCaptionHtmlUrl = uri.getQueryParameter("captionHtmlUrl");
            mDefaultShowCaption = (uri.getQueryParameter("defaultShowCaption") != null) ? uri
                    .getQueryParameter("defaultShowCaption").equalsIgnoreCase("true") : false;
            String index = uri.getQueryParameter(INDEX);
            String captions = uri.getQueryParameter(CAPTIONS);
            String contextJSON = uri.getQueryParameter("contextJson");
            // Captions are split on plain commas, so a caption cannot contain a comma, and "a,,b"
            // gives an empty middle caption that prepareAlbumItems treats as missing.
            if (!TextUtils.isEmpty(captions)) {
                mCaptions = new ArrayList<String>();
                Collections.addAll(mCaptions, captions.split(","));
            }
            if (!TextUtils.isEmpty(contextJSON))
                mContextJson = contextJSON;
            if (!TextUtils.isEmpty(index))
                mIndex = Integer.valueOf(index);
            // Without a usable list parameter, the whole parsed URL is treated as the only image.
            String[] split = Utility.splitUrl(uri.getQueryParameter(LIST));
            if (split == null) {
                split = new String[1];
                split[0] = uri.toString();
            }

            mUrls = new ArrayList<String>();
            Collections.addAll(mUrls, split);
            String replace;
            // Spaces in each image URL are percent-encoded before loading.
            for (int i = 0; i < mUrls.size(); i++) {
                replace = mUrls.get(i).replace(" ", "%20");
                mUrls.set(i, replace);
            }

            try {
                setShareParams(Utility.parseUrl(url));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Holds the URL after the ## rewrite, or the original value when it was null or empty, and
        // is copied into every AlbumItem as its origUrl.
        mGalleryURL = url;
    }

    /**
     * Reports the item with the start time of the analytics record currently saved in preferences,
     * which setCurrentAnalyticsItem wrote when that item became current.
     */
    protected void sendAnalyticsForPhotoView(AlbumItem item) {
        AnalyticsFactory.getAnalyticsInstance().reportGalleryView(PreferencesManager.instance(this).getCurrentAnalyticInfo().getStartTime(),
                item.url, item.title);
    }

    /**
     * Releases the grid's drawable loader if one exists, closes the image cache, runs the pager
     * back callback and clears the static instance. The item on screen is reported before the
     * activity closes, so the last photo viewed is also counted.
     */
    @Override
    public void finish() {
        if (mDrawableManager != null) {
            mDrawableManager.destroy();
        }
        mImageFetcher.closeCache();
        PagerFragment.callCallbackOnBackShow(this);
        mInstance = null;
        if (previousItem != null) {
            sendAnalyticsForPhotoView(previousItem);
        }
        super.finish();

    }

    public List<View> getViews() {
        return mViews;
    }

    public ViewPager getViewPager() {
        return mAlbumsViewPager;
    }

    public PhotoViewerCustomizer getGalleryCustomView() {
        return mGalleryCustomView;
    }

    public void setBackStackCount(int backStackCount) {
        this.mBackStackCount = backStackCount;
    }

    public int getBackStackCount() {
        return mBackStackCount;
    }

    /**
     * Does nothing unless the activity is marked as in the foreground. Otherwise it posts the
     * launch of the other activity with REORDER_TO_FRONT, so an existing instance is brought
     * forward rather than created again, and then clears the foreground flag.
     */
    public void pushToBackground() {
        if (mIsForeground) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AlbumsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(AlbumsActivity.this, GarlalixCruzActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            AlbumsActivity.this.startActivity(intent);
                            mIsForeground = false;
                        }
                    });
                }
            });
        }
    }

    public boolean isForeground() {
        return mIsForeground;
    }

    public void setIsForeground(boolean value) {
        this.mIsForeground = value;
    }

    public boolean isShareEnabled() {
        return mShareEnabled;
    }

    public boolean isDefaultShowCaptionEnabled() {
        return this.mDefaultShowCaption;
    }

    public boolean isAlbumViewEnabled() {
        return this.mAlbumViewEnabled;
    }

    public Map<String, String> getShareParams() {
        return shareParams;
    }

    private void setShareParams(Map<String, String> shareParams) {
        this.shareParams = shareParams;
    }

    public void handleBack() {
        onBackPressed();
    }

    /**
     * From the pager with album view enabled, back returns to the cached grid; from the grid, or
     * when album view is off, it drops the grid cache and finishes.
     */
    @Override
    public void onBackPressed() {
        if (isAlbumViewEnabled() && (mCurrentView == 1)) {
            startAlbumGridView();
        } else {
            mGridLayout = null;
            finish();
        }
    }
    /**
     * Keeps the start time of the record already in preferences, so re-saving the current item in
     * onPause does not restart its timing.
     */
    private void setCurrentAnalyticsItem(AlbumItem item) {
        setCurrentAnalyticsItem(item, PreferencesManager.instance(this).getCurrentAnalyticInfo().getStartTime());
    }

    /**
     * Replaces the stored analytics record with a photo-display entry holding the item's URL and
     * title and the given start time.
     */
    private void setCurrentAnalyticsItem(AlbumItem item, Date date) {
        AnalyticsInfo analyticsInfo = new AnalyticsInfo();
        analyticsInfo.setType("GarlalixPhotoDisplay");
        analyticsInfo.setStartTime(date);

        Hashtable<String, Object> contextData = new Hashtable<String, Object>();
        contextData.put("GarlalixEventPhotoURL", item.url);
        contextData.put("GarlalixEventPhotoTitle", item.title);

        analyticsInfo.getParams().putAll(Utility.convertHashtableToMap(contextData));

        PreferencesManager.instance(this).setCurrentAnalyticInfo(analyticsInfo);
    }

    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }


    /**
     * Holds the same list object as the activity, so its page count follows that list, with one
     * detail fragment per item.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        List<AlbumItem> mAlbumItems;

        public ImagePagerAdapter(FragmentManager fm, List<AlbumItem> items,
                                 AlbumsActivity activity) {
            super(fm);
            mAlbumItems = items;

        }

        @Override
        public int getCount() {
            return mAlbumItems.size();
        }

        @Override
        public Fragment getItem(final int position) {
            return AlbumDetailFragment.newInstance(mAlbumItems.get(position));
        }

    }

    private ImageFetcher mImageFetcher;

    /**
     * Counts and returns the raw image URLs; positions match the pager because prepareAlbumItems
     * creates exactly one AlbumItem per URL in the same order.
     */
    private class AlbumGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public Object getItem(int pPosition) {
            return mUrls.get(pPosition);
        }

        @Override
        public long getItemId(int pPosition) {
            return pPosition;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Cells are disabled so the grid's own item selection never fires; taps are handled by the
         * click listener on each image instead.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Reuses a recycled cell and its holder when one is passed in. It loads the thumbnail for
         * this position through the drawable manager and rebinds the click to open the pager at
         * this position, because a recycled cell may have shown another image.
         */
        @Override
        public View getView(final int position, View pConvertView, ViewGroup pParent) {

            View view = pConvertView;
            ViewHolder viewHolder;

            if (view == null) {
                // Inflate a view from the layout resource.
                LayoutInflater layoutInflater = getLayoutInflater();
                view = layoutInflater.inflate(R.layout.album_grid_item, pParent, false);
                assert view != null;

                // Keep a "view holder" in memory to avoid repeated findViewById() calls.
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) view.findViewById(R.id.album_image);

                view.setTag(viewHolder);
            } else {
                // Get the viewHolder from memory.
                viewHolder = (ViewHolder) view.getTag();
            }

            // Set the details for this view.
            mDrawableManager.fetchDrawableOnThread(mUrls.get(position), viewHolder.imageView);

            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startAlbumViewPager(position);

                }
            });

            // Always return the filled view.
            return view;
        }

        class ViewHolder {
            ImageView imageView;
        }
    }

}
