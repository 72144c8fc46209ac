package com.garlalix.defaultapp.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Android issue 5497: in a full screen activity, adjustResize does not resize the
 * content when the soft keyboard opens. This fits the activity's content view to
 * the visible part of the window on each layout. Call after setContentView.
 */
public class AndroidBug5497Workaround {

	private View mChildOfContent;
	private int mUsableHeightPrevious;
	private FrameLayout.LayoutParams mFrameLayoutParams;

	public static void assistActivity(Activity activity) {
		new AndroidBug5497Workaround(activity);
	}

	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		mChildOfContent = content.getChildAt(0);
		mFrameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				resizeChildOfContent();
			}
		});
	}

	private void resizeChildOfContent() {
		Rect visibleFrame = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(visibleFrame);
		int usableHeightNow = visibleFrame.bottom - visibleFrame.top;
		if (usableHeightNow != mUsableHeightPrevious) {
			int fullHeight = mChildOfContent.getRootView().getHeight();
			int keyboardHeight = fullHeight - usableHeightNow;
			if (keyboardHeight > fullHeight / 4) {
				// the keyboard is open
				mFrameLayoutParams.height = fullHeight - keyboardHeight;
			} else {
				mFrameLayoutParams.height = fullHeight;
			}
			mChildOfContent.requestLayout();
			mUsableHeightPrevious = usableHeightNow;
		}
	}
}
