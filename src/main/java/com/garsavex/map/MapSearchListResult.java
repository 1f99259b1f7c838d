package com.garsavex.map;

import com.garsavex.helpers.search.PlaceSearchResult;

/**
 * A row of the map's search results.
 */
public class MapSearchListResult {

	private final PlaceSearchResult mResult;

	public MapSearchListResult(PlaceSearchResult result) {
		mResult = result;
	}

	public PlaceSearchResult getResult() {
		return mResult;
	}

	/** The text a picked row leaves in the search field. */
	@Override
	public String toString() {
		return mResult.getName();
	}
}
