package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stands in for play-services ads' ad view base (com.google.android.gms.ads.BaseAdView), which no
 * registry here serves. No ad server is to be had, so every load ends without an ad: the listener
 * hears onAdFailedToLoad(ERROR_CODE_NO_FILL) and the view stays empty.
 */
public class BaseAdView extends FrameLayout {

	private AdListener mAdListener;

	public BaseAdView(Context context) {
		super(context);
	}

	/** No ad is loaded, so the ad unit and size change nothing. */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		post(new Runnable() {
			@Override
			public void run() {
				if (mAdListener != null) {
					mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}
}
