/*
 * A named list of points making a line on the map.
 */
package com.garsavex.models;

import java.io.Serializable;
import java.util.List;

/**
 * A named line on the map, e.g. a tram route.
 */
public class MapTrack implements Serializable {

	private final String mName;
	private final List<MapPoint> mPoints;

	public MapTrack(String name, List<MapPoint> points) {
		mName = name;
		// The list passed in is stored directly, without a copy.
		mPoints = points;
	}

	public String getName() {
		return mName;
	}

	public List<MapPoint> getPoints() {
		return mPoints;
	}

	@Override
	public String toString() {
		// Prints the name and the point count, not the points themselves.
		return "MapTrack{" + mName + ", " + mPoints.size() + " points}";
	}
}
