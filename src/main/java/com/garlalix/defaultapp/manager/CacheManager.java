/*
 * Restores the cached state of up to five managers in one AsyncTask. restoreCache wraps them in a
 * RestoreTask, records it in the inherited task list and starts it on
 * BaseApplication.MAIN_THREAD_EXECUTOR. The task calls each non-null manager's restore method in a
 * fixed order and passes all of them the same handler, so results arrive as whatever messages each
 * manager posts.
 */
package com.garlalix.defaultapp.manager;

import android.os.AsyncTask;
import android.os.Handler;

import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.ui.BaseApplication;

/**
 * Cache manager class restoring the cached data of the managers.
 */
public class CacheManager extends BaseManager {

    /**
     * Default constructor
     */
    public CacheManager() {
    }

    /**
     * Restores the cached data of the given managers, reporting through the handler.
     */
    public void restoreCache(Handler handler, TemplateManager templateManager,
            JsonManager jsonManager, UserSettingManager userSettingManager,
            HomePageManager homePageManager, GarlalixAdsManager garlalixAdsManager) {
        RestoreTask task = new RestoreTask(handler, templateManager, jsonManager,
                userSettingManager, homePageManager, garlalixAdsManager);
        // Kept in the inherited mAsyncTasks list, like the tasks other managers start.
        mAsyncTasks.add(task);
        task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
    }

    /**
     * Holds its own references to the managers, so any restoreCache argument may be null to skip
     * that manager.
     */
    class RestoreTask extends AsyncTask<Void, Void, Void> {

        private Handler mHandler;

        private TemplateManager mTemplateManager;

        private JsonManager mJsonManager;

        private UserSettingManager mUserSettingManager;

        private HomePageManager mHomePageManager;

        private GarlalixAdsManager mGarlalixAdsManager;

        public RestoreTask(Handler handler, TemplateManager templateManager,
                JsonManager jsonManager, UserSettingManager userSettingManager,
                HomePageManager homePageManager, GarlalixAdsManager garlalixAdsManager) {
            mHandler = handler;
            mTemplateManager = templateManager;
            mJsonManager = jsonManager;
            mUserSettingManager = userSettingManager;
            mHomePageManager = homePageManager;
            mGarlalixAdsManager = garlalixAdsManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Order is ads, home page, user settings, JSON, then templates; the ads and home page
            // managers each post their download message to the handler as they finish.
            if (mGarlalixAdsManager != null) {
                mGarlalixAdsManager.restoreFromCache(mHandler);
            }
            if (mHomePageManager != null) {
                mHomePageManager.restoreFromCache(mHandler);
            }
            if (mUserSettingManager != null) {
                mUserSettingManager.restoreFromCache(mHandler);
            }
            if (mJsonManager != null) {
                mJsonManager.restoreFromCache(mHandler);
            }
            if (mTemplateManager != null) {
                mTemplateManager.restoreTemplatesFromCache(mHandler);
            }
            // No onPostExecute is defined, so completion is signalled only by the managers' own
            // messages.
            return null;
        }
    }
}
