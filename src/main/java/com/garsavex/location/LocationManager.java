package com.garsavex.location;

import android.content.Context;
import android.location.Location;

/**
 * The user's location as the device knows it. Set up by the application at start.
 */
public class LocationManager {

	private static LocationManager sInstance;

	private final Context mContext;

	private LocationManager(Context context) {
		mContext = context;
	}

	public static void initialize(Context context) {
		sInstance = new LocationManager(context.getApplicationContext());
	}

	public static LocationManager getInstance() {
		return sInstance;
	}

	/**
	 * The newest fix of the device's enabled providers; null when none is known or the location
	 * permission is missing.
	 */
	public Location getLastKnownLocation() {
		final android.location.LocationManager system =
				(android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		try {
			for (String provider : system.getProviders(true)) {
				final Location location = system.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
		} catch (SecurityException e) {
			return null;
		}
		return newest;
	}
}
