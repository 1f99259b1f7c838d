package com.garsavex.helpers;

import android.content.Context;

import com.garsavex.ads.AdType;
import com.garsavex.ads.Placement;

import java.util.Locale;

/**
 * The ad units of the app's ad placements.
 */
public final class AdsHelper {

	private AdsHelper() {
	}

	/**
	 * The ad unit of the placement and kind of ad, e.g. "com.garsavex/guide/banner"; with testAds
	 * the one that only ever serves test ads.
	 */
	public static String getAdUnit(Context context, Placement placement, AdType adType, boolean testAds) {
		return (testAds ? "test/" : "") + context.getPackageName() + "/" + placement.name().toLowerCase(Locale.US) + "/"
				+ adType.name().toLowerCase(Locale.US);
	}
}
