package com.garsavex.helpers;

/**
 * Units of length; convert works as TimeUnit's does: METERS.convert(5, FEET) is 5 ft in meters.
 */
public enum DistanceUnit {
	METERS(1.0),
	KILOMETERS(1_000.0),
	FEET(0.3048),
	MILES(1_609.344);

	private final double mMeters;

	DistanceUnit(double meters) {
		mMeters = meters;
	}

	/**
	 * The amount, given in the unit from, in this unit.
	 */
	public double convert(double amount, DistanceUnit from) {
		return amount * from.mMeters / mMeters;
	}
}
