/*
 * Base activity that decides whether the device is a phone or a tablet from its physical screen
 * diagonal. It forwards its lifecycle callbacks to BaseApplication, which counts pauses and
 * resumes across all activities to tell foreground from background. onCreate registers the
 * activity with the application so the background kill timer can finish it. It also holds the top
 * and bottom toolbar controllers that subclasses bind to their web views.
 */
package com.garlalix.defaultapp.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.ToolBarController;
import com.garlalix.defaultapp.util.Log;

public class BaseActivity extends FragmentActivity {

    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";

    /**
     * This field is static, so every reader sees the result of the latest onCreate. It is
     * recomputed on each onCreate and mirrored into PreferencesManager.
     */
    public static boolean IS_TABLET=false;
    public ToolBarController mTopWebviewController;
    public ToolBarController mBottomWebviewController;


    protected boolean mIsLaunch;
    protected PopUpWindowController mPopUpWindowController;
    private static final String STATE = "state";
    private static final String TAG = BaseActivity.class.getSimpleName();
    public ShareHelper shareHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null){
            Log.d(TAG, "state : "+savedInstanceState.getBoolean(STATE));
        }

        shareHelper = new ShareHelper();

        //set or unset tablet parameters.
        double minTabletSize = Double.parseDouble(getResources().getString(R.string.min_tablet_size));
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The diagonal in inches is the hypotenuse of width and height in inches. For example,
        // 1080 by 1920 pixels at 480 dpi gives 2.25 and 4 inches, so sqrt(5.06 + 16) ≈ 4.59. An
        // int pixel count divided by a float dpi is a float division.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        Log.d(TAG, "Screen inches for this device: " + screenInches);
        if (screenInches > minTabletSize) {
            IS_TABLET = true;
            PreferencesManager.instance(this).setTablet(true);
        } else {
            IS_TABLET = false;
            PreferencesManager.instance(this).setTablet(false);
        }

        ((BaseApplication) getApplication()).setActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //A little cheat to mimic activity lifecycle in Application
        ((BaseApplication) getApplication()).onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        //A little cheat to mimic activity lifecycle in Application
        ((BaseApplication) getApplication()).onStop();
    }

    @Override
    protected void onPostResume() {
        // The resume is forwarded from onPostResume rather than onResume, so the application
        // counts it only after the activity's own resume has completed.
        super.onPostResume();
        //A little cheat to mimic activity lifecycle in Application
        ((BaseApplication) getApplication()).onResume();
    }

    public void initTopToolbars(Handler handler,PagerWebView toolbar) {
        // The top controller is built once and reused; later calls only rebind it to the new web
        // view.
        if (mTopWebviewController == null)
            mTopWebviewController = new ToolBarController(this, toolbar, handler, TOP);
        mTopWebviewController.setWebView(toolbar);
    }

    public void initBottomToolbar(Handler handler,PagerWebView toolbar) {
            // A new bottom controller is built on every call and replaces any earlier one.
            mBottomWebviewController = new ToolBarController(this, toolbar, handler, BOTTOM);
        mBottomWebviewController.setWebView(toolbar);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //A little cheat to mimic activity lifecycle in Application
        ((BaseApplication) getApplication()).onActivityClose();
    }

    public ToolBarController getTopToolbar() {
        return mTopWebviewController;
    }

}
