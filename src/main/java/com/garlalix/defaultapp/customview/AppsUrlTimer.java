/*
 * Runs a countdown for loading an apps URL page and decides what happens when time runs out.
 * onTick only records the remaining time. onFinish acts at most once per process, through a static
 * flag, and only while the activity is alive and not in preview mode. If the page is already
 * shown, it cancels the timer. Otherwise a user setting chooses between a finish callback plus a
 * handler message, or an alert to the user.
 */
package com.garlalix.defaultapp.customview;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.util.CountDownTimer;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

public class AppsUrlTimer extends CountDownTimer {

    private Handler mHandler;
    Activity mActivity;
    private PagerWebView mWebview;
    /**
     * This is shared by every AppsUrlTimer. Once one timer finishes, onFinish on any other
     * instance does nothing, and this class never clears the flag.
     */
    static boolean mIsFinished = false;
    /**
     * This is 0 until the first tick, then holds the latest remaining milliseconds for callers to
     * read.
     */
    public long mMillisUntilFinished;
    
    public AppsUrlTimer(Activity ctx, Handler handler, long millisInFuture, long countDownInterval, PagerWebView webview) {
        super(millisInFuture, countDownInterval);
        mHandler = handler;
        mActivity = ctx;
        mWebview = webview;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mMillisUntilFinished = millisUntilFinished;
    }

    @Override
    public void onFinish() {
        if (!mIsFinished && mActivity != null && !mActivity.isFinishing() && !Utility.isPreviewMode(mActivity)) {
            mIsFinished = true;
            // The activity's static event flag is cleared before any branch, so it is reset even
            // when the page turns out to be shown.
            GarlalixCruzActivity.sConsumeEvent = false;
            Log.d("TIMER", "Finished");
            if (mWebview.getJsInterface().isPageShown()) {
                AppsUrlTimer.this.cancel();
            } else {                
                // When this is true, the timeout navigates through the JS interface callback and
                // message 5005 instead of alerting the user.
                Boolean timeOutHomePage = Boolean.valueOf(UserSettingManager.getInstance(mActivity).getUserSettings().appsurlFinishTimeout.navigate);
                if (timeOutHomePage) {
                    if(mWebview != null) {
                        mWebview.getJsInterface().appsurlFinishCallback();
                        mHandler.sendEmptyMessage(5005);
                    }
                } else {            
                    int count = ((FragmentActivity) mActivity).getSupportFragmentManager().getBackStackEntryCount();
                    // With more than one back stack entry, the user can continue, which only
                    // closes the alert, or cancel, which also posts 4004. Otherwise the generic
                    // bad-network alert is shown.
                    if (count > 1) {
                        Utility.displayAlert(mActivity, mActivity.getString(R.string.unreliable_connection_title), mActivity.getString(R.string.unreliable_connection_msg), R.string.continue_action, R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utility.dismissAnyOpenAlert();
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utility.dismissAnyOpenAlert();
                                mHandler.sendEmptyMessage(4004);
                            }
                        });
                    } else {
                        Utility.displayBadNetworkAlert(mActivity, null, false);
                    }
                }
            }
        }
    }
}
