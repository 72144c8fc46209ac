// Replacement for ActionBar-PullToRefresh's PullToRefreshLayout: a FrameLayout whose pullable
// children (all of its children, when set up with allChildrenArePullable) can be pulled down from
// their top; a pull of the options' scrollDistance (a part of the layout's height) starts a refresh:
// the header layout shows and the OnRefreshListener's onRefreshStarted is called with the pulled
// child. setRefreshComplete() ends the refresh.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

	private final int mTouchSlop;
	private final List<View> mPullableViews = new ArrayList<View>();
	private Options mOptions;
	private OnRefreshListener mOnRefreshListener;
	private View mHeaderView;
	private View mPulledView;
	private float mDownY;
	private boolean mRefreshing;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	void setup(Options options, boolean allChildrenArePullable, OnRefreshListener listener) {
		mOptions = options;
		mOnRefreshListener = listener;
		mPullableViews.clear();
		if (allChildrenArePullable) {
			for (int i = 0; i < getChildCount(); i++) {
				mPullableViews.add(getChildAt(i));
			}
		}
		// This stub adds the header as a child of this layout and shows it only once a refresh
		// starts, while the library puts it in the activity's window and shows it during the pull.
		if (options.headerLayout != 0) {
			mHeaderView = LayoutInflater.from(getContext()).inflate(options.headerLayout, this, false);
			mHeaderView.setVisibility(View.GONE);
			addView(mHeaderView);
		}
	}

	public void setRefreshComplete() {
		mRefreshing = false;
		if (mHeaderView != null) {
			mHeaderView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPulledView = mRefreshing ? null : getPullableViewAt(event.getX(), event.getY());
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			return mPulledView != null && event.getY() - mDownY > mTouchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPulledView == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (event.getY() - mDownY >= mOptions.scrollDistance * getHeight()) {
				View pulledView = mPulledView;
				mPulledView = null;
				startRefresh(pulledView);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulledView = null;
			break;
		}
		return true;
	}

	/** The pullable child under the point that is scrolled to its top, or null. */
	private View getPullableViewAt(float x, float y) {
		Rect hitRect = new Rect();
		for (View view : mPullableViews) {
			view.getHitRect(hitRect);
			if (view.getVisibility() == View.VISIBLE && hitRect.contains((int) x, (int) y)
					&& !view.canScrollVertically(-1)) {
				return view;
			}
		}
		return null;
	}

	private void startRefresh(View pulledView) {
		mRefreshing = true;
		if (mHeaderView != null) {
			mHeaderView.setVisibility(View.VISIBLE);
		}
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefreshStarted(pulledView);
		}
	}
}
