/*
 * Supplies the header and footer views of the in-app browser and drives a loading indicator in the
 * header. The header back button and the footer previous, next and refresh buttons each call the
 * matching InAppBrowserActionUtils method. On the first onPageStarted, the header's three dots
 * start pulsing and a runnable that hides the header progress view is created, and each
 * onPageFinished after that posts it with a 500 ms delay. getTopToolbar has to be called before
 * onPageStarted, since the animation setup reads topView.
 */
package com.garlalix.defaultapp.ui.customdefault;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserActionUtils;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserCustomizer;

public class DefaultInAppBrowserView implements InAppBrowserCustomizer {
    /**
     * Holds the header from the latest getTopToolbar call. Each call inflates a new header and
     * replaces the one held here.
     */
    private View topView;
    private Context mContext;
    private InAppBrowserActionUtils mInAppBrowserActionUtils;

    private Handler mHandler;
    private Runnable hideProgressRunnable;
    /**
     * Guards the one-time setup, so later page loads neither restart the dots nor recreate the
     * handler.
     */
    private boolean animationsStarted = false;

    /**
     * The url argument is not stored; only the context and the action utilities are kept.
     */
    public DefaultInAppBrowserView(Context activity, String url,
                                   InAppBrowserActionUtils inappbrowserActionUtils) {
        mContext = activity;
        mInAppBrowserActionUtils = inappbrowserActionUtils;
    }

    @SuppressLint("NewApi")
    @Override
    public View getTopToolbar() {
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        topView = mInflater.inflate(R.layout.default_inappbrowser_header, null);
        topView.findViewById(R.id.inapp_browser_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInAppBrowserActionUtils.close();
            }
        });
        return topView;
    }

    @Override
    public View getBottomToolbar() {
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = mInflater.inflate(R.layout.default_inappbrowser_footer, null);
        ImageView backButton = (ImageView) view.findViewById(R.id.footer_prev_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInAppBrowserActionUtils.prev();
            }
        });

        ImageView nextButton = (ImageView) view.findViewById(R.id.footer_next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInAppBrowserActionUtils.next();
            }
        });

        ImageView refreshButton = (ImageView) view.findViewById(R.id.footer_refresh_btn);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInAppBrowserActionUtils.refresh();
            }
        });
        return view;
    }

    @Override
    public void onPageFinished(String url) {
        // Both fields stay null until the first onPageStarted, so a finish before any start does
        // nothing.
        if(mHandler != null && hideProgressRunnable != null) {
            mHandler.postDelayed(hideProgressRunnable, 500);
        }
    }

    @Override
    public void onPageStarted(String url) {
        if(!animationsStarted) {
            setAnimations(topView);
            initializeHandlers(topView);
            animationsStarted = true;
        }
    }

    private void initializeHandlers(final View topView) {
        mHandler = new Handler();

        hideProgressRunnable = new Runnable() {
            @Override
            public void run() {
                topView.findViewById(R.id.linkedin_progress).setVisibility(View.GONE);
            }
        };
    }

    private void setAnimations(final View topView) {
        // Fades from full to zero opacity over 1000 ms, then reverses, repeating forever, so one
        // full pulse lasts 2000 ms.
        final Animation animation = new AlphaAnimation(1, 0);

        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        // The same Animation instance is started on the three dots at 0, 1000 and 2000 ms.
        topView.findViewById(R.id.linkedin_loading_dot1).startAnimation(animation);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                topView.findViewById(R.id.linkedin_loading_dot2).startAnimation(animation);
            }
        }, 1000);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                topView.findViewById(R.id.linkedin_loading_dot3).startAnimation(animation);
            }
        }, 2000);

    }
}
