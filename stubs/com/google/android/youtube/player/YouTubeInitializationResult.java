// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: how the start of a
// player ended. The stand-in player always starts, so SUCCESS is its only result.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {

	SUCCESS;

	/** Whether the user can fix what stopped the player; nothing stops the stand-in. */
	public boolean isUserRecoverableError() {
		return false;
	}

	/** A dialog telling the user this result. */
	public Dialog getErrorDialog(Activity activity, int requestCode) {
		// requestCode is ignored; the library's dialog uses it to start a fix.
		return new AlertDialog.Builder(activity).setMessage(name()).create();
	}
}
