package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stands in for play-services ads' native express view (com.google.android.gms.ads
 * .NativeExpressAdView), which no registry here serves; like every stand-in ad view it gets no ad
 * (BaseAdView).
 */
public class NativeExpressAdView extends BaseAdView {

	public NativeExpressAdView(Context context) {
		super(context);
	}
}
