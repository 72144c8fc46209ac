/*
 * Builds template pages for the WebView screens by handing each request to a merger object chosen
 * by page kind: categories, article lists, books, a URL list, single articles, custom content,
 * search or favorites. The last merger of each kind is kept in a field, so the record-count
 * getters and setters only give useful values after a matching create call has run. Without one
 * they return -1, or 0 from getCurrentlyavailableRecordCount. Listeners are kept in fields and
 * overwritten by each request. FilesPathsTask looks up page file paths off the calling flow and
 * reports to whichever PageListener is stored when it finishes. clear drops the mergers, while
 * cleanup also drops the singleton.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.garlalix.defaultapp.dto.MergeProperty;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.ArticleHTMLJSONMerger;
import com.garlalix.defaultapp.io.ArticlesHTMLJSONMerger;
import com.garlalix.defaultapp.io.BooksHTMLJSONMerger;
import com.garlalix.defaultapp.io.CatHTMLJSONMerger;
import com.garlalix.defaultapp.io.CustomContentHTMLJSONMerger;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.URLHTMLJSONMerger;
import com.garlalix.defaultapp.io.merger.impl.SearchHtmlJSONMerger;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MergerManager extends BaseManager {

	/**
	 * Process-wide instance; only cleanup resets it to null, after which the next getInstance
	 * builds a new one.
	 */
	private static MergerManager sMergerManager = null;
	private final static String TAG = MergerManager.class.getSimpleName();
	/**
	 * Weak so the manager does not keep the Activity alive; every mActivity.get() here may return
	 * null once it is gone, and that value is what the mergers are constructed with.
	 */
	private WeakReference<Activity> mActivity;
	public CatHTMLJSONMerger mCatHTMLJSONMerger;
	public ArticlesHTMLJSONMerger mArticlesHTMLJSONMerger;
	public ArticleHTMLJSONMerger mArticleHTMLJSONMerger;
	private MergeListener mMergeListener;
	private PageListener mPageListener;
	private MergeAllPagesListener mAllPagesListener;
	/**
	 * Created empty in the constructor and emptied in cleanup; no other code in this class reads
	 * or fills it.
	 */
	public HashMap<String, ArrayList<WebviewDto>> mAllMergedTemplates;
	/**
	 * Query parameter whose presence in an article's source URL selects
	 * CustomContentHTMLJSONMerger.
	 */
	private static final String CUSTOM_CONTENT_ID = "customContentId";
	private SearchHtmlJSONMerger mSearchHtmlJSONMerger;
	public FavoriteHtmlJsonManager mFavoriteHtmlJsonManager;
	public final static String ARTICLES_COUNT = "articlesCount";
	public final static String CURRENT_INDEX = "currentIndex";

	private MergerManager(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
		mAllMergedTemplates = new HashMap<String, ArrayList<WebviewDto>>();
	}

	/**
	 * The activity is used only when no instance exists; later calls return the existing instance
	 * still bound to the first activity, whatever is passed.
	 */
	public static MergerManager getInstance(Activity activity) {
		if (sMergerManager == null) {
			sMergerManager = new MergerManager(activity);
		}
		return sMergerManager;
	}

	public void createCatPages(String tmplatePageName, MergeListener listener,
			String jsonId, String sourceUrl) {
		mMergeListener = listener;
		// A fresh merger per call, always starting at offset 0.
		mCatHTMLJSONMerger = new CatHTMLJSONMerger(mActivity.get());
		mCatHTMLJSONMerger.createCatPages(tmplatePageName, 0, mMergeListener,
				jsonId, sourceUrl);
	}
	
	public void createSectionPages(String tmplatePageName, MergeListener listener,
			String jsonId) {
	
	}

	public void createArticlesUrlPage(String catJsonId, String articleJsonId,
			MergeListener listener, int offset, int curruntSize,
			String pageName, String url) {
		// Stored in the same slot as the plain articles merger, so "articles" count queries read
		// from this URL merger afterwards; mMergeListener is not updated here.
		mArticlesHTMLJSONMerger = new URLHTMLJSONMerger(mActivity.get());
		mArticlesHTMLJSONMerger.createArticlesPages(catJsonId, articleJsonId,
				listener, offset, curruntSize, pageName, url, false);
	}

	public void createArticlesPages(String catJsonId, String articleJsonId,
			MergeListener listener, int offset, int curruntSize,
			String pageName, String url) {
		// Same as the full overload with deep linking turned off.
		createArticlesPages(catJsonId, articleJsonId, listener, offset,
				curruntSize, pageName, url, false);
	}

	public void createArticlesPages(String catJsonId, String articleJsonId,
			MergeListener listener, int offset, int curruntSize,
			String pageName, String url, boolean isDeeplinkEnabled) {
		mMergeListener = listener;
		mArticlesHTMLJSONMerger = new ArticlesHTMLJSONMerger(mActivity.get());
		mArticlesHTMLJSONMerger.createArticlesPages(catJsonId, articleJsonId,
				mMergeListener, offset, curruntSize, pageName, url,
				isDeeplinkEnabled);
	}

	public void createArticlesPages(String catJsonId, MergeListener listener,
			int offset, int curruntSize, String pageName, String url) {
		mMergeListener = listener;
		mArticlesHTMLJSONMerger = new ArticlesHTMLJSONMerger(mActivity.get());
		// Passes a null article id to the merger.
		mArticlesHTMLJSONMerger.createArticlesPages(catJsonId, null,
				mMergeListener, offset, curruntSize, pageName, url, false);
	}

	public void createBooksPages(String catJsonId, String articleJsonId,
			MergeListener listener, int offset, int curruntSize,
			String pageName, String url) {
		createBooksPages(catJsonId, articleJsonId, listener, offset,
				curruntSize, pageName, url, false);
	}

	public void createBooksPages(String catJsonId, String articleJsonId,
			MergeListener listener, int offset, int curruntSize,
			String pageName, String url, boolean isDeeplinkEnabled) {
		mMergeListener = listener;
		// Books also go into mArticlesHTMLJSONMerger, so the "articles" count methods then report
		// the books merger's numbers.
		mArticlesHTMLJSONMerger = new BooksHTMLJSONMerger(mActivity.get());
		mArticlesHTMLJSONMerger.createArticlesPages(catJsonId, articleJsonId,
				mMergeListener, offset, curruntSize, pageName, url,
				isDeeplinkEnabled);
	}

	public void createArticlePages(String articleJsonId, String catJsonId,
			int offset, MergeListener listener,
			MergeAllPagesListener mergeAllPagesListener, String mSourceUrl,
			String pageName, boolean isFavoritesFragment,
			MergeProperty mergeProperty, boolean isDeeplinkEnabled) {

		mMergeListener = listener;
		mAllPagesListener = mergeAllPagesListener;
		// A source URL carrying customContentId always gets a new custom merger. Otherwise an
		// existing plain ArticleHTMLJSONMerger is reused, keeping its state across calls, and a
		// new one is built only if none exists or the last one was custom. Example: a custom call
		// followed by a plain one builds two mergers, while two plain calls share one.
		if (isCustomContentAvailable(mSourceUrl)) {
			mArticleHTMLJSONMerger = new CustomContentHTMLJSONMerger(
					mActivity.get());
		} else if (mArticleHTMLJSONMerger == null
				|| mArticleHTMLJSONMerger instanceof CustomContentHTMLJSONMerger) {
			mArticleHTMLJSONMerger = new ArticleHTMLJSONMerger(mActivity.get());
		}
		mArticleHTMLJSONMerger.createArticlePages(articleJsonId, catJsonId,
				offset, mMergeListener, mAllPagesListener, mSourceUrl,
				pageName, isFavoritesFragment, mergeProperty, isDeeplinkEnabled);
	}

	public void createArticlePages(String articleJsonId, String catJsonId,
			int offset, MergeListener listener,
			MergeAllPagesListener mergeAllPagesListener, String mSourceUrl,
			String pageName, boolean isFavoritesFragment,
			MergeProperty mergeProperty) {
		createArticlePages(articleJsonId, catJsonId, offset, listener,
				mergeAllPagesListener, mSourceUrl, pageName, isFavoritesFragment,
				mergeProperty, false);
	}

	private boolean isCustomContentAvailable(String sourceUrl) {
		try {
			URL url = new URL(sourceUrl);
			if (url.getQuery() != null
					&& Utility.parseUrl(url.getQuery()).get(CUSTOM_CONTENT_ID) != null) {
				return true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void createSearchPage(MergeListener listener, String url,
			Handler handler) {

		// Obtained through the search merger's own getInstance and kept so clear, cleanup and the
		// getter can reach it.
		mSearchHtmlJSONMerger = SearchHtmlJSONMerger
				.getInstance(mActivity.get());
		mSearchHtmlJSONMerger.prepareSearchPage(listener, url, handler);
	}

	public void createFavoritePage(MergeListener listener,
			boolean isStoreFavCall, Bundle bundle, Handler handler) {

		// Setting this field is what lets refreshFavoritesList work later in the same instance's
		// life.
		mFavoriteHtmlJsonManager = FavoriteHtmlJsonManager
				.getInstance(mActivity.get());
		mFavoriteHtmlJsonManager.constructFavoritesTemplate(listener,
				isStoreFavCall, bundle, handler);
	}

	public int getTotalRecordsCount(String templateType) {
		// Only "articles" and "article" are answered; any other type, or a missing merger, leaves
		// -1.
		int totalRecordsCount = -1;
		if (mArticlesHTMLJSONMerger != null
				&& "articles".equals(templateType)) {
			totalRecordsCount = mArticlesHTMLJSONMerger.getTotalRecordCount();
		} else if (mArticleHTMLJSONMerger != null
				&& "article".equals(templateType)) {
			totalRecordsCount = mArticleHTMLJSONMerger.getTotalRecordCount();
		}
		return totalRecordsCount;

	}

	public int getAvailableRecordsCount(String templateType) {
		// Any type other than "articles" or "article", including "categories", returns -1.
		int availableRecordCount = -1;
		if (mArticlesHTMLJSONMerger != null
				&& "articles".equals(templateType)) {
			availableRecordCount = mArticlesHTMLJSONMerger
					.getAvailableRecordCount();
		} else if (mArticleHTMLJSONMerger != null
				&& "article".equals(templateType)) {
			availableRecordCount = mArticleHTMLJSONMerger
					.getAvailableRecordCount();
		} else if (mCatHTMLJSONMerger != null
				&& "categories".equals(templateType)) {

		}
		return availableRecordCount;

	}

	public void setAvailableRecordsCount(String templateType,
			int availableRecorsCount) {

		// For a type without a matching merger the call has no effect.
		if (mArticlesHTMLJSONMerger != null
				&& "articles".equals(templateType)) {
			mArticlesHTMLJSONMerger
					.setAvailableRecordCount(availableRecorsCount);
		} else if (mArticleHTMLJSONMerger != null
				&& "article".equals(templateType)) {
			mArticleHTMLJSONMerger
					.setAvailableRecordCount(availableRecorsCount);
		} else if (mCatHTMLJSONMerger != null
				&& "categories".equals(templateType)) {

		}

	}

	// Task type 3: category page paths
	public void sendRequestForCategories(String orientation,
			PageListener pageListener, String jsonId, String category) {
		// Overwrites the shared listener, so a task still running from an earlier request delivers
		// its paths to this newer listener.
		mPageListener = pageListener;
		FilesPathsTask pathsTask = new FilesPathsTask(orientation, jsonId, category);
		// The integer becomes params[0] in doInBackground, where 3 selects
		// FileManager.getCategoriesPaths; category travels as the task's page name.
		pathsTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR,
				3);
		// Recorded in the list inherited from BaseManager.
		mAsyncTasks.add(pathsTask);
	}

	// Task type 2: articles list page paths
	public void sendRequestForArticles(String orientation,
			PageListener pageListener, String jsonId) {
		mPageListener = pageListener;
		// Page name is null because only task type 3 uses it.
		FilesPathsTask pathsTask = new FilesPathsTask(orientation, jsonId, null);
		pathsTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR,
				2);
		mAsyncTasks.add(pathsTask);
	}

	// Task type 1: single article page paths
	public void sendRequestForArticle(String orientation,
			PageListener pageListener, String jsonId) {
		mPageListener = pageListener;
		FilesPathsTask pathsTask = new FilesPathsTask(orientation, jsonId, null);
		// Type 1 selects FileManager.getArticlePaths in doInBackground.
		pathsTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR,
				1);
		mAsyncTasks.add(pathsTask);
	}

	@Override
	public void cleanup() {
		// Unlike clear, this also nulls the singleton so a later getInstance binds to a new
		// activity; mArticlesHTMLJSONMerger is left as is.
		mAllMergedTemplates.clear();
		sMergerManager = null;
		if (mFavoriteHtmlJsonManager != null) {
			mFavoriteHtmlJsonManager.onDestroy();
		}
		if (mSearchHtmlJSONMerger != null) {
			mSearchHtmlJSONMerger.clear();
		}
		if (mArticleHTMLJSONMerger != null) {
			mArticleHTMLJSONMerger.clear();
			mArticleHTMLJSONMerger = null;
		}
		if (mCatHTMLJSONMerger != null) {
			mCatHTMLJSONMerger.clear();
		}

	}

	public void createArticlesSectionPages(String catJsonId,
			FetchListener listener, int offset, int curruntSize,
			String pageName, String url, String mArticleJsonID) {

		// Section variants report through FetchListener rather than MergeListener and replace the
		// stored merger of their kind.
		mArticlesHTMLJSONMerger = new ArticlesHTMLJSONMerger(mActivity.get());
		mArticlesHTMLJSONMerger.createArticlesSectionPage(catJsonId, listener,
				offset, curruntSize, pageName, url, mArticleJsonID);

	}

	public void createArticleSectionPages(String catJsonId,
			FetchListener listener, int offset, int curruntSize,
			String pageName, String sourceUrl, String articleJsonID) {
		
		// Always a new plain article merger, unlike createArticlePages, which may reuse one.
		mArticleHTMLJSONMerger = new ArticleHTMLJSONMerger(mActivity.get());
		mArticleHTMLJSONMerger.createArticleSectionPage(catJsonId, listener,
				offset, curruntSize, pageName, sourceUrl, articleJsonID);
	}

	public void createCategoriesSectionPages(String catJsonId,
			FetchListener listener, int offset, int curruntSize,
			String pageName, String url) {

		mCatHTMLJSONMerger = new CatHTMLJSONMerger(mActivity.get());
		mCatHTMLJSONMerger.createCateorySectionPage(catJsonId, listener,
				offset, curruntSize, pageName, url);

	}

	/**
	 * Callback for the create*Pages methods; the total count comes with the merged templates.
	 */
	public interface MergeListener {

		public void onMergeFinished(int totalRecordCount,
				List<WebviewDto> templates);

		public void onMergeFaild(String message);
	}

	/**
	 * Passed with single-article requests alongside MergeListener.
	 */
	public interface MergeAllPagesListener {

		public void onMergingcomplete(int recordIndex,
				List<WebviewDto> allArticlePageDtos);
	}

	public interface FavoriteMergeListener {
		public void onMergeFinished(String message);

		public void onMergeFaild(String message);
	}

	/**
	 * Receives null pages when the activity is gone or the task type is not 1, 2 or 3.
	 */
	public interface PageListener {
		public void onErrorReceived(String error);

		public void onPagesReceived(CopyOnWriteArrayList<String> pages);
	}

	/**
	 * Two onFetch overloads: one with a message, one with templates.
	 */
	public interface FetchListener {
		public void onFetch(int recordCount, String message);

		public void onFetch(int recordCount, List<WebviewDto> templates);
	}

	public void clear() {

		Log.d(TAG, "clear in MergeManger");
		
		// The article merger is always dropped when present.
		if (mArticleHTMLJSONMerger != null) {
			mArticleHTMLJSONMerger.clear();
			mArticleHTMLJSONMerger = null;
		}
		// The articles and category mergers are dropped only when their mWebviewDtos list is
		// non-null; otherwise the reference stays and keeps answering count queries.
		if (mArticlesHTMLJSONMerger != null
				&& mArticlesHTMLJSONMerger.mWebviewDtos != null) {
			mArticlesHTMLJSONMerger.mWebviewDtos.clear();
			mArticlesHTMLJSONMerger = null;
		}

		if (mCatHTMLJSONMerger != null
				&& mCatHTMLJSONMerger.mWebviewDtos != null) {
			mCatHTMLJSONMerger.mWebviewDtos.clear();
			mCatHTMLJSONMerger = null;
		}

		// Unlike cleanup, the singleton itself survives this call.
		if (mSearchHtmlJSONMerger != null) {
			mSearchHtmlJSONMerger.clear();
			mSearchHtmlJSONMerger = null;
		}

	}

	public int getCurrentlyavailableRecordCount() {
		int totalAvailableRecordCount = 0;
		// Prefers the articles merger when both exist. For the article merger it reads
		// getAvailableRecordCount, since that class is used here only through that method.
		// Example: with only an article merger reporting 12, the result is 12, and with neither
		// merger it is 0.
		if (mArticlesHTMLJSONMerger != null) {
			totalAvailableRecordCount = mArticlesHTMLJSONMerger
					.getCurrentlyAvailableRecordCount();
		} else if (mArticleHTMLJSONMerger != null) {
			totalAvailableRecordCount = mArticleHTMLJSONMerger
					.getAvailableRecordCount();

		}

		return totalAvailableRecordCount;
	}

	public void setCurrentlyAvailableRecordsCount(int currentAvailbleRecordCount) {

		// Writes to the same merger that getCurrentlyavailableRecordCount reads, with the same
		// preference order.
		if (mArticlesHTMLJSONMerger != null) {
			mArticlesHTMLJSONMerger
					.setCurrentlyAvailableRecordCount(currentAvailbleRecordCount);
		} else if (mArticleHTMLJSONMerger != null) {
			mArticleHTMLJSONMerger
					.setAvailableRecordCount(currentAvailbleRecordCount);

		}

	}

	/**
	 * Inner, non-static class so it can read mActivity and mPageListener from the enclosing
	 * manager.
	 */
	class FilesPathsTask extends
			AsyncTask<Integer, Void, CopyOnWriteArrayList<String>> {

		private String mJsonId;
		private String mOrientation;
		private String mPageName;

		FilesPathsTask(String orientation, String jsonId, String pageName) {
			super();
			mOrientation = orientation;
			mJsonId = jsonId;
			mPageName = pageName;
		}

		@Override
		protected CopyOnWriteArrayList<String> doInBackground(Integer... params) {

			CopyOnWriteArrayList<String> paths = null;
			// Checked before the switch so a collected activity yields null instead of a call with
			// a null context.
			if (mActivity != null && mActivity.get() != null) {

				// The task type given by the sendRequestFor* methods: 1 single article, 2 article
				// list, 3 categories; any other value leaves paths null.
				switch (params[0]) {
				case 1:
					paths = FileManager.getArticlePaths(mActivity.get(),
							mOrientation, mJsonId);
					break;
				case 2:
					paths = FileManager.getArticlesPaths(mActivity.get(),
							mOrientation, mJsonId);
					break;
				case 3:
					paths = FileManager.getCategoriesPaths(mActivity.get(),
							mOrientation, mJsonId, mPageName);
					break;

				default:
					break;
				}
			}
			return paths;
		}

		@Override
		protected void onPostExecute(CopyOnWriteArrayList<String> pages) {
			super.onPostExecute(pages);

			// Reads mPageListener when the task completes, not when it was requested.
			mPageListener.onPagesReceived(pages);

		}
	}

	public void refreshFavoritesList(FetchListener fetchListener) {
		// Needs createFavoritePage to have run earlier on this instance so the field is set.
		mFavoriteHtmlJsonManager.refreshFavorites(fetchListener);

	}

	public SearchHtmlJSONMerger getSearchHtmlJSONMerger() {
		return mSearchHtmlJSONMerger;
	}

	/**
	 * Replaces the search merger that clear and cleanup later act on.
	 */
	public void setSearchHtmlJSONMerger(
			SearchHtmlJSONMerger searchHtmlJSONMerger) {
		this.mSearchHtmlJSONMerger = searchHtmlJSONMerger;
	}

}
