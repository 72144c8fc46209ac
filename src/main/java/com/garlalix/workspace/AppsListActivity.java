/*
 * Shows the apps a workspace user can open, grouped by account as icon grids, and launches the
 * chosen one. Account and app data come from a JSON file cached in app-private storage. onCreate
 * and each finished pull-to-refresh download parse that file into mWSAccountsArrayList.
 * ConfigAppsGrid then builds a title, divider and grid for each account, or one flat grid in
 * featured mode. Tapping an icon stores the account and app positions and the app in preferences,
 * sends a launch analytics request and hands the app, as JSON, to LoadingOverlay. The static
 * featured flag on WorkspaceLoginActivity changes the data file, the header, logout behaviour and
 * the grid layout.
 */
package com.garlalix.workspace;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.WorkspaceApps;
import com.garlalix.defaultapp.dto.WorkspaceDTO;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.DrawableManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.WorkspaceManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.defaultapp.util.WorkspaceUtility;
import com.garlalix.localization.LocalizationFactory;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Listens for clicks on the logout button and for pull-to-refresh gestures; a refresh gesture
 * starts a new download of the app list.
 */
public class AppsListActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener {

    /**
     * Cached list read in featured mode, while WORKSPACE_DATA_JSON is read otherwise; both are
     * opened with openFileInput.
     */
    public static final String WORKSPACE_FEATURED_JSON = "WorkSpaceFeatured.json";
    public static final String WORKSPACE_DATA_JSON = "WorkspaceData.json";
    public static final String WORKSPACE_IMAGES_FOLDER = "WorkspaceImages";
    /**
     * Intent extra set to true when LoadingOverlay is shown for a pull-to-refresh rather than for
     * an app launch.
     */
    public static final String FOR_REFRESH = "FOR_REFRESH";
    /**
     * Bundle key under which the featured flag survives recreation of the activity.
     */
    public static final String IS_FEATURED_ACCOUNT = "isFeaturedAccount";
    /**
     * Intent extra holding the Gson form of the WorkspaceApps handed to LoadingOverlay.
     */
    public static final String APP_JSON = "APP_JSON";

    LinearLayout[] AppsGridLayout = null;
    /**
     * Per-account arrays indexed like the sorted mWSAccountsArrayList; ConfigAppsGrid allocates
     * them again on every rebuild.
     */
    GridView[] AppsGridView = null;
    TextView[] AccountTitle = null;
    ImageView[] GridImage = null;
    /**
     * Sent as the device query parameter of every launch analytics URL.
     */
    private String mDeviceType = "";

    /**
     * Parsed accounts, in display order once ConfigAppsGrid has sorted them; a position in this
     * list is the account half of the saved "account,app" index.
     */
    ArrayList<WorkspaceDTO> mWSAccountsArrayList = null;
    private AppsListAdapter[] mAppsListAdapter;
    /**
     * On tablets, onCreate and onConfigurationChanged set 5 columns in portrait or 7 in landscape.
     * ConfigAppsGrid resets this to 4 on screens of 7.5 inches or less, so the orientation values
     * only last on larger screens.
     */
    private int mGridNumofColumns = 0;
    /**
     * Icon edge in pixels, chosen from the screen diagonal in ConfigAppsGrid and applied to the
     * image in every grid cell.
     */
    private int mImageSize;
    private DrawableManager mDrawableManager;
    /**
     * Dialog shown by showSplashScreen and set back to null once it is dismissed.
     */
    Dialog mSplashDialog;
    public static String mAppsListNetID;

