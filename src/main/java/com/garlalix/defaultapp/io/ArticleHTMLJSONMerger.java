/*
 * Builds the list of article pages (WebviewDto objects) that the pager shows for a category. It
 * picks the article JSON array from one of several sources, finds the requested article in it, and
 * merges articles into HTML templates. When inline interstitial ads are enabled, it also inserts
 * ad pages. createArticlePages and createArticleSectionPage start an AsyncTask whose
 * doInBackground runs createAndSaveArticlePages and whose onPostExecute hands mWebviewDtos to a
 * listener. If the article is not in local data, a network fetch runs instead, and its callback
 * either starts the merge again or builds the pages and notifies the merge listener itself; the
 * isFetchingMoreArticle flag keeps the task from reporting early.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.cache.JsonDataCacher;
import com.garlalix.defaultapp.dto.MergeProperty;
import com.garlalix.defaultapp.dto.SectionSetting;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.merger.impl.SearchHtmlJSONMerger;
import com.garlalix.defaultapp.json.dto.SwipeCategoryInfo;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.GarlalixAdsManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * mAsyncTasks and cleanup(), used below, are not declared in this class, so they come from
 * BaseManager.
 */
public class ArticleHTMLJSONMerger extends BaseManager {

    /**
     * Receives saved article file paths from the five-argument mergeAndSaveTemplate; clear() does
     * not empty it, so paths accumulate across calls.
     */
    private ArrayList<String> mPortraitFilePaths = new ArrayList<String>();
    private ArrayList<String> mLandScapePaths = new ArrayList<String>();
    /**
     * Query-parameter key; when its value is true in the source URL, only the selected article is
     * merged into a single page instead of one page per article.
     */
    public static final String DISABLE_SWIPE = "disableSwipe";
    /**
     * Result list handed to the listeners; createWebDto replaces it with a new list, so a caller
     * holding the old reference does not see the new pages.
     */
    public List<WebviewDto> mWebviewDtos = new ArrayList<WebviewDto>();
    protected MergerManager.MergeListener mMergeListener;
    protected MergerManager.MergeAllPagesListener mAllPagesListener;
    /**
     * Set by createArticleSectionPage and read by FetchTask when it finishes.
     */
    private MergerManager.FetchListener mFetchListener;
    private String mMergedTemplate;
    private Template mTemplate;
    /**
     * Running MergeTasks keyed by their hashCode so cancelPreviousAsynctasks can cancel them;
     * FetchTasks are not stored here.
     */
    private Map<Integer, AsyncTask> mAsyncTasksMap = new HashMap<Integer, AsyncTask>();
    /**
     * Taken from the first article's total_records field, or from the array length in the
     * favorites path.
     */
    private int mTotalRecordCount;
    protected boolean mIsDeeplinkEnabled = false;
    public static final String INDEX = "index";
    protected String mSourceUrl;
    protected String mPageName;
    /**
     * JavaScript function name; while it is set, createArticlePages triggers it in the main web
     * view instead of merging pages.
     */
    protected String articleArrayCallback;
    private SwipeCategoryInfo swipeCategoriesInfo;
    /**
     * Explicit article array that getJsonData prefers over every other data source.
     */
    private JSONArray articleSwipeArray;
    /**
     * Category id of the most recent MergeTask, written when its background work starts.
     */
    public static String sPreviousJsonId;
    private boolean mIsFavorites;

    private static final String DEFAULT_DIR = "/user/ipad/";
    protected WeakReference<Activity> mActivity;
    /**
     * Cached inline ad page HTML, built once and shared by all instances because it is static; an
     * empty string means it has not been built yet.
     */
    public static String mInterstitialTemplate = "";
    /**
     * Index of the selected article after ad pages have been inserted before it; equals the
     * original position when ads are off.
     */
    public static int mArticleFinalPosition = 0;

    /**
     * Passed to the fetch calls as their handler; handleMessage does nothing, so any message it
     * gets is dropped. The no-argument constructor binds it to the looper of the thread that
     * creates this object.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        }

    };
    /**
     * The current request (article id, category id, offset) is kept so reInitMergeTask and the
     * fetch callbacks can rebuild the same pages.
     */
    public String mCurrentArticleJsonId = null;
    public String mCurrentCatJsonId = null;
    protected int mCurrentOffset = 0;
    /**
     * True while a network fetch replaces the local merge; MergeTask.onPostExecute skips
     * onMergeFinished while it is set.
     */
    protected boolean isFetchingMoreArticle = false;
    protected JsonManager mJsonManager;
    protected static final String TAG = ArticleHTMLJSONMerger.class.getSimpleName();
    public static final String INCLUDE_SUB_CATS = "includeSubCats";
    private JsonDataCacher mJsonDataCacher;
    DownloadManager mDownloadManager;
    /**
     * Number of articles in the array last merged by createWebDto or the favorites path.
     */
    private int mAvailableRecordCount;
    private UserSettingManager mUserSettingManager;

