package com.garsavex.helpers;

import java.util.Locale;

/**
 * Writes a distance for the user, in meters and kilometers or in feet and miles.
 */
public class DistanceFormatter {

	private final boolean mUseMetricSystem;

	public DistanceFormatter(boolean useMetricSystem) {
		mUseMetricSystem = useMetricSystem;
	}

	/**
	 * E.g. "850 m", "1.2 km", "900 ft", "0.8 mi".
	 */
	public String format(double value, DistanceUnit unitOfValue) {
		final DistanceUnit small = mUseMetricSystem ? DistanceUnit.METERS : DistanceUnit.FEET;
		final DistanceUnit large = mUseMetricSystem ? DistanceUnit.KILOMETERS : DistanceUnit.MILES;
		final double inSmall = small.convert(value, unitOfValue);
		if (inSmall < 1_000) {
			return Math.round(inSmall) + (mUseMetricSystem ? " m" : " ft");
		}
		return String.format(Locale.getDefault(), "%.1f %s", large.convert(value, unitOfValue), mUseMetricSystem ? "km" : "mi");
	}
}
