// Stand-in for the YouTube Android Player API's YouTubeBaseActivity: the Activity that holds
// YouTubePlayerViews. The stand-in player needs nothing of it beyond being an Activity.
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Empty body; the library's class drives the lifecycle of its YouTubePlayerViews.
 */
public class YouTubeBaseActivity extends Activity {
}
