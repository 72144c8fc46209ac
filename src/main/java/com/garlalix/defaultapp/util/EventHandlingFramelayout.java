package com.garlalix.defaultapp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.garlalix.defaultapp.GarlalixCruzActivity;

/**
 * Root of a section's pages: while the app is busy with a page change
 * ({@link GarlalixCruzActivity#sConsumeEvent}) it keeps the touches from its pages,
 * as PagerWebView does for itself.
 */
public class EventHandlingFramelayout extends FrameLayout {

	public EventHandlingFramelayout(Context context) {
		super(context);
	}

	public EventHandlingFramelayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EventHandlingFramelayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (GarlalixCruzActivity.sConsumeEvent) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
