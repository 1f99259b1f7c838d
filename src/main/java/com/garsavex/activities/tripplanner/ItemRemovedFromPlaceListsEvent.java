package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Posted when an item was removed from trips, with the guide place it stands for (null for pins).
 */
public class ItemRemovedFromPlaceListsEvent {

	private final PlaceListItem mPlaceListItem;
	private final List<PlaceList> mPlaceLists;
	private final ServerSideChapter mPoi;

	public ItemRemovedFromPlaceListsEvent(PlaceListItem placeListItem, List<PlaceList> placeLists, ServerSideChapter poi) {
		mPlaceListItem = placeListItem;
		mPlaceLists = placeLists;
		mPoi = poi;
	}

	public PlaceListItem getPlaceListItem() {
		return mPlaceListItem;
	}

	/** A copy of the trips the item was removed from. */
	public List<PlaceList> newPlaceListsCopy() {
		return new ArrayList<>(mPlaceLists);
	}

	public ServerSideChapter getPoi() {
		return mPoi;
	}
}