    /**
     * Only a weak reference to the activity is kept, so every later mActivity.get() call needs the
     * activity to still be alive.
     */
    public ArticleHTMLJSONMerger(Activity act) {

        mActivity = new WeakReference<Activity>(act);

        // The shared JsonManager instance is pointed at this activity as well.
        mJsonManager = JsonManager.getInstance(act);
        mJsonManager.setActivity(act);

        mJsonDataCacher = new JsonDataCacher(act);
        mDownloadManager = new DownloadManager(act);
        mUserSettingManager = UserSettingManager.getInstance(act);
    }

    public void setActivity(Activity act) {
        mActivity = new WeakReference<Activity>(act);
    }

    public void setSwipeCategories(SwipeCategoryInfo swipeCategoryInfo) {
        swipeCategoriesInfo = swipeCategoryInfo;
    }

    public void setArticleArray(JSONArray array) {
        articleSwipeArray = array;
    }

    /**
     * Setting a callback drops any explicit article array, so the callback path and the
     * explicit-array source do not stay active together unless setArticleArray is called again.
     */
    public void setArticleArrayCallback(String callback) {
        articleArrayCallback = callback;
        articleSwipeArray = null;
    }

    public ArrayList<String> getPortraitPathList() {
        return mPortraitFilePaths;
    }

    public ArrayList<String> getLandScapePathList() {
        return mLandScapePaths;
    }

    private void setTotalRecordCount(int iCount) {
        mTotalRecordCount = iCount;
    }

    public int getTotalRecordCount() {
        return mTotalRecordCount;
    }

    public void setAvailableRecordCount(int iCount) {
        mAvailableRecordCount = iCount;
    }

    public int getAvailableRecordCount() {
        return mAvailableRecordCount;
    }

    /**
     * Requires the activity to be a GarlalixCruzActivity with a pager fragment; it formats the
     * js_trigger string with the callback name and runs it in the main web view.
     */
    protected void callArticlesArrayCallback() {
        GarlalixCruzActivity activity = ((GarlalixCruzActivity) mActivity.get());
        Utility.executejavaScript(activity.getString(R.string.js_trigger, articleArrayCallback), activity.mPagerFragment.getMainWebView(), activity);
    }

    /**
     * Records the whole request in fields first, because the merge task and both fetch callbacks
     * read them later.
     */
    public void createArticlePages(String articlejsonId, String catJsonId, int offset, MergerManager.MergeListener listener, MergerManager.MergeAllPagesListener allPagesListener,
                                   String sourceUrl, String pageName, boolean isFavorites, MergeProperty prop, boolean isDeeplinkEnabled) {

        mMergeListener = listener;
        mAllPagesListener = allPagesListener;
        mIsFavorites = isFavorites;

        mCurrentArticleJsonId = articlejsonId;
        mCurrentCatJsonId = catJsonId;
        mCurrentOffset = offset;
        mSourceUrl = sourceUrl;
        mPageName = pageName;
        mIsDeeplinkEnabled = isDeeplinkEnabled;

        // With a JavaScript callback set and no property, or a property aimed at the main web
        // view, no merge task starts and the listeners are not called from here.
        if (articleArrayCallback != null && (prop == null || prop.isMainWebview)) {
            callArticlesArrayCallback();
        } else {
            createMergeTask(articlejsonId, catJsonId, offset, sourceUrl, pageName);
        }
    }

    /**
     * Repeats the last request with the stored ids, offset, URL and page name; the listeners stay
     * as they were.
     */
    public void reInitMergeTask() {
        createMergeTask(mCurrentArticleJsonId, mCurrentCatJsonId, mCurrentOffset, mSourceUrl, mPageName);
    }

