// Stand-in for the YouTube Android Player API's YouTubePlayer: the player that
// YouTubePlayerView.initialize hands to the app, and the listeners it reports to.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void cueVideo(String videoId);

	void play();

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	interface Provider {

		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {

		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}

	interface PlayerStateChangeListener {

		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	/**
	 * Only one reason here; the library lists many more.
	 */
	enum ErrorReason {
		/** The video cannot be played (no video id). */
		NOT_PLAYABLE
	}
}
