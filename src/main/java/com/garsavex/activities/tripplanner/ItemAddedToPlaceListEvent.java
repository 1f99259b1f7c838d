package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.ServerSideChapter;

/**
 * Posted when an item was added to a trip, with the guide place it stands for (null for pins).
 */
public class ItemAddedToPlaceListEvent {

	private final PlaceListItem mPlaceListItem;
	private final PlaceList mPlaceList;
	private final ServerSideChapter mPoi;

	public ItemAddedToPlaceListEvent(PlaceListItem placeListItem, PlaceList placeList, ServerSideChapter poi) {
		mPlaceListItem = placeListItem;
		mPlaceList = placeList;
		mPoi = poi;
	}

	/** Whether the added item is the guide place; false for null. */
	public boolean isFor(ServerSideChapter poi) {
		return poi != null && mPlaceListItem.isLocation() && mPlaceListItem.getGuideId() == poi.getGuideId()
				&& mPlaceListItem.getIntData(PlaceListItemDataType.LOCATION_ID) == poi.getLocationId();
	}

	/** Whether the added item is the given one; false for null. */
	public boolean isFor(PlaceListItem item) {
		return mPlaceListItem.equals(item);
	}

	public PlaceListItem getPlaceListItem() {
		return mPlaceListItem;
	}

	public PlaceList getPlaceList() {
		return mPlaceList;
	}

	public ServerSideChapter getPoi() {
		return mPoi;
	}
}