    /**
     * The task goes into the map so it can be cancelled, and into mAsyncTasks; the category id is
     * its only execute parameter.
     */
    protected void createMergeTask(String articlejsonId, String catJsonId, int offset, String sourceUrl, String pageName) {
        MergeTask mergeTask = new MergeTask(offset, articlejsonId, sourceUrl, pageName);
        mAsyncTasksMap.put(mergeTask.hashCode(), mergeTask);
        mergeTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, new String[]{catJsonId});
        mAsyncTasks.add(mergeTask);
    }

    /**
     * Method for handling ad in article page.
     */
    private List<WebviewDto> getInterstitialAddedDtos(String sourceUrl, List<WebviewDto> dtos, int articlePosition) {

        // Inside getInterstitialAddedDtos: returns the article pages with an ad page inserted
        // after every displayCounter-th page relative to the selected article, and updates
        // mArticleFinalPosition.
        TemplateManager mTemplateManager = TemplateManager.getInstance(mActivity.get());

        UserSettings userSettings = UserSettingManager.getInstance(mActivity.get()).getUserSettings();
        int totalDtoSize = dtos.size();
        List<WebviewDto> mFinalDtos = new ArrayList<WebviewDto>();

        // The ad HTML is built only once. With inline ads on and no adPage, it comes from the
        // interstitialad.html template with an empty JSON array and the current ad JSON.
        // Otherwise, the configured adPage is used.
        if (userSettings.interstitialAd != null && userSettings.interstitialAd.adPage == null &&
                TextUtils.isEmpty(mInterstitialTemplate) && userSettings.interstitialAd.enableInline) {
            Template mTemplate = mTemplateManager.getTemplateBy("article", "interstitialad.html");
            mInterstitialTemplate = mTemplate.data.replace("{jsonStr}", "[]");
            mInterstitialTemplate = mInterstitialTemplate.replace("{adStr}", GarlalixAdsManager.sAdJson.toString());
        } else if (userSettings.interstitialAd != null && TextUtils.isEmpty(mInterstitialTemplate) && userSettings.interstitialAd.enableInline) {
            mInterstitialTemplate = userSettings.interstitialAd.adPage;
        }
        mArticleFinalPosition = articlePosition;
        if (userSettings.interstitialAd != null && userSettings.interstitialAd.enableInline) {
            // displayCounter is parsed as an integer; a value of zero makes the modulo below throw
            // ArithmeticException.
            int adSwipePosition = Integer.valueOf(userSettings.interstitialAd.displayCounter);
            for (int i = 0; i < dtos.size(); i++) {
                mFinalDtos.add(dtos.get(i));
                // An ad follows page i when i is not the selected article and
                // |i+1-articlePosition| is a multiple of the counter. With articlePosition 2, a
                // counter of 3 and pages 0 to 6, ads follow pages 1 and 4, giving d0 d1 AD d2 d3
                // d4 AD d5 d6. An ad therefore lands directly before the selected article.
                if (Math.abs(i - articlePosition) != 0 && Math.abs((i + 1) - articlePosition) % adSwipePosition == 0 && userSettings.interstitialAd != null
                        && userSettings.interstitialAd.enableInline) {
                    WebviewDto dto = new WebviewDto();
                    dto.templateType = 6;
                    dto.url = sourceUrl;
                    if (userSettings.interstitialAd.adPage != null) {
                        dto.mergedTemplateData = userSettings.interstitialAd.adPage;
                    } else {
                        dto.mergedTemplateData = mInterstitialTemplate;
                    }
                    mFinalDtos.add(dto);
                } else {
                    // The selected page never gets an ad after it, so this branch records its
                    // index in the new list. In the example above, page 2 ends at index 3.
                    if (i == articlePosition) {
                        mArticleFinalPosition = mFinalDtos.size() - 1;
                    }
                }
            }
        } else {
            // With ads off, the same list object is returned rather than a copy.
            mFinalDtos = dtos;
        }
        return mFinalDtos;
    }

    /**
     * Finds the post whose cid equals id. For each of that post's subcats, it reads the array
     * stored under the subcat's own cid and appends it to mArray, so mArray ends up holding
     * arrays. It returns null when no post matches or mArray is null. A JSONException in one post
     * is printed and the search moves on to the next post.
     */
    JSONArray getDataFromArray(JSONArray posts, String id, JSONArray mArray) {
        JSONArray mJsonArray = null;
        int totalArray = posts.length();
        if (posts instanceof JSONArray && totalArray > 0) {
            for (int m = 0; m < posts.length(); m++) {
                try {
                    JSONObject obj = (JSONObject) posts.get(m);
                    String cidValue = obj.getString("cid");
                    if (cidValue.equals(id) && mArray != null) {
                        JSONArray subCatArray = obj.getJSONArray("subcats");
                        for (int z = 0; z < subCatArray.length(); z++) {
                            JSONObject mjObject = (JSONObject) subCatArray.get(z);
                            JSONArray mArray1 = mjObject.getJSONArray(mjObject.getString("cid"));
                            mArray.put(mArray1);
                            Log.d("array", mArray1.toString() + "");
                        }
                        return mArray;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return mJsonArray;
    }

    /**
     * Copies every query parameter of the page URL into the analytics info, then adds the category
     * and article fields. getString throws on a missing key, which skips the remaining fields, but
     * the event type below is still set.
     */
    protected void addAnalyticsParamsForArticlePage(WebviewDto mWebDto, JSONObject object, String tmplName) {
        try {
            Map<String, String> params = Utility.parseUrl(mWebDto.url);
            Set<String> keys = params.keySet();
            for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
                String string = (String) iterator.next();
                mWebDto.analyticsInfo.setParam(string, params.get(string));
            }
            if (object != null) {
                mWebDto.analyticsInfo.setParam("GarlalixEventCategoryTitle", object.getString("category_title"));
                mWebDto.analyticsInfo.setParam("GarlalixEventArticleTitle", object.getString("item_title"));
                mWebDto.analyticsInfo.setParam("GarlalixEventArticleId", object.getString("item_id"));
                mWebDto.analyticsInfo.setParam("GarlalixEventCategoryId", object.getString("category_id"));
                if (!TextUtils.isEmpty(tmplName)) {
                    mWebDto.analyticsInfo.setParam("GarlalixEventTemplateName", tmplName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mWebDto.analyticsInfo.setType("GarlalixArticleDisplay");
    }

    /**
     * Uses the explicit articleSwipeArray first, then the articles of the configured swipe
     * categories; it returns null when neither is set or when building the list throws.
     */
    private JSONArray getExplicitCategoryArray(String categoryId) {

        try {
            if (articleSwipeArray != null) {
                return articleSwipeArray;
            } else if (swipeCategoriesInfo != null && swipeCategoriesInfo.categoryIdArray != null) {
                List<JSONObject> jsons = new ArrayList<JSONObject>();
                // fill the list with the articles of the given swipe categories
                mJsonManager.getSwipeArticlesFor(swipeCategoriesInfo, jsons);
                return new JSONArray(jsons);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private JSONArray getJsonArrayForCategory(String categoryId) {
        return JsonManager.getInstance(mActivity.get()).getCategoryData(categoryId);
    }

    /**
     * Returns the page the pager currently shows, or null unless the activity is a
     * GarlalixCruzActivity with a pager fragment; its templateType picks the data source in
     * getJsonData.
     */
    private WebviewDto getCurDto() {
        WebviewDto webviewDto = null;
        if (mActivity.get() instanceof GarlalixCruzActivity) {
            GarlalixCruzActivity activity = (GarlalixCruzActivity) mActivity.get();
            if (activity.mPagerFragment != null) {
                webviewDto = activity.mPagerFragment.getCurDto();
            }
        }
        return webviewDto;
    }

    /**
     * Runs inside the task's background step: it resets the fetch flag and clears the old pages,
     * then looks up the article's position and either merges pages or starts a network fetch.
     */
    protected void createAndSaveArticlePages(String jsonId, int offset, String articlejsonId, String sourceUrl, String pageName) {
        isFetchingMoreArticle = false;
        mWebviewDtos.clear();
        JSONArray jsonArray = null;
        WebviewDto currentDto = getCurDto();
        String queryParamsJson = getParameters(sourceUrl);
        jsonArray = getJsonData(jsonId, jsonArray, currentDto);
        int articlePosition = -1;

        Uri uri = Uri.parse(sourceUrl);
        int index;
        // The optional index query parameter is parsed with parseInt, so a non-numeric value
        // throws NumberFormatException.
        if (uri.getQueryParameter(INDEX) != null) {
            index = Integer.parseInt(uri.getQueryParameter(INDEX));
        } else {
            index = -1;
        }
        articlePosition = mJsonManager.getArticlePosition(jsonArray, articlejsonId, index);
        // When the chosen source does not contain the article, the plain category data is searched
        // by article id as a second try; this is skipped for an empty article id.
        if (articlePosition == -1 && !TextUtils.isEmpty(articlejsonId)) {
            jsonArray = getJsonArrayForCategory(jsonId);
            articlePosition = mJsonManager.getArticlePositionFromArray(articlejsonId, jsonArray);
        }

        // Still not found: the flag is set before the fetch so MergeTask does not report the
        // now-empty page list.
        if (articlePosition == -1) {
            isFetchingMoreArticle = true;
            handleIncrementalFetch(jsonId, articlejsonId, pageName, queryParamsJson);
        } else {
            createWebDto(jsonId, offset, sourceUrl, pageName, articlePosition, jsonArray, queryParamsJson);
        }
    }

    /**
     * Runs on the UI thread. Without a network it shows the content-not-found dialog. For a
     * current page of template type 7 it opens the source URL as a web page. Otherwise it fetches
     * more of the category, or just the one article.
     */
    private void handleIncrementalFetch(final String jsonId, final String articlejsonId, final String pageName, final String queryParamsJson) {

        final WebviewDto currentDto = getCurDto();
        mActivity.get().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!Utility.isNetworkAvailable(mActivity.get())) {
                    Utility.showOkDialog(mActivity.get(), mActivity.get().getString(R.string.content_not_found_msg));
                    GarlalixCruzActivity.sConsumeEvent = false;
                } else if (currentDto != null && currentDto.templateType == 7) {
                    openLinkInWebView(mSourceUrl);
                } else {
                    JSONArray jsonArray = getJsonArrayForCategory(jsonId);
                    // The first cached article's total_records is compared with what is cached and
                    // with the maxArticles setting; if that field is missing, the count stays 0
                    // and a single article is fetched.
                    int oldArticleCount = jsonArray.length();
                    int maxArticleCount = Integer.valueOf(UserSettingManager.getInstance(mActivity.get()).getUserSettings().maxArticles);
                    int newArticleCount = 0;
                    try {
                        newArticleCount = jsonArray.getJSONObject(0).getInt("total_records");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (oldArticleCount < newArticleCount && oldArticleCount < maxArticleCount) {
                        int diffCount = (newArticleCount - oldArticleCount);
                        int maxClicks = maxArticleCount - oldArticleCount;
                        // The target is capped at maxArticles. For example, 20 cached, 100 total
                        // and a maximum of 50 give a difference of 80, capped to 30, so the fetch
                        // asks for 20 to 50. With 20 cached and 30 total, the difference stays 10
                        // and the fetch asks for 20 to 30.
                        if ((diffCount > maxArticleCount) || ((diffCount + oldArticleCount) > maxArticleCount)) {
                            diffCount = maxClicks;
                        }
                        // Passes the cached count as offset and the capped target count as the
                        // from argument.
                        incrementalFetch(articlejsonId, pageName, mActivity.get(), mHandler, jsonId, oldArticleCount, diffCount + oldArticleCount, null, mSourceUrl, true, queryParamsJson);
                    } else {
                        // Reached when everything is cached or the maximum is reached: only the
                        // requested article is fetched, with offset 0 and from 1.
                        fetchSingleArticle(articlejsonId, pageName, mActivity.get(), mHandler, jsonId, 0, 1, null, mSourceUrl, false, queryParamsJson);
                    }
                }
            }
        });

    }

    /**
     * Fills a new mWebviewDtos from jsonArray in one of three layouts: a single page, one page per
     * article with optional ads, or a no-content page. A JSONException midway leaves the list
     * partly filled.
     */
    protected void createWebDto(String jsonId, int offset, String sourceUrl, String pageName, int articlePosition, JSONArray jsonArray, String queryParamsJson) {
        try {
            TemplateManager mTemplateManager = TemplateManager.getInstance(mActivity.get());
            mWebviewDtos = new ArrayList<WebviewDto>();
            int articleCount = 0;
            if (jsonArray != null) {
                articleCount = jsonArray.length();
            }
            if (articleCount > 0) {
                setAvailableRecordCount(articleCount);
                if (!mIsFavorites) {
                    // Favorites keep the total count set elsewhere; other lists take it from the
                    // first article's total_records field when present.
                    if (jsonArray.getJSONObject(0).has("total_records")) {
                        setTotalRecordCount(jsonArray.getJSONObject(0).getInt("total_records"));
                    }
                }
                if (pageName != null) {
                    mTemplate = mTemplateManager.getTemplateBy("article", pageName);
                } else {
                    mTemplate = mTemplateManager.getTemplate(mJsonManager.getArticleTemplateName(jsonArray.getJSONObject(articlePosition)));
                }

                // Section settings are parsed from the current page's merged HTML; either the
                // template or the section can turn paging off.
                SectionSetting currSectionSetting = getCurDto() != null ? Utility.getSectionSettings(getCurDto().mergedTemplateData) : null;
                if ((mTemplate != null && mTemplate.setting != null && !mTemplate.setting.isPaging) || (currSectionSetting != null && !currSectionSetting.articlePaging)) {
                    // With paging off, only the article at articlePosition is merged into one
                    // page.
                    mergeAndSaveTemplates(sourceUrl, mTemplate, jsonArray, jsonId + "_" + (jsonArray.length() + 1000), 0, jsonArray.length(), mPortraitFilePaths, queryParamsJson, articlePosition);
                } else {

                    JSONObject jsonObject = new JSONObject();
                    // The query parameters arrive as a JSON map of strings; with no parameters, an
                    // empty object is used so the check below is false.
                    if (!TextUtils.isEmpty(queryParamsJson)) {
                        jsonObject = new JSONObject(queryParamsJson);
                    }

                    // The values are strings, and getBoolean accepts the strings "true" and
                    // "false".
                    if (jsonObject.has(DISABLE_SWIPE) && jsonObject.getBoolean(DISABLE_SWIPE)) {
                        JSONObject object = jsonArray.getJSONObject(articlePosition);
                        mTemplate = getTemplate(pageName, mTemplateManager, object);

                        JSONArray mJsonArray = new JSONArray();
                        mJsonArray.put(object);
                        // The selected article is wrapped in a one-element array, so its position
                        // becomes 0.
                        mergeAndSaveTemplates(sourceUrl, mTemplate, mJsonArray, jsonId + "_" + (mJsonArray.length() + 1000), 0, mJsonArray.length(), mPortraitFilePaths, queryParamsJson, 0);

                    } else {
                        List<WebviewDto> tempDtos = new ArrayList<WebviewDto>();
                        // Builds one page per article starting at offset. Only the selected
                        // article uses the explicit page name; the others use their own template
                        // name.
                        for (int i = offset; i < articleCount; i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // This writes into the shared article objects, so the source array
                            // keeps currentIndex and articlesCount afterwards.
                            addIndexMetaData(object, i, articleCount);
                            if (pageName != null && i == articlePosition) {
                                mTemplate = mTemplateManager.getTemplateBy("article", pageName);
                            } else {
                                mTemplate = mTemplateManager.getTemplateBy("article", mJsonManager.getArticleTemplateName(object));
                            }
                            JSONArray mJsonArray = new JSONArray();
                            mJsonArray.put(object);
                            mergeAndSaveTemplate(mTemplate, mJsonArray, jsonId + "_" + (i + 1000), i, mPortraitFilePaths, tempDtos, queryParamsJson);
                        }

                        // Ad pages are added only in this per-article layout.
                        mWebviewDtos = getInterstitialAddedDtos(sourceUrl, tempDtos, articlePosition);
                    }
                }
            } else {
                String tempId = null;
                // The configured no-content template is used only for an empty, non-null array;
                // otherwise the lookup gets a null id.
                if (jsonArray != null && jsonArray.length() == 0 && !TextUtils.isEmpty(mUserSettingManager.getUserSettings().noContentTemplate)) {
                    tempId = mUserSettingManager.getUserSettings().noContentTemplate;
                }

                Template noRecordTemplate = mTemplateManager.getTemplateBy("articles", tempId);
                if (noRecordTemplate != null) {
                    WebviewDto webDto = new WebviewDto();
                    webDto.mergedTemplateData = noRecordTemplate.data;
                    webDto.url = sourceUrl;
                    try {
                        // For an empty or null array, this throws before analytics are added; the
                        // exception is caught, so the page is still added but without analytics.
                        addAnalyticsParamsForArticlePage(webDto, jsonArray.getJSONObject(0), tempId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mWebviewDtos.add(webDto);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the page-name template when a page name is given, otherwise the article's own
     * template.
     */
    private Template getTemplate(String pageName, TemplateManager mTemplateManager, JSONObject object) throws JSONException {
        Template template;
        if (pageName != null) {
            template = mTemplateManager.getTemplateBy("article", pageName);
        } else {
            template = mTemplateManager.getTemplateBy("article", mJsonManager.getArticleTemplateName(object));
        }
        return template;
    }

    /**
     * Source priority: the explicit array, then the search, favorites, tagged-favorites or book
     * data for current-page template types 7, 5, 8 and 9, then category data with subcategories.
     * When nothing matches, the passed array (null from the only caller) is returned.
     */
    private JSONArray getJsonData(String jsonId, JSONArray jsonArray, WebviewDto currentDto) {
        if (getExplicitCategoryArray(jsonId) != null) {
            jsonArray = getExplicitCategoryArray(jsonId);
        } else if (currentDto != null && currentDto.templateType == 7) {
            jsonArray = SearchHtmlJSONMerger.getInstance(mActivity.get()).getData();
        } else if (currentDto != null && currentDto.templateType == 5) {
            jsonArray = FavoriteHtmlJsonManager.getInstance(mActivity.get()).getmJsonData();
        } else if (currentDto != null && currentDto.templateType == 8) {
            jsonArray = FavTaggedJsonManager.getInstance(mActivity.get()).getData();
        } else if (currentDto != null && currentDto.templateType == 9) {
            jsonArray = BookJsonManager.getInstance(mActivity.get()).getBookArticles();
        } else if (includeSubCatsAvailable()) {
            jsonArray = JsonManager.getInstance(mActivity.get()).getArticlesBasedOnCategoryId(jsonId, true);
        }
        return jsonArray;
    }

    /**
     * Reads the mSourceUrl field, which only createArticlePages sets. An absent parameter counts
     * as false, and the values "false" and "0" also count as false.
     */
    private boolean includeSubCatsAvailable() {
        return Uri.parse(mSourceUrl).getBooleanQueryParameter(INCLUDE_SUB_CATS, false);
    }

    /**
     * Turns the URL's query into a JSON object of strings using Gson; it returns null when the URL
     * is malformed.
     */
    private String getParameters(String sourceUrl) {
        String queryParamsJson = null;
        try {
            URL url = new URL(sourceUrl);
            Map<String, String> params = Utility.parseUrl(url.getQuery());
            Gson gson = new Gson();
            queryParamsJson = gson.toJson(params);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return queryParamsJson;
    }

    /**
     * The page holds the URL itself in mergedTemplateData. On phones, a query string from
     * resources is appended with "&" if the URL already has a query.
     */
    private void openLinkInWebView(String sourceUrl) {
        isFetchingMoreArticle = false;
        String url = sourceUrl;
        if (!BaseActivity.IS_TABLET) {
            if (url.contains("?")) {
                url = url + "&" + mActivity.get().getString(R.string.smart_phone_query);
            } else {
                url = url + mActivity.get().getString(R.string.smart_phone_query_param);
            }
        }

        WebviewDto webDto = new WebviewDto();
        webDto.mergedTemplateData = url;
        webDto.url = url;
        webDto.sourceUrl = mSourceUrl;
        addAnalyticsParamsForArticlePage(webDto, null, null);
        // Appended rather than replacing the list, which createAndSaveArticlePages has already
        // cleared.
        mWebviewDtos.add(webDto);
    }

    /**
     * With deep links enabled, only the single requested article is fetched instead of a range.
     */
    public void incrementalFetch(String articleJsonId, String pageName, Activity activity, Handler handler, String catJsonId, int offset, int from, String callback, String sourceUrl, boolean isDialogRequired, String queryParams) {

        if (!mIsDeeplinkEnabled) {
            incrementalFetchArticles(activity, handler, catJsonId, articleJsonId, offset, from, pageName, isDialogRequired);
        } else {
            fetchSingleArticle(articleJsonId, pageName, activity, handler, catJsonId, offset, from, callback, sourceUrl, false, queryParams);
        }
    }

    /**
     * The callback merges the fetched range into the category data and rebuilds the pages.
     */
    public void incrementalFetchArticles(Activity activity, Handler handler, String catJsonId, String articleJsonId, int offset, int from, String pageName, boolean isDialogRequired) {
        mJsonManager.incrementalFetchArticles(activity, handler, catJsonId, offset, from, getIncrementalFetchCallback(articleJsonId, pageName, activity, catJsonId), isDialogRequired);
    }

    private HttpTask.HttpCallback getIncrementalFetchCallback(final String articleJsonId, final String pageName, final Activity activity, final String catJsonId) {
        return new HttpTask.HttpCallback() {

            @Override
            public void callback(int statusCode, HttpTask.HttpResponse response) {
                // A null response does nothing, so the fetch flag stays set.
                if (response != null && response.response != null) {
                    mJsonManager.addIncrementalFetchData(catJsonId, response.response);
                    isFetchingMoreArticle = false;
                    // Re-runs the whole request with offset 0, not-favorites and no property,
                    // using the stored category id rather than the one passed in; with a
                    // JavaScript callback set, this triggers that callback instead.
                    createArticlePages(articleJsonId, mCurrentCatJsonId, 0, mMergeListener, mAllPagesListener, mSourceUrl, pageName, false, null, mIsDeeplinkEnabled);
                }
            }
        };
    }

    /**
     * Requests the one article by id through JsonManager; the callback builds its page.
     */
    public void fetchSingleArticle(final String articleJsonId, final String pageName, final Activity activity, Handler handler, String catJsonId, int offset, int from, String callback, String sourceUrl, boolean isDialogRequired, String queryParamsJson) {
        mJsonManager.fetchArticle(activity, handler, catJsonId, articleJsonId, singleArticleFetchCallback(pageName, catJsonId, offset, sourceUrl, queryParamsJson), false);
    }

    private HttpTask.HttpCallback singleArticleFetchCallback(final String pageName, final String catJsonId, final int offset, final String sourceUrl, final String queryParamsJson) {
        return new HttpTask.HttpCallback() {

            @Override
            public void callback(int statusCode, HttpTask.HttpResponse response) {
                // The flag is cleared first, since MergeTask has already skipped its report and
                // this callback notifies the listener itself.
                isFetchingMoreArticle = false;
                if (response != null && response.response != null) {
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = new JSONArray(response.response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonArray != null && jsonArray.length() > 0) {
                        // The fetched array holds the article at position 0, so pages start there.
                        createWebDto(catJsonId, 0, sourceUrl, pageName, 0, jsonArray, queryParamsJson);
                        mMergeListener.onMergeFinished(1, mWebviewDtos);
                    } else {
                        // An unparsable or empty response shows the content-not-found dialog.
                        Utility.showOkDialog(mActivity.get(), mActivity.get().getString(R.string.content_not_found_msg));
                        GarlalixCruzActivity.sConsumeEvent = false;
                    }

                }

            }
        };
    }


    /**
     * Stores the article's index and the list size in the article object so the template can read
     * them; a failed put is printed and ignored.
     */
    private void addIndexMetaData(JSONObject object, int index, int articlesCount) {
        try {
            object.put("currentIndex", index);
            object.put("articlesCount", articlesCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges only the article at articlePosition into one page and appends it to mWebviewDtos.
     */
    public void mergeAndSaveTemplates(String sourceUrl, Template template, JSONArray jsonArray, String generatedId, int offset, int articleCount, ArrayList<String> portraitFilePaths, String queryParamsJson, int articlePosition) {

        try {
            TemplateManager mTemplateManager = TemplateManager.getInstance(mActivity.get());
            JSONObject currentObject = jsonArray.getJSONObject(articlePosition);
            JSONArray mJsonArray = new JSONArray();
            mJsonArray.put(currentObject);
            String modJsonStr = mJsonArray.toString();
            // The regex turns "<br" plus any two characters plus ">" into "<br>"; for example,
            // "<br />" matches but "<br/>" does not.
            String replaceBrStr = modJsonStr.replaceAll("<br..>", "<br>");
            String templateData = mTemplateManager.getMergedData(template, replaceBrStr);
            // Query parameters are merged into the page after the article data.
            templateData = mTemplateManager.setOIPParams(queryParamsJson, templateData);
            WebviewDto webDto = new WebviewDto();
            webDto.mergedTemplateData = templateData;
            webDto.jsonData = replaceBrStr;
            webDto.jsonArray = mJsonArray;
            webDto.templateName = template.name;
            webDto.templateType = template.type;
            webDto.url = sourceUrl;
            addAnalyticsParamsForArticlePage(webDto, currentObject, template.name);
            mWebviewDtos.add(webDto);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * File-based favorites pages: each favorite is merged with its article_tmpl template and saved
     * under an id such as "fav_1000" for index 0. Their paths go to mPortraitFilePaths;
     * mWebviewDtos is not touched.
     */
    public void createAndSaveFavoritesArticlePages() {
        JSONArray jsonArray = FavoriteHtmlJsonManager.getInstance(mActivity.get()).getmJsonData();
        TemplateManager mTemplateManager = TemplateManager.getInstance(mActivity.get());
        int articleCount = jsonArray.length();
        if (jsonArray != null && jsonArray.length() > 0) {
            setAvailableRecordCount(articleCount);
            setTotalRecordCount(articleCount);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    Template mTemplate = mTemplateManager.getTemplateBy("article", ((JSONObject) jsonArray.get(i)).getString("article_tmpl"));
                    JSONArray mJsonArray = new JSONArray();
                    mJsonArray.put(jsonArray.getJSONObject(i));
                    String currentObject = "fav_" + (i + 1000) ;
                    mergeAndSaveTemplate(mTemplate, mJsonArray, currentObject, i, mPortraitFilePaths);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the saved article file if it exists, otherwise merges and saves it,
     * and adds its path to the given list
     */
    private void mergeAndSaveTemplate(Template template, JSONArray jsonArray, String generatedId, int i, ArrayList<String> portraitFilePaths) {
        // A null path means no saved file exists yet. The merge here is a plain {jsonStr}
        // substitution, and a failed save (null name) adds no path, so the list can be shorter
        // than the array.
        String fileFullPath = FileManager.getArticleFilePath(mActivity.get(), generatedId);
        if (fileFullPath == null) {
            String modJsonStr = jsonArray.toString();
            String templateData = template.data.replace("{jsonStr}", modJsonStr);
            String fileNames = FileManager.saveDataToArticle(generatedId, templateData, mActivity.get());
            if (fileNames != null) {
                portraitFilePaths.add(fileNames);
            }
        } else {
            portraitFilePaths.add(fileFullPath);
        }
    }

    private void mergeAndSaveTemplate(Template template, JSONArray jsonArray, String generatedId, int articleCount, ArrayList<String> portraitFilePaths, List<WebviewDto> tempDtos, String queryParamsJson) {

        // Unlike the file-based overload, this merges through TemplateManager, adds the query
        // parameters and returns a page object instead of a file.
        String modJsonStr = jsonArray.toString();
        TemplateManager mTemplateManager = TemplateManager.getInstance(mActivity.get());
        String templateData = mTemplateManager.getMergedData(template, modJsonStr);
        templateData = mTemplateManager.setOIPParams(queryParamsJson, templateData);
        WebviewDto webDto = new WebviewDto();
        webDto.mergedTemplateData = templateData;
        webDto.jsonData = modJsonStr;
        webDto.jsonArray = jsonArray;
        try {
            JSONObject object = jsonArray.getJSONObject(0);
            String share = ConfigurationManager.getBaseAppUrl(mActivity.get());
            // The page URL is the base app URL plus the article's article_url. If that field is
            // missing, the URL stays unset and analytics are skipped, but the page is still added.
            webDto.url = share + object.getString("article_url");
            webDto.sourceUrl = mSourceUrl;
            addAnalyticsParamsForArticlePage(webDto, object, template.name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        webDto.templateName = template.name;
        webDto.templateType = template.type;
        tempDtos.add(webDto);
    }

    /**
     * Resets the request state and cancels the running merge tasks. The listeners, swipe
     * categories and saved file paths stay as they are.
     */
    public void clear() {
        mCurrentArticleJsonId = null;
        mWebviewDtos.clear();
        articleArrayCallback = null;
        articleSwipeArray = null;
        cleanup();
        cancelPreviousAsynctasks();
    }

    /**
     * The parameter order is jsonId, pageName, sourceUrl, articleJsonID, which FetchTask maps back
     * to createAndSaveArticlePages; this task is not put in the cancel map.
     */
    public void createArticleSectionPage(String jsonId, MergerManager.FetchListener listener, int offset, int currentSize, String pageName, String sourceUrl, String articleJsonID) {

        mFetchListener = listener;
        FetchTask fecthTask = new FetchTask();

        fecthTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, new String[]{jsonId, pageName, sourceUrl, articleJsonID});
        mAsyncTasks.add(fecthTask);
    }

    /**
     * Cancelling with interruption stops onPostExecute from running, so a cancelled merge never
     * notifies the listener.
     */
    public void cancelPreviousAsynctasks() {
        Collection<AsyncTask> tasks = mAsyncTasksMap.values();
        if (tasks.size() > 0) {
            for (AsyncTask task : tasks) {
                task.cancel(true);
            }
        }
    }

    /**
     * Its own mSourceUrl and mPageName hide the outer fields, so inside the task those names mean
     * the values captured at creation.
     */
    class MergeTask extends AsyncTask<String, Void, String> {

        int mOffset;
        String mArticlejsonId;
        private String mSourceUrl = null;
        private String mPageName;

        /**
         * Leaves the article id, source URL and page name null.
         */
        MergeTask(int offset) {
            mOffset = offset;
        }

        public MergeTask(int offset, String articlejsonId, String sourceUrl, String pageName) {
            mOffset = offset;
            mArticlejsonId = articlejsonId;
            mSourceUrl = sourceUrl;
            mPageName = pageName;
        }

        @Override
        protected String doInBackground(String... params) {
            String catJsonId = params[0];
            // Records the category before merging, in a static field shared by all instances.
            sPreviousJsonId = catJsonId;
            createAndSaveArticlePages(catJsonId, mOffset, mArticlejsonId, mSourceUrl, mPageName);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The key matches the one used in createMergeTask because it is the same object's
            // hashCode.
            mAsyncTasksMap.remove(hashCode());
            // When a fetch is pending, the fetch callback reports instead, or re-runs the merge.
            if (!isCancelled() && !isFetchingMoreArticle) {
                mMergeListener.onMergeFinished(1, mWebviewDtos);
            }
        }
    }

    /**
     * Fills mWebviewDtos the same way as MergeTask but reports through the fetch listener with
     * code 2, without checking the fetch flag or cancellation.
     */
    private class FetchTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            createAndSaveArticlePages(params[0], 0, params[3], params[2], params[1]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mFetchListener.onFetch(2, mWebviewDtos);
            super.onPostExecute(result);
        }
    }
}
