/*
 * Holds the event names, parameter keys and archive outcome values for document download and
 * archive analytics. reportEvent forwards an event with its parameter map to the analytics
 * instance from AnalyticsFactory, making the same call for category, article and file documents.
 */
package com.garlalix.defaultapp.DocumentDownload;

import com.garlalix.analytics.AnalyticsFactory;

import java.util.Hashtable;

public class DocumentAnalytics  {

	//Events
	public static final String GARLALIX_EVENT_CATEGORY_DOWNLOAD = "GarlalixEventCategoryDownload";
	public static final String GARLALIX_EVENT_CATEGORY_DOWNLOAD_BEGIN = "GarlalixEventCategoryDownloadBegin";

	public static final String GARLALIX_EVENT_ARTICLE_DOWNLOAD = "GarlalixEventArticleDownload";
	public static final String GARLALIX_EVENT_ARTICLE_DOWNLOAD_BEGIN = "GarlalixEventArticleDownloadBegin";
	public static final String GARLALIX_EVENT_FILE_DOWNLOAD = "GarlalixEventFileDownload";
	public static final String GARLALIX_EVENT_FILE_DOWNLOAD_BEGIN = "GarlalixEventFileDownloadBegin";

	/**
	 * Archive events, one per document type, mirroring the download events above.
	 */
	public static final String GARLALIX_EVENT_ARTICLE_ARCHIVE = "GarlalixEventArticleArchive";
	public static final String GARLALIX_EVENT_CATEGORY_ARCHIVE = "GarlalixEventCategoryArchive";
	public static final String GARLALIX_EVENT_FILE_ARCHIVE = "GarlalixEventFileArchive";


	//Parameters
	public static final String GARLALIX_PARAM_CATEGORY_TITILE = "GWCategoryTitle";
	public static final String GARLALIX_PARAM_CATEGORY_ID = "GWCategoryId";
	public static final String GARLALIX_PARAM_ARTICLE_ID = "GWArticleId";
	public static final String GARLALIX_PARAM_ARTICLE_TITILE = "GWArticleTitile";
	public static final String GARLALIX_PARAM_DOWNLOAD_STATUS = "GWDownloadStatus";
	public static final String GARLALIX_PARAM_FILE_URL = "GWFileUrl";
	public static final String GARLALIX_PARAM_TIME_TAKEN = "GWTimeTaken";

	//Params values
	public static final String ANALYTICS_ARCHIVE_SUCCESS = "Archived";
	public static final String ANALYTICS_ARCHIVE_FAILED = "ArchiveFailed";

	/**
	 * The map is passed on unchanged; since Hashtable rejects null keys and values, callers cannot
	 * put null parameter entries into it.
	 */
	public void reportEvent(DocumentManager.DocumentType docType, String event , Hashtable<String, Object> parameterMap ){

		// A null docType throws NullPointerException here, before anything is reported.
		switch (docType) {
		case CATEGORY:
			AnalyticsFactory.getAnalyticsInstance().reportDocumentDownloadEvent(event, parameterMap);
			break;
		case ARTICLE:
			AnalyticsFactory.getAnalyticsInstance().reportDocumentDownloadEvent(event, parameterMap);
			break;
		case FILE:
			AnalyticsFactory.getAnalyticsInstance().reportDocumentDownloadEvent(event, parameterMap);
			break;

		// Any other enum value ends up here and reports nothing.
		default:
			break;
		}

	}

}
