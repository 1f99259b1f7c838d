package com.skobbler.ngx;

/**
 * Stands in for the Skobbler map SDK's coordinate (com.skobbler.ngx.SKCoordinate), which no
 * registry serves: a latitude and longitude in degrees.
 */
public class SKCoordinate {

	private final double mLatitude;
	private final double mLongitude;

	public SKCoordinate(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/** The great-circle distance to the other coordinate, in meters. */
	public double distanceTo(SKCoordinate other) {
		double lat1 = Math.toRadians(mLatitude);
		double lat2 = Math.toRadians(other.mLatitude);
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(other.mLongitude - mLongitude) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
