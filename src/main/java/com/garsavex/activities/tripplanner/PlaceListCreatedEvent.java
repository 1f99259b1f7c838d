package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

/**
 * Posted when a trip was created (CreatePlaceListTask, or CreateCustomPinTask for My Pins).
 */
public class PlaceListCreatedEvent {

	private final PlaceList mPlaceList;

	public PlaceListCreatedEvent(PlaceList placeList) {
		mPlaceList = placeList;
	}

	public PlaceList getPlaceList() {
		return mPlaceList;
	}
}
