/*
 * Builds web-view page data for a book's articles by running book JSON through the inherited merge
 * flow. createArticlesPages sets mIsDeeplinkEnabled and then either merges at once or first
 * downloads the book, whose callback stores it as a one-element array before merging. getJsonArray
 * reads the book data stored in BookJsonManager, so the flag must be set before it runs.
 * mergeAndSaveTemplates takes a slice of the array, merges it into the template and appends a
 * WebviewDto carrying analytics parameters.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.text.TextUtils;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.workspace.WorkspaceLoginActivity;

import java.util.ArrayList;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class BooksHTMLJSONMerger extends ArticlesHTMLJSONMerger {
	public BooksHTMLJSONMerger(Activity activity) {
		super(activity);
	}

	@Override
	public void createArticlesPages(final String catJsonId,
			final String articleJsonId, MergerManager.MergeListener mergeListener,
			final int offset2, final int currentPosition, String templatePageName,
			String sourceUrl, boolean isDeeplinkEnabled) {
		

		// The progress dialog is skipped when either workspace flag is set.
		if (!WorkspaceLoginActivity.mFromWSLogin && !GarlalixCruzActivity.mFromWorkspace) {
			Utility.displayProgressDailog(mActivity.get());
		}
		final String articleJsonIdNew = Utility
				.getEncodedValue(articleJsonId);
		mMergeListener = mergeListener;
		mIsDeeplinkEnabled = isDeeplinkEnabled;
		// With deeplinking on, the merge is deferred until the download callback has stored the
		// book data.
		if (!mIsDeeplinkEnabled) {
			callMergeTask(catJsonId, articleJsonIdNew, offset2, currentPosition, templatePageName, sourceUrl);
		} else {
			downloadBook(catJsonId, articleJsonIdNew, offset2, currentPosition, templatePageName, sourceUrl);
		}
	}

	@Override
	protected JSONArray getJsonArray(String catJsonId, String articleJsonId, String sourceUrl, boolean forFullRefresh) throws JSONException {
		JSONArray jsonArray = null;
		// Without deeplinking, the book is loaded by id and also stored as the current articles
		// data. With deeplinking, the array stored by the download callback is reused instead of
		// being loaded again.
		if (!mIsDeeplinkEnabled) {
			jsonArray = BookJsonManager.getInstance(mActivity.get()).getBook(
					articleJsonId);
			BookJsonManager.getInstance(mActivity.get()).setBookArticlesData(
					jsonArray);
		} else {
			jsonArray = BookJsonManager.getInstance(mActivity.get())
					.getBookArticlesData();
		}
		return jsonArray;
	}

	@Override
	public void mergeAndSaveTemplates(String sourceURL,
			Template mTemplate, JSONArray jsonArray, String itemCountMsg,
			int podmValue, int availableRecordCount,
			ArrayList<String> mFilePaths, String queryParamJson) {
		try {
			setAvailableRecordCount(availableRecordCount);
			JSONArray finalArray = new JSONArray();
			// Copies a window that starts at index podmValue and holds at most
			// availableRecordCount items, stopping early at the array's end. For example,
			// podmValue 2, count 3 and length 4 copy indices 2 and 3 only.
			for (int k = podmValue, i = 0; k < jsonArray.length()
					&& i < availableRecordCount; i++, k++) {
				finalArray.put(jsonArray.get(k));
			}
			
			// The regex matches "<br" followed by exactly two characters and then ">". For
			// example, "<br />" becomes "<br>".
			String mJsonData = finalArray.toString().replaceAll(
					"<br..>", "<br>");
			String mergedData = mTemplateManager.getMergedData(mTemplate,
					mJsonData);
			mergedData = mTemplateManager.setOIPParams(queryParamJson,
					mergedData);

			WebviewDto dto = new WebviewDto();
			addAnalyticsParamsForArticlesPage(dto, finalArray, sourceURL, mTemplate.name);

			dto.mergedTemplateData = mergedData;
			dto.jsonData = mJsonData;
			// jsonArray keeps the whole array, while jsonData holds only the copied window.
			dto.jsonArray = jsonArray;
			dto.templateName = mTemplate.name;
			dto.templateType = 9;
			dto.url = sourceURL;
			mWebviewDtos.add(dto);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void downloadBook(final String catJsonId,
			final String articleJsonId, final int offset2,
			final int currentPosition, final String templatePageName, final String bookUrl) {
		HttpTask.HttpCallback callback = getBookDownloadCallback(catJsonId,
				articleJsonId, offset2, currentPosition, templatePageName, bookUrl);
		BookJsonManager.getInstance(mActivity.get()).downloadBook(bookUrl,
				callback);
	}

	private HttpTask.HttpCallback getBookDownloadCallback(final String catJsonId,
			final String articleJsonId, final int offset2,
			final int currentPosition, final String templatePageName, final String sourceUrl) {
		HttpTask.HttpCallback callback = new HttpTask.HttpCallback() {
			@Override
			public void callback(int id, HttpTask.HttpResponse response) {
				// A null response leaves callMergeTask uncalled, so no page is merged.
				if (response != null) {
					try {
						JSONObject jsonObject = new JSONObject(
								response.response);
						JSONArray jsonArray = new JSONArray();
						jsonArray.put(jsonObject);
						BookJsonManager.getInstance(mActivity.get())
								.setBookArticlesData(jsonArray);
						callMergeTask(catJsonId, articleJsonId, offset2, currentPosition, templatePageName, sourceUrl);
					} catch (JSONException e) {
						e.printStackTrace();
						BookJsonManager.getInstance(mActivity.get()).setBookArticlesData(new JSONArray());
						callMergeTask(catJsonId, articleJsonId, offset2, currentPosition, templatePageName, sourceUrl);
					}
				}
			}
		};
		return callback;
	}
	
	@Override
	public void addAnalyticsParamsForArticlesPage(final WebviewDto dto, final JSONArray articlesJsonArray, final String sourceURL, final String templateName) {
		if (articlesJsonArray != null) {
			try {
				// Analytics read only the first element. An empty array makes getJSONObject(0)
				// throw, and the catch then skips every parameter below it.
				JSONObject jsonObj = articlesJsonArray.getJSONObject(0);
				
				if (jsonObj.has("book_name")) {
					dto.analyticsInfo.setParam("GarlalixEventBookName", jsonObj.getString("book_name"));
				}
				if (jsonObj.has("bookid")) {
					dto.analyticsInfo.setParam("GarlalixEventBookID", jsonObj.getString("bookid"));
				}
				if (jsonObj.has("bitlyId")) {
					dto.analyticsInfo.setParam("GarlalixEventBitlyID", jsonObj.getString("bitlyId"));
				}
				
				// Item ids come from the stored book articles, not from the array passed in.
				String articleIDs = getBookArticleIds(sourceURL, BookJsonManager.getInstance(mActivity.get()).getBookArticles());
				// A null id list is sent as an empty string.
				dto.analyticsInfo.setParam("GarlalixEventItemIds", (articleIDs == null)? "" : articleIDs);
				
				if (!TextUtils.isEmpty(templateName)) {
					dto.analyticsInfo.setParam("GarlalixEventTemplateName", templateName);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The event type is set even when the array is null or parsing failed.
		dto.analyticsInfo.setType("GarlalixBookView");
	}
}
