/*
 * Drives the workspace bottom menu of an activity: configureWorkspaceMenu attaches touch listeners
 * to views found by id, and those listeners open, close and toggle the bottom bar, the refresh and
 * more panels, and a full-screen outer view that closes the panels when touched. All menu state
 * lives in view visibility, and the is...Open checks read it back through isShown, so the host
 * activity is the only stored state. Buttons darken their text on press, then run their action on
 * release and restore white text. setSplashBackground separately picks a cached splash image for
 * the current orientation.
 */
package com.garlalix.defaultapp.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageButton;

import com.androidquery.util.AQUtility;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.RefreshParams;
import com.garlalix.defaultapp.dto.WorkspaceApps;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.WorkspaceFileManager;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.defaultapp.util.WorkspaceUtility;

import java.io.File;

public class WorkspaceMenu {

	/**
	 * Host activity; every view lookup and each cast to GarlalixCruzActivity goes through it, so
	 * the layout ids used here must exist in its content view.
	 */
	private Activity mActivity;

	public WorkspaceMenu(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * Listeners are attached only when the workspace resource flag is on and the viewer is not in
	 * single-app mode; otherwise the menu views get no handlers from this class.
	 */
	public void configureWorkspaceMenu() {

		if (mActivity.getResources().getBoolean(R.bool.enable_workspace_app)
				 && !PreferencesManager.instance(mActivity).hasSingleAppInGarlalixViewer()) {
			initWorkspaceMenu();
		} 
	}
	
	public void setSplashBackground() {

		if (mActivity.getResources().getBoolean(R.bool.enable_workspace_app)) {
			// Each cached splash file is named by the MD5 hex of its splash URL plus .png, under
			// WorkspaceImages in the workspace cache directory, so the same URL always maps to the
			// same file.
			WorkspaceApps app = PreferencesManager.instance(mActivity).getCurrSelectedWorkSpaceApp();
			// Try to display workspace app's splash screen
			String WSSpalshPortrait = WorkspaceFileManager.getCacheDirectory(
					mActivity.getApplicationContext()).getPath() + File.separator
					+ "WorkspaceImages" + File.separator +
					AQUtility.getMD5Hex(app.getPortraitSplashUrl()) + ".png";

			String WSSpalshLandscape = WorkspaceFileManager.getCacheDirectory(
					mActivity.getApplicationContext()).getPath() + File.separator
					+ "WorkspaceImages" + File.separator +
					AQUtility.getMD5Hex(app.getLandscapeSplashUrl()) + ".png";
			// Both orientations are loaded before the orientation check; a null result from
			// Utility.getBitmap selects the nosplash drawable below.
			BitmapDrawable mWorkspaceSlashPortrait = Utility.getBitmap(
					mActivity, WSSpalshPortrait);
			BitmapDrawable mWorkspaceSlashLandscape = Utility.getBitmap(
					mActivity, WSSpalshLandscape);
			// Orientations other than portrait and landscape leave the current background
			// unchanged.
			if (mActivity.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT) {
				if (null != mWorkspaceSlashPortrait) {
					mActivity.findViewById(R.id.parent_layout).setBackground(mWorkspaceSlashPortrait);
				} else {
					mActivity.findViewById(R.id.parent_layout).setBackgroundDrawable
							(mActivity.getResources().getDrawable(R.drawable.nosplash));
				}
		 }else if(mActivity.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE) {
				if (null != mWorkspaceSlashLandscape) {
					mActivity.findViewById(R.id.parent_layout).setBackground(mWorkspaceSlashLandscape);
				} else {
					mActivity.findViewById(R.id.parent_layout).setBackgroundDrawable
							(mActivity.getResources().getDrawable(R.drawable.nosplash));
				}
		 }
			}
	}
	
	
	/**
	 * Only shows the up arrow that opens the bottom bar; it is gated by the resource flag alone,
	 * not by the single-app check in configureWorkspaceMenu.
	 */
	public void enableButtons() {
		if (mActivity.getResources().getBoolean(R.bool.enable_workspace_app)) {
			mActivity.findViewById(R.id.menu_arrow_up).setVisibility(View.VISIBLE);
		}
	}
	

	
	private void initWorkspaceMenu() {
		 
		
		
		// The outer view is shown while a panel is open (see showOuterView); it consumes every
		// touch, so a tap outside a panel closes the panels instead of reaching the views beneath.
		mActivity.findViewById(R.id.outerview).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideRefreshAndMoreView();
				return true;
			}
		});
		
		Button buttonExit = (Button) mActivity.findViewById(R.id.ws_exit_btn);

		buttonExit.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Shared pattern for the text buttons: DOWN darkens the text; UP has no break, so
				// after its action it falls into CANCEL, which restores white text; returning true
				// keeps the button receiving the rest of the gesture.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					setTextColor((Button) v);
					break;
				}
				case MotionEvent.ACTION_UP: {
					// The activity is finished on release, and the fall-through still resets this
					// button's text color.
					mActivity.finish();
				}
				case MotionEvent.ACTION_CANCEL: {

					setBlackTextColor((Button) v);
					break;
				}
				}
				return true;
			}
		});
		
		Button buttonReset = (Button) mActivity.findViewById(R.id.ws_refresh_btn);
		buttonReset.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					setTextColor((Button) v);
					break;
				}
				case MotionEvent.ACTION_UP: {
					// Panels close before the refresh starts; isTotalRefresh is set on the
					// download manager before totalRefresh runs with default RefreshParams.
					hideRefreshAndMoreView();
					((GarlalixCruzActivity)mActivity).mDownloadManager.isTotalRefresh = true;
					((GarlalixCruzActivity)mActivity).mDownloadManager.totalRefresh(new RefreshParams());
				}
				case MotionEvent.ACTION_CANCEL: {
					setBlackTextColor((Button) v);
					break;
				}
				}
				return true;
			}
		});
		
		Button buttonTerms = (Button) mActivity.findViewById(R.id.ws_terms_btn);
		buttonTerms.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					setTextColor((Button) v);
					break;
				}
				case MotionEvent.ACTION_UP: {
					// Opens the workspace web view dialog with the terms string; the feedback
					// button below makes the same call with a different string resource.
					hideRefreshAndMoreView();
					((GarlalixCruzActivity)mActivity).loadWorkspaceWebviewDialog(mActivity.getResources().getString(R.string.ws_terms));
				}
				case MotionEvent.ACTION_CANCEL: {
					setBlackTextColor((Button) v);
					break;
				}
				}
				return true;
			}
		});
		
		Button buttonFeedback = (Button) mActivity.findViewById(R.id.ws_feedback_btn);
		buttonFeedback.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					setTextColor((Button) v);
					break;
				}
				case MotionEvent.ACTION_UP: {
					hideRefreshAndMoreView();
					((GarlalixCruzActivity)mActivity).loadWorkspaceWebviewDialog(mActivity.getResources().getString(R.string.ws_feedback));
				}
				case MotionEvent.ACTION_CANCEL: {
					setBlackTextColor((Button) v);
					break;
				}
				}
				return true;
			}
		});
		
		Button buttonRefreshContent = (Button) mActivity.findViewById(R.id.ws_refresh_content);
		buttonRefreshContent.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					setTextColor((Button) v);
					break;
				}
				case MotionEvent.ACTION_UP: {
					hideRefreshAndMoreView();
					((GarlalixCruzActivity)mActivity).refreshContent();
				}
				case MotionEvent.ACTION_CANCEL: {
					setBlackTextColor((Button) v);
					break;
				}
				}
				return true;
			}
		});
		
		Button buttonReset1 = (Button) mActivity.findViewById(R.id.ws_reset);
		buttonReset1.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					setTextColor((Button) v);
					break;
				}
				case MotionEvent.ACTION_UP: {
					// Delegates to WorkspaceUtility without closing the panels first.
					WorkspaceUtility.workspaceMenuReset(mActivity);
				}
				case MotionEvent.ACTION_CANCEL: {
					setBlackTextColor((Button) v);
					break;
				}
				}
				return true;
			}
		});
		
		Button buttonRefresh = (Button) mActivity.findViewById(R.id.refresh);

		buttonRefresh.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					setTextColor((Button) v);
					return true;
				}
				case MotionEvent.ACTION_UP: {
					// Toggles the refresh panel; openRefreshView hides both panels before showing
					// its own, so opening it also closes the more panel.
					if(isRefreshViewOpen()){
						hideRefreshAndMoreView();
					} else{
						openRefreshView();
					}
				}
				case MotionEvent.ACTION_CANCEL: {
					setBlackTextColor((Button) v);
					return true;
				}
				}
				return true;
			}
		});
		
		Button buttonMore = (Button) mActivity.findViewById(R.id.more);

		buttonMore.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					setTextColor((Button) v);
					return true;
				}
				case MotionEvent.ACTION_UP: {
					// Same toggle for the more panel; opening it closes the refresh panel through
					// openMoreView.
					if(isMoreViewOpen()){
						hideRefreshAndMoreView();
					} else{
						openMoreView();
					}
				}
				case MotionEvent.ACTION_CANCEL: {
					setBlackTextColor((Button) v);
					return true;
				}
				}
				return true;
			}
		});
		
		mActivity.findViewById(R.id.menu_arrow_up).setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					setTextColor((Button) v);
					break;
				}
				case MotionEvent.ACTION_UP: {
						toggleBottomView();
				}
				case MotionEvent.ACTION_CANCEL: {
					setBlackTextColor((Button) v);
					break;
				}
				}
				return true;
				
			}});
		
		mActivity.findViewById(R.id.menu_arrow_down).setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					ImageButton bt = (ImageButton) v;
                    // Pressed feedback for this image button tints its background with a
                    // translucent black ARGB color using SRC_ATOP; CANCEL, also reached from UP,
                    // clears the filter, and invalidate forces the redraw.
                    bt.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
				}
				case MotionEvent.ACTION_UP: {
						toggleBottomView();
				}
				case MotionEvent.ACTION_CANCEL: {
					ImageButton btnCancel = (ImageButton) v;
                    btnCancel.getBackground().clearColorFilter();
                    btnCancel.invalidate();
					break;
				}
				}
				return true;
				
			}});
        
	}
	/**
	 * Sets the released-state text color, white, undoing the dark gray that setTextColor applies
	 * on press.
	 */
	private void setBlackTextColor(Button b){
		b.setTextColor(Color.WHITE);
	}
	private void setTextColor(Button b) {
		b.setTextColor(Color.DKGRAY);

	}
	/**
	 * Decides from bottom_layout's current visibility, so the toggle stays correct even when other
	 * code opened or closed the bar.
	 */
	private void toggleBottomView(){
		if(isBottomViewOpen()){
			hideBottomView();
		}else{
			openBottomView();
		}
	}
	
	/**
	 * Closes both panels, their pointer arrows and the outer view; it only sets views to GONE, so
	 * calling it with nothing open changes nothing.
	 */
	public void hideRefreshAndMoreView() {
		hideOuterView();
		mActivity.findViewById(R.id.refresh_arrow).setVisibility(View.GONE);
		mActivity.findViewById(R.id.more_arrow).setVisibility(View.GONE);
		mActivity.findViewById(R.id.refreshLayout).setVisibility(View.GONE);
		mActivity.findViewById(R.id.moreLayout).setVisibility(View.GONE);
	}

	/**
	 * Clears both panels first so at most one panel and its arrow are visible, then raises the
	 * outer view so a tap outside dismisses it.
	 */
	public void openMoreView() {
		hideRefreshAndMoreView();
		showOuterView();
		
		mActivity.findViewById(R.id.more_arrow).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.moreLayout).setVisibility(View.VISIBLE);
		
		
	}
	/**
	 * isShown is true only if the view and all its ancestors are visible and attached, so a panel
	 * under a hidden parent reads as closed.
	 */
	public boolean isMoreViewOpen(){
		return mActivity.findViewById(R.id.moreLayout).isShown();
	}
	public boolean isRefreshViewOpen(){
		return mActivity.findViewById(R.id.refreshLayout).isShown();
	}


	public void openRefreshView() {
		hideRefreshAndMoreView();
		showOuterView();
		mActivity.findViewById(R.id.refresh_arrow).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.refreshLayout).setVisibility(View.VISIBLE);
		
	}
	public boolean isBottomViewOpen(){
		return mActivity.findViewById(R.id.bottom_layout).isShown();
	}

	/**
	 * Swaps the up arrow for the bar; no panel is opened here.
	 */
	public void openBottomView(){
				mActivity.findViewById(R.id.menu_arrow_up).setVisibility(View.GONE);
				mActivity.findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
	}
	/**
	 * Closing the bar first closes any open panel and the outer view, then brings back the up
	 * arrow.
	 */
	public void hideBottomView(){
		hideRefreshAndMoreView();
		mActivity.findViewById(R.id.menu_arrow_up).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.bottom_layout).setVisibility(View.GONE);
	}
	public void showOuterView() {
		mActivity.findViewById(R.id.outerview).setVisibility(View.VISIBLE);
	}
	public void hideOuterView() {
		mActivity.findViewById(R.id.outerview).setVisibility(View.GONE);
	}
	

	

}
