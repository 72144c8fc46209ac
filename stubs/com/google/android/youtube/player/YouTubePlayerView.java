// Stand-in for the YouTube Android Player API's YouTubePlayerView, with a player that shows no
// video: initialize() hands the app a player (onInitializationSuccess), and the player reports its
// state changes, on the main thread, to the app's PlayerStateChangeListener as YouTube's would:
// cueVideo -> loading, then loaded (or an error for no video id); play -> video started, then
// ended (the stand-in has no frames to show).
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public YouTubePlayerView(Context context) {
		super(context);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
			}
		});
	}

	private final class Player implements YouTubePlayer {

		private PlayerStateChangeListener mListener;
		private String mVideoId;

		@Override
		public void cueVideo(final String videoId) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mVideoId = TextUtils.isEmpty(videoId) ? null : videoId;
					if (mListener == null) {
						return;
					}
					mListener.onLoading();
					if (mVideoId == null) {
						mListener.onError(ErrorReason.NOT_PLAYABLE);
					} else {
						mListener.onLoaded(mVideoId);
					}
				}
			});
		}

		@Override
		public void play() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mVideoId != null && mListener != null) {
						mListener.onVideoStarted();
						mListener.onVideoEnded();
					}
				}
			});
		}

		@Override
		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			mListener = listener;
		}
	}
}
