/*
 * An immutable latitude and longitude pair, compared by exact coordinate values.
 */
package com.garsavex.models;

import java.io.Serializable;

/**
 * A point of a map track.
 */
public class MapPoint implements Serializable {

	private final double mLatitude;
	private final double mLongitude;

	public MapPoint(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * The same rule as Location: in range and not (0, 0).
	 */
	public boolean hasValidCoordinates() {
		return Math.abs(mLatitude) <= 90 && Math.abs(mLongitude) <= 180 && !(mLatitude == 0 && mLongitude == 0);
	}

	@Override
	public boolean equals(Object o) {
		// Doubles are compared exactly, and the class must match, so a MapWayPoint never equals a
		// MapPoint at the same spot.
		return o != null && o.getClass() == getClass() && ((MapPoint) o).mLatitude == mLatitude
				&& ((MapPoint) o).mLongitude == mLongitude;
	}

	@Override
	public int hashCode() {
		// Combines both coordinates so that equal points hash alike.
		return Double.valueOf(mLatitude).hashCode() * 31 + Double.valueOf(mLongitude).hashCode();
	}
}
