package com.garlalix.defaultapp.util;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

/**
 * Detects a long tap with several fingers: when as many fingers as set with
 * {@link #setValue(int, int)} stay down for the delay, {@link #onMultiFingerLongTap()}
 * is called. It only watches the touches and never consumes them.
 */
public abstract class MultiFingerLongTapDetector {

	private int mMaxFingerCount;
	private int mDelay;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private Runnable mLongTapRunnable = new Runnable() {

		@Override
		public void run() {
			onMultiFingerLongTap();
		}
	};

	public void setValue(int maxFingerCount, int delay) {
		mMaxFingerCount = maxFingerCount;
		mDelay = delay;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Every new finger restarts the wait, so the timer only runs while exactly the set
			// count is down.
			mHandler.removeCallbacks(mLongTapRunnable);
			// A count of 0, the default before setValue, never fires.
			if (mMaxFingerCount > 0 && event.getPointerCount() == mMaxFingerCount) {
				mHandler.postDelayed(mLongTapRunnable, mDelay);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting any finger cancels the tap, and it is not re-armed until a finger goes down
			// again.
			mHandler.removeCallbacks(mLongTapRunnable);
			break;
		}
		return false;
	}

	public abstract void onMultiFingerLongTap();
}
