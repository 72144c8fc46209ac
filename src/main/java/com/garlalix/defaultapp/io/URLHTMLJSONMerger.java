/*
 * Builds a single webview entry that points straight at the source URL instead of filling a
 * template, tags it with analytics parameters, then passes the accumulated entry list to the merge
 * listener.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;

import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.MergerManager;

import org.json.douglascrockford.JSONArray;

public class URLHTMLJSONMerger extends ArticlesHTMLJSONMerger {

	public URLHTMLJSONMerger(Activity context) {
		super(context);
	}

	/**
	 * The template path, data, index range, menu ID and communique flag are all ignored here.
	 */
	@Override
	public void createArticlesPages(final String templatePath,final String data,final MergerManager.MergeListener mergeListener,final int startIndex,final int endIndex,final String menuID,
			final String sourceUrl,final boolean isCommunique) {
		
		WebviewDto dto = new WebviewDto();
		String jsonData = "[]";
		dto.mergedTemplateData = sourceUrl;
		dto.jsonData = jsonData;
		dto.jsonArray = new JSONArray();
		dto.url = sourceUrl;
		dto.templateType = 10;
		// The list is inherited, so the listener also receives any entries added before this call.
		mWebviewDtos.add(dto);
		addAnalyticsParamsForArticlesPage(dto,sourceUrl);

		mergeListener.onMergeFinished(2, mWebviewDtos);
	}

	public void addAnalyticsParamsForArticlesPage(WebviewDto dto,String sourceURL) {
		dto.analyticsInfo.setParam("GarlalixEventURL",sourceURL);
		dto.analyticsInfo.setParam("GarlalixEventDisplayType", "Articles");
		dto.analyticsInfo.setType("GarlalixURLDisplay");
	}
}
