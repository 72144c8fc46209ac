/*
 * Picks the splash image and plays an optional splash video for a GarlalixCruzActivity. getImage
 * rotates through drawables whose names start with SPLASH_IMAGE_IDENTIFIER and keeps its position
 * in default shared preferences, so each call moves to the next image. startVideo plays a resource
 * named by SPLASH_VIDEO_IDENTIFIER, if one exists, with this object as listener, and onVideoEnd
 * reacts when playback ends. startVideo must run before hideVideoLayout or showVideoLayout,
 * because it is what sets videoParentLayout.
 */
package com.garlalix.defaultapp.ui.custom;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.util.Utility;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SplashChanger implements GarlalixTextureVideoView.MediaPlayerListener {
    private GarlalixCruzActivity activity;
    public  static final String SPLASH_IMAGE_IDENTIFIER    = "default_launcher";
    public static final String  SPLASH_VIDEO_IDENTIFIER    = "default_video";
    private GarlalixTextureVideoView mVideoView;
    private RelativeLayout videoParentLayout;
    private boolean isVideoCompleted;

    public SplashChanger(GarlalixCruzActivity activity) {
        this.activity = activity;
    }

    public Drawable getImage() {
        // This image is returned when rotation is disabled, when no matching drawables exist, or
        // when the chosen name resolves to no identifier.
        Drawable image = activity.getResources().getDrawable(R.drawable.splash_bg);
        if (activity.getResources().getBoolean(R.bool.splash_screen_change_enabled)) {
            ArrayList splashList = getSplashList();
            if (splashList.size() > 0) {
                int splashCount = PreferenceManager.getDefaultSharedPreferences(activity)
                                          .getInt("splash_screen_count", 1);
                // The stored counter is 1-based and wraps around. With three matches and a stored
                // 4, the key is cleared and the first entry is used, then the put below stores 2.
                if (splashCount > splashList.size()) {
                    PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit()
                            .remove("splash_screen_count")
                            .apply();
                    splashCount = 1;
                }
                int id = activity.getResources().
                                         getIdentifier(splashList.get(splashCount - 1).toString(),
                                                                   "drawable",
                                                                   activity.getPackageName());

                // The next position is stored even when the identifier lookup above returned 0.
                PreferenceManager.getDefaultSharedPreferences(activity)
                        .edit()
                        .putInt("splash_screen_count", splashCount + 1)
                        .apply();
                // getIdentifier returns 0 when no resource of that name exists, which leaves the
                // default image in place.
                if (id != 0) {
                    image = activity.getResources().getDrawable(id);
                }
            }
        }
        return image;
    }

    private static ArrayList getSplashList() {
        // Reflection over the library's R.drawable, so the rotation order is whatever order
        // getFields returns.
        Field[] drawableFields = R.drawable.class.getFields();
        ArrayList splashNames = new ArrayList();
        for (Field field : drawableFields) {
            try {
                if (field.getName().startsWith(SPLASH_IMAGE_IDENTIFIER)) {
                    String splashName = field.getName();
                    splashNames.add(splashName);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return splashNames;
    }

    public void startVideo() {
        videoParentLayout = (RelativeLayout) activity.findViewById(R.id.videoParentLayout);
        Uri fileName = getSplashVideo();
        // With no video resource the method does nothing and mVideoView stays null, which
        // onConfigurationChanged checks for.
        if (fileName != null) {
            activity.mShowDialog = false;
            activity.findViewById(R.id.ws_progress_dialog).setVisibility(View.GONE);
            showVideoLayout();
            mVideoView = (GarlalixTextureVideoView) activity.findViewById(R.id.textureView);
            mVideoView.setScaleType(GarlalixTextureVideoView.ScaleType.CENTER_CROP);
            mVideoView.setActivity(activity);
            mVideoView.setDataSource(activity, fileName);
            mVideoView.setListener(this);
            mVideoView.play();
        }
    }

    private Uri getSplashVideo() {
        Uri uri = null;
        // The video is looked up as a drawable-type resource. The android.resource URI built from
        // the package name and numeric id lets the player read it from the app's own resources.
        int id = activity.getResources().getIdentifier(SPLASH_VIDEO_IDENTIFIER, "drawable",
                activity.getPackageName());
        if (id != 0) {
            String videoPath = "android.resource://" + activity.getPackageName() + "/" + id;
            uri = Uri.parse(videoPath);
        }
        return uri;
    }

    @Override
    public void onVideoPrepared() {
    }

    @Override
    public void onVideoEnd() {
        // On later launches the video layout is removed one second after playback ends. On first
        // launch it stays visible, and the progress dialog is re-enabled and shown instead.
        if(!activity.mIsFirstLaunch) {
            final Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideVideoLayout();
                }
            }, 1000);
        }else{
            activity.mShowDialog = true;
            Utility.displayProgressDailog(activity);
        }
        isVideoCompleted = true;
    }

    public void hideVideoLayout() {
        videoParentLayout.setVisibility(View.GONE);
    }

    public void showVideoLayout() {
        videoParentLayout.setVisibility(View.VISIBLE);
    }

    public void onConfigurationChanged(Configuration configuration) {
        if (mVideoView != null) {
            mVideoView.onConfigChanged(configuration);
        }
    }

    public boolean isVideoCompleted() {
        return isVideoCompleted;
    }
}
