/*
 * Keeps one shared UserSettings, downloaded as JSON from a url that depends on tablet or phone and
 * on the net id, or restored from stored data. After a successful settings download it downloads
 * the localization labels the settings name, applies them, and only then sends 401 to the caller's
 * handler. A failed settings download sends 504 when no settings are held yet and 505 otherwise.
 * The singleton holds its activity weakly and takes a new one once the old is collected. HTTP
 * tasks are added to the inherited task list that cleanUp passes to cleanup.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.net.HttpFailureParams;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.localization.LocalizationFactory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * User Setting Manager: downloads, caches and serves the app settings.
 */
public class UserSettingManager extends BaseManager {
    private static final String TAG = UserSettingManager.class.getSimpleName();

    /**
     * Request ids handed to HttpTask for the settings and the localization downloads. 401, 504 and
     * 505 below are the message codes sent to handlers.
     */
    public static final int USER_SETTINGS_DOWNLOAD_REQUEST_ID = 400;

    public static final int MSG_USER_SETTINGS_DOWNLOADED = 401;

    public static final int LOCALIZATION_DOWNLOAD_REQUEST_ID = 402;

    /** Download failed and there are no settings to go on with */
    public static final int MSG_NO_INTERNET = 504;

    /** Download failed; the settings in use are kept */
    public static final int MSG_BAD_NETWORK = 505;

    /**
     * Created by the first getInstance call and dropped by destroy; the next getInstance call
     * after destroy builds a new one, without settings.
     */
    private static UserSettingManager sUserSettingManager;

    private WeakReference<Activity> mActivity;

    private UserSettings mUserSettings;

