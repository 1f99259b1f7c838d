package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceListItem;

/**
 * Posted when a trip item's data (name, notes, place) was changed.
 */
public class PlaceListItemDataUpdatedEvent {

	private final PlaceListItem mPlaceListItem;

	public PlaceListItemDataUpdatedEvent(PlaceListItem placeListItem) {
		mPlaceListItem = placeListItem;
	}

	public PlaceListItem getPlaceListItem() {
		return mPlaceListItem;
	}
}
