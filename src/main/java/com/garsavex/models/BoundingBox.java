/*
 * Stores four edges and derives the spans and centre from them. The constructor derives them at
 * once, while the NoRefresh setters leave them stale, so a caller can move several edges and
 * recompute once. getCenterLocation and overlapRatio read these derived values.
 */
package com.garsavex.models;

import java.io.Serializable;

/**
 * A latitude/longitude box with its spans and centre, which refreshSpansAndCenter recomputes after
 * the NoRefresh setters.
 */
public class BoundingBox implements Serializable {

	private double mMinimumLatitude;
	private double mMaximumLatitude;
	private double mMinimumLongitude;
	private double mMaximumLongitude;
	private double mLatitudeSpan;
	private double mLongitudeSpan;
	private double mCenterLatitude;
	private double mCenterLongitude;

	public BoundingBox(double minimumLatitude, double maximumLatitude, double minimumLongitude, double maximumLongitude) {
		mMinimumLatitude = minimumLatitude;
		mMaximumLatitude = maximumLatitude;
		mMinimumLongitude = minimumLongitude;
		mMaximumLongitude = maximumLongitude;
		// For latitude 10..20 and longitude 30..50, this gives spans 10 and 20 and centre (15,
		// 40).
		refreshSpansAndCenter();
	}

	public double getMinimumLatitude() {
		return mMinimumLatitude;
	}

	public double getMaximumLatitude() {
		return mMaximumLatitude;
	}

	public double getMinimumLongitude() {
		return mMinimumLongitude;
	}

	public double getMaximumLongitude() {
		return mMaximumLongitude;
	}

	/**
	 * Leaves the spans and centre as they were until refreshSpansAndCenter is called.
	 */
	public void setMinimumLatitudeNoRefresh(double minimumLatitude) {
		mMinimumLatitude = minimumLatitude;
	}

	public void setMaximumLatitudeNoRefresh(double maximumLatitude) {
		mMaximumLatitude = maximumLatitude;
	}

	public void setMinimumLongitudeNoRefresh(double minimumLongitude) {
		mMinimumLongitude = minimumLongitude;
	}

	public void setMaximumLongitudeNoRefresh(double maximumLongitude) {
		mMaximumLongitude = maximumLongitude;
	}

	public void refreshSpansAndCenter() {
		mLatitudeSpan = mMaximumLatitude - mMinimumLatitude;
		mLongitudeSpan = mMaximumLongitude - mMinimumLongitude;
		// Longitudes are a plain numeric range: a box from 170 to -170 gets span -340 and centre
		// longitude 0.
		mCenterLatitude = mMinimumLatitude + mLatitudeSpan / 2;
		mCenterLongitude = mMinimumLongitude + mLongitudeSpan / 2;
	}

	public double getLatitudeSpan() {
		return mLatitudeSpan;
	}

	public double getLongitudeSpan() {
		return mLongitudeSpan;
	}

	public android.location.Location getCenterLocation() {
		// The provider name is only a label, here "BoundingBox".
		android.location.Location center = new android.location.Location(getClass().getSimpleName());
		center.setLatitude(mCenterLatitude);
		center.setLongitude(mCenterLongitude);
		return center;
	}

	/** Whether this box lies wholly inside the other. */
	public boolean containedIn(BoundingBox other) {
		// The edges are inclusive, so a box counts as contained in itself.
		return mMinimumLatitude >= other.mMinimumLatitude && mMaximumLatitude <= other.mMaximumLatitude
				&& mMinimumLongitude >= other.mMinimumLongitude && mMaximumLongitude <= other.mMaximumLongitude;
	}

	/** The share of this box's area that the other box covers, 0..1. */
	public double overlapRatio(BoundingBox other) {
		// The overlap on each axis goes negative when the boxes are apart, and is clamped to 0
		// below.
		double latitudes = Math.min(mMaximumLatitude, other.mMaximumLatitude) - Math.max(mMinimumLatitude, other.mMinimumLatitude);
		double longitudes = Math.min(mMaximumLongitude, other.mMaximumLongitude) - Math.max(mMinimumLongitude, other.mMinimumLongitude);
		// Divides by this box's refreshed spans: this 0..10 × 0..10 against other 5..15 × 0..10
		// gives 5 × 10 / 100 = 0.5.
		return Math.max(0, latitudes) * Math.max(0, longitudes) / (mLatitudeSpan * mLongitudeSpan);
	}

	@Override
	public String toString() {
		return "BoundingBox{" + mMinimumLatitude + ".." + mMaximumLatitude + ", " + mMinimumLongitude + ".." + mMaximumLongitude + "}";
	}
}
