/*
 * Runs periodic background downloads of review, book, custom-content and notification data, each
 * on its own java.util.Timer, with each timer's period read from the user settings. A single
 * shared instance is created by getInstance, and start() builds the timers only when none exist
 * yet. Every task checks network availability through the stored activity before it asks the
 * matching manager to download. stop() cancels and forgets all timers and drops the shared
 * instance, so the next getInstance call builds a fresh one around the activity it is given.
 */
package com.garlalix.defaultapp.manager.PollingManager;

import android.app.Activity;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.io.BookJsonManager;
import com.garlalix.defaultapp.manager.CustomContent.CustomContentManager;
import com.garlalix.defaultapp.manager.FeedbackManager.FeedbackManager;
import com.garlalix.defaultapp.manager.NotificationManager.NotificationDataManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.util.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PollingManager {

	private static PollingManager pollingManager;
	/**
	 * Static and shared by every instance; it is created together with the singleton, so start()
	 * must not be called before getInstance.
	 */
	private static ArrayList<Timer>	mTimers;
	/**
	 * Held weakly so the activity itself is not kept alive by this object; each use calls get()
	 * again.
	 */
	private WeakReference<Activity> mActivity;
	private static final String REVIEW = "review";
	private static final String BOOK = "book";
	private static final String CUSTOM_CONTENT = "customContent";
	private static final String NOTIFICATION = "notification";

	private PollingManager(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * Only the first call after creation or after stop() uses the activity argument; later calls
	 * return the existing instance unchanged.
	 */
	public static PollingManager getInstance(Activity activity) {
		if (pollingManager == null){
			pollingManager = new PollingManager(activity);
            mTimers = new ArrayList<>();
        }
		return pollingManager;
	}

	public void start() {
        // A non-empty list means polling is already running, so repeated start() calls do not
        // stack duplicate timers until stop() clears the list.
        if (mTimers.size() == 0){
            String settings = Utility.getUserSetting(mActivity.get());
            // Without stored user settings no timer is created at all.
            if (settings != null) {
                UserSettingManager userSettingManager = UserSettingManager.getInstance(mActivity.get());
                UserSettings userSettings = userSettingManager.getUserSettings();

                HashMap<String, String> intervals = userSettings.polling.intervals;
                if (mActivity.get().getResources().getBoolean(R.bool.userFeedbackEnabled)) {
                    // Interval values are strings in seconds; a missing key becomes 0 and a value
                    // that is not a number makes Integer.parseInt throw NumberFormatException.
                    int reviewInterval = (intervals.get(REVIEW) != null) ? Integer.parseInt(intervals.get(REVIEW)) : 0;
                    if (reviewInterval > 0) {
                        mTimers.add(getTimerForReview(Integer.parseInt(intervals.get(REVIEW))));
                    }
                }

                if (mActivity.get().getResources().getBoolean(R.bool.books_featured_enabled)) {
                    int bookInterval = (intervals.get(BOOK) != null) ? Integer.parseInt(intervals.get(BOOK)) : 0;
                    if (bookInterval > 0) {
                        mTimers.add(getTimerForBook(Integer.parseInt(intervals.get(BOOK))));
                    }
                }

                if (mActivity.get().getResources().getBoolean(R.bool.customContentEnabled)) {
                    int customInterval = (intervals.get(CUSTOM_CONTENT) != null) ? Integer.parseInt(intervals.get(CUSTOM_CONTENT)) : 0;
                    if (customInterval > 0) {
                        mTimers.add(getTimerForCustomContent(Integer.parseInt(intervals.get(CUSTOM_CONTENT))));
                    }
                }

                // Unlike the other three, notification polling has no resource flag and depends
                // only on its interval being positive.
                int pushInterval = (intervals.get(NOTIFICATION) != null) ? Integer.parseInt(intervals.get(NOTIFICATION)) : 0;
                if (pushInterval > 0) {
                    mTimers.add(getTimerForNotification(Integer.parseInt(intervals.get(NOTIFICATION))));
                }
            }
        }
    }

	private Timer getTimerForBook(int interval) {
		Timer timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
                if (Utility.isNetworkAvailable(mActivity.get())){
				    BookJsonManager.getInstance(mActivity.get()).downloadBookData();
                }
			}
		}, 0, interval * 1000);
		return timer;
	}

	private Timer getTimerForReview(int interval) {
		Timer timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
                if (Utility.isNetworkAvailable(mActivity.get())) {
                    FeedbackManager feedbackManager = FeedbackManager.getInstance(mActivity.get());
                    feedbackManager.downloadFeedbackData(null);
                }
			}
		}, 0, interval * 1000);
		return timer;
	}

	private Timer getTimerForCustomContent(int interval) {
		Timer timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
                if (Utility.isNetworkAvailable(mActivity.get())) {
                    CustomContentManager customContentManager = CustomContentManager.getInstance(mActivity.get());
                    customContentManager.downloadCustomContentData(null);
                }
			}
		}, 0, interval * 1000);
		return timer;
	}

	private Timer getTimerForNotification(int interval) {
		Timer timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
                if (Utility.isNetworkAvailable(mActivity.get())){
				    NotificationDataManager.getInstance(mActivity.get()).downloadNotifications();
                }
			}
		}, 0, interval * 1000);
		return timer;
	}

	public void stop() {

		// Cancelling each Timer ends its background thread; clearing the list lets a later start()
		// build the timers again.
		if (mTimers != null) {
			for (int i = 0; i < mTimers.size(); i++) {
				mTimers.get(i).cancel();
			}
			mTimers.clear();
		}
		pollingManager = null;

	}
}
