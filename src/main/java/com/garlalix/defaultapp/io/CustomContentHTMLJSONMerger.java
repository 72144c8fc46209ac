/*
 * Builds merged HTML pages for one custom content item, chosen by the "customContentId" query
 * parameter of the source URL, on top of the parent class's article merge flow. createArticlePages
 * stores the request in inherited fields, then either replays the cached article-array callback or
 * looks up the item. The item comes from the local store, or from a download when the network is
 * up. A found item is wrapped in a one-element array on the CustomContentManager singleton before
 * createMergeTask runs. mergeAndSaveTemplates later reads element 0 of that array back. A missing
 * item shows a not-found dialog and sets GarlalixCruzActivity.sConsumeEvent to false.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.MergeProperty;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.CustomContent.CustomContentManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class CustomContentHTMLJSONMerger extends ArticleHTMLJSONMerger {
	/**
	 * Key read from the parsed query map of the source URL; its value is the lookup id for the
	 * stored custom content.
	 */
	private static final String CUSTOM_CONTENT_ID = "customContentId";

	public CustomContentHTMLJSONMerger(Activity activity) {
		super(activity);
	}
	
	@Override
	public void createArticlePages(final String articleJsonId, final String catJsonId,
			final int offset, MergerManager.MergeListener mergeListener,
			final MergerManager.MergeAllPagesListener alPagesListener, String sourceUrl, final String templatePageName, boolean fullRefresh,
			MergeProperty mMergeProperty, boolean isDeeplinkEnabled) {
		mMergeListener = mergeListener;
		mAllPagesListener = alPagesListener;
		mCurrentCatJsonId = catJsonId;
		mCurrentOffset = offset;
		mCurrentArticleJsonId = articleJsonId;
		mSourceUrl = sourceUrl;
		mPageName = templatePageName;
		mIsDeeplinkEnabled = isDeeplinkEnabled;
		// The cached callback is replayed only when one exists and there is no merge property or
		// it targets the main webview; every other case looks the content up again.
		if (articleArrayCallback != null && (mMergeProperty == null || mMergeProperty.isMainWebview)) {
			callArticlesArrayCallback();
		} else {
		    prepareCustomContentData(articleJsonId, catJsonId, offset, mSourceUrl, templatePageName);
		}
	}

	private void prepareCustomContentData(final String articleJsonId, final String catJsonId, 
			final int offset, final String sourceUrl, final String templatePageName) {
		// Reads the mSourceUrl field, which holds the sourceUrl just assigned in
		// createArticlePages. The map is final so the download listener can read the same id after
		// the download.
		final Map<String, String> parameters = Utility.parseUrlWithNoDecode(mSourceUrl);
		String customContentId = parameters.get(CUSTOM_CONTENT_ID);
		JSONObject jsonObject = CustomContentManager.getInstance(mActivity.get()).getCustomContentBasedOnBitlyld(customContentId);
		if (jsonObject != null) {
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(jsonObject);
			// Must be stored before createMergeTask, because mergeAndSaveTemplates takes index 0
			// of this array for its script and analytics.
			CustomContentManager.getInstance(mActivity.get()).setCustomContentArticleData(jsonArray);
			createMergeTask(articleJsonId, catJsonId, offset, mSourceUrl, templatePageName);
		} else {
			// With no network, no download is tried, and the user sees the same not-found dialog
			// as on a failed download.
			if (!Utility.isNetworkAvailable(mActivity.get())) {
				Utility.showOkDialog(mActivity.get(), mActivity.get().getString(R.string.content_not_found_msg));
				GarlalixCruzActivity.sConsumeEvent = false;
			} else {
				CustomContentManager.getInstance(mActivity.get()).downloadCustomContentData(new DownloadCustomContentListener() {

					@Override
					public void onDownloadFailed() {
						Utility.showOkDialog(mActivity.get(), mActivity.get().getString(R.string.content_not_found_msg));
						GarlalixCruzActivity.sConsumeEvent = false;
					}

					@Override
					public void onDownloadComplete() {
						// Looks the id up again in the refreshed data; a null here means the
						// download finished but holds no item with this id.
						String customContentId = parameters.get(CUSTOM_CONTENT_ID);
						JSONObject jsonObject = CustomContentManager.getInstance(mActivity.get()).getCustomContentBasedOnBitlyld(customContentId);
						if (jsonObject == null) {
							Utility.showOkDialog(mActivity.get(), mActivity.get().getString(R.string.content_not_found_msg));
							GarlalixCruzActivity.sConsumeEvent = false;
						} else {
							JSONArray jsonArray = new JSONArray();
							jsonArray.put(jsonObject);
							CustomContentManager.getInstance(mActivity.get()).setCustomContentArticleData(jsonArray);
							createMergeTask(articleJsonId, catJsonId, offset, sourceUrl, templatePageName);
						}
					}

				});
			}
		}
	}
	
	@Override
	public void mergeAndSaveTemplates(String sourceURL,
			Template mTemplate, JSONArray jsonArray, String itemCountMsg,
			int podmValue, int availableRecordCount,
			ArrayList<String> mFilePaths, String queryParamJson,
			int articlePosition) {
		try {
			TemplateManager mTemplateManager = TemplateManager.getInstance(mActivity.get());
			// The pattern matches "<br" plus any two characters and ">", so "<br />" becomes
			// "<br>"; "<br/>" has only one character there and stays as it is.
			String mJsonData = jsonArray.toString().replaceAll("<br..>", "<br>");
			String mergedData = mTemplateManager.getMergedData(mTemplate,
					mJsonData);
			// Throws JSONException if the stored array is empty; the catch below then skips the
			// page, so no dto is added.
			JSONObject jsonObj = CustomContentManager.getInstance(mActivity.get()).getCustomContentArticleData().getJSONObject(0);
			// The item is passed as a format argument to the string resource, so the appended
			// script carries its JSON text.
			mergedData += mActivity.get().getString(R.string.fetch_custom_content_data_script, jsonObj);
			mergedData = mTemplateManager.setOIPParams(queryParamJson,
					mergedData);

			WebviewDto dto = new WebviewDto();
			dto.mergedTemplateData = mergedData;
			dto.jsonData = mJsonData;
			dto.jsonArray = jsonArray;
			dto.templateName = mTemplate.name;
			dto.templateType = mTemplate.type;
			dto.url = sourceURL;
			
			addAnalyticsParamsForArticlePage(dto, jsonObj, mTemplate.name);
			mWebviewDtos.add(dto);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void addAnalyticsParamsForArticlePage(final WebviewDto dto, final JSONObject jsonObject, final String templateName) {
		// The broad catch lets a failure in one parameter still fall through to setting the event
		// type below.
		try {
			//Add all query params on url
			Map<String, String> urlQueryParams = Utility.parseUrl(dto.url);
			Set<String> keys = urlQueryParams.keySet();
			Iterator<String> itr = keys.iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				dto.analyticsInfo.setParam(key, urlQueryParams.get(key));
			}
			
			// The article id and template name are set inside this block too, so a null item adds
			// only the URL query parameters.
			if (jsonObject != null) {
				if (jsonObject.has("bitlyId")) {
					dto.analyticsInfo.setParam("GarlalixEventBitlyID", jsonObject.getString("bitlyId"));
				}
				if (jsonObject.has("id")) {
					dto.analyticsInfo.setParam("GarlalixEventPresentationId", jsonObject.getString("id"));
				}
				if (jsonObject.has("name")) {
					dto.analyticsInfo.setParam("GarlalixEventPresentationTitle", jsonObject.getString("name"));
				}
				
				if (mCurrentArticleJsonId != null) {
					dto.analyticsInfo.setParam("GarlalixEventArticleId", mCurrentArticleJsonId);
				}
				
				if (!TextUtils.isEmpty(templateName)) {
					dto.analyticsInfo.setParam("GarlalixEventTemplateName", templateName);
				}
				
				if (jsonObject.has("parent_id")) {
					dto.analyticsInfo.setParam("GarlalixEventCategoryId", jsonObject.getString("parent_id"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// Runs after the try, so the event type is set even when parsing the URL or the item
		// failed.
		dto.analyticsInfo.setType("GarlalixPresentationView");
	}
	
	@Override
	public void incrementalFetch(String articleJsonId, String pageName, Activity activity,
			Handler mHandler, String jsonId, int startIndex, int offset, String callback,
			String sourceUrl, boolean showDialog, String queryParamJson) {
		// mIsDeeplinkEnabled comes from the last createArticlePages call. Deep links fetch one
		// article, other calls fetch incrementally, and both pass false whatever showDialog holds.
		if (mIsDeeplinkEnabled) {
			super.fetchSingleArticle(articleJsonId, pageName, activity, mHandler, jsonId, startIndex, offset, callback, sourceUrl, false,  queryParamJson);
		} else {
			super.incrementalFetchArticles(activity, mHandler, jsonId, articleJsonId, startIndex, offset, pageName, false);
		}
	}
	

	/**
	 * Passed to downloadCustomContentData. Failure shows the not-found dialog, and completion
	 * re-queries the store for the id before merging.
	 */
	public interface DownloadCustomContentListener {
		public void onDownloadFailed();
		public void onDownloadComplete();
	}
	
}
