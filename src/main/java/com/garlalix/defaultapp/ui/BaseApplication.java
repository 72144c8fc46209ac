/*
 * Tracks whether the app is in the foreground by counting activity pauses and resumes forwarded
 * from BaseActivity. After each stop or resume it re-checks the counts 500 ms later, so switching
 * between two activities is not taken as leaving the app. On going to the background it reports an
 * analytics pause and starts a countdown whose length comes from a resource integer. Unless a
 * resume cancels it first, the countdown finishes the registered activity and exits the process.
 * It also owns a progress button drawn over other windows and one progress notification, driven
 * through the show, set and remove methods.
 */
package com.garlalix.defaultapp.ui;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.garlalix.ads.AdmobListener;
import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.GarlalixObservable;
import com.garlalix.defaultapp.ui.custom.ProgressButton;
import com.garlalix.defaultapp.util.CountDownTimer;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BaseApplication extends Application {

    /**
     * Set in onCreate to the application context so static code can reach it.
     */
    public static Context mAppContext;

    /**
     * Starts true because launch is a foreground state; foregroundOrBackground flips it only when
     * the counters disagree with it.
     */
    private boolean isInForeground = true; //A hack to get fix of transition b/w foreground and background.
    /**
     * Both counters only ever grow; only their relative size matters, compared in
     * foregroundOrBackground.
     */
    private int resumed = 0;
    private int paused = 0;

    /*
    * Shared executor backed by a cached thread pool
    * */
    public static final Executor MAIN_THREAD_EXECUTOR = Executors.newCachedThreadPool();

    public static final String KILL_APP_IN_BACKGROUND_IN_MILLISEC_IDENTIFIER = "kill_app_in_background_in_millisec";
    private CountDownTimer mAppKillingCountDownTimer;
    private Activity mActivity;

    public void onPause() {
        paused++;
    }

    public void onStop() {
        /*
        * Background and foreground check:
        * we will kill app in background, if app is not getting resumed, after 500 ms
        * */
        if (isInForeground) {
            Log.d(getClass().getSimpleName(), "Initiating kill app in background");
            // Only a stop while in the foreground arms this check. The delay lets the next
            // activity's resume be counted first: moving from activity A to B gives paused 1 and
            // resumed 2 when the check runs, so nothing is reported or killed.
            synchronized (this) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The counters are re-evaluated first, so isInForeground() below reflects
                        // pauses and resumes that happened during the delay.
                        foregroundOrBackground();
                        // While AdmobListener.isAdLoaded is set, neither the pause report nor the
                        // kill countdown runs.
                        if (!isInForeground()  && !AdmobListener.isAdLoaded) {
                            /**
                             *  Report the pause unless a share intent is launched, analytics is not
                             *  initialised or this is the first launch.
                             *  */
                            if(!isShareIntentLaunched && AnalyticsFactory.getAnalyticsInstance() != null && !GarlalixCruzActivity.mIsFirstLaunch){
                                AnalyticsFactory.getAnalyticsInstance().onApplicationPause();
                            }
                            Log.d(getClass().getSimpleName(), "Initiating kill app in background after 500 ms.");
                            killAppInBackground();
                        }
                    }
                }, 500);
            }
        }
        /**
         *  Setting visibility of progressButton is GONE when app goes to background.
         * */
        mProgressButton.setVisibility(View.GONE);

    }

    public boolean isShareIntentLaunched = false; //A hack to get out of share intent
    public void onResume() {
        // Any pending kill countdown is cancelled before anything else, so returning within the
        // timeout keeps the process alive.
        cancelKillingAppTask();
        /**
         *  Setting visibility of progressButton is VISIBLE when app comes to foreground.
         * */
        mProgressButton.setVisibility(View.VISIBLE);
        resumed++;
        // Only a return from the background schedules the check; resumes while already in the
        // foreground just increment the counter.
        if (!isInForeground) {
            synchronized (this) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        foregroundOrBackground();
                        /*
                        * This check is to distinguish between Share Intent and Background to Foreground
                        * */
                        if (!isShareIntentLaunched && isInForeground() && !AdmobListener.isAdLoaded) {
                            if (AnalyticsFactory.getAnalyticsInstance() != null && !GarlalixCruzActivity.mIsFirstLaunch) {
                                AnalyticsFactory.getAnalyticsInstance().reportLaunchEvent("BToFLaunch");
                                AnalyticsFactory.getAnalyticsInstance().onApplicationResume();
                            }
                        } else {
                            // Any other outcome, including a return from a share intent, clears
                            // the flag so that only one return is skipped.
                            isShareIntentLaunched = false;
                        }
                    }
                }, 500);

            }
        }
    }

    /**
     * Example: after launch resumed is 1, and one pause makes paused 1, so 1 >= 1 moves the app to
     * the background. The next resume makes resumed 2 > 1 and moves it back. Equal counts mean
     * every resumed activity has since paused.
     */
    public void foregroundOrBackground() {
        if (paused >= resumed && isInForeground) {
            isInForeground = false;
        } else if (resumed > paused && !isInForeground) {
            isInForeground = true;
        }
    }

    public boolean isInForeground() {
        return isInForeground;
    }

    public GarlalixObservable mGarlalixObservable;
    private ProgressButton mProgressButton;

    @Override
    public void onCreate() {
        super.onCreate();

        mAppContext = getApplicationContext();

        mGarlalixObservable = new GarlalixObservable();
        // A single progress button is created once and reused by every show, set and remove call.
        // Its maximum of 100 matches percentage progress.
        mProgressButton = new ProgressButton(getApplicationContext());
        mProgressButton.setMax(100);

        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(getApplicationContext());
        mProgressButton.setDrawableSize(Utility.convertPixToDp(38, getApplicationContext()));
    }


    public GarlalixObservable getObserver() {
        return mGarlalixObservable;
    }

    /*
    * Helper method to show a new progressButton
    * */
    public void showProgressButton() {
        // Progress is reset to 0 so a reused button does not show the previous run's value. Each
        // call adds the same view to the window, so it pairs with removeProgressButton.
        mProgressButton.startAnimating();
        mProgressButton.setProgress(0);
        addViewToWindow(mProgressButton);
    }


    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;

    /*
    * Helper method to show a Notification
    * */
    public void showNotification(String title, String text, int drawable) {
        // Every notification uses id 0, so each call replaces the one notification on screen
        // rather than adding another.
        mBuilder.setContentTitle(title).setContentText(text).setSmallIcon(drawable);
        mNotifyManager.notify(0, mBuilder.build());
    }

    /*
    * Local API to set ProgressPercentage for progess bar defined in the ProgressButton Class.
    * */
    public void setProgress(int progress) {
        mProgressButton.setProgress(progress);
    }

    public void setNotificationProgress(int progess) {
        // A determinate bar out of 100, so callers pass a percentage; for example, 40 shows the
        // bar two fifths full.
        mBuilder.setProgress(100, progess, false);
        mNotifyManager.notify(0, mBuilder.build());
    }

    /*
    * Helper method to remove a ProgressButton from view
    * */
    public void removeProgressButton() {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.removeView(mProgressButton);
    }

    public void completeNotification(String s, String message) {
        // A maximum of 0 removes the progress bar, turning the same id-0 notification into a plain
        // completion message.
        mBuilder.setContentTitle(s).setContentText(message).setProgress(0, 0, false);
        mNotifyManager.notify(0, mBuilder.build());
    }

    public void removeAllNotification() {
        mNotifyManager.cancelAll();
    }

    /*
    * Helper method to add a View to the WindowManager
    * */
    private void addViewToWindow(View View) {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // The button is neither focusable nor touchable, so it only overlays the screen and
        // touches pass to the windows beneath it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.RGBA_8888);
        // Pinned to the top right corner, offset 5 pixels from each edge.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.y = 5;
        params.x = 5;
        wm.addView(View, params);
    }

    public void onActivityClose() {
        // Skipped when no analytics instance has been created.
        if(AnalyticsFactory.getAnalyticsInstance()!=null){
            AnalyticsFactory.getAnalyticsInstance().updatePreviousAnalyticInfo();
        }
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /*
    * Kills the app after the configured timeout, unless the task is cancelled first.
    * A timeout of 0 disables killing.
    * */
    private void killAppInBackground() {
        int timeOut = getTimeBasedOnConfig();
        Log.d(getClass().getSimpleName(), "Gonna kill app in background after " + timeOut + " ms");
        // A value of zero in the resource disables killing entirely.
        if (timeOut != 0) {
            // Only one countdown exists at a time; a second background transition before
            // cancelKillingAppTask keeps the first timer's deadline.
            if (mAppKillingCountDownTimer == null) {
                // Ticks every second, but only onFinish acts.
                mAppKillingCountDownTimer = new CountDownTimer(timeOut, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        //Do nothing
                    }

                    @Override
                    public void onFinish() {
                        //FinishActivity
                        if (mActivity != null) {
                            mActivity.finish();
                        }
                        Log.d(getClass().getSimpleName(), "Killed app in background after " + timeOut + " ms");
                        // The registered activity is finished first, then the whole process ends.
                        System.exit(0);
                    }
                };
                mAppKillingCountDownTimer.start();
            }
        } else {
            Log.d(getClass().getSimpleName(), "Not killing app, timeout is not configured");
            //Do nothing
        }
    }

    private int getTimeBasedOnConfig() {
        return getResources().getInteger(R.integer.kill_app_in_background_in_millisec);
    }

    public void cancelKillingAppTask() {
        if (mAppKillingCountDownTimer != null) {
            mAppKillingCountDownTimer.cancel();
            // Nulled so that the next background transition builds and starts a fresh countdown.
            mAppKillingCountDownTimer = null;
        }
    }
}
