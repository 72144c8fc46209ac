package com.garlalix.defaultapp.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class VideoActivity extends BaseActivity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener {

	private VideoView mVideoView;
	private ProgressBar mProgressBar;
	public static final String VIDEO_URL = "video_url";
	private String mPath = "";
	/**
	 * Set in onCreate before setCurrentAnalyticsItem copies it into the stored analytics record.
	 */
	private Date startTime;


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.video_layout);
		initViews();
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		
		mPath = getIntent().getStringExtra(VIDEO_URL);
		try {
			URL aURL=new URL(mPath);
			if(aURL.getQuery() != null) {
				Map<String, String> params = Utility.parseUrl(aURL.getQuery());
				mPath = params.get("link") != null ? params.get("link") : mPath;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		startTime = new Date();
		checkAndShowVideo();
		Utility.setActivity(VideoActivity.class);

		setCurrentAnalyticsItem();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Calling super.finish() bypasses this class's finish, so in that case neither the
		// callback nor the analytics report runs.
		if (Utility.restoreHomeActivity(this)) {
			super.finish();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Utility.restoreHomeActivity(this);
	}

	@Override
	public void finish() {
		PagerFragment.callCallbackOnBackShow(this);
		// The start time comes from the record that setCurrentAnalyticsItem stored in
		// PreferencesManager.
		AnalyticsFactory.getAnalyticsInstance().reportVideoView(PreferencesManager.instance(this).getCurrentAnalyticInfo().getStartTime(), mPath);
		super.finish();
	}

	/**
	 * Initializes layout views
	 */
	private void initViews() {
		mVideoView = (VideoView) findViewById(R.id.surface_view);
		mProgressBar = (ProgressBar) findViewById(R.id.video_progressbar);
		
	}

	/**
	 * setup and start playing if path is valid
	 */
	private void playVideo() {
		// With a null or empty path, only a toast is shown and the activity stays open.
		if (TextUtils.isEmpty(mPath)) {
			Toast.makeText(this, "Video Path is null", Toast.LENGTH_SHORT).show();

		} else {

			// Listeners are attached before setVideoPath, so the prepare and error callbacks of
			// this load reach this activity.
			mVideoView.setOnPreparedListener(this);
			mVideoView.setOnErrorListener(this);
			mVideoView.setOnCompletionListener(this);
			mVideoView.setVideoPath(mPath);
			mVideoView.setMediaController(new MediaController(this));
			mVideoView.requestFocus();
			mVideoView.start();
			mVideoView.requestFocus();
		}

	}

	private void checkAndShowVideo(){
		if(Utility.isGarlalixReachable()){
			playVideo();
		} else {
			showNoNetworkAlert();
		}
	}

	private void showNoNetworkAlert() {
		Utility.displayAlert(this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retry closes the alert and checks again, so the alert reappears until the host
				// is reachable.
				Utility.dismissAnyOpenAlert();
				checkAndShowVideo();
			}
		}, getString(R.string.connection_error),
				getString(R.string.no_connection_msg), getString(R.string.retry),
				getString(R.string.no_connection_quit));
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("Video", "Video Playing Error: " + what + " " + mPath);
		setProgressBar(false);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPath));
		// A path that exists as a local file is passed as a file Uri; anything else is parsed as a
		// URI.
		if(new File(mPath).exists()) {
			intent.setDataAndType(Uri.fromFile(new File(mPath)),"video/*");
		}
		else {
			intent.setDataAndType(Uri.parse(mPath),"video/*");
		}
		startActivity(intent);
		finish();

		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mediaplayer) {
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		// The bar is hidden once the video is ready; nothing in this class shows it again.
		setProgressBar(false);
	}

	private void setProgressBar(boolean b) {
		if (b) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// A click closes the screen through finish, so the analytics report is sent.
		finish();
	}

	/**
	 * Builds the record that finish reads back: type, start time and the video URL under
	 * GarlalixEventVideoURL.
	 */
	private void setCurrentAnalyticsItem() {
		AnalyticsInfo analyticsInfo = new AnalyticsInfo();
		analyticsInfo.setType("GarlalixVideoDisplay");
		analyticsInfo.setStartTime(startTime);
		Hashtable<String, Object> contextData = new Hashtable<String, Object>();
		contextData.put("GarlalixEventVideoURL", mPath);
		analyticsInfo.getParams().putAll(Utility.convertHashtableToMap(contextData));
		PreferencesManager.instance(this).setCurrentAnalyticInfo(analyticsInfo);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		((BaseApplication)getApplication()).onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		((BaseApplication) getApplication()).onPause();
	}
}
