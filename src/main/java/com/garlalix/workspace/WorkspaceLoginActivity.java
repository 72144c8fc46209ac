/*
 * Collects an email and password, checks them on the device, and asks WorkspaceManager to download
 * that account's list of apps, which reports back to mHandler. The handler hides the progress
 * view, then either opens AppsListActivity or shows a login or network alert. A separate button
 * downloads the showcase account's list with fixed credentials and sets mIsFeaturedApps. A
 * workspace user name already stored in preferences skips the form and opens the list at once.
 */
package com.garlalix.workspace;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.WorkspaceManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Utility;

/**
 * The workspace login: a user's account, or the featured apps' showcase account, opens the list
 * of its apps (AppsListActivity).
 */
public class WorkspaceLoginActivity extends BaseActivity implements View.OnClickListener {

	public static boolean mFromWSLogin = false;
	/**
	 * Static, so it outlives this Activity; it is true only after the showcase button and is
	 * cleared on every other path to the list.
	 */
	public static boolean mIsFeaturedApps = false;

	private static final String FEATURED_ACCOUNT_UNAME = "featured-account@showcase.example";
	private static final String FEATURED_ACCOUNT_PASS = "FEATURED_ACCOUNT_PASSWORD";

	private EditText mUnameEditText;
	private EditText mPassEditText;
	private String mUnameVal;
	private String mPassVal;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies can arrive after the user has left, so a finishing Activity gets no view
			// changes or dialogs.
			if (!isFinishing()) {
				findViewById(R.id.ws_progress_dialog).setVisibility(View.GONE);
				switch (msg.what) {
				case WorkspaceManager.MSG_WORKSPACE_LIST_DOWNLOADED:
					showAppsList();
					break;
				case WorkspaceManager.MSG_WORKSPACE_INVALID_LOGIN:
					Utility.displayAlert(WorkspaceLoginActivity.this, R.string.login_error_title, R.string.invalid_login_msg, android.R.string.ok, null);
					break;
				// Code 505 gets the same no-internet alert as MSG_BAD_NETWORK.
				case 505:
				case WorkspaceManager.MSG_BAD_NETWORK:
					Utility.displayAlert(WorkspaceLoginActivity.this, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workspacelogin);

		mUnameEditText = (EditText) findViewById(R.id.ws_uname);
		mPassEditText = (EditText) findViewById(R.id.ws_pass);
		findViewById(R.id.ws_submit).setOnClickListener(this);
		findViewById(R.id.ws_featuredapps).setOnClickListener(this);
		findViewById(R.id.ws_fortgotpass).setOnClickListener(this);

		mPassEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on a hardware Enter key or the keyboard's Done action; returning false
				// lets the editor go on with its own handling too.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					invokeLogin();
				}
				return false;
			}
		});

		// Still logged in (e.g. the app restarted after a reset): straight to the list of apps
		if (!TextUtils.isEmpty(PreferencesManager.instance(this).getWorkspaceUname())) {
			// The stored account is treated as a real one, not the showcase account.
			mIsFeaturedApps = false;
			showAppsList();
		}
	}

	private void invokeLogin() {
		Utility.hideSoftKeyboard(this);
		// Trimmed values are checked in order (empty email, email format, empty password), and
		// only the first failure is alerted.
		mUnameVal = mUnameEditText.getText().toString().trim();
		mPassVal = mPassEditText.getText().toString().trim();

		if ("".equals(mUnameVal)) {
			Utility.displayAlert(this, "", "Email cannot be empty.", android.R.string.ok, null);
		} else if (!Utility.isValidEmail(mUnameVal)) {
			Utility.displayAlert(this, "", "Invalid Email ID.", android.R.string.ok, null);
		} else if ("".equals(mPassVal)) {
			Utility.displayAlert(this, "", "Password cannot be empty.", android.R.string.ok, null);
		} else {
			mIsFeaturedApps = false;
			downloadListOfApps(mUnameVal, mPassVal);
		}
	}

	private void downloadListOfApps(String uname, String pass) {
		// Offline, nothing is sent and the progress view stays hidden.
		if (Utility.isNetworkAvailable(this)) {
			findViewById(R.id.ws_progress_dialog).setVisibility(View.VISIBLE);
			WorkspaceManager.getInstance(this).downloadListOfApps(uname, pass, mHandler);
		} else {
			Utility.displayAlert(this, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
		}
	}

	private void showAppsList() {
		// This Activity is not finished here, so Back returns to the form.
		startActivity(new Intent(this, AppsListActivity.class));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ws_submit) {
			invokeLogin();
		} else if (v.getId() == R.id.ws_featuredapps) {
			// The flag is set before the download starts, so it already holds when the handler
			// opens the list.
			mIsFeaturedApps = true;
			downloadListOfApps(FEATURED_ACCOUNT_UNAME, FEATURED_ACCOUNT_PASS);
		} else if (v.getId() == R.id.ws_fortgotpass) {
			startActivity(new Intent(this, WorkspaceForgotPassword.class));
		}
	}
}
