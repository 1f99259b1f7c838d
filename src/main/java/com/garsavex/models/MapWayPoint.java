/*
 * A map point that also carries a title and a description.
 */
package com.garsavex.models;

/**
 * A marked point on the map with a title and a description.
 */
public class MapWayPoint extends MapPoint {

	private final String mTitle;
	private final String mDescription;

	public MapWayPoint(double latitude, double longitude, String title, String description) {
		super(latitude, longitude);
		mTitle = title;
		mDescription = description;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	@Override
	public boolean equals(Object o) {
		// super.equals checks the class first, so the cast is reached only for a MapWayPoint.
		// String.valueOf makes two null titles compare equal. The description is ignored.
		return super.equals(o) && String.valueOf(mTitle).equals(String.valueOf(((MapWayPoint) o).mTitle));
	}

	@Override
	public int hashCode() {
		// Adds the title hash to the point hash, with null hashed as "null" to match equals.
		return super.hashCode() * 31 + String.valueOf(mTitle).hashCode();
	}
}
