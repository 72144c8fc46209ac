/*
 * Decides from a timestamp JSON response whether a newer app version or a design update is
 * available, and shows the matching alert. The JSON comes from TimeStampChecker's held response
 * or, when that is null, from the cached "timestamp.txt" file. Its "appInfo" object, or a cache
 * entry, is mapped with Gson into AppUpgradeInfo to build the alert. One shared instance tracks
 * through isDialogVisible whether one of its alerts is open: showDialog sets it, and dismiss and
 * button listeners clear it. Parse failures are caught and printed, so the boolean checks then
 * return false and the show methods show nothing.
 */
package com.garlalix.defaultapp.manager.RefreshManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.AppUpgradeInfo;
import com.garlalix.defaultapp.dto.UpgradeInfo;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class ForceRefreshHandler {

    public static final String APPLICATION_INFO = "appInfo";
    public static final String ANDROID_INFO = "android";
    public static final String ANDROID_VERSION = "version";
    /**
     * Created on the first getInstance call and reused afterwards, so the dialog-visible flag is
     * shared by every caller.
     */
    private static ForceRefreshHandler mForceRefreshHandler;

    private ForceRefreshHandler() {

    }

    public static ForceRefreshHandler getInstance() {
        if (mForceRefreshHandler == null) {
            mForceRefreshHandler = new ForceRefreshHandler();
        }

        return mForceRefreshHandler;
    }

    /**
     * Returns true only when "appInfo.android.version" is numerically greater than the installed
     * version name; a null response, a missing key or a non-numeric version part all end in false.
     */
    public boolean isNewAppReleased(Activity activity, JSONObject timestampJson) {
        boolean isNewAppUpgrade = false;
        if (timestampJson != null && timestampJson.has(APPLICATION_INFO)) {
            try {
                JSONObject appJson = timestampJson.getJSONObject(APPLICATION_INFO).getJSONObject(ANDROID_INFO);
                String currentAppVersion = Utility.getVersionName(activity);
                String latestAppVersion = appJson.getString(ANDROID_VERSION);

                // Numeric comparison matters here: latest "1.10" against current "1.9" compares 1
                // with 1, then 10 with 9, giving 1, so an upgrade is reported.
                if (compareVersions(latestAppVersion, currentAppVersion) > 0) {
                    isNewAppUpgrade = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isNewAppUpgrade;
    }

    /**
     * Compares dot-separated integer parts from left to right, treating missing trailing parts as
     * 0, so "2" equals "2.0". It returns -1, 0 or 1. A non-numeric part throws
     * NumberFormatException.
     */
    private static int compareVersions(String first, String second) {
        String[] firstParts = first.trim().split("\\.");
        String[] secondParts = second.trim().split("\\.");
        int length = Math.max(firstParts.length, secondParts.length);
        for (int i = 0; i < length; i++) {
            int firstValue = i < firstParts.length ? Integer.parseInt(firstParts[i].trim()) : 0;
            int secondValue = i < secondParts.length ? Integer.parseInt(secondParts[i].trim()) : 0;
            if (firstValue != secondValue) {
                return firstValue < secondValue ? -1 : 1;
            }
        }
        return 0;
    }

    public void showAppUpgradeDialog(final Activity activity) {
        JSONObject jsonToCheck = TimeStampChecker.instance(activity).getTimeStampResponse();
        try {
            if (jsonToCheck == null) {
                // Falls back to the cached file when no response is held; a malformed file throws
                // JSONException and no alert is shown.
                String cacheData = FileManager.getTimstampFile(activity, "timestamp.txt");
                jsonToCheck = new JSONObject(cacheData);
            }
            Gson gson = new Gson();
            final AppUpgradeInfo mAppUpgradeInfo = gson.fromJson(jsonToCheck.getJSONObject(APPLICATION_INFO).toString(), AppUpgradeInfo.class);

            final DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    isDialogVisible = false;
                }
            };
            final DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utility.handleIntentUrls(activity, mAppUpgradeInfo.getplayStoreUrl());
                    isDialogVisible = false;
                    // Shows the same alert again, with this same listener, right after the store
                    // link is opened, so the prompt stays up until the user cancels it, when a
                    // cancel button exists.
                    showDialog(activity, mAppUpgradeInfo, this, cancelClickListener);
                }
            };
            showDialog(activity, mAppUpgradeInfo, okClickListener, cancelClickListener);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires appUpgradeInfo.upgradeInfo to be non-null; otherwise the NullPointerException
     * reaches the caller's catch. Empty button titles fall back to the ok and cancel strings.
     */
    private void showDialog(Activity activity, AppUpgradeInfo appUpgradeInfo, DialogInterface.OnClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener) {
        if (appUpgradeInfo != null) {
            // Closes any other open alert first, so the one shown here is the only one.
            Utility.dismissAnyOpenAlert();
            UpgradeInfo upgradeInfo = appUpgradeInfo.upgradeInfo;

            final String yesAction;
            if (!TextUtils.isEmpty(upgradeInfo.yesActionTitle)) {
                yesAction = upgradeInfo.yesActionTitle;
            } else {
                yesAction = activity.getResources().getString(R.string.ok);
            }

            final String noAction;
            if (!TextUtils.isEmpty(upgradeInfo.noActionTitle)) {
                noAction = upgradeInfo.noActionTitle;
            } else {
                noAction = activity.getResources().getString(R.string.cancel);
            }

            final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isDialogVisible = false;
                }
            };
            // An optional upgrade gets both buttons; a forced one gets only the yes button and has
            // no cancel listener.
            if (upgradeInfo.optional) {
                Utility.displayAlert(activity, upgradeInfo.title, upgradeInfo.msg, yesAction, noAction, okClickListener, cancelClickListener, dismissListener);
            } else {
                Utility.displayAlert(activity, upgradeInfo.title, upgradeInfo.msg, yesAction, okClickListener, dismissListener);
            }
            // Set after the display call; the dismiss listener above clears it when the alert
            // closes.
            isDialogVisible = true;
        }
    }

    /**
     * True only when upgradeInfo.optional is false. A null argument, a missing "appInfo" or a
     * missing upgradeInfo end in a caught exception and false.
     */
    public boolean isForceAppUpgrade(JSONObject jsonToCheck) {
        boolean isForceUpgrade = false;
        try {
            Gson gson = new Gson();
            AppUpgradeInfo mAppUpgradeInfo = gson.fromJson(jsonToCheck.getJSONObject(APPLICATION_INFO).toString(), AppUpgradeInfo.class);
            if (!mAppUpgradeInfo.upgradeInfo.optional) {
                isForceUpgrade = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isForceUpgrade;

    }

    /**
     * Read through isDialogVisible() and written from the listeners created in
     * showAppUpgradeDialog and showDialog.
     */
    private boolean isDialogVisible;

    public boolean isDialogVisible() {
        return isDialogVisible;
    }

    /**
     * Unlike the upgrade alert, this maps a whole cache entry, not "appInfo", into AppUpgradeInfo.
     * So that entry must carry the upgradeInfo fields for the alert to show.
     */
    public void showDesignUpdateDailog(final Activity activity) {
        JSONObject jsonToCheck = null;
        try {
            jsonToCheck = getForceDesignJsonData(activity);
            if (jsonToCheck != null) {
                Gson gson = new Gson();
                AppUpgradeInfo mAppUpgradeInfo = gson.fromJson(jsonToCheck.toString(), AppUpgradeInfo.class);

                final DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utility.restartApplication(activity);
                        // Ends the current process right after the restart request, so nothing
                        // after this click runs.
                        System.exit(0);
                    }
                };

                final DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only closes the alert; the dismiss listener from showDialog then clears
                        // the visible flag.
                        dialog.cancel();
                    }
                };

                showDialog(activity, mAppUpgradeInfo, okClickListener, cancelClickListener);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the first "cache" entry whose "tab" is "0". If none matches, the whole timestamp
     * JSON is returned instead, and it is never null. A missing "cache" array throws JSONException
     * to the caller.
     */
    private JSONObject getForceDesignJsonData(final Activity activity) throws JSONException {
        JSONObject jsonToCheck = null;

        jsonToCheck = TimeStampChecker.instance(activity).getTimeStampResponse();
        if (jsonToCheck == null) {
            String cacheData = FileManager.getTimstampFile(activity, "timestamp.txt");
            jsonToCheck = new JSONObject(cacheData);
        }

        JSONArray timeStampArray = jsonToCheck.getJSONArray("cache");

        for (int index = 0; index < timeStampArray.length(); index++) {
            JSONObject jsonObj = timeStampArray.getJSONObject(index);
            String tabType = jsonObj.optString("tab");
            // optString gives "" for a missing "tab", so entries without it are skipped rather
            // than throwing.
            if (tabType.equals("0")) {
                jsonToCheck = jsonObj;
                break;
            }
        }
        return jsonToCheck;
    }

    public boolean isForceDesignUpdateAvailable(Activity activity, JSONObject timeStampResponse) {
        boolean isDesignUpdate = false;
        if (timeStampResponse != null) {
            try {
                // Passes the response's "cache" array to checkForUpdates with a null second
                // argument and scans only the returned array, not the original.
                JSONArray timeStamParresult = TimeStampChecker.instance(activity).checkForUpdates(timeStampResponse.getJSONArray("cache"), null);

                for (int index = 0; index < timeStamParresult.length(); index++) {
                    JSONObject jsonObj = timeStamParresult.getJSONObject(index);
                    String tabType = jsonObj.optString("tab");
                    // The first returned entry with tab "0" is enough to report a design update;
                    // the rest are not examined.
                    if (tabType.equals("0")) {
                        isDesignUpdate = true;
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isDesignUpdate;
    }
}
