package com.garlalix.defaultapp.util;

/**
 * Count down of the app (bad network, external url and background kill timers):
 * {@link #onTick(long)} every countDownInterval ms until millisInFuture ms are over,
 * then {@link #onFinish()}; {@link #cancel()} stops it, also from inside onFinish.
 */
public abstract class CountDownTimer extends android.os.CountDownTimer {

	public CountDownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	@Override
	public abstract void onTick(long millisUntilFinished);

	@Override
	public abstract void onFinish();
}
