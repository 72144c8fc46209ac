/*
 * Draws a circle of mDrawableSize pixels, the progress as a pie slice from twelve o'clock, and,
 * while animating, a 30° strip that turns around it. The animation is a runnable that reposts
 * itself every 40 ms and moves the strip 10°, one turn in 36 frames, about 1.4 s. It continues
 * while mAnimating is set, and detaching from the window clears the flag and removes the queued
 * runnable.
 */
package com.garlalix.defaultapp.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.CompoundButton;

/**
 * A round button that shows the progress of a download: a circle filled clockwise up to
 * progress / max, with a strip turning around it while it is animating.
 */
public class ProgressButton extends CompoundButton {

	/**
	 * ARGB colours; the 0x66 alpha lets the background show through the circle and the strip.
	 */
	private static final int CIRCLE_COLOR = 0x66000000;
	private static final int PROGRESS_COLOR = 0xFF33B5E5;
	private static final int STRIP_COLOR = 0x66FFFFFF;
	private static final int STRIP_WIDTH_DEGREES = 30;
	private static final int ANIMATION_STEP_DEGREES = 10;
	private static final int ANIMATION_FRAME_DELAY = 40;

	/**
	 * Progress is drawn as the share mProgress / mMax of a full turn.
	 */
	private int mMax = 100;
	private int mProgress;
	private int mDrawableSize;
	private boolean mAnimating;
	private int mStripAngle;

	private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mStripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mCircleRect = new RectF();

	private final Runnable mAnimationRunnable = new Runnable() {
		@Override
		public void run() {
			if (mAnimating) {
				// Modulo keeps the angle within 0 to 350.
				mStripAngle = (mStripAngle + ANIMATION_STEP_DEGREES) % 360;
				invalidate();
				postDelayed(this, ANIMATION_FRAME_DELAY);
			}
		}
	};

	public ProgressButton(Context context) {
		super(context);
		mCirclePaint.setColor(CIRCLE_COLOR);
		mProgressPaint.setColor(PROGRESS_COLOR);
		mStripPaint.setColor(STRIP_COLOR);
	}

	public void setMax(int max) {
		mMax = max;
		invalidate();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	/**
	 * Sets the diameter of the circle, in pixels.
	 */
	public void setDrawableSize(int size) {
		mDrawableSize = size;
		requestLayout();
		invalidate();
	}

	public void startAnimating() {
		// The guard keeps a second runnable from being queued, which would double the speed.
		if (!mAnimating) {
			mAnimating = true;
			post(mAnimationRunnable);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clearing the flag and removing the runnable stops the frame loop once the view leaves
		// the window.
		mAnimating = false;
		removeCallbacks(mAnimationRunnable);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for a mDrawableSize square; resolveSize gives the parent's size instead under
		// EXACTLY, or a smaller AT_MOST limit.
		setMeasuredDimension(resolveSize(mDrawableSize, widthMeasureSpec),
				resolveSize(mDrawableSize, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mCircleRect.set(0, 0, mDrawableSize, mDrawableSize);
		canvas.drawOval(mCircleRect, mCirclePaint);
		// Skips the slice when max is zero; 25 of 100 draws 90°, from twelve to three o'clock.
		if (mMax > 0) {
			canvas.drawArc(mCircleRect, -90, 360f * mProgress / mMax, true, mProgressPaint);
		}
		if (mAnimating) {
			// The -90 puts strip angle 0 at twelve o'clock, as for the progress slice.
			canvas.drawArc(mCircleRect, mStripAngle - 90, STRIP_WIDTH_DEGREES, true, mStripPaint);
		}
	}
}
