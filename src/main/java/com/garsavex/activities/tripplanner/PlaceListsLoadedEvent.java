package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

import java.util.ArrayList;
import java.util.List;

/**
 * Posted by LoadPlaceListsTask with the user's trips of a guide.
 */
public class PlaceListsLoadedEvent {

	private final List<PlaceList> mPlaceLists;

	public PlaceListsLoadedEvent(List<PlaceList> placeLists) {
		mPlaceLists = placeLists;
	}

	/** A copy of the loaded lists that the receiver may change. */
	public List<PlaceList> newPlaceListsCopy() {
		return new ArrayList<>(mPlaceLists);
	}
}
