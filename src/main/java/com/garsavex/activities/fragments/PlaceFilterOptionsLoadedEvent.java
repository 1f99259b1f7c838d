package com.garsavex.activities.fragments;

import com.garsavex.helpers.filtering.PlaceFilterOptions;

/**
 * Posted by LoadPlaceFilterOptionsTask with the default options (null when they could not be
 * loaded) and the options saved for the guide (null when none or not asked for).
 */
public class PlaceFilterOptionsLoadedEvent {

	private final Object mRequester;
	public final PlaceFilterOptions defaultOptions;
	public final PlaceFilterOptions savedOptions;

	PlaceFilterOptionsLoadedEvent(Object requester, PlaceFilterOptions defaultOptions, PlaceFilterOptions savedOptions) {
		mRequester = requester;
		this.defaultOptions = defaultOptions;
		this.savedOptions = savedOptions;
	}

	/** Whether the event answers the given requester's task. */
	public boolean isFor(Object requester) {
		return mRequester == requester;
	}
}
