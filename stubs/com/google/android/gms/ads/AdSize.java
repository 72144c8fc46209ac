// Stand-in for Google Play Services' AdSize: the size of a banner ad in dp; SMART_BANNER is as
// wide as the screen and as high as the screen calls for.
package com.google.android.gms.ads;

public final class AdSize {

	public static final int FULL_WIDTH = -1;
	public static final int AUTO_HEIGHT = -2;

	public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

	private final int mWidth;
	private final int mHeight;

	public AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
}
