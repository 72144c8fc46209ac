/*
 * Plays one YouTube video in a YouTubePlayerView. onCreate decodes the link from the intent,
 * stamps a start time, stores both in an AnalyticsInfo through PreferencesManager, then
 * initializes the player. On a fresh initialization the video id is extracted from the link and
 * cued once the server check passes, and onLoaded starts playback; a player error or no
 * connectivity shows an alert whose retry repeats the check. finish reports the video view using
 * the stored start time, and the lifecycle callbacks forward resume and pause to the application.
 */
package com.garlalix.defaultapp.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the YouTube video whose link is passed in the "youtube_url" extra.
 */
public class YouTubePlayerActivity extends YouTubeFailureRecoveryActivity
		implements View.OnClickListener {

	/**
	 * Decoded video link; read by getVideoId, the analytics params and the view report in finish.
	 */
	private String mUrl;
    private Date startTime;


	@Override
	protected void onResume() {
		super.onResume();
		// When restoreHomeActivity returns true, super.finish is called directly, skipping this
		// class's finish, so that path has no alert dismissal, back callback or video-view report.
		if(Utility.restoreHomeActivity(this)){
			super.finish();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Utility.restoreHomeActivity(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playerview_demo);

		
		mUrl = getIntent().getStringExtra("youtube_url");
		try {
			// If decoding throws, mUrl keeps the raw extra.
			mUrl = URLDecoder.decode(mUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        //open time
        startTime = new Date();

		YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
		youTubeView.initialize(getString(R.string.youtubeplayer_key), this);
		Utility.setActivity(YouTubePlayerActivity.class);
        // Must run after mUrl and startTime are set, since both go into the stored analytics item.
        setCurrentAnalyticsItem();

	}

	@Override
	public void finish() {
		Utility.dismissAnyOpenAlert();
		PagerFragment.callCallbackOnBackShow(this);
        // The start time is read back from the AnalyticsInfo saved in PreferencesManager rather
        // than from the startTime field.
        AnalyticsFactory.getAnalyticsInstance().reportVideoView(PreferencesManager.instance(this).getCurrentAnalyticInfo().getStartTime(), mUrl);
		super.finish();
	}
	
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
			final YouTubePlayer player, boolean wasRestored) {
		// A restored player is left as is; the video and listener are set up only on a fresh
		// initialization.
		if (!wasRestored) {
			checkAndShowVideo(player);
			player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {


				@Override
				public void onLoaded(String arg0) {
					// cueVideo only loads the video, so playback starts here once loading
					// completes.
					player.play();
				}

				@Override
				public void onError(YouTubePlayer.ErrorReason errorReason) {
					Log.d("Youtube", "Video Error: "+errorReason.toString());
					// Any player error reuses the no-connection alert, whose retry runs
					// checkAndShowVideo again.
					showNoNetworkAlert(player);

				}



				@Override
				public void onAdStarted() {

				}

				@Override
				public void onLoading() {

				}

				@Override
				public void onVideoEnded() {

				}

				@Override
				public void onVideoStarted() {

				}
			});

		}
	}
	private void checkAndShowVideo(YouTubePlayer player){

		// Cues only when the server is reachable; otherwise the alert's retry loops back here.
		if(Utility.isGarlalixReachable()){
			player.cueVideo(getVideoId(mUrl));

		}else{
			showNoNetworkAlert(player);
		}

	}

	private void showNoNetworkAlert(final YouTubePlayer player){

		Utility.displayAlert(this,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog, int whichButton) {
						Utility.dismissAnyOpenAlert();
						checkAndShowVideo(player);
					}
				}, getString(R.string.connection_error),
				getString(R.string.no_connection_msg),
				getString(R.string.retry),
				getString(R.string.no_connection_quit));

	}

	private String getVideoId(String youTubeLink) {
		String videoId = null;
		// The lookbehind matches text after watch?v=, /videos/ or embed/, case-insensitively, up
		// to the first #, & or ?; for example .../watch?v=abc123&t=5 yields abc123, and no match
		// leaves videoId null.
		String regex1 = "(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";
		Pattern compiledPattern = Pattern.compile(regex1 ,Pattern.CASE_INSENSITIVE);
		Matcher matcher = compiledPattern.matcher(youTubeLink);
		if (matcher.find()) {
			videoId = matcher.group();
		}

		 Log.d(getClass().getSimpleName(),"Gonna play video " + videoId);
		return videoId;
	}

	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		// Returns the same player view initialized in onCreate.
		return (YouTubePlayerView) findViewById(R.id.youtube_view);
	}
	
	@Override
	public void onClick(View v) {
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	 }
	

    private void setCurrentAnalyticsItem(){
        AnalyticsInfo info = new AnalyticsInfo();
        info.setType("GarlalixVideoDisplay");
        info.setStartTime(startTime);
        Hashtable<String,Object> params = new Hashtable<String, Object>();
        params.put("GarlalixEventVideoURL",mUrl);
        info.getParams().putAll(Utility.convertHashtableToMap(params));
        PreferencesManager.instance(this).setCurrentAnalyticInfo(info);

    }

    @Override
    protected void onPostResume() {
        // Forwards resume to the application after the activity has fully resumed; onStop forwards
        // the matching pause.
        super.onPostResume();
        ((BaseApplication)getApplication()).onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((BaseApplication)getApplication()).onPause();
    }

}
