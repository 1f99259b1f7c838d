package com.garsavex.helpers.search.skobbler;

import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;

/**
 * An address that a search found, with the city it is in.
 */
public class SkobblerPlaceSearchResult extends PlaceSearchResult {

	private final String mAddressBoundary;

	public SkobblerPlaceSearchResult(String name, String addressBoundary, double latitude, double longitude) {
		super(PlaceSearchResultType.ADDRESS, name, addressBoundary, latitude, longitude);
		mAddressBoundary = addressBoundary;
	}

	/** The city of the address. */
	public String getAddressBoundary() {
		return mAddressBoundary;
	}
}
