/*
 * A navigation DrawerLayout that locks its drawer closed at construction, widens the left
 * edge-drag zone by reflection and intercepts touches only when a shared flag is set or the start
 * drawer is open. Its drawer listener fades, and for one section style also slides, the main
 * content according to the slide offset, using a dummy overlay view. Once the drawer opens, a
 * click on that overlay closes it. Section analytics state is saved when the drawer opens and
 * handed back to the activity when it closes.
 */
package com.garlalix.defaultapp.customview;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.lang.reflect.Field;

public class SlidingPanel extends DrawerLayout {

    /**
     * Static, so setHandleTouch on one panel affects every instance. It defaults to false, so
     * interception stays off until enabled.
     */
    private static boolean mEnabled = false;

    /**
     * Holds what the activity returned on open until the close handler restores it and clears it.
     */
    private AnalyticsInfo previousAnalyticsInfo = null;

    public SlidingPanel(Context context) {
        this(context, null);
    }

    public SlidingPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // setDragMargin runs after super so that DrawerLayout's drag helpers already exist.
        setDrawerListener(getListener());
        setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setDragMargin();
    }

    private void setOutSideClickListener() {
        // The overlay view must be in this layout's hierarchy, or findViewById returns null and
        // this throws.
        findViewById(R.id.gw_main_center_dummy).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                closeDrawer(Gravity.START);
            }
        });
    }

    private DrawerListener getListener() {
        return new SimpleDrawerListener() {

            @Override
            public void onDrawerSlide(final View view, final float slideOffset) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Maps offset 0..1 to alpha 0..255; for example, an offset of 0.5 gives
                        // round(127.5) = 128.
                        int filterValue = Math.round(255 * slideOffset);
                        // Style "2" only dims the overlay. Style "1" also shifts the main view by
                        // offset times drawer width, so 0.5 of a 300px drawer gives 150px. Other
                        // styles change nothing, and a null sectionStyle throws.
                        if (GarlalixCruzActivity.sectionStyle.equalsIgnoreCase("2")) {
                            findViewById(R.id.gw_main_center_dummy).getBackground().setAlpha(filterValue);
                            findViewById(R.id.gw_main_center_dummy).setVisibility(View.VISIBLE);
                            findViewById(R.id.gw_main_center_dummy).bringToFront();
                        } else if (GarlalixCruzActivity.sectionStyle.equalsIgnoreCase("1")) {
                            findViewById(R.id.gw_main_center_dummy).setVisibility(View.VISIBLE);
                            GarlalixCruzActivity.mRootLayoutMainView.setTranslationX(slideOffset * view.getWidth());
                            GarlalixCruzActivity.mRootLayout.bringChildToFront(view);
                            findViewById(R.id.gw_main_center_dummy).getBackground().setAlpha(filterValue);
                            view.requestLayout();
                        }
                    }
                });
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Log.d("Sliding Panel", "Panel opened");
                        Utility.hideSoftKeyboard((Activity) getContext());
                        // The overlay's close-on-click listener is attached only once the drawer
                        // has fully opened.
                        setOutSideClickListener();
                        previousAnalyticsInfo = ((GarlalixCruzActivity) getContext()).updateSectionsAnalyticsInPreference();
                    }
                });
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                Log.d("Sliding Panel", "Panel closed");
                ((Activity) getContext()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Utility.hideSoftKeyboard((Activity) getContext());
                        findViewById(R.id.gw_main_center_dummy).setVisibility(View.GONE);
                        ((GarlalixCruzActivity) getContext()).addSectionsNavigationAnalytics();
                        ((GarlalixCruzActivity) getContext()).restoreSectionsAnalyticsInPreference(previousAnalyticsInfo);
                        // Cleared so a later close without a recorded open restores null rather
                        // than stale info.
                        previousAnalyticsInfo = null;
                    }
                });
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        };
    }

    public void setDragMargin() {
        try {
            // Only the left drag helper is widened, so only the left edge zone grows. If the
            // private field names differ, the exception is printed and the default edge size is
            // kept.
            Field mDragger = DrawerLayout.class.getDeclaredField("mLeftDragger"); // DrawerLayout.mLeftDragger for Navigation Drawer
            mDragger.setAccessible(true);
            ViewDragHelper draggerObj = (ViewDragHelper) mDragger.get(this);

            Field mEdgeSize = draggerObj.getClass().getDeclaredField("mEdgeSize");
            mEdgeSize.setAccessible(true);
            int edge = mEdgeSize.getInt(draggerObj); // ViewDragHelper.mEdgeSize for getting initial Edge size to calculate

            // For example, an edge size of 20px becomes 100px.
            mEdgeSize.setInt(draggerObj, edge * 5);// ViewDragHelper.mEdgeSize for setting Edge size (we make it 5 times bigger to swipe
            // easily.)
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setHandleTouch(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With the flag off and the drawer closed, this returns false so children get every touch
        // and no edge drag starts. While the drawer is open, drags still reach the drawer so it
        // can be closed.
        if (mEnabled || isDrawerOpen(Gravity.START)) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }
}
