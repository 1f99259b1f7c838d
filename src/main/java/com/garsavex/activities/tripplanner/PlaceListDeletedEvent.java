/*
 * Carries the deleted trip to the event's receivers; it is set once when constructed and only read
 * back.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

/**
 * Posted when a trip was deleted.
 */
public class PlaceListDeletedEvent {

	private final PlaceList mPlaceList;

	public PlaceListDeletedEvent(PlaceList placeList) {
		mPlaceList = placeList;
	}

	public PlaceList getPlaceList() {
		return mPlaceList;
	}
}
