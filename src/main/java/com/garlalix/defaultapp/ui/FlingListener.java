/*
 * Turns raw touch events into swipe and double-tap calls on a GestureListener. Callers pass each
 * MotionEvent together with the direction they accept. That direction is stored before the event
 * goes to the GestureDetector, so onFling can read it.
 */
package com.garlalix.defaultapp.ui;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.garlalix.defaultapp.util.Log;

public class FlingListener extends GestureDetector.SimpleOnGestureListener {
    public static final int LEFT = 100, RIGHT = 101, FLING_RESET = -1;
    private GestureDetector mGestureDetector;
    private GestureListener mGestureListener;
    private int mFlingType;
    private static final String TAG = FlingListener.class.getSimpleName();

    public FlingListener(Activity activity, GestureListener gestureListener) {
        // SimpleOnGestureListener also implements the double-tap callbacks, and GestureDetector
        // picks them up from this listener, so onDoubleTap is delivered.
        mGestureDetector = new GestureDetector(this);
        mGestureListener = gestureListener;
    }

    public void onTouchEvent(MotionEvent me, int flingType) {
        // Must be stored before dispatch, because onFling runs inside the detector call below.
        mFlingType = flingType;
        mGestureDetector.onTouchEvent(me);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        mGestureListener.onDoubleTap();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Returns without a swipe when either end of the gesture is missing.
        if (e1 == null || e2 == null) return false;
        // A LEFT swipe needs the finger to end left of where it started and horizontal speed
        // greater than vertical. For example, start x 400, end x 100 and velocities -1500 and 200
        // report LEFT.
        if (e1.getX() > e2.getX() && mFlingType == LEFT) {
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                mGestureListener.onSwipe(LEFT);
                return true;
            }
        } else if (mFlingType == RIGHT) {
            // A mostly vertical fling, such as velocities 300 and 900, reports nothing.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                Log.d("VELOCITY", "velocityX: " + velocityX + " VelocityY: " + velocityY);
                mGestureListener.onSwipe(RIGHT);
                return true;
            }
        }
        return false;
    }

    public interface GestureListener {
        public void onSwipe(int type);

        public void onDoubleTap();
    }
}
