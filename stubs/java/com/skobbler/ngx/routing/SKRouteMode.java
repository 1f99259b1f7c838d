package com.skobbler.ngx.routing;

/**
 * Stands in for the Skobbler map SDK's route modes (com.skobbler.ngx.routing), which no registry
 * serves: the means of travel of a route, with its mean speed.
 */
public enum SKRouteMode {
	PEDESTRIAN(5),
	BICYCLE_FASTEST(15),
	CAR_FASTEST(40);

	/** Kilometers per hour. */
	public final int speed;

	SKRouteMode(int speed) {
		this.speed = speed;
	}
}
