package com.skobbler.ngx.routing;

import com.skobbler.ngx.SKCoordinate;

/**
 * Stands in for a route of the Skobbler map SDK's routing (com.skobbler.ngx.routing), which no
 * registry serves: the straight line from start to end, travelled in the mode's mean speed.
 */
public class SKRoute {

	private final int mId;
	private final SKCoordinate mStart;
	private final SKCoordinate mEnd;
	private final SKRouteMode mMode;

	public SKRoute(int id, SKCoordinate start, SKCoordinate end, SKRouteMode mode) {
		mId = id;
		mStart = start;
		mEnd = end;
		mMode = mode;
	}

	public int getId() {
		return mId;
	}

	public SKCoordinate getStart() {
		return mStart;
	}

	public SKCoordinate getEnd() {
		return mEnd;
	}

	public SKRouteMode getMode() {
		return mMode;
	}

	public double getDistance() {
		return mStart.distanceTo(mEnd);
	}

	/** In minutes. */
	public long getDuration() {
		return Math.round(getDistance() / 1000 / mMode.speed * 60);
	}
}
