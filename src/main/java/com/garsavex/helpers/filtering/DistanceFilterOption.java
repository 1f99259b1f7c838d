package com.garsavex.helpers.filtering;

import com.garsavex.helpers.DistanceUnit;

/**
 * How far from the user places may be, as a fraction of the largest range; 1.0 means no limit.
 */
public final class DistanceFilterOption implements PlaceFilterOption {

	/** The largest range: 1500 m, or one mile in imperial units (as the distance tab offers). */
	private static final double MAXIMUM_RANGE_METRIC = 1_500.0;
	private static final double MAXIMUM_RANGE_IMPERIAL = DistanceUnit.METERS.convert(5280, DistanceUnit.FEET);

	public final double fractionOfMax;

	public DistanceFilterOption(double fractionOfMax) {
		this.fractionOfMax = fractionOfMax;
	}

	/**
	 * The range in meters.
	 */
	public double getRangeMeters(boolean useMetric) {
		return fractionOfMax * (useMetric ? MAXIMUM_RANGE_METRIC : MAXIMUM_RANGE_IMPERIAL);
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o != null && getClass() == o.getClass() &&
				Double.compare(fractionOfMax, ((DistanceFilterOption) o).fractionOfMax) == 0;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(fractionOfMax).hashCode();
	}

	@Override
	public String toString() {
		return "DistanceFilterOption{fractionOfMax=" + fractionOfMax + '}';
	}
}
