package com.google.android.gms.ads;

/**
 * Stands in for play-services ads' request (com.google.android.gms.ads.AdRequest), which no
 * registry here serves.
 */
public class AdRequest {

	/** The ad server had no ad to give. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
