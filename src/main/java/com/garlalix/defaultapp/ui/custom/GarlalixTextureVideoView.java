/*
 * Plays one video on a TextureView, stretched so it covers the view with its proportions kept.
 * Playback starts only when three things hold: a data source is prepared, play was asked for, and
 * the surface is available. play, onPrepared and onSurfaceTextureAvailable each check the others,
 * so whichever comes last starts the video. When the surface is destroyed the player is released,
 * and setDataSource must be called again before it can play.
 */
package com.garlalix.defaultapp.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.garlalix.defaultapp.util.Log;

import java.io.IOException;

/**
 * Plays a video (the splash video of SplashChanger) on a TextureView, scaled to fill the view.
 */
public class GarlalixTextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

	private static final String TAG = GarlalixTextureVideoView.class.getSimpleName();

	public enum ScaleType {
		CENTER_CROP
	}

	public interface MediaPlayerListener {
		void onVideoPrepared();

		void onVideoEnd();
	}

	private MediaPlayer mMediaPlayer;
	private ScaleType mScaleType = ScaleType.CENTER_CROP;
	private Activity mActivity;
	private MediaPlayerListener mListener;
	/**
	 * Filled by the size-changed callback; zero until the player reports a size, and scaling waits
	 * for it.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	private boolean mIsDataSourceSet;
	private boolean mIsVideoPrepared;
	private boolean mIsPlayCalled;

	public GarlalixTextureVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public void setScaleType(ScaleType scaleType) {
		mScaleType = scaleType;
	}

	/**
	 * The activity that shows the video: the listener is not told about the end of the video
	 * once it is finishing.
	 */
	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void setListener(MediaPlayerListener listener) {
		mListener = listener;
	}

	public void setDataSource(Context context, Uri uri) {
		// Resets the flags, so a new source never inherits an earlier play request.
		initPlayer();
		try {
			mMediaPlayer.setDataSource(context, uri);
			mIsDataSourceSet = true;
			prepare();
		} catch (IOException e) {
			// After a failed source the flag stays false and play does nothing.
			Log.e(TAG, e.getMessage());
		}
	}

	public void play() {
		if (!mIsDataSourceSet) {
			return;
		}
		// Recorded even when nothing can start yet, so onPrepared or the surface callback starts
		// the video later.
		mIsPlayCalled = true;
		if (mIsVideoPrepared && isAvailable()) {
			mMediaPlayer.start();
		}
	}

	/**
	 * Scales the video again for the screen size of the new configuration.
	 */
	public void onConfigChanged(Configuration configuration) {
		float density = getResources().getDisplayMetrics().density;
		// The configuration gives dp: 360dp at density 3 becomes 1080px.
		updateTextureViewSize(configuration.screenWidthDp * density, configuration.screenHeightDp * density);
	}

	private void initPlayer() {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
		} else {
			// reset returns an existing player to its idle state, where a new data source may be
			// set.
			mMediaPlayer.reset();
		}
		mIsDataSourceSet = false;
		mIsVideoPrepared = false;
		mIsPlayCalled = false;
		// Without a surface yet, onSurfaceTextureAvailable attaches it once it exists.
		if (isAvailable()) {
			mMediaPlayer.setSurface(new Surface(getSurfaceTexture()));
		}
	}

	private void prepare() {
		mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				mVideoWidth = width;
				mVideoHeight = height;
				updateTextureViewSize(getWidth(), getHeight());
			}
		});
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mIsVideoPrepared = true;
				if (mIsPlayCalled && isAvailable()) {
					mMediaPlayer.start();
				}
				if (mListener != null) {
					mListener.onVideoPrepared();
				}
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// No end event is passed on once the activity is finishing.
				if (mListener != null && (mActivity == null || !mActivity.isFinishing())) {
					mListener.onVideoEnd();
				}
			}
		});
		// Prepares in the background; onPrepared above runs when it is done.
		mMediaPlayer.prepareAsync();
	}

	/**
	 * CENTER_CROP: the video keeps its proportions and covers the whole view, centred.
	 */
	private void updateTextureViewSize(float viewWidth, float viewHeight) {
		// Avoids dividing by zero before the video or view has a size.
		if (mVideoWidth == 0 || mVideoHeight == 0 || viewWidth == 0 || viewHeight == 0) {
			return;
		}
		// A TextureView first stretches the frame to the view, and the matrix turns that into a
		// crop: view 1080x1920 and video 1280x720 give scale max(0.84, 2.67) = 2.67, so x is
		// scaled 3.16 and y 1 about the centre, cutting off the sides.
		float scale = Math.max(viewWidth / mVideoWidth, viewHeight / mVideoHeight);
		Matrix matrix = new Matrix();
		matrix.setScale(mVideoWidth * scale / viewWidth, mVideoHeight * scale / viewHeight,
				viewWidth / 2, viewHeight / 2);
		setTransform(matrix);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		// The player is null after the surface was destroyed and before a new setDataSource.
		if (mMediaPlayer != null) {
			mMediaPlayer.setSurface(new Surface(surfaceTexture));
			if (mIsVideoPrepared && mIsPlayCalled) {
				mMediaPlayer.start();
			}
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			mIsDataSourceSet = false;
			mIsVideoPrepared = false;
		}
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}
}