    private UserSettingManager(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    public static synchronized UserSettingManager getInstance(Activity activity) {
        if (sUserSettingManager == null) {
            sUserSettingManager = new UserSettingManager(activity);
        } else if (sUserSettingManager.mActivity.get() == null) {
            sUserSettingManager.mActivity = new WeakReference<Activity>(activity);
        }
        return sUserSettingManager;
    }

    public static void destroy() {
        sUserSettingManager = null;
    }

    public UserSettings getUserSettings() {
        return mUserSettings;
    }

    private String getUserSettingsUrl() {
        Activity activity = mActivity.get();
        // The device type picks the resource, the net id fills its format argument, and the result
        // is appended to the base app url.
        int urlId = BaseActivity.IS_TABLET ? R.string.user_setting_tablet_url
                : R.string.user_setting_smartphone_url;
        return ConfigurationManager.getBaseAppUrl(activity)
                + activity.getString(urlId, UrlManager.getInstance(activity).getNetId());
    }

    /**
     * Downloads the settings, then the localization data they name; sends 401 to the handler once
     * they are stored, 504 or 505 when the download fails.
     */
    public void downloadUserSettings(final Handler handler, boolean isRefresh, boolean isCalledFromRetry) {
        final Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        final String url = getUserSettingsUrl();
        HttpTask task = new HttpTask(USER_SETTINGS_DOWNLOAD_REQUEST_ID, new HttpTask.HttpCallback() {

            @Override
            public void callback(int id, HttpTask.HttpResponse response) {
                // A body that fails to parse counts as a failure too. The held settings are
                // replaced only when parsing succeeds.
                if (response != null && response.response != null) {
                    UserSettings settings = parse(response.response);
                    if (settings != null) {
                        mUserSettings = settings;
                        // Stored in the user setting directory under the md5 hex of the settings
                        // url, before the localization download begins.
                        FileManager.saveFileSync(FileManager.getUserSettingDirectory(activity),
                                AQUtility.getMD5Hex(url), response.response);
                        // 401 is sent from downloadLocalization, so the handler hears of success
                        // only after the labels are set.
                        downloadLocalization(activity, handler);
                        return;
                    }
                }
                // A failed parse gives the same 504 or 505 as a network failure.
                sendDownloadFailed(handler);
            }
        }, Utility.getUserAgent(activity), null, activity);
        execute(task, url, new HttpFailureParams.HttpFailureCallback() {

            @Override
            public void callback(HttpTask.HttpResponse response, long timeTaken) {
                Log.d(TAG, "User settings download failed");
                sendDownloadFailed(handler);
            }
        });
    }

    /** Runs the GET of the url; onFailure when it fails. */
    private void execute(HttpTask task, String url, HttpFailureParams.HttpFailureCallback onFailure) {
        HttpTask.HttpRequest request = new HttpTask.HttpRequest();
        request.url = url;
        HttpFailureParams failureParams = new HttpFailureParams();
        // The request is cancelled when its wait times out, and onFailure is run as the wait
        // callback.
        failureParams.setCancelOnWaitTimeout(true);
        failureParams.setWaitCallback(onFailure);
        task.setFailureParams(failureParams);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        mAsyncTasks.add(task);
    }

    private void sendDownloadFailed(Handler handler) {
        // 504 when nothing has been loaded yet, 505 when earlier settings, downloaded or restored,
        // are still held. For example, a first launch offline with nothing stored gives 504.
        handler.sendEmptyMessage(mUserSettings == null ? MSG_NO_INTERNET : MSG_BAD_NETWORK);
    }

    private UserSettings parse(String data) {
        try {
            // Only malformed JSON is caught and turned into null; any other exception from Gson
            // reaches the caller.
            return new Gson().fromJson(data, UserSettings.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the stored settings; sends 401 to the handler, if any, when there are some.
     */
    public void restoreFromCache(Handler handler) {
        if (mActivity.get() == null) {
            return;
        }
        // The stored text is looked up by the settings url. If it is missing or does not parse,
        // the settings already held are kept, and 401 is still sent when there are any.
        String data = FileManager.getUserSettingsFile(getUserSettingsUrl(), mActivity.get());
        if (!TextUtils.isEmpty(data)) {
            UserSettings settings = parse(data);
            if (settings != null) {
                mUserSettings = settings;
                // Here the labels come from stored data only; nothing is downloaded.
                setLocalization(mActivity.get());
            }
        }
        if (handler != null && mUserSettings != null) {
            handler.sendEmptyMessage(MSG_USER_SETTINGS_DOWNLOADED);
        }
    }

    /**
     * Downloads the localization data that the settings name, if any, gives the app's messages its
     * labels (the stored ones when the download fails) and sends 401 to the handler.
     */
    private void downloadLocalization(final Activity activity, final Handler handler) {
        // mUserSettings is set here, because this method is called only right after a parse
        // succeeds.
        final String url = mUserSettings.localizationUrl;
        if (TextUtils.isEmpty(url)) {
            setLocalization(activity);
            handler.sendEmptyMessage(MSG_USER_SETTINGS_DOWNLOADED);
            return;
        }
        HttpTask task = new HttpTask(LOCALIZATION_DOWNLOAD_REQUEST_ID, new HttpTask.HttpCallback() {

            @Override
            public void callback(int id, HttpTask.HttpResponse response) {
                // Stored under the md5 hex of the localization url. Without a body, the file
                // stored earlier stays, and setLocalization reads that one.
                if (response != null && response.response != null) {
                    FileManager.saveFileSync(FileManager.getUserSettingDirectory(activity),
                            AQUtility.getMD5Hex(url), response.response);
                }
                // Success and failure both end in 401, because the settings have already arrived
                // and missing labels do not fail the download.
                setLocalization(activity);
                handler.sendEmptyMessage(MSG_USER_SETTINGS_DOWNLOADED);
            }
        }, Utility.getUserAgent(activity), null, activity);
        execute(task, url, new HttpFailureParams.HttpFailureCallback() {

            @Override
            public void callback(HttpTask.HttpResponse response, long timeTaken) {
                Log.d(TAG, "Localization download failed");
                setLocalization(activity);
                handler.sendEmptyMessage(MSG_USER_SETTINGS_DOWNLOADED);
            }
        });
    }

    /**
     * The app's messages take the labels (resource name to text) of the stored localization data
     * that the settings name; with none, their own.
     */
    private void setLocalization(Activity activity) {
        Map<String, String> labels = null;
        // Reads the stored data for the url, never the network; with no url, labels stays null.
        if (!TextUtils.isEmpty(mUserSettings.localizationUrl)) {
            try {
                // Malformed stored data leaves labels null, the same as having no url.
                labels = new Gson().fromJson(FileManager.getUserSettingsFile(mUserSettings.localizationUrl, activity),
                        new TypeToken<Map<String, String>>() {
                        }.getType());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        LocalizationFactory.getInstance(activity).setLocalizationStrings(labels);
    }

    /**
     * Mime types allowed per file extension for document downloads.
     */
    public HashMap<String, Set<String>> getAllowedMimeTypes(Activity activity) {
        // A new map on each call, so callers may change it; the sets inside are the ones the
        // settings hold. With no settings or no restrictions, it is empty.
        HashMap<String, Set<String>> allowedMimeTypes = new HashMap<String, Set<String>>();
        if (mUserSettings != null && mUserSettings.documentDownloadRestrictions != null
                && mUserSettings.documentDownloadRestrictions.allowedMimeTypes != null) {
            allowedMimeTypes.putAll(mUserSettings.documentDownloadRestrictions.allowedMimeTypes);
        }
        return allowedMimeTypes;
    }

    /**
     * Cancels the pending downloads.
     */
    public void cleanUp() {
        cleanup();
    }
}
