package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stands in for play-services ads' banner view (com.google.android.gms.ads.AdView), which no
 * registry here serves; like every stand-in ad view it gets no ad (BaseAdView).
 */
public class AdView extends BaseAdView {

	public AdView(Context context) {
		super(context);
	}
}
