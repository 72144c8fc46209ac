/*
 * Drives the app's content loading from a timestamp array whose entries name updated tabs. On
 * start it does one of three things: it downloads everything, it restores every part from cache,
 * or it restores the unchanged parts and refreshes the changed ones (ads for tab 2, json data for
 * tab 3, settings and templates for tab 4, single categories for tab 5). The ads, user-settings,
 * template, json, cache and home-page managers report back by posting to the single mHandler. Its
 * switch moves on by reading and clearing shared boolean flags and by comparing progress counters
 * with their maxima. Rendering goes through displayPage() and selectActivity(), which post the
 * home-page details to the activity handler. Pull-down and total refresh reuse the same handler
 * through separate *ForRefresh flags, refresh listeners and the MSG_REFRESH_* codes.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.DocumentDownload.DocumentRequestHandler;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.RefreshParams;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.gcm.InitGCM;
import com.garlalix.defaultapp.io.BookJsonManager;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.manager.CustomContent.CustomContentManager;
import com.garlalix.defaultapp.manager.FeedbackManager.FeedbackManager;
import com.garlalix.defaultapp.manager.RefreshManager.ContentRefresh;
import com.garlalix.defaultapp.manager.RefreshManager.IRefreshListener;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.manager.json.model.ModelFactory;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.localization.Localization;
import com.garlalix.localization.LocalizationFactory;
import com.garlalix.workspace.WorkspaceLoginActivity;
import com.google.android.gcm.GCMRegistrar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class DownloadManager implements Constants.BundleKeys {
	/**
	 * Callback handed to JsonManager and TemplateManager through setDownloadListener; tabType is 3
	 * for json data, 4 for templates and 5 for a single category, and only tab 5 callers make use
	 * of catCount and catId.
	 */
	public interface DownloadListener {
		public void onDownload(int tabType, int catCount, String catId);

		public void onCompleteofTemplateDownload();
	}

	public interface FileDeleteListneter {
		public void onDelete();
	}

	private static final String TAG = DownloadManager.class.getSimpleName();

	public static final String SELECTED_PAGE_NAME = "page_name";
	public static final String SELECTED_JSON_ID = "json_id";
	public static final String SELECTED_ARTICLE_ID = "article_id";
	public static final String TEMPLATE_REPLACEMENT = "{jsonStr}";
	public static final String OIP_PARAM = "oIP.params = {}";
	public static final String ADS_STRING = "{adStr}";

	/**
	 * Codes posted to mHandler while a refresh runs. MSG_REFRESH_JSON follows the reprocessing of
	 * tab 3 content, MSG_REFRESH_TEMPLATE follows the point where template progress equals its
	 * maximum, MSG_REFRESH_CATID_COMPLETE follows the point where category progress reaches its
	 * maximum, and MSG_REFRESH_GARLALIX_ADS starts an ads download.
	 */
	public static final int MSG_REFRESH_JSON = 3001;
	public static final int MSG_REFRESH_CATID = 3002;
	public static final int MSG_REFRESH_TEMPLATE = 3003;
	public static final int MSG_REFRESH_CATID_COMPLETE = 3004;
	public static final int MSG_REFRESH_GARLALIX_ADS = 3005;
	private static final String REFRESH_LOG_TAG = "REFRESH";

	/* Garlalix Ads Manager */
	private GarlalixAdsManager mGarlalixAdsManager;

	/* Home page url specific */
	public String mPageName;
	/**
	 * Home-page details filled from a parsed url bundle by processHomeUrlDownloadMessage() and
	 * populateDetailsFromUrl(), then copied into the messages that the start*Activity methods
	 * send; mJsonId keeps its old value when the bundle has no jsonId.
	 */
	public String mTemplateType;
	public int mJsonId;
	public String mArticleJsonID;
	public String mHomePageUrl;

	private TimeStampChecker mTimeStampChecker;
	private Handler mGenwicruzActivityHandler;
	private HomePageManager mHomePageManager;

	/**
	 * Category ids waiting for a download, filled by refresh() from tab 5 entries. Only the head
	 * is requested at a time, and the tab 5 listeners remove each finished id and start the next
	 * remaining one, so the list shrinks as categories complete. Three or more ids turn the work
	 * into a full json update instead.
	 */
	public ArrayList<String> mUpdatedCategoryIdList = new ArrayList<String>();

	/**
	 * Static, so it outlives a single instance until destroy() zeroes it; startTemplateRefresh()
	 * copies it back into mMaxProgressTemplate after selectActivity() has reset that field to 0.
	 */
	public static int sMaxTemplateCount;
	/**
	 * Maxima grow by adding a file count for each matching timestamp entry. For example, two tab 3
	 * entries with 10 json files on disk give mMaxProgressJsonData = 20, and three tab 5 entries
	 * give mMaxProgressCategoryId = 3.
	 */
	private int mMaxProgressJsonData;
	private int mMaxProgressCategoryId;
	public int mMaxProgressTemplate;

	/**
	 * Static template progress; the tab 4 refresh listener compares it with mMaxProgressTemplate,
	 * and selectActivity() and destroy() reset it to 0.
	 */
	public static int mTemplateProgress;
	/**
	 * Running sum of the catCount values reported by tab 5 callbacks; the refresh listener treats
	 * the category work as finished once it reaches mMaxProgressCategoryId.
	 */
	private int mCIDProgress;

	/**
	 * Launch-time update flags set by refresh(). Each step clears its own flag when it starts, so
	 * later checks in downloadTheUpdated() and onTemplateDataDownloaded() move on to the next kind
	 * of update.
	 */
	private boolean mTemplateUpdated = false;
	private boolean mJsonUpdated = false;
	private boolean mCategoryIdUpdated = false;
	/**
	 * Starts true so displayPage() can proceed when no category update was ever requested;
	 * startCategoryIdRefresh() sets it false until the category work completes.
	 */
	private boolean mIsCategoryUpdatedFinished = true;
	MergerManager mMergerManager;

	/**
	 * Pull-down and total refresh flags, separate from the launch flags above. The MSG_REFRESH_*
	 * cases read them to decide what comes next after each finished step.
	 */
	public boolean mJsonUpdatedForrefresh = false;

	public boolean mCategoryIdUpdatedForRefresh = false;

	public boolean mTemplateUpdatedForRefresh = false;

	public boolean mGarlalixAdsUpdatedForRefresh = false;

	private CacheManager mCacheManager;

	private UserSettingManager mUserSettingManager;

	/**
	 * Set when template pre-caching reports success; message 505 reads it to choose between the
	 * first-load retry dialog and the total-refresh dialog.
	 */
	private boolean mIsTemplateCached = false;

	private ArrayList<String> mCategoryUpdationList = new ArrayList<String>();

	private UserSettingManager mUserSettingsManager;

	public boolean mIsUserSettingsDownloaded = false;

	/**
	 * Set when a connection-error dialog is shown, so repeated 505 messages open only one dialog
	 * and displayPage() renders nothing. Dialog buttons and deleteBaseDirectory() clear it again.
	 */
	private boolean showBadNetworkDialog = false;

	public boolean isTotalRefresh = false;

	private RefreshParams mRefreshParam;

	/**
	 * Copied from preferences in start() and refresh(); decides whether the first-load retry
	 * dialog also offers Cancel to restore the backup.
	 */
	private boolean mIsTemplateResourceCached = false;

	private Localization mLocalization;

	private static final String PORTRAIT = "portrait";

	private static final String LANDSCAPE = "landscape";
	// Bars
	private static final String TOOL_BAR_BOTTOM = "bottom";
	private static final String TOOL_BAR_TOP = "top";
	/**
	 * Toolbar availability, set in selectActivity()
	 **/
	public boolean mIsTopToolbarAvailable;
	public boolean mIsBottomToolbarAvailable;

	/**
	 * Chooses what MSG_USER_SETTINGS_DOWNLOADED does next: a full template download with in-app
	 * billing setup, a template update with a refresh dialog, or a template refresh.
	 */
	enum mDownloadTemplateEnum {
		APP_INSTALL, // for download in app installation
		APP_LAUNCH, // for download in app launch( when there is an update for
					// templates)
		PULL_REFRESH; // for download in pull down refresh
	}

	/**
	 * APP_INSTALL is both the default and the value deleteBaseDirectory() restores before a retry
	 * downloads everything again.
	 */
	private mDownloadTemplateEnum mDownloadTemplateFlag = mDownloadTemplateEnum.APP_INSTALL;

	// This Handler handles messages
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A no-argument Handler runs on the looper of the thread that built this object;
			// messages that arrive after the activity has been collected are dropped here.
			if (mActivity == null || mActivity.get() == null)
				return;
			TemplateManager mTemplateManager = TemplateManager
					.getInstance(mActivity.get());

			switch (msg.what) {

			/* Json object downloaded */
			case JsonManager.MSG_JSON_OBJECT_DOWNLOADED: {
				GarlalixCruzActivity.mIsQuitToLaunchRefresh=false;
				Log.d("PRELOAD", "MSG_JSON_OBJECT_DOWNLOADED got called in DownloadManger");
				// do a category refresh if there is any cateId among updated
				// tab's
				if (mCategoryIdUpdated) {
					// Only the first queued category is requested here; the tab 5 listener chains
					// the remaining ids one at a time.
					startCategoryIdUpdation(mUpdatedCategoryIdList.get(0));

				}
				if (mJsonUpdated) {
					mJsonUpdated = false;
				}

				// Both calls set mIsJsonArrayDownloaded; the first also calls displayPage(), which
				// can post the render message.
				onJsonArrayDownloaded();
				onJsonObjectDownloaded(msg);
				break;
			}

			/* All templates downloaded */
			case TemplateManager.MSG_ALL_TEMPLATES_DOWNLOADED: {
				// The guard makes the all-templates message act once per instance state; destroy()
				// clears mIsAllTemplatesDownload so a later download can act again.
				if (!mIsAllTemplatesDownload) {
					Log.d("REFRESHED",
							"MSG_ALL_TEMPLATES_DOWNLOADED got called in DownloadManager");
					if (mTemplateManager.mFavouriteTemplate.size() > 0) {
						downloadFavorites();
					}
					// Optional content is downloaded only when its boolean resource is enabled and
					// FileManager reports no local copy.
					if (mActivity
							.get()
							.getResources()
							.getBoolean(R.bool.books_featured_enabled)) {
						if (!FileManager.isBooksAvailable(mActivity.get())) {
							BookJsonManager.getInstance(mActivity.get())
									.downloadBookData();
						}
					}
					if (mActivity.get().getResources()
							.getBoolean(R.bool.customContentEnabled)) {
						if (!FileManager.isCustomContentAvailable(mActivity
								.get())) {
							CustomContentManager.getInstance(mActivity.get())
									.downloadCustomContentData(null);
						}
					}
					if (mActivity.get().getResources()
							.getBoolean(R.bool.userFeedbackEnabled)) {
						if (!FileManager.isFeedbackAvailable(mActivity.get())) {
							FeedbackManager.getInstance(mActivity.get())
									.downloadFeedbackData(null);
						}
					}
					// These flags must be set before displayPage(), which posts the render message
					// only when mIsAllTemplatesDownload is true.
					mIsAllTemplatesDownload = true;
					mTemplateManager.mIsAllTemplatesDownloaded = true;
					onTemplateDataDownloaded(); // see whether then need to
												// updated anything later
					displayPage();
				}
				break;
			}
			/* Template Pre-caching done */
			case TemplateManager.MSG_ALL_TEMPLATES_CACHED: {
				// Records the caching result in preferences so that the next start() can read it
				// as mIsTemplateResourceCached, then tells the activity.
				PreferencesManager.instance(mActivity.get())
						.setTemplateCached(true);
				((GarlalixCruzActivity) mActivity.get())
						.notifyOnAppCacheComplete(true);
				mIsTemplateCached = true;
				HttpTask.myTimeOut = 500;
				break;
			}
			case TemplateManager.MSG_ALL_INVOKE_DISPLAY_PAGE: {
				displayPage();
				break;
			}
			case TemplateManager.MSG_ALL_TEMPLATES_CACHED_FAILED: {
				PreferencesManager.instance(mActivity.get())
						.setTemplateCached(false);
				((GarlalixCruzActivity) mActivity.get())
						.notifyOnAppCacheComplete(false);
				break;
			}
			/* Garlalix Ads downlading done */
			case GarlalixAdsManager.MSG_GARLALIX_ADS_DOWNLOADED: {
				mAdJsonDownloaded = true;
				// After downloading of ads the content can be displayed.
				displayPage();
				break;
			}
			/* Garlalix Ads refresh */
			case GarlalixAdsManager.MSG_GARLALIX_ADS_REFRESH: {
				// With no launch update pending, the ads refresh is the last step: it sends 2 to
				// the activity handler and renders if nothing has been rendered yet, and the early
				// return skips the rest.
				if (!mTemplateUpdated && !mJsonUpdated && !mCategoryIdUpdated) {
					mGenwicruzActivityHandler.sendEmptyMessage(2);
					if (!mIsPageRendered) {
						selectActivity("" + mJsonId);
						return;
					}
				}
				// Clearing the ads flag before downloadTheUpdated() is required. Otherwise that
				// method would pick ads again and start the same download in a loop instead of
				// moving on to templates, json and categories.
				mGarlalixAdsUpdatedForRefresh = false;
				mAdJsonDownloaded = true;
				Log.d(TAG,
						"GarlalixAdsManager.MSG_GARLALIX_ADS_REFRESH");
				downloadTheUpdated();
				break;
			}
			case JsonManager.MSG_REFRESH_CAT_FAILED: {
				onJsonArrayDownloaded();
				break;
			}

			case JsonManager.MSG_JSON_ARRAY_RESTORED: {
				// A restored json array counts as loaded only when no category download is queued;
				// otherwise the tab 5 completion path calls onJsonArrayDownloaded().
				if (mUpdatedCategoryIdList.size() == 0) {
					onJsonArrayDownloaded();
				}
				break;
			}
			/* A category has been downloaded */
			case JsonManager.MSG_REFRESH_CAT_SUCCESS: {
				// isAllCatDownloadFinished() marks this id in the timestamp array and returns true
				// only when every tab 5 entry carries the mark.
				String catId = (String) msg.obj;
				if (isAllCatDownloadFinished(catId)) {
					if (mCategoryIdUpdated) {
						mCategoryIdUpdated = false;
					}
					onJsonArrayDownloaded();
					onAllCategoriesRefreshed();
				}
				break;
			}
			case JsonManager.MSG_REFRESH_CAT_SUCCESS_FOR_REFRESH: {
				String catId = (String) msg.obj;
				((GarlalixCruzActivity) mActivity.get())
						.callRefreshForCatUpdation(catId);
				// In the pull-down variant, each category is handed to the activity as it arrives,
				// and the return value of the marking call is not used.
				isAllCatDownloadFinished(catId);
				break;
			}
			case MSG_REFRESH_CATID_COMPLETE: {
				// Continues the pull-down chain after categories: ads first if pending, then the
				// template path, and otherwise either a first render or a reload of the url stored
				// in the main webview's tag.
				if (mGarlalixAdsUpdatedForRefresh) {
					mGarlalixAdsUpdatedForRefresh = false;
					mGarlalixAdsManager.downloadGarlalixAdsData(mHandler, true);
				} else if (mTemplateUpdatedForRefresh) {
					mGenwicruzActivityHandler.sendEmptyMessage(4);
					// After downloading of ads the content can be displayed.
					selectActivity("" + mJsonId);
				} else {
					if (!mIsPageRendered) {
						selectActivity("" + mJsonId);
					} else {
						if (mActivity.get() != null) {
							GarlalixCruzActivity garlalixCruzActivity = ((GarlalixCruzActivity) mActivity
									.get());
							PagerWebView mainWebview = garlalixCruzActivity.mPagerFragment
									.getMainWebView();
							if (mainWebview != null) {
								// The tag stored under R.string.json_data is cast to WebviewDto;
								// its url is loaded into the pager's right webview.
								WebviewDto tag = (WebviewDto) mainWebview
										.getTag(R.string.json_data);
								String url = tag.url;
								garlalixCruzActivity.mPagerFragment
										.loadHomePageurlInRightWebview(url);
							}
						}

					}
				}
				break;
			}

			/* When An Error occurred while downloading */
			case 505: {
				// Error handling applies only while json images are not cached. The regular or
				// pull-down retry dialog is used when neither templates are cached nor a total
				// refresh runs, and the total-refresh dialog is used otherwise.
				if (!PreferencesManager.instance(mActivity.get())
						.isJsonImagesCached()) {
					mGarlalixAdsManager.cleanup();
					if (!showBadNetworkDialog) {

						if (!mIsTemplateCached && !isTotalRefresh) {

							if (!GarlalixCruzActivity.mIsPullDownRefresh) {
								showBadNetworkDialog = true;

								showRetryAndCancelForRefresh();
							} else {
								showBadNetworkDialog = true;
								showRetryAndCacelForPulldownRefresh();
							}

						} else {
							showBadNetworkDialog = true;
							showRetryAndCacelForTotalRefresh();
						}

					}
				}
				break;
			}

			/* Home page step handling messages */
			case 300: {
				// Message 300 hands the stored home-page url to HomePageManager with mHandler as
				// the reply target; an empty or null url shows an error alert instead.
				String url = PreferencesManager
						.instance(mActivity.get()).getHomePageUrl();
				if (!TextUtils.isEmpty(url)) {
					mHomePageManager.handleResponse(url, mHandler);
				} else {
					Utility.displayAlert(
							mActivity.get(),
							"",
							mActivity.get().getString(R.string.error_title),
							android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
				}
				break;
			}
			case HomePageManager.MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS: {
				// Both success cases mark the url as downloaded and store the parsed details, but
				// only the first goes on to displayPage().
				mHomePageManager.setHomePageUrlDownloaded(true);
				processHomeUrlDownloadMessage(msg);
				break;
			}

			case HomePageManager.MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS_REFRESH: {
				mHomePageManager.setHomePageUrlDownloaded(true);
				processHomeUrl(msg);
				break;
			}
			case JsonManager.MSG_ALL_JSON_IMAGES_CACHED: {
				Log.d(TAG, "FileSystemJsonManager.MSG_ALL_JSON_IMAGES_CACHED");
				// Renders with the current mJsonId; displayPage() posts this same code to reach
				// selectActivity() on a later turn of the message loop.
				selectActivity("" + mJsonId);
				break;
			}

			/*
			 * When the user settings is being downloaded correctly, then only
			 * it will go to download template
			 */
			case UserSettingManager.MSG_USER_SETTINGS_DOWNLOADED: {
				Log.d("DM Handler", "Downloading templates");
				mIsUserSettingsDownloaded = true;
				// mDownloadTemplateFlag was set by the path that requested the settings:
				// downloadApplicationData() leaves APP_INSTALL, downloadTheUpdated() sets
				// APP_LAUNCH, and the refresh paths set PULL_REFRESH.
				if (mDownloadTemplateFlag == mDownloadTemplateEnum.APP_INSTALL) {
					((GarlalixCruzActivity) mActivity.get()).setupInAppBilling();
					mTemplateManager.downloadAllTemplates(mHandler, false);
				} else if (mDownloadTemplateFlag == mDownloadTemplateEnum.APP_LAUNCH) {
					Utility.displayProgressDailogForRefresh(mActivity.get(),
							mRefreshParam, mUpdatemsg, mRefreshXCoordinate,
							mRefreshYcoordinate);
					startTemplateUpdation();
				} else if (mDownloadTemplateFlag == mDownloadTemplateEnum.PULL_REFRESH) {
					startTemplateRefresh();
				}
				/***************************************************
				 * Enabling/Disabling Push Notification is checked here.
				 ***************************************************/
				UserSettings mUserSettings=mUserSettingManager.getUserSettings();
				if (mUserSettings!=null && mUserSettings.isPushNotificationEnabled.equalsIgnoreCase("true")) {
					Log.d("GARLALIX_PUSH", "Push Notification Enabled");
					InitGCM.init(mActivity.get());
				} else {
					Log.d("GARLALIX_PUSH", "Push Notification Disabled");
					if (GCMRegistrar.isRegisteredOnServer(mActivity.get())) {
						GCMRegistrar.unregister(mActivity.get());
					}
				}
				// Runs after each settings download, so the orientation follows the latest
				// settings value.
				setOrientation();
				break;
			}
			/***** pulldown refres ****/
			// Json Refresh
			case MSG_REFRESH_JSON: {
				// Pull-down chain after json: settings and templates if pending, else ads, else
				// render. mIsPageRendered is cleared first so that selectActivity() renders again.
				if (mTemplateUpdatedForRefresh) {
					Log.d("REFRESHED",
							"There is an update for appSettings on Pull down refresh. So appSettings is refreshed");
					if (mActivity != null && mActivity.get() != null) {
						mDownloadTemplateFlag = mDownloadTemplateEnum.PULL_REFRESH;
						mUserSettingManager.downloadUserSettings(mHandler,
								false, false);
					}

				} else if (mGarlalixAdsUpdatedForRefresh) {
					mGarlalixAdsUpdatedForRefresh = false;
					mGarlalixAdsManager.downloadGarlalixAdsData(mHandler, true);

				} else {
					mIsPageRendered = false;

					mGenwicruzActivityHandler.sendEmptyMessage(3);
					// After downloading of ads the content can be
					// displayed.
					selectActivity("" + mJsonId);
				}
				break;
			}

			// Template Refresh
			case MSG_REFRESH_TEMPLATE: {

				// Pull-down chain after templates: categories when they are pending without a json
				// refresh, else ads, else message 4 to the activity and a render.
				if (!mJsonUpdatedForrefresh && mCategoryIdUpdatedForRefresh) {
					startCategoryIdRefresh();
				} else if (mGarlalixAdsUpdatedForRefresh) {
					mGarlalixAdsUpdatedForRefresh = false;
					mGarlalixAdsManager.downloadGarlalixAdsData(mHandler, true);

				} else {
					mGenwicruzActivityHandler.sendEmptyMessage(4);
					// After downloading of ads the content can be displayed.
					selectActivity("" + mJsonId);
				}
				break;

			}

			case MSG_REFRESH_GARLALIX_ADS: {
				mGarlalixAdsManager.downloadGarlalixAdsData(mHandler, true);
				break;
			}
			case 5040: {
				// Code 5040 is forwarded unchanged to the activity handler.
				mGenwicruzActivityHandler
						.sendEmptyMessage(5040);
				break;
			}

			}
		}

		// Builds the favorites page only when FavoriteHtmlJsonManager reports no cache. The
		// listener ignores both outcomes, so nothing here waits for the merge.
		private void downloadFavorites() {

			if (!FavoriteHtmlJsonManager.getInstance(mActivity.get())
					.isFavoriteCacheExists()) {
				mMergerManager.createFavoritePage(new MergerManager.MergeListener() {

					@Override
					public void onMergeFinished(int type, List<WebviewDto> tmpl) {

					}

					@Override
					public void onMergeFaild(String error) {

					}

				}, true, null, mHandler);
			}
		}

		// Retry clears the queued categories and reruns refreshForType(null), which derives the
		// work again from mUpdatedJsonArray; Cancel restores the backup.
		private void showRetryAndCacelForPulldownRefresh() {

			Utility.displayAlert(
					mActivity.get(),
					mLocalization.getString(R.string.connection_error),
					mLocalization.getString(R.string.connection_error_msg),
					R.string.retry, android.R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showBadNetworkDialog = false;
							mUpdatedCategoryIdList.clear();
							refreshForType(null);

						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							restoreBackUp();

						}
					});

		}

		// Clears the reset flags, restores the activity's cache backup and replaces mMergerManager
		// with the instance from getInstance() after clearing it, then asks the activity to start
		// the restore.
		private void restoreBackUp() {
			showBadNetworkDialog = false;
			((GarlalixCruzActivity) mActivity.get()).restoreCacheBackup();
			GarlalixCruzActivity.mIsPullDownRefresh = false;
			if (mMergerManager != null) {
				mMergerManager.clear();
				mMergerManager = MergerManager.getInstance(mActivity.get());
			}
			((GarlalixCruzActivity) mActivity.get()).startRestore();

		}

		// Without cached template resources the dialog offers only Retry. Otherwise Cancel is
		// offered as well and restores the backup.
		private void showRetryAndCancelForRefresh() {
			if (!mIsTemplateResourceCached) {
				Utility.displayAlert(mActivity.get(),
						R.string.connection_error,
						R.string.connection_error_msg, R.string.retry,

						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Retry wipes the base directory and resets the flow to
								// APP_INSTALL before downloadApplicationData(false) starts the
								// full download again.
								deleteBaseDirectory();
								dialog.dismiss();
								downloadApplicationData(false);

							}

						});
			} else {
				Utility.displayAlert(mActivity.get(), mLocalization
						.getString(R.string.connection_error), mLocalization
						.getString(R.string.connection_error_msg),
						R.string.retry, android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteBaseDirectory();
								dialog.dismiss();
								downloadApplicationData(false);

							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								restoreBackUp();

							}
						});
			}

		}

		// Also clears showBadNetworkDialog, so that a later 505 can show a dialog again.
		private void deleteBaseDirectory() {
			showBadNetworkDialog = false;
			FileManager.deleteBaseDirectory(mActivity.get());
			mDownloadTemplateFlag = mDownloadTemplateEnum.APP_INSTALL;

		}

		private void showRetryAndCacelForTotalRefresh() {
			// Cancel undoes the refresh only when isTotalRefresh is set; otherwise it just closes
			// the dialog and clears the dialog flag.
			Utility.displayAlert(mActivity.get(), mLocalization
					.getString(R.string.connection_error), mLocalization
					.getString(R.string.connection_error_msg), R.string.retry,
					android.R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteBaseDirectory();

							dialog.dismiss();
							downloadApplicationData(false);
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							showBadNetworkDialog = false;
							if (isTotalRefresh) {
								((GarlalixCruzActivity) mActivity.get())
										.restoreCacheBackup();
								isTotalRefresh = false;
								GarlalixCruzActivity.mIsPullDownRefresh = false;
								if (mMergerManager != null) {
									mMergerManager.clear();
									mMergerManager = MergerManager
											.getInstance(mActivity.get());
								}
								((GarlalixCruzActivity) mActivity.get())
										.startRestore();
							}
						}
					});

		}

	};

	/**
	 * Held weakly so the manager does not keep the activity alive; the handler and several methods
	 * check get() before use.
	 */
	private WeakReference<Activity> mActivity;

	public DownloadManager(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
		init();
	}

	/**
	 * postInit() may drop tab 5 entries, and it returns null when an entry cannot be read.
	 */
	public DownloadManager(Activity activity, JSONArray jsonArray) {
		mActivity = new WeakReference<Activity>(activity);
		init();
		if (jsonArray != null) {
			mUpdatedJsonArray = postInit(jsonArray);

		}

	}

	public void setHandler(Handler handler) {
		mGenwicruzActivityHandler = handler;
	}

	/**
	 * Filters through postInit(), unlike steUpdatedJsonArray(), which stores the array as given.
	 */
	public void setTimestampArry(JSONArray jsonArray) {
		mUpdatedJsonArray = postInit(jsonArray);
	}

	public void steUpdatedJsonArray(JSONArray mUpdatedJsonArray) {
		this.mUpdatedJsonArray = mUpdatedJsonArray;
	}

	/**
	 * The ads manager is created per instance, while the other collaborators come from
	 * getInstance() calls; mActivity must already be set.
	 */
	private void init() {
		mGarlalixAdsManager = new GarlalixAdsManager(mActivity.get());
		mTimeStampChecker = TimeStampChecker.instance(mActivity.get());
		mUserSettingManager = UserSettingManager.getInstance(mActivity.get());
		mHomePageManager = HomePageManager.getInstance(mActivity.get());
		if (mMergerManager == null) {
			mMergerManager = MergerManager.getInstance(mActivity.get());
		}
		mLocalization = LocalizationFactory.getInstance(mActivity.get());
	}

	/**
	 * Sets the orientation of the activity.
	 */
	public void setOrientation() {
		// Does nothing until user settings have been downloaded or restored.
		if (mUserSettingManager.getUserSettings() != null) {
			String supportedOrientaion = mUserSettingManager.getUserSettings().orientation;
			setOrientation(supportedOrientaion);
		}
	}

	/**
	 * supportedOrientaion must be non-null. "landscape" and "portrait" (any case) select the
	 * sensor variant, an empty string selects full sensor, and any other value leaves the
	 * orientation as it is.
	 */
	public void setOrientation(String supportedOrientaion) {
		if (Utility.isDeviceAutoRotateEnabled(mActivity.get())) {
			int currentOrientationFlag = ((GarlalixCruzActivity) mActivity.get())
					.getRequestedOrientation();
			// For example, "Landscape" while already at SENSOR_LANDSCAPE fails this test, skips
			// the portrait test and reaches the else branch. Because it is not "", nothing is
			// changed.
			if (supportedOrientaion
					.equalsIgnoreCase(LANDSCAPE)
					&& currentOrientationFlag != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
				((GarlalixCruzActivity) mActivity.get())
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else if (supportedOrientaion
					.equalsIgnoreCase(PORTRAIT)
					&& currentOrientationFlag != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
				((GarlalixCruzActivity) mActivity.get())
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else {
				// if no setting key found, follow the sensor in all directions.
				if (supportedOrientaion.equals("")
						&& currentOrientationFlag != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
					((GarlalixCruzActivity) mActivity.get())
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				}

			}
		} else {
			// Auto rotate is off on the device. Lock the current orientation.
			((GarlalixCruzActivity) mActivity.get())
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
	}

	/**
	 * This will initiate the downloading of the initial set of json files. Call
	 * this at application startup
	 */
	public void start(Handler activityHandler) {
		// Stored first, because every branch below may end in a message to the activity handler.
		this.mGenwicruzActivityHandler = activityHandler;

		try {
			// There are three paths: incremental update when there are updates, a cache and a
			// network; a full download, or message 504 without a network, when neither cache
			// exists; and a full cache restore otherwise.
			if (mUpdatedJsonArray != null && mUpdatedJsonArray.length() > 0
					&& FileManager.isCacheDataExist(mActivity.get())
					&& Utility.isNetworkAvailable(mActivity.get())) {
				// These are locals used only to choose the restores and whether to call refresh();
				// refresh() sets the matching fields itself from the same array.
				boolean tab3Updated = false;
				boolean mTemplateUpdated = false;
				boolean mCategoryIdUpdated = false;
				boolean mainAdsUpdated = false;
				int mMaxCategoryId = 0;

				for (int i = 0; i < mUpdatedJsonArray.length(); i++) {
					JSONObject timeStampObject = mUpdatedJsonArray
							.getJSONObject(i);

					// Each entry needs an int "tab"; a missing key throws JSONException, which the
					// catch below reports, abandoning the rest of start().
					if (timeStampObject.getInt("tab") == 3) {
						tab3Updated = true;
						Log.d("Relaunch", "json updated");
					} else if (timeStampObject.getInt("tab") == 5) {
						mCategoryIdUpdated = true;
						mMaxCategoryId++;
					} else if (timeStampObject.getInt("tab") == 4) {
						mTemplateUpdated = true;
						Log.d("Relaunch", "Template  updated");
					} else if (timeStampObject.getInt("tab") == 2) {
						mainAdsUpdated = true;
						Log.d("Relaunch", "Ads  updated");
					}
				}

				// Three or more updated categories count as a json update. With tab 5 entries for
				// categories A, B and C, the json cache is not restored and refresh() later
				// promotes the work in the same way.
				if (mMaxCategoryId >= 3) {
					tab3Updated = true;
				}

				// Each part without an update is restored from cache on its own CacheManager,
				// passing only that part's manager and nulls for the others.
				if (!mainAdsUpdated) {
					new CacheManager().restoreCache(mHandler, null, null, null,
							null, mGarlalixAdsManager);
				}

				if (!tab3Updated) {
					mCacheManager = new CacheManager();
					mCacheManager.restoreCache(mHandler, null, JsonManager
							.getInstance(mActivity.get()), null, null, null);

				}

				if (!mTemplateUpdated) {
					// The cached-template preference is reset before the template and settings
					// restore.
					PreferencesManager.instance(mActivity.get()).setTemplateCached(false);
					mCacheManager = new CacheManager();
					mCacheManager.restoreCache(mHandler, TemplateManager
							.getInstance(mActivity.get()), null, mUserSettingManager, null,
							null);

				}

				// refresh() rereads mUpdatedJsonArray and schedules the downloads for the parts
				// marked as updated.
				if (tab3Updated || mTemplateUpdated || mCategoryIdUpdated
						|| mainAdsUpdated) {
					refresh();
				}
			} else if (!FileManager.isCacheDataExist(mActivity.get())
					&& !FileManager.isCatCacheDataExist(mActivity.get())) {
				if (Utility.isNetworkAvailable(mActivity.get())) {
					downloadApplicationData(false);
				} else {
					mGenwicruzActivityHandler
							.sendEmptyMessage(504);
				}
			} else {
				// Reached when a cache exists but there are no updates or no network; everything
				// is restored from cache.
				mIsTemplateResourceCached = PreferencesManager.instance(mActivity.get())
						.isTemplateCached();
				restoreFromCache();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Timestamp entries, each with an int "tab"; tab 5 entries also carry "category_id", and
	 * isAllCatDownloadFinished() adds "cat_downloaded" to them.
	 */
	private JSONArray mUpdatedJsonArray;

	/**
	 * Works from the tabs given in the refresh parameters when there are any, and falls back to
	 * mUpdatedJsonArray otherwise. Any exception, including a parse failure, only prints a stack
	 * trace.
	 */
	public void startForRefresh(Handler activityHandler, RefreshParams msg) {
		this.mRefreshParam = msg;
		this.mGenwicruzActivityHandler = activityHandler;
		try {
			if (mUpdatedJsonArray != null) {
				Log.d("REFRESHED",
						"From startForRefresh mUpdatedJsonArray length :"
								+ mUpdatedJsonArray.length());
			} else {
				Log.d("REFRESHED",
						"From startForRefresh mUpdatedJsonArray is null");
			}
			boolean tab3Updated = false;
			boolean mTemplateUpdated = false;
			boolean mCategoryIdUpdated = false;
			boolean needToRefreshgenwiAds = false;
			String[] result = null;
			if (msg != null) {
				if (msg.tab != null) {
					// Only the last character of each comma-separated item is kept. For example
					// "ab3,cd4" becomes {"3","4"}, a value "12" becomes "2", and an empty item
					// throws, which the catch below handles.
					result = msg.tab.split(",");
					for (int i = 0; i < result.length; i++) {
						// keep only the trailing tab digit
						result[i] = "" + result[i].charAt(result[i].length() - 1);
					}

				}
				mUpdatemsg = msg.msg;
				// msg.x and msg.y must be non-null; "-1" keeps the coordinates that were already
				// stored.
				if (!msg.x.equals("-1")) {
					mRefreshXCoordinate = Integer.parseInt(msg.x);
				}
				if (!msg.y.equals("-1")) {
					mRefreshYcoordinate = Integer.parseInt(msg.y);
				}
			}

			if (result != null) {
				for (int i = 0; i < result.length; i++) {

					// A non-digit last character makes parseInt throw, which ends the method in
					// the catch below.
					if (Integer.parseInt(result[i]) == 3
							|| Integer.parseInt(result[i]) == 5) {
						tab3Updated = true;
						Log.d(REFRESH_LOG_TAG, "jsonUpdated");
					} else if (Integer.parseInt(result[i]) == 4) {
						mTemplateUpdated = true;
						Log.d(REFRESH_LOG_TAG, "templateUpdated");
					} else if (Integer.parseInt(result[i]) == 2) {
						needToRefreshgenwiAds = true;
						Log.d(REFRESH_LOG_TAG, "asUpdated");
					}

				}
				if (tab3Updated || mTemplateUpdated || mCategoryIdUpdated
						|| needToRefreshgenwiAds) {
					refreshForType(result);
				}
			} else {
				// Without tabs in the parameters, a refresh needs updates, cached data and a
				// network; otherwise message 511 is sent and the progress dialog is hidden.
				if (mUpdatedJsonArray != null && mUpdatedJsonArray.length() > 0
						&& FileManager.isCacheDataExist(mActivity.get())
						&& Utility.isNetworkAvailable(mActivity.get())) {
					for (int i = 0; i < mUpdatedJsonArray.length(); i++) {
						JSONObject timeStampObject = mUpdatedJsonArray
								.getJSONObject(i);

						if (timeStampObject.getInt("tab") == 3
								|| timeStampObject.getInt("tab") == 5) {
							tab3Updated = true;
							Log.d(REFRESH_LOG_TAG, "jsonUpdated");
						} else if (timeStampObject.getInt("tab") == 4) {
							mTemplateUpdated = true;
							Log.d(REFRESH_LOG_TAG, "templateUpdated");
						} else if (timeStampObject.getInt("tab") == 2) {
							needToRefreshgenwiAds = true;
							Log.d(REFRESH_LOG_TAG, "asUpdated");
						}

					}

					if (tab3Updated || mTemplateUpdated || mCategoryIdUpdated
							|| needToRefreshgenwiAds) {
						refreshForType(result);
					}
				}

				else {
					activityHandler
							.sendEmptyMessage(511);
					Utility.hideProgressDialog(true);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Marks json, templates and ads as updated, so startJsonRefresh() always runs here. Templates
	 * and ads follow through the MSG_REFRESH_JSON chain once json completes.
	 */
	public void totalRefresh(RefreshParams updatemessage) {

		mRefreshParam = updatemessage;
		isTotalRefresh = true;
		mMergerManager.clear();
		setUpdatemsg(updatemessage.msg);
		mUpdatemsg = updatemessage.msg;
		mIsPageRendered = false;
		mJsonUpdatedForrefresh = true;
		mTemplateUpdatedForRefresh = true;
		mGarlalixAdsUpdatedForRefresh = true;
		// Static flag set on the activity class, so it is seen by every reader of that class.
		GarlalixCruzActivity.mIsFirstLaunch = true;
		// Reinitializing for first Launch
		if (mMaxProgressTemplate == 0)
			mMaxProgressTemplate = FileManager
					.getFileCountForTemplates(mActivity.get());

		Utility.displayProgressDailogForRefresh(mActivity.get(), mRefreshParam,
				mUpdatemsg, mRefreshXCoordinate, mRefreshYcoordinate);

		if (mJsonUpdatedForrefresh) {
			Log.d("REFRESHED","In totalRefresh for Json refresh");
			startJsonRefresh();
		} else if (mTemplateUpdatedForRefresh) {
			startTemplateRefresh();
		}
	}

	/** Called by startForRefresh() and the pull down refresh retry. */
	private void refreshForType(String[] result) {
		// Precedence makes the condition (non-empty array) || (result given), so tabs passed in
		// are processed even when the array is null.
		try {
			Log.d("REFRESHED", "refreshForType() is called");
			if (mUpdatedJsonArray != null && mUpdatedJsonArray.length() > 0
					|| result != null) {
				/* reset the home page manager */
				mHomePageManager.cleanup();
				// Every matching entry adds its file count to the maximum, so tabs "3" and "5"
				// together count the json files twice.
				if (result != null) {
					for (int i = 0; i < result.length; i++) {
						int tabNO = Integer.parseInt(result[i]);
						switch (tabNO) {
						case 3:
						case 5:
							mJsonUpdatedForrefresh = true;
							mMaxProgressJsonData = FileManager
									.getFileCountForJsonData(mActivity.get())
									+ mMaxProgressJsonData;
							break;
						case 4:
							mTemplateUpdatedForRefresh = true;
							// This flag mean that update of settings.json
							// instead of downloading of all templates.
							mDownloadTemplateFlag = mDownloadTemplateEnum.PULL_REFRESH;
							Log.d(mActivity.get().getPackageName(), "Intemplate refresh");
							mMaxProgressTemplate = FileManager
									.getFileCountForTemplates(mActivity
											.get()) + mMaxProgressTemplate;
							break;
						case 2:
							mGarlalixAdsUpdatedForRefresh = true;
						}

					}
				} else {
					for (int i = 0; i < mUpdatedJsonArray.length(); i++) {

						JSONObject timeStampObject = mUpdatedJsonArray
								.getJSONObject(i);
						Log.d("REFRESHED", "refreshForType() Tab no. " + timeStampObject.getInt("tab"));
						switch (timeStampObject.getInt("tab")) {
						case 3:
						case 5:
							mJsonUpdatedForrefresh = true;
							mMaxProgressJsonData = FileManager
									.getFileCountForJsonData(mActivity.get())
									+ mMaxProgressJsonData;
							break;
						case 4:
							mTemplateUpdatedForRefresh = true;
							// This flag mean that update of settings.json
							// instead of downloading of all templates.
							mDownloadTemplateFlag = mDownloadTemplateEnum.PULL_REFRESH;
							Log.d(mActivity.get().getPackageName(), "Intemplate refresh");
							mMaxProgressTemplate = FileManager
									.getFileCountForTemplates(mActivity
											.get()) + mMaxProgressTemplate;
							break;
						case 2:
							mGarlalixAdsUpdatedForRefresh = true;
						}
					}

				}

				// Three or more queued categories are handled as a json refresh instead of
				// individual category downloads.
				if (mCategoryIdUpdatedForRefresh) {
					if (mUpdatedCategoryIdList.size() >= 3) {
						mCategoryIdUpdatedForRefresh = false;
						mJsonUpdatedForrefresh = true;
					}
				}

				// Only the highest-priority pending step is started here: json, then settings and
				// templates, then categories, then ads. The MSG_REFRESH_* cases start the rest.
				if (mJsonUpdatedForrefresh) {
					displayUpdateMessage();
					PreferencesManager.instance(mActivity.get())
							.setJsonImagesCached(false);
					startJsonRefresh();
				} else if (mTemplateUpdatedForRefresh) {
					displayUpdateMessage();
					Log.d("REFRESHED",
									"There is an update for appSettings on Pull down refresh. So appSettings is refreshed");
					if (mActivity != null && mActivity.get() != null) {
						mDownloadTemplateFlag = mDownloadTemplateEnum.PULL_REFRESH;
						mUserSettingManager.downloadUserSettings(mHandler,
								false, false);
					}
				} else if (!mJsonUpdatedForrefresh
						&& mCategoryIdUpdatedForRefresh) {
					displayUpdateMessage();
					PreferencesManager.instance(mActivity.get())
							.setJsonImagesCached(false);
					startCategoryIdRefresh();
				} else if (mGarlalixAdsUpdatedForRefresh) {
					displayUpdateMessage();
					mHandler.sendEmptyMessage(MSG_REFRESH_GARLALIX_ADS);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * mUpdatemsg starts as an empty non-null string, so the refresh dialog with coordinates is
	 * used unless the message was set to null.
	 */
	private void displayUpdateMessage() {

		if (mUpdatemsg != null) {
			// Display progress dialog for refresh. Overwritten for
			// first launch refresh
			Utility.displayProgressDailogForRefresh(mActivity.get(),
					mRefreshParam, mUpdatemsg, mRefreshXCoordinate,
					mRefreshYcoordinate);
		} else {
			Utility.displayProgressDailog(mActivity.get());
		}

	}

	/**
	 * Starts only the first queued category and clears the launch flags, so displayPage() waits
	 * until the refresh listener reports completion.
	 */
	private void startCategoryIdRefresh() {
		Log.d("REFRESHED", "startCategoryIdRefresh() is called");
		if (mUpdatedCategoryIdList.size() > 0) {

			Utility.displayProgressDailogForRefresh(mActivity.get(),
					mRefreshParam, mUpdatemsg, mRefreshXCoordinate,
					mRefreshYcoordinate);
			// Temporary data is deleted before the category download starts.
			FileManager.deleteTempData(mActivity.get());
			JsonManager.getInstance(mActivity.get()).setDownloadListener(
					getDownloadListenerForRefresh(5));

			JsonManager.getInstance(mActivity.get())
					.refreshCategoryUponRefresh(mActivity.get(), mHandler,
							mUpdatedCategoryIdList.get(0));

			mCategoryIdUpdated = false;
			mIsCategoryUpdatedFinished = false;
			mJsonUpdated = false;
			mIsJsonArrayDownloaded = false;
			mIsPageRendered = false;

		}
	}

	/**
	 * The model is cleaned before the download so the refreshed tab 3 json replaces the old data;
	 * completion reaches the tab 3 refresh listener.
	 */
	private void startJsonRefresh() {
		Log.d("REFRESHED", "startJsonRefresh() is called");
		/* 1. Call for Cleaning up the metadata */
		ModelFactory.getModelInstance(mActivity.get()).cleanup();

		/* 2. Call for downloading all fresh tab3 json */

		JsonManager.getInstance(mActivity.get()).setDownloadListener(
				getDownloadListenerForRefresh(3));
		JsonManager.getInstance(mActivity.get()).startJsonDownload(mHandler);

	}

	/* Listener for downloads started by a pull down refresh */
	private DownloadListener getDownloadListenerForRefresh(final int type) {
		DownloadListener listener = new DownloadListener() {
			@Override
			public void onDownload(int tabType, int catCount, String catId) {
				Log.d("REFRESHED", "In getDownloadListenerForRefresh for Tab :"+tabType);
				switch (tabType) {
				case 3:
					mJsonUpdatedForrefresh = true;
					IRefreshListener mRefreshListener = getRefreshListenerForRefresh();
					processAfterTab3Update(mRefreshListener);
					break;
				case 4:
					// MSG_REFRESH_TEMPLATE is posted only when progress equals the maximum
					// exactly, so any other count only logs.
					if (mTemplateProgress == mMaxProgressTemplate) {
						mHandler.sendEmptyMessage(DownloadManager.MSG_REFRESH_TEMPLATE);
					} else {
						Log.d("PROGRESS", "" + mTemplateProgress);
					}
					break;
				case 5:
					// For example, with a maximum of 3 and catCount 1 per callback, the first two
					// callbacks start the next remaining id and the third posts
					// MSG_REFRESH_CATID_COMPLETE.
					mCIDProgress = mCIDProgress + catCount;
					mCategoryUpdationList.add(catId);
					mUpdatedCategoryIdList.remove(catId);
					if (mCIDProgress >= mMaxProgressCategoryId) {

						mIsJsonArrayDownloaded = true;
						mIsCategoryUpdatedFinished = true;
						mJsonUpdated = true;
						mHandler.sendEmptyMessage(MSG_REFRESH_CATID_COMPLETE);
					} else {
						if (!isAllCatDownloadFinished(null)) {
							// The loop with break just takes the first remaining id, if any.
							for (String conid : mUpdatedCategoryIdList) {
								startCategoryIdUpdation(conid);
								break;
							}

						}
						Log.d("PROGRESS", "" + mCIDProgress);
					}
					break;
				}
			}

			@Override
			public void onCompleteofTemplateDownload() {

			}
		};
		return listener;
	}

	/**
	 * Runs ContentRefresh over downloaded issues and forwards both outcomes to the given listener.
	 */
	private void processAfterTab3Update(final IRefreshListener iRefreshListener) {
		// class to handle after update of tab3
		ContentRefresh contentRefresh = new ContentRefresh(mActivity.get());
		contentRefresh.updateDownloadedIssues(new IRefreshListener() {
			@Override
			public void onDownloadComplete() {
				iRefreshListener.onDownloadComplete();
			}

			@Override
			public void onDownloadFailed() {
				iRefreshListener.onDownloadFailed();
			}
		});
	}

	/** Used after the tab3 json has been refreshed by a pull down refresh. **/
	private IRefreshListener getRefreshListenerForRefresh() {
		// Success and failure both post MSG_REFRESH_JSON, so the pull-down chain continues either
		// way.
		return new IRefreshListener() {

			@Override
			public void onDownloadFailed() {
				mHandler.sendEmptyMessage(MSG_REFRESH_JSON);
			}

			@Override
			public void onDownloadComplete() {
				mHandler.sendEmptyMessage(MSG_REFRESH_JSON);
			}
		};
	}

	/***
	 * Used after the tab3 json has been updated on app launch.
	 */
	private IRefreshListener getRefreshListenerForDownload() {
		// Launch variant: both outcomes mark the json array as loaded and try displayPage();
		// failure also hides the progress dialog.
		return new IRefreshListener() {

			@Override
			public void onDownloadFailed() {
				Utility.hideProgressDialog(true);
				onJsonArrayDownloaded();
			}

			@Override
			public void onDownloadComplete() {
				onJsonArrayDownloaded();
			}
		};
	}

	private void startTemplateRefresh() {
		TemplateManager.getInstance(mActivity.get());
		mIsPageRendered = false;
		// Syncs the two maxima in both directions. Instance 12 and static 0 sets static to 12;
		// after selectActivity() zeroes the instance value, a later call restores 12.
		if (sMaxTemplateCount == 0) {
			sMaxTemplateCount = mMaxProgressTemplate;
		}
		if (mMaxProgressTemplate == 0) {
			mMaxProgressTemplate = sMaxTemplateCount;
		}

		TemplateManager mTemplateManager = TemplateManager
				.getInstance(mActivity.get());
		mTemplateManager
				.setDownloadListener(getDownloadListenerForRefresh(4));
		mTemplateManager.downloadAllTemplates(mHandler, true);

	}

	/**
	 * This will initiate the refresh of only those parts which has to be
	 * updated, It will depends on the time stamps
	 */
	public void refresh() {
		try {
			Log.d("REFRESHED", "refresh() is called");
			// Does nothing for a null or empty array; otherwise it sets the launch flags and
			// maxima from every entry and starts the first download.
			if (mUpdatedJsonArray != null && mUpdatedJsonArray.length() > 0) {

				/* reset the home page manager and use the instance */
				mHomePageManager.cleanup();
				// Cleanup runs before re-fetching the instance, so the home-page download state
				// starts fresh.
				mHomePageManager = HomePageManager.getInstance(mActivity.get());
				for (int i = 0; i < mUpdatedJsonArray.length(); i++) {

					JSONObject timeStampObject = mUpdatedJsonArray
							.getJSONObject(i);
					Log.d("REFRESHED", "refresh() Tab no. " + timeStampObject.getInt("tab"));
					switch (timeStampObject.getInt("tab")) {
						case 5:
							mCategoryIdUpdated = true;
							// Tab 5 entries must carry "category_id"; a missing key throws
							// JSONException and stops the loop.
							mUpdatedCategoryIdList.add(timeStampObject.getString("category_id"));
							mMaxProgressCategoryId++;
							break;
						case 3:
							mJsonUpdated = true;
							mMaxProgressJsonData = FileManager
									.getFileCountForJsonData(mActivity.get())
									+ mMaxProgressJsonData;
							break;
						case 4:
							mTemplateUpdated = true;
							Log.d(mActivity.get().getPackageName(), "Intemplate refresh");
							mMaxProgressTemplate = FileManager
									.getFileCountForTemplates(mActivity
											.get()) + mMaxProgressTemplate;
							break;
						case 2:
							mGarlalixAdsUpdatedForRefresh = true;
					}
				}
				mIsTemplateResourceCached = PreferencesManager.instance(mActivity.get())
						.isTemplateCached();

				if (mCategoryIdUpdated) {
					if (mUpdatedCategoryIdList.size() >= 3) {
						mCategoryIdUpdated = false;
						mJsonUpdated = true;
					}
				}
				Log.d(TAG, "refresh()");
				downloadTheUpdated();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Downloads whatever refresh() or an ads refresh marked as updated. **/
	private void downloadTheUpdated() {
		// Each call starts only the highest-priority pending update. Ads return through
		// MSG_GARLALIX_ADS_REFRESH, which calls back here, and the template path continues through
		// onTemplateDataDownloaded() with json and then categories.
		Log.d(TAG, "downloadTheUpdated()");
		/*
		 * Priority: ads first, then settings.json and templates, then json
		 * data and finally categories
		 */
		if (mGarlalixAdsUpdatedForRefresh) {
			mGarlalixAdsManager.downloadGarlalixAdsData(mHandler, true);
		} else if (mTemplateUpdated) {
			Log.d("REFRESHED",
							"There is an update for appSettings on App launch. So appSettings is refreshed");
			if (mActivity != null && mActivity.get() != null) {
				mDownloadTemplateFlag = mDownloadTemplateEnum.APP_LAUNCH;
				mUserSettingManager
						.downloadUserSettings(mHandler, false, false);
			}
		} else if (mJsonUpdated) {
			startJsonUpdation();
			Utility.displayProgressDailogForRefresh(mActivity.get(),
					mRefreshParam, mUpdatemsg, mRefreshXCoordinate,
					mRefreshYcoordinate);
			createUpadteDialog(mActivity.get().getString(
					R.string.updating_jsondata_title), mMaxProgressJsonData);


		} else if (!mJsonUpdated && mCategoryIdUpdated) {
			startCategoryIdUpdation(mUpdatedCategoryIdList.get(0));
			Utility.displayProgressDailogForRefresh(mActivity.get(),
					mRefreshParam, mUpdatemsg, mRefreshXCoordinate,
					mRefreshYcoordinate);
			createUpadteDialog(mActivity.get().getString(
					R.string.updating_json_category), mMaxProgressCategoryId);

		} else {
			// With nothing pending, the page is rendered with the current json id.
			selectActivity(Integer.toString(mJsonId));
		}
	}

	/**
	 * The tab 4 listener only logs progress; continuation comes from the template manager's
	 * messages to mHandler.
	 */
	private void startTemplateUpdation() {
		mIsPageRendered = false;
		Log.d("REFRESHED", "startTemplateUpdation() is called");

		TemplateManager.getInstance(mActivity.get());
		TemplateManager mTemplateManager = TemplateManager
				.getInstance(mActivity.get());
		mTemplateManager.setDownloadListener(getDownloadListener(4));
		mTemplateManager.downloadAllTemplates(mHandler, true);

	}

	private void startJsonUpdation() {
		Log.d("REFRESHED", "startJsonUpdation() is called");

		JsonManager.getInstance(mActivity.get()).setDownloadListener(
				getDownloadListener(3));
		JsonManager.getInstance(mActivity.get()).startJsonDownload(mHandler);

		// Cleared right after starting, so the later checks in onTemplateDataDownloaded() and
		// displayPage() treat the json update as under way.
		mJsonUpdated = false;

	}

	private void startCategoryIdUpdation(String catId) {
		Log.d("REFRESHED", "startCategoryIdUpdation() is called");

		JsonManager.getInstance(mActivity.get()).setDownloadListener(
				getDownloadListener(5));
		JsonManager.getInstance(mActivity.get()).refreshCategory(
				mActivity.get(), mHandler, catId);
		// Cleared so that onTemplateDataDownloaded() does not start the same category again.
		mCategoryIdUpdated = false;

	}

	private FileDeleteListneter getFileDeleteListneter() {
		FileDeleteListneter listener = new FileDeleteListneter() {

			@Override
			public void onDelete() {

			}
		};
		return listener;
	}

	private DownloadListener getDownloadListener(final int type) {
		DownloadListener listener = new DownloadListener() {
			@Override
			public void onDownload(int tabtype, int catCount, String catId) {
				Log.d("REFRESHED", "In getDownloadListener for Tab :"+tabtype);
				switch (tabtype) {
				case 3:
					// Detaches itself by setting JsonManager's mDownloadListner to null before the
					// tab 3 processing starts.
					JsonManager.getInstance(mActivity.get()).mDownloadListner = null;
					IRefreshListener mRefreshListener = getRefreshListenerForDownload();
					processAfterTab3Update(mRefreshListener);
					break;
				case 4:
					if (mTemplateProgress < mMaxProgressTemplate) {
						Log.d("PROGRESS", "" + mTemplateProgress);
					}
					break;
				case 5:
					mCIDProgress = mCIDProgress + catCount;
					mUpdatedCategoryIdList.remove(catId);
					// Below the maximum, the next remaining id is started unless the timestamp
					// array already shows every category marked.
					if (mCIDProgress < mMaxProgressCategoryId) {
						Log.d("PROGRESS", "" + mCIDProgress);
						if (!isAllCatDownloadFinished(null)) {
							for (String conid : mUpdatedCategoryIdList) {
								startCategoryIdUpdation(conid);
								break;
							}

						}
					} else {
						Log.d(this.getClass().getSimpleName(),
								"Type 5 update done");
					}
					break;
				}
			}

			@Override
			public void onCompleteofTemplateDownload() {

			}
		};

		return listener;
	}

	private void createUpadteDialog(String title, int maxLimit) {

	}

	/**
	 * Marks entries whose category_id equals the given id, then returns false at the first tab 5
	 * entry without the mark. A null or empty array gives true, and a JSONException gives false.
	 */
	private boolean isAllCatDownloadFinished(String type5UpdatedId) {
		boolean isDownloaded = false;
		try {
			if (mUpdatedJsonArray != null && mUpdatedJsonArray.length() > 0) {
				if (type5UpdatedId != null) {
					for (int i = 0; i < mUpdatedJsonArray.length(); i++) {
						JSONObject timeStampObject = mUpdatedJsonArray
								.getJSONObject(i);
						// getString is called on every entry, so an entry without "category_id"
						// throws and the result is false.
						if (timeStampObject.getString("category_id").equals(
								type5UpdatedId)) {
							timeStampObject.put("cat_downloaded", true);
						}

					}
				}
				for (int i = 0; i < mUpdatedJsonArray.length(); i++) {
					JSONObject timeStampObject = mUpdatedJsonArray
							.getJSONObject(i);
					if (timeStampObject.getInt("tab") == 5) {
						if (!timeStampObject.has("cat_downloaded")) {
							return isDownloaded;
						}
					}

				}
			}
			// Reached only when no unmarked tab 5 entry remains; also lets displayPage() proceed.
			mIsCategoryUpdatedFinished = true;
			isDownloaded = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isDownloaded;

	}

	private JSONArray postInit(JSONArray tempJsonArray) {
		if (tempJsonArray != null) {
			try {
				for (int i = 0; i < tempJsonArray.length(); i++) {
					// When any entry is tab 3, a new array without the tab 5 entries is returned,
					// so tabs [3, 5, 4] become [3, 4]; otherwise the input array itself is
					// returned.
					if (tempJsonArray.getJSONObject(i).getInt("tab") == 3) {
						// tab3 covers all categories, so drop the tab5 entries
						JSONArray finalJsonArray = new JSONArray();
						int j = 0;
						for (int i1 = 0; i1 < tempJsonArray.length(); i1++) {
							if (tempJsonArray.getJSONObject(i1).getInt("tab") != 5) {
								finalJsonArray.put(j,
										tempJsonArray.getJSONObject(i1));
								j++;

							}
						}
						return finalJsonArray;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		return tempJsonArray;
	}

	/**
	 * Full restore: one CacheManager gets every manager, and their results arrive at mHandler.
	 */
	private void restoreFromCache() {
		if (mActivity == null || mActivity.get() == null)
			return;
		Utility.displayProgressDailog(mActivity.get());
		mCacheManager = new CacheManager();
		mCacheManager.restoreCache(mHandler, TemplateManager
				.getInstance(mActivity.get()), JsonManager
				.getInstance(mActivity.get()), mUserSettingManager,
				mHomePageManager, mGarlalixAdsManager);
	}

	public void downloadApplicationData(boolean iscalledFromRetry) {
		if (mActivity == null || mActivity.get() == null)
			return;
		// The progress dialog is skipped when either static workspace flag is set.
		if (!WorkspaceLoginActivity.mFromWSLogin
				&& !GarlalixCruzActivity.mFromWorkspace) {
			Utility.displayProgressDailog(mActivity.get());
		}
		// Sits between the settings download and mHandler. Code 504 opens the bad-network dialog,
		// 301 is ignored, and anything else is forwarded to mHandler before the ads and timestamp
		// downloads start.
		Handler broadcastHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (msg.what == 504) {
					showBadNetworkDialog();
				} else if (msg.what == 301) {
					// ignored here
				} else {
					// Forwarding the settings result lets mHandler start the templates under
					// APP_INSTALL.
					mHandler.sendEmptyMessage(msg.what);
					mGarlalixAdsManager.downloadGarlalixAdsData(mHandler, false);
					mTimeStampChecker.downloadTimstamp(mHandler, false,
							false, null, null);
				}
			}
		};

		if (Utility.isNetworkAvailable(mActivity.get())) {
			mUserSettingManager.downloadUserSettings(broadcastHandler, false,
					iscalledFromRetry);
		} else {
			// Without a network the same path is taken by posting 504 to this handler after 500
			// ms.
			broadcastHandler.sendEmptyMessageDelayed(
					504, 500);
		}
	}

	private void showBadNetworkDialog() {

		Utility.displayBadNetworkAlert(mActivity.get(),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The retry passes iscalledFromRetry = true to the settings download.
						downloadApplicationData(true);
					}
				}, true);
	}

	/* ****************** Start Home Page related code portion ****************** */

	private void processHomeUrlDownloadMessage(Message msg) {
		Bundle data = msg.getData();
		mPageName = data.getString("pageName");
		mTemplateType = data.getString("templateType");
		// jsonId must be numeric when present, since Integer.valueOf throws otherwise; a missing
		// jsonId keeps the previous value.
		if (data.getString("jsonId") != null) {
			mJsonId = Integer
					.valueOf(data.getString("jsonId"));
		}
		mArticleJsonID = data
				.getString("article_jsonId");

		mHomePageUrl = data.getString("url_from_webviewHelper");

		displayPage();
	}

	public void processHomeUrl(Message msg) {
		populateDetailsFromUrl(msg.getData());
	}

	/**
	 * Same parsing as above without the displayPage() call, used for refresh results and by
	 * selectActivity().
	 */
	private void populateDetailsFromUrl(Bundle data) {
		mPageName = data.getString("pageName");
		mTemplateType = data.getString("templateType");
		if (data.getString("jsonId") != null) {
			mJsonId = Integer
					.valueOf(data.getString("jsonId"));
		}
		mArticleJsonID = data
				.getString("article_jsonId");

		mHomePageUrl = data.getString("url_from_webviewHelper");
	}

	/* ************************ Private methods ************************ */

	public boolean mIsAllTemplatesDownload = false;
	public boolean mIsJsonArrayDownloaded = false;
	public boolean mAdJsonDownloaded = false;
	private boolean mIsHomePageUrlDownloadRequest = false;
	private boolean mIsSectionUrlDownloadRequest = false;
	private String mUpdatemsg=new String();

	private int mRefreshXCoordinate;

	private int mRefreshYcoordinate;
	
	/**
	 * Once true, selectActivity() renders nothing more until a refresh or update path sets it back
	 * to false.
	 */
	public boolean mIsPageRendered = false;

	
	private void onJsonArrayDownloaded() {
		mIsJsonArrayDownloaded = true;
		displayPage();
	}

	private void onJsonObjectDownloaded(Message msg) {
		mIsJsonArrayDownloaded = true;
	}

	private boolean mIsLoadingStarted;

	/**
	 * Renders at most once per reset and only after the json array is loaded. Otherwise it sends
	 * 511 and hides the progress dialog.
	 */
	public void selectActivity(String jsonId) {
		Log.d(TAG, "select Activity");
		if (!mIsPageRendered && mIsJsonArrayDownloaded) {
			mIsPageRendered = true;
			try {
				saveTempData();
				((GarlalixCruzActivity) mActivity.get())
				.clearNavigationStack();
			} catch (Exception e) {

				e.printStackTrace();
			}
			String url = null;
			if (((GarlalixCruzActivity) mActivity.get()).mPagerFragment != null
					&& ((GarlalixCruzActivity) mActivity.get()).mPagerFragment
							.getMainWebView() != null) {
				WebviewDto tag = (WebviewDto) ((GarlalixCruzActivity) mActivity
						.get()).mPagerFragment.getMainWebView().getTag(
						R.string.json_data);
			}
			// The stored home-page url must be non-null here, since it is both parsed and searched
			// below.
			url = PreferencesManager.instance(mActivity.get()).getHomePageUrl();
			populateDetailsFromUrl(Utility.parseUrl(mActivity.get(), url));
			// Order matters because "articles" contains "article": a url with ".../articles/5"
			// becomes "articles", and one with ".../article/5" becomes "article".
			if (url.contains("categories")) {
				mTemplateType = "categories";
			} else if (url.contains("articles")) {
				mTemplateType = "articles";
			} else if (url.contains("article")) {
				mTemplateType = "article";
			}
			// Both template counters are zeroed after each render; startTemplateRefresh() restores
			// the maximum from sMaxTemplateCount.
			mTemplateProgress = 0;
			mMaxProgressTemplate = 0;
			// get toolbar details
			mIsTopToolbarAvailable = checkIfToolBarAvailable(TOOL_BAR_TOP);
			mIsBottomToolbarAvailable = checkIfToolBarAvailable(TOOL_BAR_BOTTOM);

			// Only the categories screen also requires that the activity has not been recycled.
			if (("categories".equalsIgnoreCase(mTemplateType))
					&& !Utility.isActivityRecycled(mActivity)) {
				startCategoriesActivity();
			} else if ("articles".equalsIgnoreCase(mTemplateType)) {
				Log.d("STARTCATE", "starting from ARTICLES");
				Bundle data = new Bundle();
				if (jsonId != null) {
					data
							.putString(
									"jsonId",
									jsonId);
				}
				startArticlesActivity(data);
			} else if ("article".equalsIgnoreCase(mTemplateType)) {

				Bundle data = new Bundle();
				if (jsonId != null) {
					data
							.putString(
									"jsonId",
									jsonId);
				}
				data.putString("article_jsonId",
						mArticleJsonID);
				startArticleActivity(data, url);
			}
			DocumentRequestHandler.getInstance(mActivity.get())
					.setDownloadInProgress(false);
			((GarlalixCruzActivity) mActivity.get()).refreshToolBars();
		} else {
			mGenwicruzActivityHandler
					.sendEmptyMessage(511);
			Utility.hideProgressDialog(true);
		}
		// Runs whether or not a render happened.
		FileManager.saveTempDataFiles(mActivity.get());

	}

	private void saveTempData() {
		// Temporary json and template data is restored and the temp directory deleted only when
		// the latest timestamp is present and no updates remain.
		if (TimeStampChecker.instance(mActivity.get()).hasLatestTimestamp()
				&& TimeStampChecker.instance(mActivity.get())
						.getUpdatedJsonArray().length() == 0) {
			JsonManager.getInstance(mActivity.get()).restoreFromTemp();
			TemplateManager.getInstance(mActivity.get()).restoreFromTemp();
			FileManager.deleteTempDataDirectory(mActivity.get());
		}

	}

	private void startCategoriesActivity() {
		if (TextUtils.isEmpty(mHomePageUrl)) {
			mHomePageUrl = PreferencesManager
					.instance(mActivity.get()).getHomePageUrl();
		}

		// The details travel in msg.obj as a Bundle, not through setData(), so the receiver must
		// read obj.
		Message msg = new Message();
		msg.what = 5000;
		Bundle data = new Bundle();
		data.putString(DownloadManager.SELECTED_JSON_ID, ""
				+ mJsonId);
		data.putString(DownloadManager.SELECTED_PAGE_NAME, mPageName);
		data.putString("templateType", mTemplateType);
		data.putString("url_from_webviewHelper",
				mHomePageUrl);
		msg.obj = data;
		mGenwicruzActivityHandler.sendMessage(msg);
	}

	private void startArticlesActivity(Bundle data) {
		if (TextUtils.isEmpty(mHomePageUrl)) {
			mHomePageUrl = PreferencesManager
					.instance(mActivity.get()).getHomePageUrl();
		}

		Message msg = new Message();
		msg.what = 5001;
		Bundle msgData = new Bundle();
		msgData.putString(DownloadManager.SELECTED_JSON_ID, ""
				+ mJsonId);
		msgData.putString(DownloadManager.SELECTED_PAGE_NAME, mPageName);
		msgData.putString("templateType", mTemplateType);
		msgData.putString("url_from_webviewHelper",
				mHomePageUrl);
		msg.obj = msgData;
		mGenwicruzActivityHandler.sendMessage(msg);
	}

	/**
	 * Uses the url passed in rather than mHomePageUrl, and adds the article json id.
	 */
	private void startArticleActivity(Bundle data, String url) {

		Message msg = new Message();
		msg.what = 5002;
		Bundle msgData = new Bundle();
		msgData.putString(DownloadManager.SELECTED_JSON_ID, ""
				+ mJsonId);
		msgData.putString(DownloadManager.SELECTED_PAGE_NAME, mPageName);
		msgData.putString("templateType", mTemplateType);
		msgData.putString("url_from_webviewHelper", url);
		msgData.putString("article_jsonId", data
				.getString("article_jsonId"));
		msg.obj = msgData;
		mGenwicruzActivityHandler.sendMessage(msg);
	}

	/**
	 * Asks JsonManager to cache json images only when preferences show them uncached; mHandler is
	 * passed so the manager can report back into the switch above.
	 */
	public void cacheJsonImages() {
		if (!PreferencesManager.instance(mActivity.get())
				.isJsonImagesCached()) {
			if (mActivity != null && mActivity.get() != null) {
				JsonManager.getInstance(mActivity.get()).cacheJsonImages(
						mActivity.get(), mHandler);
			}
		}
	}

	/* ****************** Private Callbacks method ****************** */
	private void onTemplateDataDownloaded() {

		if (mJsonUpdated) {
			startJsonUpdation();
			Utility.displayProgressDailogForRefresh(mActivity.get(),
					mRefreshParam, mUpdatemsg, mRefreshXCoordinate,
					mRefreshYcoordinate);
			createUpadteDialog(mActivity.get().getString(
					R.string.updating_jsondata_title), mMaxProgressJsonData);

		} else if (mCategoryIdUpdated) {
			startCategoryIdUpdation(mUpdatedCategoryIdList.get(0));
			Utility.displayProgressDailogForRefresh(mActivity.get(),
					mRefreshParam, mUpdatemsg, mRefreshXCoordinate,
					mRefreshYcoordinate);

			createUpadteDialog(mActivity.get().getString(
					R.string.updating_jsondata_title), mMaxProgressCategoryId);

		} else if (JsonManager.getInstance(mActivity.get())
				.isJsonArrayDownloaded()
				&& mHomePageManager.isHomePageUrlDownloaded()
				&& !mIsLoadingStarted) {

			if (isAllCatDownloadFinished(null)) {
				if (mJsonUpdated) {
					startJsonUpdation();
				} else if (mCategoryIdUpdated) {
					startCategoryIdUpdation(mUpdatedCategoryIdList.get(0));
				} else {
					displayPage();
				}
			}

		}

	}

	private void onAllCategoriesRefreshed() {
		// Displays only once templates are also complete, so either completion order ends in one
		// render.
		if (TemplateManager.getInstance(mActivity.get())
				.isAllTemplatesDownloaded()) {
			displayPage();
		}
	}

	private void displayPage() {
		// Requires no open error dialog and downloaded settings, plus finished categories or
		// loaded json. The render message is posted only outside pull-down refresh, which renders
		// through its own MSG_REFRESH_* chain.
		if (!showBadNetworkDialog && mIsUserSettingsDownloaded) {
			if (mIsCategoryUpdatedFinished || mJsonUpdated
					|| mIsJsonArrayDownloaded) {
				mUserSettingsManager = UserSettingManager
						.getInstance(mActivity.get());

				if (mActivity != null && mActivity.get() != null) {
					if (mIsJsonArrayDownloaded
							&& !GarlalixCruzActivity.mIsPullDownRefresh
							&& mIsAllTemplatesDownload) {
						mHandler.sendEmptyMessage(JsonManager.MSG_ALL_JSON_IMAGES_CACHED);
					} 
				}
			}
		}

	}

	private boolean checkIfToolBarAvailable(String position) {
		// Returns true when any toolbar template for the current device class has this position
		// (case-sensitive) and display "block" (any case); templates without toolbarSetting are
		// skipped.
		LinkedHashMap<String, Template> toolbarHashMap = TemplateManager
				.getInstance(mActivity.get()).getToolbarTemplates();
		Set<Map.Entry<String, Template>> toolbarEntries = toolbarHashMap.entrySet();
		for (Iterator<Map.Entry<String, Template>> iterator = toolbarEntries
				.iterator(); iterator.hasNext();) {
			Map.Entry<String, Template> entry = iterator
					.next();
			Template toolBarTemplate = entry.getValue();
			if (toolBarTemplate.toolbarSetting == null) {
				continue;
			}

			if (BaseActivity.IS_TABLET) {
				if (toolBarTemplate.toolbarSetting.tablet.position
						.equals(position)
						&& toolBarTemplate.toolbarSetting.tablet.display
								.equalsIgnoreCase("block")) {
					return true;
				}
			} else {
				if (toolBarTemplate.toolbarSetting.smartphone.position
						.equals(position)
						&& toolBarTemplate.toolbarSetting.smartphone.display
								.equalsIgnoreCase("block")) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Cleans up the collaborators, drops pending mHandler messages and resets the static template
	 * counters shared by every instance, so the next start counts from zero.
	 */
	public void destroy() {
		Log.d("REFRESHED", "Resetting objects of DownloadManager");
		if (TemplateManager.getInstance(mActivity.get()) != null)
			TemplateManager.getInstance(mActivity.get()).cleanup();
		if (JsonManager.getInstance(mActivity.get()) != null)
			JsonManager.getInstance(mActivity.get()).cleanup();
		if (mHomePageManager != null)
			mHomePageManager.cleanup();
		if (mCacheManager != null)
			mCacheManager.cleanup();
		if (mMergerManager != null) {
			mMergerManager.cleanup();
		}
		if (mUserSettingManager != null) {
			mUserSettingManager.cleanUp();
		}
		if (mHandler != null) {
			Log.d("REFRESHED", "Resetting objects of DownloadManager");
			mHandler.removeCallbacksAndMessages(null);
		}

		mTemplateProgress = 0;
		sMaxTemplateCount = 0;
		mIsAllTemplatesDownload = false;
		mUpdatedCategoryIdList.clear();
	}

	/**
	 * Reads "articles_tmpl" from the first timestamp entry; it returns null for a null array, and
	 * also when a JSONException occurs, such as for an empty array or a missing key.
	 */
	public String getTemplateName() {
		String url = null;
		if (mUpdatedJsonArray != null) {

			try {

				Log.d("test", "object : " + mUpdatedJsonArray.toString());
				JSONObject object = (JSONObject) mUpdatedJsonArray.get(0);
				Log.d("test", "object : " + object);
				Log.d("test", "object string: " + object.toString());
				url = ((JSONObject) mUpdatedJsonArray.get(0)).getString("articles_tmpl");
				Log.d("test", "url : " + url);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	
	public String getUpdatemsg() {
		return mUpdatemsg;
	}

	public void setUpdatemsg(String mUpdatemsg) {
		this.mUpdatemsg = mUpdatemsg;
	}
	
	/**
	 * These coordinates are passed to every refresh progress dialog shown by this class.
	 */
	public void setRefreshXCoordinate(int mRefreshXCoordinate) {
		this.mRefreshXCoordinate = mRefreshXCoordinate;
	}

	public void setRefreshYCoordinate(int mRefreshYcoordinate) {
		this.mRefreshYcoordinate = mRefreshYcoordinate;
	}

}
