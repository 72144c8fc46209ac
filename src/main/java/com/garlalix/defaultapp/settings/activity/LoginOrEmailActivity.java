/*
 * An Android screen that collects an email and, unless the launching intent sets the "email" extra
 * to true, a password, then checks them locally and asks WorkspaceManager to download the user's
 * list of apps. The outcome comes back as a Message on mHandler. A successful download is searched
 * for an application whose network_id matches GarlalixCruzActivity.mNetID. A match finishes with
 * RESULT_OK. A missing match, a bad login or a network failure hides the progress view and shows
 * an alert, and the user stays on the screen.
 */
package com.garlalix.defaultapp.settings.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.manager.WorkspaceManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Utility;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONObject;

public class LoginOrEmailActivity extends BaseActivity implements View.OnClickListener
{
	private EditText mUnameEditText;
	private EditText mPassEditText;
	
	private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		
		mUnameEditText = (EditText) findViewById(R.id.usernameEditText);
		mPassEditText = (EditText) findViewById(R.id.passEditText);
		
		// Created here on the main thread, so handleLoginMessage runs on the UI thread; the
		// isFinishing check drops replies that arrive after the activity has started closing.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (!isFinishing()) {
					handleLoginMessage(msg);
				}
			}
		};
		
		// Hiding the password also turns off its empty check in invokeLogin, so email mode sends
		// whatever the hidden field holds.
		if (getIntent().getBooleanExtra("email", false)) {
			mPassEditText.setVisibility(View.GONE);
		}
		
		bindEvents();
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * Any other what value is ignored, and the progress view stays visible.
	 */
	protected void handleLoginMessage(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case WorkspaceManager.MSG_WORKSPACE_LIST_DOWNLOADED:
			// Check to see what apps user has access to.
			if (verifyAccessToNetwork(bundle.getString("ResponseData"))) {
				setResult(RESULT_OK);
				finish();
			} else {
				findViewById(R.id.login_progress_dialog).setVisibility(View.INVISIBLE);
				Utility.displayAlert(this, R.string.login_error_title, R.string.login_error_no_access, android.R.string.ok, null);
			}
			break;
		case WorkspaceManager.MSG_WORKSPACE_INVALID_LOGIN:
			findViewById(R.id.login_progress_dialog).setVisibility(View.GONE);
			Utility.displayAlert(this, R.string.login_error_title, R.string.invalid_login_msg, android.R.string.ok, null);
			break;
		// A literal 505 is treated exactly like MSG_BAD_NETWORK.
		case 505:
		case WorkspaceManager.MSG_BAD_NETWORK:
			findViewById(R.id.login_progress_dialog).setVisibility(View.INVISIBLE);
			Utility.displayAlert(this, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
			break;
		}

	}
	
	/**
	 * Expects an array of objects, each with an "applications" array of objects that carry
	 * "network_id". Matching ignores case, so "abc" matches an mNetID of "ABC". A parse error, a
	 * missing key or a wrong type is caught and gives false.
	 */
	private boolean verifyAccessToNetwork(String result) {
		try {
			JSONArray responseArray = new JSONArray(result);
			for (int i = 0; i < responseArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) responseArray.get(i);
				JSONArray appIds = (JSONArray) jsonObject.get("applications");
				for (int j = 0; j < appIds.length(); j++) {
					JSONObject object = appIds.getJSONObject(j);
					if (object.getString("network_id").equalsIgnoreCase(GarlalixCruzActivity.mNetID)) {
						return true;
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void bindEvents() {
		mPassEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {					
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on an Enter key event or the IME Done action; returning false leaves the
				// event unconsumed for default handling.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
					invokeLogin();
				}
				return false;
			}
		});
		
		findViewById(R.id.login_submit).setOnClickListener(this);
	}

	/**
	 * Both values are trimmed first, and checks run in this order with only the first failure
	 * shown. The progress view is made visible before the request, and handleLoginMessage hides it
	 * again on failure.
	 */
	protected void invokeLogin() {
		String mUnameVal = mUnameEditText.getText().toString().trim();
		String mPassVal = mPassEditText.getText().toString().trim();
		if ("".equals(mUnameVal)) {
			Utility.displayAlert(this, "", "Email cannot be empty.", android.R.string.ok, null);
		} else if (!Utility.isValidEmail(mUnameVal)) {
			Utility.displayAlert(this, "", "Invalid Email ID.", android.R.string.ok, null);
		} else if (mPassEditText.getVisibility() == View.VISIBLE && "".equals(mPassVal)) {
			Utility.displayAlert(this, "", "Password cannot be empty.", android.R.string.ok, null);
		} else {
			if (Utility.isNetworkAvailable(this)) {
				findViewById(R.id.login_progress_dialog).setVisibility(View.VISIBLE);
				WorkspaceManager mWorkspaceManager = WorkspaceManager.getInstance(this);
				mWorkspaceManager.downloadListOfApps(mUnameVal, mPassVal, mHandler);
			} else {
				Utility.displayAlert(this, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.login_submit) {
			invokeLogin();
		}		
	}


}
