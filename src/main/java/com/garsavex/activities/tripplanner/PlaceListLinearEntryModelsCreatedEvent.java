package com.garsavex.activities.tripplanner;

import java.util.List;

/**
 * Posted by CreatePlaceListLinearEntryModelsTask with one row model per trip, in the trips' order.
 */
public class PlaceListLinearEntryModelsCreatedEvent {

	private final List<PlaceListLinearEntryModel> mModels;

	public PlaceListLinearEntryModelsCreatedEvent(List<PlaceListLinearEntryModel> models) {
		mModels = models;
	}

	/** The models; the list may be changed. */
	public List<PlaceListLinearEntryModel> getModels() {
		return mModels;
	}
}
