package com.garsavex.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Guide;
import com.garsavex.models.MapBoundaries;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's location as the device knows it. Set up by the application at start.
 */
public class LocationManager {

	private static LocationManager sInstance;

	/** Without map boundaries, a guide's area reaches this far from its location. */
	private static final float GUIDE_RADIUS_METERS = 40000f;
	/** A fix this much older than the best one so far replaces it even when less accurate. */
	private static final long FIX_EXPIRY_MILLIS = 60000;

	private final Context mContext;
	private final List<BestAvailableLocationListener> mListeners = new ArrayList<>();
	private boolean mUpdating;
	private Location mBestLocation;
	private final LocationListener mDeviceListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (mBestLocation == null || location.getTime() - mBestLocation.getTime() > FIX_EXPIRY_MILLIS
					|| location.getAccuracy() <= mBestLocation.getAccuracy()) {
				mBestLocation = location;
				for (BestAvailableLocationListener listener : new ArrayList<>(mListeners)) {
					listener.onLocationChanged(location);
				}
			}
		}
	};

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

	/**
	 * Adds the listener, and starts the device's location updates unless they run (they cannot
	 * without the location permission; adding a listener again once it is granted starts them).
	 */
	public void addListener(BestAvailableLocationListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
		if (!mUpdating) {
			final android.location.LocationManager system =
					(android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			try {
				for (String provider : system.getProviders(true)) {
					system.requestLocationUpdates(provider, 5000, 10, mDeviceListener, Looper.getMainLooper());
				}
				mUpdating = true;
			} catch (SecurityException e) {
				TwLog.w(getClass(), "No location permission, no location updates");
			}
		}
	}

	/** Removes the listener; the device's location updates stop with the last one. */
	public void removeListener(BestAvailableLocationListener listener) {
		mListeners.remove(listener);
		if (mListeners.isEmpty() && mUpdating) {
			((android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mDeviceListener);
			mUpdating = false;
		}
	}

	/**
	 * Whether the user's location lies in the guide's map boundaries, or without them near the
	 * guide's location.
	 */
	public boolean isUserLocationInGuide(Guide guide) {
		final Location location = getLastKnownLocation();
		if (location == null) {
			return false;
		}
		try {
			final List<MapBoundaries> boundaries = guide.getMapBoundaries();
			if (!boundaries.isEmpty()) {
				final BoundingBox box = boundaries.get(0).toBoundingBox();
				return location.getLatitude() >= box.getMinimumLatitude() && location.getLatitude() <= box.getMaximumLatitude()
						&& location.getLongitude() >= box.getMinimumLongitude() && location.getLongitude() <= box.getMaximumLongitude();
			}
		} catch (SQLException e) {
			TwLog.w(getClass(), "Could not read the map boundaries of " + guide, e);
		}
		return location.distanceTo(guide.getAndroidLocation()) <= GUIDE_RADIUS_METERS;
	}
}
