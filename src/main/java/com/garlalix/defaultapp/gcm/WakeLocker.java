/*
 * Keeps a single static wake lock that wakes the screen and keeps it on. acquire first releases
 * any lock still held, then takes a new one; release frees it and forgets it.
 */
package com.garlalix.defaultapp.gcm;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake (screen on) while a push message is being handled.
 */
public abstract class WakeLocker {

	private static PowerManager.WakeLock sWakeLock;

	public static void acquire(Context context) {
		if (sWakeLock != null && sWakeLock.isHeld()) {
			sWakeLock.release();
		}
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as the lock is taken; ON_AFTER_RELEASE
		// keeps the screen on for a while after release.
		sWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "garlalix:push");
		sWakeLock.acquire();
	}

	public static void release() {
		if (sWakeLock != null && sWakeLock.isHeld()) {
			sWakeLock.release();
		}
		sWakeLock = null;
	}
}
