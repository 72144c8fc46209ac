/*
 * Declares the analytics contract the app reports through, together with the string names used for
 * its events, parameters and a few values. Callers reach an implementation through
 * AnalyticsFactory.getAnalyticsInstance, which may return null. AdmobListener calls reportAdClick
 * when an ad closes and reportAdView when one loads. Interface fields are implicitly public,
 * static and final, so every implementation and caller shares the same spellings.
 */
package com.garlalix.analytics;

import com.garlalix.analytics.dto.AnalyticsInfo;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public interface AnalyticsConnector {

    /**
     * These two are a pair: an event name and the key for its launch-type detail.
     */
    public static final String GARLALIX_APP_LAUNCH_EVENT      = "GarlalixLaunchEvent";
    public static final String GARLALIX_APP_LAUNCH_TYPE       = "GarlalixLaunchType";
    public static final String GARLALIX_APP_CRASH_EVENT       = "GarlalixAppCrashEvent";
    public static final String GARLALIX_MANUAL_QUIT_EVENT     = "GarlalixManualQuitEvent";
    public static final String GARLALIX_VIDEO_DISPLAY         = "GarlalixVideoDisplay";
    public static final String GARLALIX_SHARE_EVENT_OBJECT_TYPE = "GarlalixShareEventObjectType";
    public static final String GARLALIX_VERSION_STRING        = "GarlalixVersionString";
    public static final String GARLALIX_VERSION_CODE          = "GarlalixVersionNumber";
    /**
     * Unlike the names around it, this holds a literal value, "android", and not a
     * Garlalix-prefixed name.
     */
    public static final String GARLALIX_DEVICE_TYPE           = "android";
    public static final String GARLALIX_ARTICLES_DISPLAY      = "GarlalixArticlesDisplay";
    public static final String GARLALIX_REVIEW                = "GarlalixReview";
    public static final String GARLALIX_REVIEW_RATING         = "GarlalixReviewRating";
    public static final String GARLALIX_REVIEW_COMMENT        = "GarlalixReviewComment";
    public static final String GARLALIX_ARTICLE_SHARE         = "GarlalixArticleShare";
    public static final String GARLALIX_DOCUMENT_VIEWER_DISPLAY  = "GarlalixDocumentViewerDisplay";
    public static final String GARLALIX_IN_APP_BROWSER_DISPLAY   = "GarlalixInAppBrowserDisplay";
    public static final String GARLALIX_ARTICLE_DISPLAY       = "GarlalixArticleDisplay";
    public static final String GARLALIX_PHOTO_DISPLAY         = "GarlalixPhotoDisplay";
    public static final String GARLALIX_SEARCH_DISPLAY        = "GarlalixSearchDisplay";
    public static final String GARLALIX_HOME_DISPLAY          = "GarlalixHomeDisplay";
    public static final String GARLALIX_AD_ID                 = "GarlalixAdId";
    public static final String GARLALIX_AD_IMAGE              = "GarlalixAdImage";
    public static final String GARLALIX_AD_ACTION_LINK        = "GarlalixAdActionLink";
    public static final String GARLALIX_AD_TYPE               = "GarlalixAdType";
    public static final String GARLALIX_AD_CLICK              = "GarlalixAdClick";
    public static final String GARLALIX_AD_VIEW               = "GarlalixAdView";
    public static final String GARLALIX_URL_DISPLAY           = "GarlalixURLDisplay";
    public static final String GARLALIX_DEEPLINK_DISPLAY      = "GarlalixDeepLinkDisplay";
    public static final String GARLALIX_PRESENTATION_VIEW     = "GarlalixPresentationView";
    public static final String GARLALIX_BOOK_VIEW             = "GarlalixBookView";
    public static final String GARLALIX_PRESENTATION_CREATE   = "GarlalixPresentationCreate";
    public static final String GARLALIX_PRESENTATION_DELETE   = "GarlalixPresentationDelete";
    public static final String GARLALIX_PRESENTATION_EDIT     = "GarlalixPresentationEdit";
    public static final String GARLALIX_BOOK_ADD              = "GarlalixBookAdd";
    public static final String GARLALIX_BOOK_UPDATE           = "GarlalixBookUpdate";
    public static final String GARLALIX_BOOK_DELETE           = "GarlalixBookDelete";
    public static final String GARLALIX_BOOK_RENAME           = "GarlalixBookRename";
    public static final String GARLALIX_USER_PROFILE          = "GarlalixUserProfile";
    /**
     * These two hold short operation values, "Add" and "Update", and not prefixed names.
     */
    public static final String GARLALIX_ACTION_ADD            = "Add";
    public static final String GARLALIX_ACTION_UPDATE         = "Update";
    public static final String GARLALIX_INSTALL               = "GarlalixInstall";
    /**
     * Lower-case "stacktrace", with no Garlalix prefix, unlike most keys here.
     */
    public static final String GARLALIX_EXCEPTION_STACKTRACE  = "stacktrace";
    public static final String GARLALIX_PACKAGE_NAME          = "GarlalixPackageName";
    public static final String GARLALIX_DEVICE_LOCALE         = "GarlalixDeviceLocale";
    public static final String GARLALIX_FAVORITES_DISPLAY     = "GarlalixFavoritesDisplay";
    public static final String GARLALIX_FAVORITE_OPERATION    = "GarlalixFavoriteOperation";
    public static final String GARLALIX_FAVORITE_UPDATE       = "GarlalixFavoriteUpdate";
    /**
     * The value "FailedRequests" has no Garlalix prefix; searches by value must use it as written.
     */
    public static final String LOG_LIST                    = "FailedRequests";
    public static final String GARLALIX_EVENT_DEVICE_TYPE     = "GarlalixEventDeviceType";
    /**
     * These two hold short launch-type values, "BToFLaunch" and "QuitToLaunch", and not prefixed
     * names.
     */
    public static final String GARLALIX_APP_BACKGROUND_TO_FORGROUND_LAUNCH = "BToFLaunch";
    public static final String GARLALIX_APP_QUIT_TO_LAUNCH    = "QuitToLaunch";
    /**
     * The string value "GarlalixEventIDFA" differs from the constant's name, so searches by value
     * must use the value.
     */
    public static final String GARLALIX_EVENT_GAID            = "GarlalixEventIDFA";
    public static final String GARLALIX_EVENT_START_TIME       = "GarlalixEventStartTime";
    public static final String GARLALIX_EVENT_PRESENTATION_ID = "GarlalixEventPresentationId";
    public static final String GARLALIX_EVENT_ARTICLE_ID      = "GarlalixEventArticleId";
    public static final String GARLALIX_EVENT_ARTICLE_TITLE   = "GarlalixEventArticleTitle";
    public static final String GARLALIX_EVENT_CATEGORY_ID     = "GarlalixEventCategoryId";
    public static final String GARLALIX_EVENT_CATEGORY_TITLE  = "GarlalixEventCategoryTitle";
    public static final String GARLALIX_EVENT_CATEGORY_DOWNLOAD_BEGIN = "GarlalixEventCategoryDownloadBegin";
    public static final String GARLALIX_EVENT_CATEGORY_DOWNLOAD= "GarlalixEventCategoryDownload";
    public static final String GARLALIX_EVENT_CATEGORY_ARCHIVE= "GarlalixEventCategoryArchive";
    public static final String GARLALIX_EVENT_ARTICLE_DOWNLOAD_BEGIN = "GarlalixEventArticleDownloadBegin";
    public static final String GARLALIX_EVENT_ARTICLE_DOWNLOAD= "GarlalixEventArticleDownload";
    public static final String GARLALIX_EVENT_ARTICLE_ARCHIVE= "GarlalixEventArticleArchive";
    public static final String GARLALIX_EVENT_FILE_DOWNLOAD_BEGIN = "GarlalixEventFileDownloadBegin";
    public static final String GARLALIX_EVENT_FILE_DOWNLOAD= "GarlalixEventFileDownload";
    public static final String GARLALIX_EVENT_FILE_ARCHIVE= "GarlalixEventFileArchive";
    public static final String GARLALIX_EVENT_BITLY_ID        = "GarlalixEventBitlyID";
    public static final String GARLALIX_EVENT_PRESENTATION_TITLE = "GarlalixEventPresentationTitle";
    public static final String GARLALIX_EVENT_BOOK_ID         = "GarlalixEventBookID";
    public static final String GARLALIX_EVENT_BOOK_NAME       = "GarlalixEventBookName";
    public static final String GARLALIX_EVENT_OLD_BOOK_NAME   = "GarlalixEventOldBookName";
    public static final String GARLALIX_EVENT_BOOK_ITEM_IDS  = "GarlalixEventItemIds";
    public static final String GARLALIX_EVENT_DOCUMENT_VIEWER_URL = "GarlalixEventDocumentViewerURL";
    public static final String GARLALIX_EVENT_IN_APP_BROWSER_URL = "GarlalixEventInAppBrowserURL" ;
    public static final String GARLALIX_EVENT_DOWNLOAD_FAILED_URLS = "GarlalixEventDownloadFailedURLs";
    public static final String GARLALIX_EVENT_MESSAGE = "GarlalixEventMessage";
    public static final String GARLALIX_EVENT_USER_ID = "GarlalixEventUserId";
    public static final String GARLALIX_EVENT_PUSH_NOTIFICATION = "GarlalixEventPushNotification";
    public static final String GARLALIX_EVENT_TEMPLATE_NAME = "GarlalixEventTemplateName";
    public static final String GARLALIX_EVENT_PHOTO_URL = "GarlalixEventPhotoURL";
    public static final String GARLALIX_EVENT_PHOTO_TITLE = "GarlalixEventPhotoTitle";
    public static final String GARLALIX_EVENT_VIDEO_URL   = "GarlalixEventVideoURL";
    public static final String GARLALIX_EVENT_OPERATION   = "GarlalixEventOperation";
    public static final String GARLALIX_EVENT_ORIENTATION   = "GarlalixEventOrientation";
    public static final String GARLALIX_EVENT_TIME_SPENT  = "GarlalixEventTimeSpent";
    public static final String GARLALIX_EVENT_COMMENT_ID  ="GarlalixEventCommentId";
    public static final String GARLALIX_EVENT_RATING      = "GarlalixEventRating";
    public static final String GARLALIX_EVENT_SHARE_CHANNEL   = "GarlalixEventShareChannel";
    public static final String GARLALIX_EVENT_NET_ID  ="GarlalixEventNetId";
    public static final String GARLALIX_EVENT_UNIQUE_ID   = "GarlalixEventUniqueId";
    public static final String GARLALIX_EVENT_PARENT_ID  ="GarlalixEventParentID";
    public static final String GARLALIX_EVENT_ENTITY_ID  ="GarlalixEventEntityID";
    public static final String GARLALIX_EVENT_ENTITY_TYPE  ="GarlalixEventEntityType";
    public static final String GARLALIX_LOCATION_COUNTRY      = "GarlalixLocationCountry";
    public static final String GARLALIX_LOCATION_LATITUDE     = "GarlalixLocationLatitude";
    public static final String GARLALIX_LOCATION_LONGITUDE    = "GarlalixLocationLongitude";
    /**
     * A key/value pair: the key "GarlalixEventLaunchSource" goes with the value "Notification".
     */
    public static final String GARLALIX_PUSH_REPORT_TITLE          = "GarlalixEventLaunchSource";
    public static final String GARLALIX_PUSH_REPORT_VALUE          = "Notification";
    /**
     * The value "LoggedInUserEmail" has no Garlalix prefix.
     */
    public static final String GARLALIX_LOGGED_IN_USER_EMAIL  = "LoggedInUserEmail";
    public static final String GARLALIX_SESSION_STATISTICS    = "GarlalixSessionStatistics";
    public static final String GARLALIX_CATEGORY_DISPLAY      = "GarlalixCategoryDisplay";
    public static final String GARLALIX_SEARCH_TERM           = "GarlalixSearchTerm";
    public static final String GARLALIX_PARAM_EVENT_DISPLAY_TYPE = "GarlalixEventDisplayType";
    public static final String GARLALIX_PARAM_EVENT_URL       = "GarlalixEventURL";
    public static final String GARLALIX_PARAM_FILE_URL        = "GarlalixEventFileUrl";
    public static final String GARLALIX_PARAM_DOWNLOAD_STATUS = "GarlalixEventDownloadStatus";
    public static final String GARLALIX_EVENT_OS_VERSION      = "GarlalixEventOSVersion";
    public static final String GARLALIX_EVENT_SHARE_GUID      = "GarlalixShareGUID";
    public static final String GARLALIX_CATEGORY_MENU_DISPLAY = "GarlalixCategoryMenuDisplay";

    void updatePreviousAnalyticInfo();

    /**
     * Returned as a Hashtable, which throws on null keys or values, so entries added to it must be
     * non-null.
     */
    Hashtable<String, Object> getDefaultInfo();

    /**
     * Activity-level pause and resume are separate calls from the application-level pair below;
     * callers choose which transition they are reporting.
     */
    void onResume();

    void onPause();

    void onApplicationPause();

    void onApplicationResume();

    /**
     * customActionsMap is a two-level string map: each outer key maps to its own map of string
     * attributes.
     */
    void saveAndReportPageDisplayInfo( AnalyticsInfo aInfo, Map<String, Map<String, String>> customActionsMap);

    void reportLaunchEvent(String launchType);

    /**
     * AdmobListener calls this from onAdClosed with the time the ad opened, or the close time if
     * no open was recorded, the unit id, and the type that InterstitialAd passes, "Interstitial".
     */
    void reportAdClick(Date startTime, String unitId, String type);

    /**
     * AdmobListener calls this from onAdLoaded; with InterstitialAd's listener, that happens only
     * when a deferred show goes ahead.
     */
    void reportAdView(String unitId, String type);

    void reportInterstitialAdView(Date startTime, String unitId);

    void reportCustomEvent(Map<String, Map<String, String>> customActionsMap);

    /**
     * The attributes are a Hashtable, so callers must not put null keys or values in it; Hashtable
     * throws on them.
     */
    void reportDocumentViewerEvent(Date startTime, Hashtable<String, Object> aKeyValuePairs);

    void reportCrashEvent(String crashLogFile);

    void reportActiveEvent(AnalyticsInfo eventNewtorkInfo);

    void reportInstallation(String previousVersion);

    /**
     * AnalyticsFactory calls this from destroy and from its own static reportLastPageView, each
     * time only when a connector is set.
     */
    void reportLastPageView();

    void reportLastSessionAnalytics();

    /**
     * Takes a start Date plus an id, a title and a type string; the Date is passed as given and
     * not computed here.
     */
    void reportSectionsView(Date mCarouselStartTime, String mId, String mTitle, String type);

    void reportVideoView(Date startDate, String url);

    void reportSessionStatistics();

    void reportLastViewOnQuitToLaunch(AnalyticsInfo appInfo);

    void reportCustomContentEvent(String eventType, Map<String, String> customData);

    void reportShare(String channel, Map<String,String> shareInfo);

    void reportFeedbackEvent(String appFeedbackPresentation, Map<String, String> attributeMap);

    void reportFavoriteUpdate(String aOperation, String aLabel);

    void resetSession();

    void reportGalleryView(Date mGalleryStartTime, String mEntityId, String mEntityTitle);

    /**
     * Takes a whole batch of string-keyed reports in a single call, one map per entry.
     */
    void reportRequestsLog(List<Map<String, String>> logReports);

    void reportBookEvent(String eventName, Map<String, String> attributeMap);

    /**
     * parametersValue is a Hashtable, so a null key or value throws when it is put in.
     */
    void reportInAppBrowser(Date urlStartTime, Hashtable<String,Object> parametersValue);

    /**
     * aAttributes is a Hashtable, under the same non-null rule as the other Hashtable parameters.
     */
    void reportDocumentDownloadEvent(String aEventTitle, Hashtable<String, Object> aAttributes);

    void reportHomeLaunchEvent();

    /**
     * Takes a raw Map, so the compiler does not check key or value types.
     */
    void reportDeeplinkEvent(Map deeplinkInfo);

}
