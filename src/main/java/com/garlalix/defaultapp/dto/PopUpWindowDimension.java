package com.garlalix.defaultapp.dto;

import android.content.res.Configuration;

public class PopUpWindowDimension {

	public String url;
	public String type;
	public int w = -1;
	public int h = -1;
	public int x = 0;
	public int y = 0;
	// Portrait values
	public int pW = -1;
	public int pH = -1;
	public int pX = 0;
	public int pY = 0;
	// Landscape values
	public int lW = -1;
	public int lH = -1;
	public int lX = 0;
	public int lY = 0;
	public String lAnimate = "x";
	public String pAnimate = "y";
	public int animateDuration = 300;
	public boolean autoclose = true;
	public float backgroundAlpha = 1.0f;
	public boolean transparent = false;
	public boolean display = true;

	public int getW(int requestedOrientation) {
		if (requestedOrientation == Configuration.ORIENTATION_PORTRAIT && pW != -1) {
			return pW;
		} else if (requestedOrientation == Configuration.ORIENTATION_LANDSCAPE && lW != -1) {
			return lW;
		}
		return this.w;
	}

	public int getH(int requestedOrientation) {
		if (requestedOrientation == Configuration.ORIENTATION_PORTRAIT && pH != -1) {
			return pH;
		} else if (requestedOrientation == Configuration.ORIENTATION_LANDSCAPE && lH != -1) {
			return lH;
		}
		return this.h;
	}

	public int getX(int requestedOrientation) {
		if (requestedOrientation == Configuration.ORIENTATION_PORTRAIT && pX != 0) {
			return pX;
		} else if (requestedOrientation == Configuration.ORIENTATION_LANDSCAPE && lX != 0) {
			return lX;
		}
		return this.x;
	}

	public int getY(int requestedOrientation) {
		if (requestedOrientation == Configuration.ORIENTATION_PORTRAIT && pY != 0) {
			return pY;
		} else if (requestedOrientation == Configuration.ORIENTATION_LANDSCAPE && lY != 0) {
			return lY;
		}
		return this.y;
	}

	public String getAnimateProperty(int requestedOrientation) {
		if (requestedOrientation == Configuration.ORIENTATION_PORTRAIT) {
			return pAnimate;
		} else
			return lAnimate;
	}

}
