/*
 * Checks that a page's video command opens the video player on its link and starts it, and that a
 * YouTube URL opens the YouTube player, which records a video-display analytics event and shows no
 * no-connection alert. With no active network, a video command starts nothing and only shows the
 * no-internet alert. Both tests follow links by navigating the main web view.
 */
package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.VideoView;

import com.garlalix.android.lib.R;
import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.ui.VideoActivity;
import com.garlalix.defaultapp.ui.YouTubePlayerActivity;
import com.garlalix.server.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

/** A page's video plays in the video player, a YouTube link in the YouTube player (stand-in). */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	/**
	 * A video served from the content server's resource URL.
	 */
	private static final String VIDEO = ContentServer.RES_URL + "123/video/highlights.mp4";
	private static final String YOUTUBE = "http://www.youtube.com/embed/festival2024";

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	/**
	 * Null when no alert exists or it is no longer showing; String.valueOf turns a null message
	 * into "null".
	 */
	private static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null || !alert.isShowing() ? null : String.valueOf(shadowOf(alert).getMessage());
	}

	@Test
	public void videoAndYouTubeLinksOpenTheirPlayers() {
		GarlalixCruzActivity launcher = run.launch();
		WebView page = launcher.mPagerFragment.getMainWebView();

		// the video of article 902 (Media)
		AppRun.go(page, "http://appsurl/videoviewer?link=" + VIDEO);
		// The player is taken from the queue without waiting, so the command must start it during
		// go.
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		VideoView player = video.findViewById(R.id.surface_view);
		assertEquals(VIDEO, shadowOf(player).getVideoPath());
		// START means playback was started.
		assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());

		// a YouTube link: the YouTube player cues its video, and shows no error
		AppRun.go(page, YOUTUBE);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(YouTubePlayerActivity.class.getName(), intent.getComponent().getClassName());
		YouTubePlayerActivity youTube = Robolectric.buildActivity(YouTubePlayerActivity.class, intent).setup().get();
		AppRun.waitFor(() -> true);
		AnalyticsInfo shown = PreferencesManager.instance(youTube).getCurrentAnalyticInfo();
		assertEquals("GarlalixVideoDisplay", shown.getType());
		assertEquals(YOUTUBE, shown.getParam("GarlalixEventVideoURL"));
		// Any alert shown must not be the no-connection message.
		assertFalse(youTube.getString(R.string.no_connection_msg).equals(alertMessage()));
	}

	@Test
	public void withoutNetworkAVideoLinkOnlyTellsSo() {
		GarlalixCruzActivity launcher = run.launch();
		ConnectivityManager connectivity = (ConnectivityManager) launcher.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		AppRun.go(launcher.mPagerFragment.getMainWebView(), "http://appsurl/videoviewer?link=" + VIDEO);
		// Offline, no player is started and the no-internet alert is shown instead.
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertEquals(launcher.getString(R.string.no_internet_msg), alertMessage());
	}
}
