package com.garsavex.helpers;

import android.location.Location;

import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;

/**
 * The place that searches in a guide start from: the user's location while it is in the guide,
 * else the guide's own location.
 */
public class UserGuideReferenceLocationProvider {

	private final Guide mGuide;
	private final LocationManager mLocationManager;

	public UserGuideReferenceLocationProvider(Guide guide, LocationManager locationManager) {
		mGuide = guide;
		mLocationManager = locationManager;
	}

	public Location getReferenceLocation() {
		return mLocationManager.isUserLocationInGuide(mGuide) ? mLocationManager.getLastKnownLocation()
				: mGuide.getAndroidLocation();
	}
}