    /**
     * Read from a boolean resource. When it is true and the list holds exactly one account,
     * drawAppsGrid launches that account's first app at once instead of showing grids.
     */
    private boolean isSingleAppConfigured;

    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * Display titles keyed by network id; populateAppDetails uses an entry here instead of the
     * JSON network_title whenever one exists.
     */
    private Map<String, String> featuredAppTitles = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put("42114", "Campus Review+ 2.2");
            put("44002", "Content Zone");
            put("43711", "Research Digest");
            put("44084", "Festivals");
            put("44403", "CCO");
            put("43132", "Tile");
            put("43780", "Newsfeed");
            put("43710", "Butcher Trade Journal");
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listofapps);
        // On recreation the featured flag is restored before drawWorkspaceData reads it to pick
        // the data file; transitions are turned off so the rebuild is not animated.
        if (savedInstanceState != null) {
            WorkspaceLoginActivity.mIsFeaturedApps = savedInstanceState.getBoolean(IS_FEATURED_ACCOUNT,
                    false);
            overridePendingTransition(0, 0);
        }

        isSingleAppConfigured = getResources().getBoolean(R.bool.garlalix_viewer_single_app);

        // Tablets may rotate and start with 5 or 7 columns; phones are locked to portrait and get
        // their column count in ConfigAppsGrid.
        if (IS_TABLET) {
            mDeviceType = "android_tablet";
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mGridNumofColumns = 5;
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mGridNumofColumns = 7;
            }
        } else {
            mDeviceType = "android_smartphone";
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ((Button) findViewById(R.id.logout_btn)).setOnClickListener(this);
        GarlalixCruzActivity.mFromWorkspace = true;

        // The list must exist before drawWorkspaceData, which parses the cached file and builds
        // the grids synchronously. If the file cannot be opened, the error is caught there and
        // this empty list is kept.
        mDrawableManager = new DrawableManager(AppsListActivity.this);
        mWSAccountsArrayList = new ArrayList<WorkspaceDTO>();
        drawWorkspaceData();

        WorkspaceLoginActivity.mFromWSLogin = true;


        // Long user names are cut: a name over 23 characters shows its first 22 plus "..", so a
        // 30-character name becomes 22 characters and two dots.
        if (!WorkspaceLoginActivity.mIsFeaturedApps) {
            ((TextView) findViewById(R.id.account_id)).setText((PreferencesManager.instance(AppsListActivity.this).getWorkspaceUname() != null)
                    && (PreferencesManager.instance(AppsListActivity.this).getWorkspaceUname().length() > 23) ? PreferencesManager.instance(AppsListActivity.this).getWorkspaceUname().substring(0, 22)
                    + ".."
                    : PreferencesManager.instance(AppsListActivity.this).getWorkspaceUname());
        } else {
            ((TextView) findViewById(R.id.account_id)).setText("App Showcase");
            ((Button) findViewById(R.id.logout_btn)).setText("Done");
        }

        // A pull anywhere in the layout calls onRefreshStarted, which calls refreshGrid;
        // resetPullToRefresh ends the bar once the download finishes or fails.
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);

        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(AppsListActivity.this)
                .options(Options.create()
                        .scrollDistance(.35f)
                        .headerLayout(R.layout.pull_to_refresh_header)
                        .build())
                .allChildrenArePullable()
                        // Set the OnRefreshListener
                .listener(this)
                        // Finally commit the setup to our PullToRefreshLayout
                .setup(mPullToRefreshLayout);


        // Any of these three flags means the previously chosen app should reopen at once, and they
        // are cleared first so the relaunch happens only once. This must come after
        // drawWorkspaceData, because startApplication finds the app in the parsed list or the
        // featured adapter by the saved "account,app" index.
        if (PreferencesManager.instance(AppsListActivity.this).isLanguagedChanged()
                || PreferencesManager.instance(AppsListActivity.this).isLoggedIn() || PreferencesManager.instance(AppsListActivity.this).isResetFromMenu()) {
            PreferencesManager.instance(AppsListActivity.this).setLanguagedChanged(false);
            PreferencesManager.instance(AppsListActivity.this).setLoggedIn(false);
            PreferencesManager.instance(AppsListActivity.this).setResetFromMenu(false);
            startApplication();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("Save Instance State", "Saving instance state for AppsListActivity");
        // Static fields are lost if the process is recreated, so the featured flag is copied into
        // the bundle for onCreate to restore.
        outState.putBoolean(IS_FEATURED_ACCOUNT, WorkspaceLoginActivity.mIsFeaturedApps);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Parses the JSON into mWSAccountsArrayList and ignores the returned list, then either
     * launches the single app at once or builds the grids.
     */
    private void drawAppsGrid(String data) {
        handleWorkspaceListResponse(data);

        // Single-app shortcut: with the resource flag set and exactly one account, that account's
        // first app is launched at position "0,0" and the title bar is hidden.
        if ((isSingleAppConfigured) && (mWSAccountsArrayList != null)
                && (mWSAccountsArrayList.size() == 1)) {
            PreferencesManager.instance(AppsListActivity.this).setSingleAppInAccount(true);
            launchApplication(0, 0, mWSAccountsArrayList.get(0).applications.get(0));
            findViewById(R.id.applisttitlebar).setVisibility(View.GONE);
        } else if (mWSAccountsArrayList != null) {
            PreferencesManager.instance(AppsListActivity.this).setSingleAppInAccount(false);
            ConfigAppsGrid();
            // The note on normal and preview launches is shown once, as tracked by a stored
            // preference, and never in featured mode.
            if ((!WorkspaceLoginActivity.mIsFeaturedApps) && (!PreferencesManager.instance(AppsListActivity.this).getWorkspacePreviewMsgDisplayed())) {
                PreferencesManager.instance(AppsListActivity.this).setWorkspacePreviewMsgDisplayed(true);
                Utility.displayAlert(
                        AppsListActivity.this,
                        "Normal and Preview modes",
                        "Tap the app icon to launch the app.\nTo view the app in preview mode, press and hold the app icon for three seconds.",
                        android.R.string.ok, null);
            }
        }
    }

    /**
     * Starts an asynchronous download whose result arrives in mHandler, and shows LoadingOverlay
     * marked as a refresh. ConfigAppsGrid, or the handler's error branch, finishes that overlay
     * later.
     */
    private void refreshGrid() {
        if (Utility.isNetworkAvailable(AppsListActivity.this)) {
            String userName;
            // Featured mode always signs in with fixed showcase credentials; otherwise the stored
            // workspace user name and password are used.
            if (WorkspaceLoginActivity.mIsFeaturedApps) {
                userName = "featured-account@showcase.example";
            } else {
                userName = PreferencesManager.instance(AppsListActivity.this)
                        .getWorkspaceUname();
            }
            WorkspaceManager.getInstance(AppsListActivity.this).downloadListOfApps(userName,
                    WorkspaceLoginActivity.mIsFeaturedApps ? "FEATURED_ACCOUNT_PASSWORD" : PreferencesManager.instance(AppsListActivity.this).getWorkspacePass(), mHandler);
            Intent intent = new Intent(AppsListActivity.this, LoadingOverlay.class);
            intent.putExtra(FOR_REFRESH, true);
            startActivity(intent);
        } else {
            // Offline, nothing is downloaded, so the pull-to-refresh bar is reset here instead of
            // by the handler.
            Utility.displayAlert(AppsListActivity.this, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
            resetPullToRefresh();
        }
    }

    private void resetPullToRefresh() {
        // Null until onCreate reaches the pull-to-refresh setup.
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshComplete();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sets the column count for the new orientation and rebuilds the grids at once. On screens
        // up to 7.5 inches, ConfigAppsGrid replaces the 7 or 5 set here with 4.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mGridNumofColumns = 7;
            if (mWSAccountsArrayList != null) {
                ConfigAppsGrid();
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mGridNumofColumns = 5;
            if (mWSAccountsArrayList != null) {
                ConfigAppsGrid();
            }
        }
    }

    /**
     * Picks the cached file for the current mode and redraws from it. Any exception is only
     * printed; if the file cannot be opened, the previous list and grids stay as they were.
     */
    private void drawWorkspaceData() {
        try {
            if (WorkspaceLoginActivity.mIsFeaturedApps) {
                drawAppsGrid(Utility.convertStreamToString(openFileInput(WORKSPACE_FEATURED_JSON)));
            } else {
                drawAppsGrid(Utility.convertStreamToString(openFileInput(WORKSPACE_DATA_JSON)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        Log.d("SWIPE", "onResume Called");
        // A null account list sends the user back to the login screen and closes this one without
        // a transition.
        if (mWSAccountsArrayList == null) {
            Intent loginIntent = new Intent(AppsListActivity.this, WorkspaceLoginActivity.class);
            startActivity(loginIntent);
            finish();
            overridePendingTransition(0, 0);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.d("SWIPE", "onStop Called");
        super.onStop();
    }

    /**
     * Converts density-independent pixels to pixels: at density 2.0, 48 dp gives 96.0, which
     * callers truncate to int.
     */
    private float pxFromDp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Rebuilds the whole grid area from mWSAccountsArrayList. It clears the container and picks
     * the column count, icon size and title length from the screen diagonal. It then adds one flat
     * featured grid, or a title, divider and grid for each account. At the end it finishes any
     * LoadingOverlay, which is how a refresh closes its overlay.
     */
    public void ConfigAppsGrid() {
        LinearLayout AppsLayout;
        ((LinearLayout) findViewById(R.id.appsgridlayout)).removeAllViews();
        AppsLayout = (LinearLayout) findViewById(R.id.appsgridlayout);


        int gridHeight;
        // Account titles longer than this value plus one are cut; screens under 4.0 inches lower
        // it to 30.
        int numOfCharsOnTitle = 34;
        if (mWSAccountsArrayList != null) {

            gridHeight = 0;

            double screenSize = getScreenSize();
            Log.d("screen size", "The screen size is" + screenSize);

            // Diagonal bands in inches. Below 6.0 gives 4 columns and 48 dp icons. Above 6.0 up to
            // 7.5 gives 4 columns and 72 dp icons. Above 7.5, the orientation-based column count
            // is kept with 96 dp icons. Example: a 5.5-inch screen at density 2.0 gets 4 columns
            // and 96-pixel icons.
            if (screenSize < 3.8) {
                numOfCharsOnTitle = 30;
                mGridNumofColumns = 4;
                mImageSize = (int) pxFromDp(48);
            } else if ((screenSize >= 3.8) && (screenSize < 4.0)) {
                numOfCharsOnTitle = 30;
                mGridNumofColumns = 4;
                mImageSize = (int) pxFromDp(48);
            } else if ((screenSize >= 4.0) && (screenSize < 6.0)) {
                mGridNumofColumns = 4;
                mImageSize = (int) pxFromDp(48);
            } else if ((screenSize > 6.0) && (screenSize <= 7.5)) {
                mGridNumofColumns = 4;
                mImageSize = (int) pxFromDp(72);
            } else if (screenSize > 7.5) {
                mImageSize = (int) pxFromDp(96);
            }

            // Featured mode shows no account titles: every app that has an icon URL, from all
            // accounts, goes into one grid at index 0.
            if (WorkspaceLoginActivity.mIsFeaturedApps) {
                AppsGridView = new GridView[1];
                mAppsListAdapter = new AppsListAdapter[1];

                int App = 0;
                AppsGridView[App] = new ExpandableGridView(AppsListActivity.this);
                // Height 0 with weight 0.1, unlike the WRAP_CONTENT used for account grids, so
                // ExpandableGridView's full-height measuring applies only to account grids.
                AppsGridView[App].setLayoutParams(new LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT, gridHeight, 0.1f));
                AppsGridView[App].setGravity(Gravity.CENTER);
                AppsGridView[App].setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                AppsGridView[App].setNumColumns(mGridNumofColumns);
                mAppsListAdapter[App] = new AppsListAdapter(AppsListActivity.this);
                ConfigFeaturedAppDisplay();
                AppsLayout.addView(AppsGridView[App]);


            } else {

                AccountTitle = new TextView[mWSAccountsArrayList.size()];
                AppsGridView = new ExpandableGridView[mWSAccountsArrayList.size()];
                mAppsListAdapter = new AppsListAdapter[mWSAccountsArrayList.size()];

                // Sorting uses WorkspaceDTO's natural order and happens before any view is built.
                // Array positions, adapter indexes and the saved "account,app" index all refer to
                // the sorted order.
                Collections.sort(mWSAccountsArrayList);


                for (int App = 0; App < mWSAccountsArrayList.size(); App++) {


                    AccountTitle[App] = new TextView(AppsListActivity.this);
                    // With the default of 34, a 36-character title shows its first 34 characters
                    // plus "..", while a 35-character title is shown whole.
                    AccountTitle[App].setText((mWSAccountsArrayList.get(App).account_title != null)
                            && (mWSAccountsArrayList.get(App).account_title.length() > (numOfCharsOnTitle + 1)) ? mWSAccountsArrayList.get(App).account_title.substring(0, numOfCharsOnTitle)
                            + ".."
                            : mWSAccountsArrayList.get(App).account_title);
                    // Screens above 6.0 inches show the full title in place of the cut text set
                    // above; a null title becomes empty.
                    if ((screenSize > 6.0) && (screenSize <= 7.5)) {
                        AccountTitle[App].setText((mWSAccountsArrayList.get(App).account_title != null) ? mWSAccountsArrayList.get(App).account_title : "");
                    } else if (screenSize > 7.5) {
                        AccountTitle[App].setText((mWSAccountsArrayList.get(App).account_title != null) ? mWSAccountsArrayList.get(App).account_title : "");
                    }
                    AccountTitle[App].setTextColor(Color.BLACK);
                    AccountTitle[App].setTextSize(18);
                    AccountTitle[App].setGravity(Gravity.CENTER_VERTICAL);
                    AccountTitle[App].setTypeface(Typeface.DEFAULT_BOLD);
                    AccountTitle[App].setPadding(40, 0, 0, 0);
                    AccountTitle[App].setLayoutParams(new LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                    AppsLayout.addView(AccountTitle[App]);
                    AppsLayout.addView(getHorizontalDivider());

                    // An account with no apps gets a centred note instead of a grid, and its
                    // AppsGridView and adapter slots stay null.
                    if ((mWSAccountsArrayList.get(App).applications != null) && (mWSAccountsArrayList.get(App).applications.size() > 0)) {
                        AppsGridView[App] = new ExpandableGridView(AppsListActivity.this);
                        AppsGridView[App].setLayoutParams(new LinearLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0.1f));
                        AppsGridView[App].setGravity(Gravity.CENTER);
                        AppsGridView[App].setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                        AppsGridView[App].setNumColumns(mGridNumofColumns);
                        mAppsListAdapter[App] = new AppsListAdapter(AppsListActivity.this);
                        ConfigDisplay(App);
                        AppsLayout.addView(AppsGridView[App]);
                    } else {
                        TextView AccountTitle = new TextView(AppsListActivity.this);
                        AccountTitle.setText("No Apps added to this account.");
                        AccountTitle.setTextColor(Color.BLACK);
                        AccountTitle.setTextSize(12);
                        AccountTitle.setGravity(Gravity.CENTER);
                        AccountTitle.setPadding(0, 20, 0, 20);
                        AccountTitle.setLayoutParams(new LinearLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                        AppsLayout.addView(AccountTitle);
                    }


                }
            }
        }

        // Closes the overlay started by refreshGrid once the new grids are in place.
        if (LoadingOverlay.instance != null) {
            LoadingOverlay.instance.finish();
        }
    }

    /**
     * Returns a 1-pixel gray line across the full width. setMargins replaces the two single margin
     * assignments before it, so the final margins are 30 left, 10 top, 5 right and 40 bottom
     * pixels.
     */
    private View getHorizontalDivider() {
        View view = new View(AppsListActivity.this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        params.topMargin = 5;
        params.leftMargin = 30;
        params.setMargins(30, 10, 5, 40);
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.GRAY);
        return view;
    }

    /**
     * Flattens every account's apps in list order and keeps only those with a non-empty icon URL;
     * the rest are left out of the featured grid.
     */
    private ArrayList<WorkspaceApps> getFeaturedAppsList() {
        ArrayList<WorkspaceApps> applicationsList = new ArrayList<WorkspaceApps>();
        for (int i = 0; i < mWSAccountsArrayList.size(); i++) {
            for (int j = 0; j < mWSAccountsArrayList.get(i).applications.size(); j++) {
                WorkspaceApps app = mWSAccountsArrayList.get(i).applications.get(j);
                if (!TextUtils.isEmpty(app.getAppiconUrl())) {
                    applicationsList.add(app);
                }
            }
        }
        return applicationsList;
    }

    /**
     * Fills the single featured adapter and attaches it. Index 0 makes every launch from this grid
     * save "0,position" and take the analytics account ids from the first account.
     */
    public void ConfigFeaturedAppDisplay() {
        mAppsListAdapter[0].notifyDataSetChanged();


        ArrayList<WorkspaceApps> applicationsList = getFeaturedAppsList();
        if (applicationsList != null) {
            try {
                for (WorkspaceApps workspaceApps : applicationsList) {
                    mAppsListAdapter[0].addItem(workspaceApps);
                }

                mAppsListAdapter[0].setIndex(0);
                AppsGridView[0].setAdapter(mAppsListAdapter[0]);
            } catch (Exception e) {
                Log.d("General-Activity-Error-TTDealScreen:", e.toString());
            }

        }
    }

    /**
     * Copies account App's apps into its adapter in order, tags the adapter with that account
     * position for saved launches, and attaches it to the matching grid. An exception is only
     * logged and leaves the grid without an adapter.
     */
    public void ConfigDisplay(int App) {
        mAppsListAdapter[App].notifyDataSetChanged();

        try {
            if (mWSAccountsArrayList.get(App).applications != null) {
                for (WorkspaceApps workspaceApps : mWSAccountsArrayList.get(App).applications) {
                    mAppsListAdapter[App].addItem(workspaceApps);
                }

                mAppsListAdapter[App].setIndex(App);
                AppsGridView[App].setAdapter(mAppsListAdapter[App]);
            }
        } catch (Exception e) {
            Log.d("General-Activity-Error-TTDealScreen:", e.toString());
        }

    }

    /**
     * Launching needs the network. It posts analytics, clears cached app files if a different app
     * was chosen, stores the app, its network id and the "App,SelApp" index, then hands off to
     * LoadingOverlay. Offline it only shows an alert.
     */
    private void launchApplication(int App, int SelApp, WorkspaceApps workspaceApps) {
        if (Utility.isNetworkAvailable(this)) {
            // The analytics path is base_url followed by the user, user-account and account ids of
            // account App, the app's network id, and the device type as a query parameter.
            sendAnalyticsInfo(getResources().getString(R.string.base_url) + "records/recordViewerApplaunch/" + mWSAccountsArrayList.get(App).user_id + "/" + mWSAccountsArrayList.get(App).useraccount_id + "/" + mWSAccountsArrayList.get(App).account_id + "/" + workspaceApps.getNetworkId() + "?device=" + mDeviceType);

            preLaunchCleanup(App, SelApp);

            PreferencesManager.instance(getApplicationContext()).setCurrSelectedWorkSpaceApp(workspaceApps);
            PreferencesManager.instance(getApplicationContext()).setNetid(workspaceApps.getNetworkId());
            PreferencesManager.instance(getApplicationContext()).setWorkspaceAppIndex(App + "," + SelApp);

            startLoadingOverlayForSplashDownload(workspaceApps);
        } else {
            Utility.displayAlert(this, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
        }
    }

    /**
     * Compares the saved "account,app" string with the new one to decide whether the cached data
     * belongs to another app. Example: with "0,2" saved, tapping account 0, app 3 deletes the base
     * directory, backs up workspace preferences and marks the next launch as first. This runs
     * before launchApplication overwrites the saved index.
     */
    private void preLaunchCleanup(int App, int SelApp) {
        String currentSelection = PreferencesManager.instance(getApplicationContext()).getWorkspaceAppIndex();
        if ((currentSelection == null) || (!currentSelection.equals(App + "," + SelApp))) {
            FileManager.deleteBaseDirectory(this);
            WorkspaceUtility.backupWorkspacePreferences(this);
            PreferencesManager.instance(getApplicationContext()).setFirstLaunch(true);
        }
    }

    /**
     * Reopens the app saved under the "account,app" index without LoadingOverlay, going straight
     * to GarlalixCruzActivity with the network id in "net_id". In featured mode the second number
     * indexes the flat adapter; otherwise it indexes the apps of the account at the first number.
     * Analytics always use the account at the first number.
     */
    private void startApplication() {
        GarlalixCruzActivity.mFromWorkspace = true;
        Utility.setLoginPageVisible(false);

        // A saved "1,3" splits into account 1 and app 3.
        String[] value = PreferencesManager.instance(AppsListActivity.this).getWorkspaceAppIndex().split(",");
        if (value.length > 0) {

            WorkspaceApps app;
            if (WorkspaceLoginActivity.mIsFeaturedApps) {
                app = (WorkspaceApps) mAppsListAdapter[0].getItem(Integer
                        .parseInt(value[1]));
            } else {
                app = mWSAccountsArrayList.get(Integer.parseInt(value[0]))
                        .applications.get(Integer.parseInt(value[1]));
            }

            sendAnalyticsInfo(getResources().getString(R.string.base_url) + "records/recordViewerApplaunch/" + mWSAccountsArrayList.get(Integer.parseInt(value[0])).user_id + "/" + mWSAccountsArrayList.get(Integer.parseInt(value[0])).useraccount_id + "/" + mWSAccountsArrayList.get(Integer.parseInt(value[0])).account_id + "/" + app.getNetworkId() + "?device=" + mDeviceType);
            PreferencesManager.instance(getApplicationContext()).setCurrSelectedWorkSpaceApp(app);
            PreferencesManager.instance(getApplicationContext()).setFirstLaunch(true);

            PreferencesManager.instance(getApplicationContext()).setNetid(app.getNetworkId());

            Intent cruzIntent = new Intent(AppsListActivity.this, GarlalixCruzActivity.class);
            cruzIntent.putExtra("net_id", app.getNetworkId());
            startActivity(cruzIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Hands the app to LoadingOverlay as Gson JSON under APP_JSON. If the viewer has a single app,
     * this activity starts the overlay with FLAG_ACTIVITY_CLEAR_TASK and finishes; otherwise the
     * overlay starts for a result with request code 1.
     */
    public void startLoadingOverlayForSplashDownload(final WorkspaceApps workspaceApps) {
        final Intent intent = new Intent(this, LoadingOverlay.class);
        intent.putExtra(APP_JSON, new Gson().toJson(workspaceApps).toString());
        if (PreferencesManager.instance(this).hasSingleAppInGarlalixViewer()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The result is only logged; nothing else reacts to it.
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            Log.d("AppsListActivity", "App launch is successfully started.");
        }
    }

    /**
     * In featured mode the button reads "Done" and leaves at once; otherwise a localized
     * confirmation dialog must be accepted before logging out.
     */
    public void onClick(View pClickedView) {
        if (pClickedView.getId() == R.id.logout_btn) {
            if (WorkspaceLoginActivity.mIsFeaturedApps) {
                goBackToLogin();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(LocalizationFactory.getInstance(AppsListActivity.this).getString(R.string.logout_confirmation_msg));
                alert.setPositiveButton(
                        LocalizationFactory.getInstance(AppsListActivity.this).getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                goBackToLogin();
                            }
                        });

                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                final AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Deletes the base directory and calls clearData on the preferences before finishing with a
     * slide-down exit.
     */
    private void goBackToLogin() {
        FileManager.deleteBaseDirectory(this);
        PreferencesManager.instance(AppsListActivity.this).clearData();
        finish();
        overridePendingTransition(0, R.anim.slide_down);
    }

    @Override
    public void onBackPressed() {
        Log.d("Workspace", "OnBack Called");
        // Back sends the whole task to the background instead of finishing, so the list is
        // unchanged when the user returns.
        moveTaskToBack(true);
    }

    /**
     * Receives WorkspaceManager's download results on the thread that created it. Messages
     * arriving after the activity starts finishing are dropped. Every message that is handled
     * resets the pull-to-refresh bar, whatever its type.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing()) {
                msg.getData();

                switch (msg.what) {
                    case WorkspaceManager.MSG_WORKSPACE_LIST_DOWNLOADED:
                        // The list is redrawn only from the cached file, not from the message's
                        // data.
                        drawWorkspaceData();
                        break;
                    // Handled the same way as MSG_BAD_NETWORK.
                    case 505:
                    case WorkspaceManager.MSG_BAD_NETWORK:
                        if (LoadingOverlay.instance != null) {
                            LoadingOverlay.instance.finish();
                        }
                        Utility.displayAlert(AppsListActivity.this,
                                R.string.network_error, R.string.no_internet_msg,
                                R.string.ok, null);
                        break;
                    default:
                        break;
                }

                resetPullToRefresh();
            }
        }
    };

    /**
     * Holds one account's apps, or all featured apps, for one grid. index is the account position
     * saved with each launch. Cells are inflated from grid_item and carry their own tap and
     * long-press listeners.
     */
    private class AppsListAdapter extends BaseAdapter {

        private List<WorkspaceApps> mWorkspaceAppsList;
        private Context mContext;
        private int index;

        public AppsListAdapter(AppsListActivity pObjAppsListActivity) {

            mWorkspaceAppsList = new ArrayList<WorkspaceApps>();
            mContext = pObjAppsListActivity;

        }

        public void setIndex(int i) {
            index = i;
        }

        public int getCount() {
            return mWorkspaceAppsList.size();
        }

        public void clear() {
            mWorkspaceAppsList.clear();
        }

        public void addItem(final WorkspaceApps pIt) {
            mWorkspaceAppsList.add(pIt);
        }

        public void removeItem(final int pIt) {
            mWorkspaceAppsList.remove(pIt);
        }

        public Object getItem(int pPosition) {
            return mWorkspaceAppsList.get(pPosition);
        }

        public long getItemId(int pPosition) {
            return pPosition;
        }

        /**
         * Items report as disabled, so the grid's own selection and item clicks are off and taps
         * reach only the listeners set on each cell view.
         */
        public boolean areAllItemsEnabled() {
            return false;
        }

        public boolean isEnabled(int pPosition) {
            return false;
        }

        public View getView(final int pPosition, View pConvertView, ViewGroup pParent) {
            View myView = pConvertView;
            // Captured for the listeners below as the app half of the "account,app" index.
            int selectedAppIndex = pPosition;
            final WorkspaceApps app = mWorkspaceAppsList.get(pPosition);

            if (myView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                myView = inflater.inflate(R.layout.grid_item, null, false);
            }

            final TextView title = ((TextView) myView.findViewById(R.id.text));
            // Titles over 10 characters keep their first and last 4: a 12-character "ABCDEFGHIJKL"
            // shows "ABCD..IJKL".
            title.setText((app.getNetworkTitle() != null)
                    && (app.getNetworkTitle().length() > 10) ? app.getNetworkTitle().substring(0, 4)
                    + ".."
                    + app.getNetworkTitle().substring((app.getNetworkTitle().length() - 4), app.getNetworkTitle().length())
                    : app.getNetworkTitle());

            // Icons are fetched in the background only for http or https URLs; any other value
            // leaves the image as inflated or as left on a reused view.
            if (app.getAppiconUrl() != null
                    && (app.getAppiconUrl().contains("http://") || app.getAppiconUrl().contains("https://"))) {
                mDrawableManager.fetchDrawableOnThread(app.getAppiconUrl(), (ImageView) myView.findViewById(R.id.image));
            }
            ((ImageView) myView.findViewById(R.id.image)).setLayoutParams(new LinearLayout.LayoutParams(mImageSize, mImageSize));
            // A plain tap always launches in normal mode. If preview was on, it is turned off, the
            // base directory is deleted and the launch is marked as first, so preview files are
            // not reused.
            myView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (Utility.isPreviewMode(AppsListActivity.this)) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppsListActivity.this);
                        sharedPref.edit().putBoolean("preview_mode", false).apply();
                        FileManager.deleteBaseDirectory(AppsListActivity.this);
                        PreferencesManager.instance(getApplicationContext()).setFirstLaunch(true);
                    }
                    launchApplication(index, selectedAppIndex, app);
                }
            });
            myView.setLongClickable(true);
            // A long press outside featured mode launches in preview mode, and the cache is wiped
            // only when switching from normal mode. Returning true consumes the press, so the tap
            // listener does not also fire.
            myView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    if (!WorkspaceLoginActivity.mIsFeaturedApps) {
                        if (!Utility.isPreviewMode(AppsListActivity.this)) {
                            FileManager.deleteBaseDirectory(AppsListActivity.this);
                            PreferencesManager.instance(getApplicationContext()).setFirstLaunch(true);
                        }
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppsListActivity.this);
                        sharedPref.edit().putBoolean("preview_mode", true).apply();
                        launchApplication(index, selectedAppIndex, app);
                    }
                    return true;
                }
            });

            return myView;
        }
    }

    /**
     * A GridView that, when its height is WRAP_CONTENT, grows to show all rows instead of
     * scrolling, so several grids can stack in the one outer layout.
     */
    private class ExpandableGridView extends GridView {

        public ExpandableGridView(Context context) {
            super(context);
            setVerticalSpacing((int) pxFromDp(10));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
                // Integer.MAX_VALUE >> 2 is the largest size that fits MeasureSpec's size bits,
                // since the top two bits hold the mode. AT_MOST with it lets the grid be as tall
                // as its content.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Diagonal in inches, from pixel counts divided by physical dpi. Example: 1080 by 1920 at 400
     * dpi gives 2.7 and 4.8 inches, and sqrt(7.29 + 23.04) is about 5.5.
     */
    private double getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        return screenInches;
    }

    /**
     * Shows the splash dialog and queues its removal after 1500 ms, so it closes even if nothing
     * else removes it.
     */
    protected void showSplashScreen() {
        mSplashDialog = new Dialog(this, R.layout.splash);
        mSplashDialog.setContentView(R.layout.splash);
        mSplashDialog.show();

        // Set Runnable to remove splash screen just in case
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                removeSplashScreen();
            }
        }, 1500);
    }

    /**
     * Removes the Dialog that displays the splash screen
     */
    protected void removeSplashScreen() {
        // The null check lets both the delayed call and an earlier call run; only the first one
        // dismisses the dialog.
        if (mSplashDialog != null) {
            mSplashDialog.dismiss();
            mSplashDialog = null;
        }
    }

    /**
     * Fire-and-forget: the GET runs on the shared thread pool, so requests from several launches
     * run side by side. Offline it is skipped entirely.
     */
    public void sendAnalyticsInfo(String Url) {
        if (Utility.isNetworkAvailable(this)) {
            Log.d("SWIPE", "Sending analytics info for: " + Url);
            new sendAnalyticsInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Url);
        }
    }

    // Issues a GET request to the given URL and returns the HTTP response code.
    private long sendInfo(String myurl) throws IOException {
        long rc = 0;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(myurl);
            conn = (HttpURLConnection) url.openConnection();
            // One-second connect and read timeouts keep the background task short; a timeout
            // reaches the task as an IOException.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            conn.setRequestMethod("GET");
            conn.connect();
            rc = conn.getResponseCode();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return rc;
    }

    /**
     * Runs sendInfo off the main thread. A failure is printed and gives a result of 0, and
     * onPostExecute does nothing with the result.
     */
    private class sendAnalyticsInfoTask extends AsyncTask<String, Void, Long> {
        @Override
        protected Long doInBackground(String... urls) {
            long result = 0;
            try {
                result = sendInfo(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Long result) {

        }
    }

    /**
     * Picks the splash set for the screen density. Low density takes "ldpi" if present, up to
     * medium takes "mdpi" if present, and up to high takes "hdpi". Above high, "xhdpi" is used if
     * present, else "hdpi". Example: 160 dpi with no "mdpi" falls to "hdpi", and 320 dpi without
     * "xhdpi" also gets "hdpi". getJSONObject throws JSONException if the chosen key is absent.
     */
    private JSONObject getJSONByDPI(JSONObject property, DisplayMetrics metrics) throws JSONException {
        if ((metrics.densityDpi <= DisplayMetrics.DENSITY_LOW)
                && (property.has("ldpi"))) {
            return (property.getJSONObject("ldpi"));
        } else if ((metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
                && (property.has("mdpi"))) {
            return (property.getJSONObject("mdpi"));
        } else if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            return (property.getJSONObject("hdpi"));
        }
        if (property.has("xhdpi")) {
            return (property.getJSONObject("xhdpi"));
        } else {
            return (property.getJSONObject("hdpi"));
        }
    }

    /**
     * metrics is not read; the choice depends only on the JSON. The largest of extralarge, large,
     * medium and small that has a non-empty url wins, and key is read from it. If none qualifies,
     * an empty string is returned.
     */
    private Object getPropertyByDPI(JSONObject property, String key, DisplayMetrics metrics) throws JSONException {
        JSONObject jsonObj;
        if (property.has("extralarge")
                && !TextUtils.isEmpty(property.getJSONObject("extralarge").optString("url"))) {
            jsonObj = (property.getJSONObject("extralarge"));
        } else if (property.has("large")
                && !TextUtils.isEmpty(property.getJSONObject("large").optString("url"))) {
            jsonObj = (property.getJSONObject("large"));
        } else if (property.has("medium")
                && !TextUtils.isEmpty(property.getJSONObject("medium").optString("url"))) {
            jsonObj = (property.optJSONObject("medium"));
        } else if (property.has("small")
                && !TextUtils.isEmpty(property.getJSONObject("small").optString("url"))) {
            jsonObj = (property.getJSONObject("small"));
        } else {
            return "";
        }
        return jsonObj.opt(key);
    }

    /**
     * Replaces mWSAccountsArrayList with one WorkspaceDTO per element of the JSON array, in array
     * order, each with its title, ids and parsed apps. A JSONException stops parsing but keeps the
     * accounts already added, and null input leaves the list empty. Returns the last account's app
     * list, or null if there were no accounts.
     */
    private ArrayList<WorkspaceApps> handleWorkspaceListResponse(String result) {
        ArrayList<WorkspaceApps> mWorkspaceAppsArrayList = null;
        WorkspaceDTO mWorkspaceDTO;
        mWSAccountsArrayList = new ArrayList<WorkspaceDTO>();

        try {
            if (result != null) {
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    mWorkspaceDTO = new WorkspaceDTO();
                    mWorkspaceAppsArrayList = new ArrayList<WorkspaceApps>();
                    JSONObject root = (JSONObject) array.get(i);
                    // Each account needs applications, account_title, account_id, user_id and
                    // useraccount_id; a missing one throws and ends the parse at this account.
                    JSONArray applications = (JSONArray) root.get("applications");

                    String account_title = root.getString("account_title");
                    mWorkspaceDTO.account_title = account_title;

                    String account_id = root.getString("account_id");
                    mWorkspaceDTO.account_id = account_id;

                    String user_id = root.getString("user_id");
                    mWorkspaceDTO.user_id = user_id;

                    String useraccount_id = root.getString("useraccount_id");
                    mWorkspaceDTO.useraccount_id = useraccount_id;

                    // An account with an empty applications array is still added, with an empty
                    // list, so ConfigAppsGrid shows its no-apps note.
                    if (applications.length() <= 0) {
                        Log.d("Workspace", "No Apps for " + account_title);
                        mWorkspaceDTO.applications = mWorkspaceAppsArrayList;
                        mWSAccountsArrayList.add(mWorkspaceDTO);
                    } else {
                        mWorkspaceAppsArrayList = getPreparedAppsList(applications);
                        mWorkspaceDTO.applications = mWorkspaceAppsArrayList;
                        mWSAccountsArrayList.add(mWorkspaceDTO);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mWorkspaceAppsArrayList;
    }

    /**
     * Converts each application object in order. One bad object throws, which ends the parse in
     * handleWorkspaceListResponse from this account on.
     */
    private ArrayList<WorkspaceApps> getPreparedAppsList(JSONArray applications) throws JSONException {
        ArrayList<WorkspaceApps> mWorkspaceAppsArrayList = new ArrayList<WorkspaceApps>();

        for (int j = 0; j < applications.length(); j++) {
            JSONObject appObj = (JSONObject) applications.get(j);
            WorkspaceApps mWorkspaceApps = populateAppDetails(appObj);
            mWorkspaceAppsArrayList.add(mWorkspaceApps);
        }
        return mWorkspaceAppsArrayList;
    }

    /**
     * Builds one WorkspaceApps from its JSON: the network id, title and base URLs, then the icon
     * and splash URLs from the assets for this device type and density.
     */
    private WorkspaceApps populateAppDetails(JSONObject obj1) throws JSONException {
        WorkspaceApps mWorkspaceApps = new WorkspaceApps();
        DisplayMetrics mDisplayMatrix = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMatrix);

        String network_id = obj1.getString("network_id");
        mWorkspaceApps.setNetworkId(network_id);

        String network_title;

        // A title in featuredAppTitles overrides the JSON title for that network id.
        if (featuredAppTitles.get(network_id) != null) {
            network_title = featuredAppTitles.get(network_id);
        } else {
            network_title = obj1.getString("network_title");
        }
        mWorkspaceApps.setNetworkTitle(network_title);

        mWorkspaceApps.setBaseAppUrl(obj1.optString("base_url"));

        // optString gives "" for a missing key, so without a base_resources_url the value is the
        // separator alone.
        mWorkspaceApps.setBaseResourcesUrl(obj1.optString("base_resources_url")
                + File.separator);

        mWorkspaceApps.setBasePNSUrl(obj1.optString("base_pns_url"));

        // "assets" is either an array (no assets defined when empty) or an object
        JSONObject assetObj = null;
        JSONArray assetArray = null;
        // The cast decides the shape of "assets". An empty array returns early with no icon or
        // splash URLs, and a ClassCastException means an object, which is read into assetObj.
        try {
            assetArray = (JSONArray) obj1.get("assets");
            int assetsLength = assetArray.length();
            if (assetsLength <= 0) {
                return mWorkspaceApps;
            }
        } catch (ClassCastException e) {
            assetObj = (JSONObject) obj1.get("assets");
        }

        // Only the android branch is read. Inside it, IS_TABLET picks "tablet" or "smartphone",
        // and a missing one throws JSONException up to the list parser.
        if (assetObj.has("android")) {
            JSONObject androidObj = (JSONObject) assetObj.get("android");
            JSONObject androidDeviceObj = (JSONObject) androidObj.get((IS_TABLET) ? "tablet" : "smartphone");

            if (androidDeviceObj.has("appicon")) {
                JSONObject appIconObj = (JSONObject) androidDeviceObj.get("appicon");
                // getPropertyByDPI returns "" when no size has a url; the icon URL is then empty,
                // so the cell fetches no image and the featured grid leaves the app out.
                mWorkspaceApps.setAppiconUrl(getPropertyByDPI(appIconObj, "url", mDisplayMatrix).toString());

            }

            // Splash URLs come from the object matched to the density; portrait and landscape are
            // each optional.
            JSONObject splashByDPI = getJSONByDPI(androidDeviceObj, mDisplayMatrix);
            if (splashByDPI.has("portrait")) {

                JSONObject portraitObj = splashByDPI
                        .getJSONObject("portrait");

                String url = portraitObj.getString("url");
                mWorkspaceApps.setPortraitSplashUrl(url);
            }
            if (splashByDPI.has("landscape")) {

                JSONObject landscapeObj = (JSONObject) splashByDPI
                        .get("landscape");

                String url = landscapeObj.getString("url");
                mWorkspaceApps.setLandscapeSplashUrl(url);
            }
        }

        return mWorkspaceApps;
    }

    /**
     * Pull-to-refresh callback. mHandler resets the bar after the download, or refreshGrid resets
     * it at once when offline.
     */
    @Override
    public void onRefreshStarted(View view) {
        refreshGrid();
    }
}
