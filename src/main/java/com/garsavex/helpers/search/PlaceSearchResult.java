/*
 * An immutable search hit holding its type, a name, a description and coordinates.
 * PlaceSearchAggregator orders hits by getType.
 */
package com.garsavex.helpers.search;

/**
 * A place that a search found: its name, a line describing it, and its coordinates.
 */
public class PlaceSearchResult {

	private final PlaceSearchResultType mType;
	private final String mName;
	private final String mDescription;
	private final double mLatitude;
	private final double mLongitude;

	public PlaceSearchResult(PlaceSearchResultType type, String name, String description, double latitude, double longitude) {
		mType = type;
		mName = name;
		mDescription = description;
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public PlaceSearchResultType getType() {
		return mType;
	}

	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	@Override
	public boolean equals(Object o) {
		// Because this uses instanceof, null gives false and a subclass instance can be equal.
		if (!(o instanceof PlaceSearchResult)) {
			return false;
		}
		PlaceSearchResult other = (PlaceSearchResult) o;
		// The description is not compared: hits with the same type, name and exact coordinates are
		// equal even when their descriptions differ.
		return mType == other.mType && mName.equals(other.mName) && mLatitude == other.mLatitude && mLongitude == other.mLongitude;
	}

	@Override
	public int hashCode() {
		// Uses a subset of the fields equals compares (longitude left out), so equal hits always
		// share a hash.
		return (mType.hashCode() * 31 + mName.hashCode()) * 31 + Double.valueOf(mLatitude).hashCode();
	}

	@Override
	public String toString() {
		return mType + " " + mName;
	}
}
