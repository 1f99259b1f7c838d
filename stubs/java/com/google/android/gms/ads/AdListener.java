package com.google.android.gms.ads;

/**
 * Stands in for play-services ads' listener (com.google.android.gms.ads.AdListener), which no
 * registry here serves: hears whether an ad view's ad loaded.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
