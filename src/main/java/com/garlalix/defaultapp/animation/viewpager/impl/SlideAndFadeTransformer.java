package com.garlalix.defaultapp.animation.viewpager.impl;

import android.graphics.Color;
import android.os.Build;
import android.view.View;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.pager.ViewPager;
import com.garlalix.defaultapp.customview.pager.WebViewPager;

import java.util.Map;

public class SlideAndFadeTransformer implements ViewPager.PageTransformer {
	
	private Map<String, Object> config;
	
    private static final float MIN_SCALE = 0.75f;

    public SlideAndFadeTransformer(View root, Map<String, Object> config) {
    
    	String device = Build.MODEL;
    	
    	// Hardware acceleration is turned off unless this device is whitelisted
    	if (config.get("hw_acceleration") != null && !Boolean.valueOf(config.get("hw_acceleration").toString())) {
    		// Whitelist is matched as a substring of its string form, so a model name contained in
    		// another entry also matches.
    		if (config.get("hw_accel_whitelist") == null || !config.get("hw_accel_whitelist").toString().contains(device)) {
    			root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    		}
    	}
    	
    	if (config.get("background") != null) {
    		// Color.parseColor throws IllegalArgumentException on an unrecognised colour string.
    		root.findViewById(R.id.viewpager).setBackgroundColor(Color.parseColor(config.get("background").toString()));
    	}
    	
    	this.config = config;
    }

    @Override
    public void transformPage(View view, float position) {
    	
        // Any direction other than LEFT, including none yet, uses the backward animation.
        if (WebViewPager.getLastScrollDirection() == WebViewPager.LEFT) {
        	forwardTransition(view, position);
        }else {
        	backwardTransition(view, position);
        }
        
    }
    
    private void backwardTransition (View view, float position) {
    	
  	  int pageWidth = view.getWidth();
        
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);
        } else if (position <= 0) { // [-1,0]
            // Slide and fade the page as it moves in
            slide(view, position);
            // Position -0.25 gives alpha 0.75.
            view.setAlpha(1 + position);
            
        } else if (position <= 1) { // (0,1]
            // Return back to default
            reset(view);
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
        
    }
    
   
    private void forwardTransition (View view, float position) {
    	if (position == 0) {
    		reset(view);
    	}else if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);
        } else if (position <= 0) { // [-1,0]
            // Return back to default
            reset(view);
            
        } else if (position < 1) { // (0,1)
            // Slide and fade the page as it moves out
        	 slide(view, position);
             view.setAlpha(1 - position);
            
        } else { // [1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
    
    private void reset (View view) {
    	view.setAlpha(1);
        view.setTranslationX(0);
        view.setScaleX(1);
        view.setScaleY(1);
    }
    
    private void slide (View view, float position) {
    	int pageWidth = view.getWidth();
    	// Cancels the pager's own horizontal scroll so the page stays in place while it shrinks;
    	// at position 0.5 with width 1080 this gives -540.
    	view.setTranslationX(-position * pageWidth);
        // Scale runs from 1 at position 0 down to MIN_SCALE at ±1; position 0.5 gives 0.75 + 0.25
        // × 0.5 = 0.875.
        float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);
    }

}
