/*
 * Lets a user ask for a password-reset e-mail. invokeRetrievePass reads and checks the address; it
 * runs from the retrieve button or from the keyboard's Enter or Done action. If the address is
 * valid and a network is available, a progress view is shown and WorkspaceManager.forgotPassword
 * receives the address and mHandler. The reply arrives as a message on mHandler, which hides the
 * progress view and shows an alert for mail sent, unknown account or network error. Layout
 * listeners move the content up while the soft keyboard is open.
 */
package com.garlalix.workspace;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.manager.WorkspaceManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Utility;

public class WorkspaceForgotPassword extends BaseActivity implements View.OnClickListener{
	EditText mUnameEditText = null; 
	String mUnameVal = null;
	/**
	 * Created while the activity is constructed on the main thread, so replies are handled there
	 * and may touch views. Messages that arrive once the activity is finishing are ignored. An
	 * unrecognised message code matches no case and leaves the progress view visible.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(!isFinishing()){
				switch(msg.what){
					case WorkspaceManager.MSG_PASSWORD_MAIL_SENT :
														findViewById(R.id.ws_progress_dialog).setVisibility(View.GONE);
														
														// This is the only outcome that closes the screen,
														// and it does so only after the user taps OK.
														Utility.displayAlert(WorkspaceForgotPassword.this, "", "An e-mail has been sent containing instructions to reset your password.", android.R.string.ok,  new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																finish();
															}
														});
														break;
					case WorkspaceManager.MSG_NO_SUCH_ACCOUNT :
														findViewById(R.id.ws_progress_dialog).setVisibility(View.GONE);
														Utility.displayAlert(WorkspaceForgotPassword.this, "", "There is no account registered with this e-mail address.", android.R.string.ok, null);
														break;
		
					case WorkspaceManager.MSG_FORGOT_PASSWORD_NETWORK_ERROR : 
														findViewById(R.id.ws_progress_dialog).setVisibility(View.GONE);
														Utility.displayAlert(WorkspaceForgotPassword.this, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
														break;	
				}
			}
		}
		
	};
	@Override
    protected void onPause() {
    	// When leaving through finish(), the exit animation becomes slide_down; a pause without
    	// finishing keeps the normal transition.
    	if(isFinishing())
    	overridePendingTransition(0, R.anim.slide_down);
    	super.onPause();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.workspacefortgotpass);
    	Utility.hideSoftKeyboardOnTouchOutside(findViewById(R.id.layoutRoot), this);
    	
        // Tablets rotate with the sensor, while phones are locked to portrait. Both branches add a
        // listener that runs on every layout pass and repositions contentLayout.
        if (IS_TABLET) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    		
    		final View activityRootView = findViewById(R.id.layoutRoot);
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() 
                        {
                            Rect r = new Rect();                            
                            activityRootView.getWindowVisibleDisplayFrame(r);

                            // Root view height minus visible frame height. For example, a 1920 px
                            // root with a visible frame from 0 to 1100 gives 820, which is above
                            // 100 and is treated as the keyboard being open.
                            int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                            LinearLayout lLayout = (LinearLayout) findViewById(R.id.contentLayout);

                            if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                            	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                	lLayout.setY(300);
                            	}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            		lLayout.setY(20);
                            	}
                            } else {
                            	// With no keyboard shown, the content sits a quarter of the way
                            	// down the display, for example at 480 on a display 1920 px tall.
                            	lLayout.setY(getWindowManager().getDefaultDisplay().getHeight() / 4);
                            }
                        }
                    });
    		
    	} else {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		final View activityRootView = findViewById(R.id.layoutRoot);
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() 
                        {
                            Rect r = new Rect();                            
                            activityRootView.getWindowVisibleDisplayFrame(r);

                            int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                            LinearLayout lLayout = (LinearLayout) findViewById(R.id.contentLayout);

                            if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                            	// Phones use one fixed offset because they are held in portrait.
                            	lLayout.setY(180);
                            } else {
                            	lLayout.setY(getWindowManager().getDefaultDisplay().getHeight() / 4);
                            }
                        }
                    });
    	}
    	
    	mUnameEditText = (EditText)findViewById(R.id.ws_uname);
    	findViewById(R.id.ws_retrievepass_btn).setOnClickListener(this);
    	((Button)findViewById(R.id.ws_forgot_back_btn)).setOnClickListener(this);
    	
    	mUnameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The event is null for some IME actions, hence the null check before reading the
				// key code. Returning false leaves the action's default handling in place.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					invokeRetrievePass();
		        }
				return false;
			}
		});
    	
    }
    
    /**
     * The keyboard is hidden before the input is trimmed. Empty and malformed addresses get
     * separate alerts. The second if repeats the same checks, so a request is sent only for a
     * non-empty, valid address and only when a network is available. The progress view stays
     * visible until mHandler receives a reply.
     */
    private void invokeRetrievePass(){
    	Utility.hideSoftKeyboard(WorkspaceForgotPassword.this);

		mUnameVal = mUnameEditText.getText().toString().trim();

		if("".equals(mUnameVal))
			Utility.displayAlert(WorkspaceForgotPassword.this, "", "Email cannot be empty.", android.R.string.ok, null);
		else if (!isValidEmail(mUnameVal))
			Utility.displayAlert(WorkspaceForgotPassword.this, "", "Invalid Email ID.", android.R.string.ok, null);
		
		if(!("".equals(mUnameVal)) && (isValidEmail(mUnameVal))){
			if(Utility.isNetworkAvailable(WorkspaceForgotPassword.this)){
				findViewById(R.id.ws_progress_dialog).setVisibility(View.VISIBLE);
				WorkspaceManager mWorkspaceManager = WorkspaceManager.getInstance(WorkspaceForgotPassword.this);
				mWorkspaceManager.forgotPassword(mUnameVal, mHandler);
			} else
				Utility.displayAlert(WorkspaceForgotPassword.this, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
		}
    }

	@Override
	public void onClick(View v) {
		// Dispatches by view id: retrieve runs the same path as the keyboard action, and back
		// simply finishes.
		if(v.getId() == R.id.ws_retrievepass_btn){
			invokeRetrievePass();
		}else if(v.getId() == R.id.ws_forgot_back_btn)
			finish();
	}
	
	public final static boolean isValidEmail(CharSequence target) {
	    if (target == null)
	        return false;
	    else
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
}
