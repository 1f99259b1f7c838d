package com.google.android.gms.ads;

/**
 * Stands in for play-services ads' ad size (com.google.android.gms.ads.AdSize), which no registry
 * here serves: a width and height in dp.
 */
public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	public AdSize(int width, int height) {
	}
}
