package com.google.android.gms.ads;

/**
 * Stands in for play-services ads' ad size (com.google.android.gms.ads.AdSize), which no registry
 * here serves: a width and height in dp.
 */
public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	private final int mWidth;
	private final int mHeight;

	public AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
