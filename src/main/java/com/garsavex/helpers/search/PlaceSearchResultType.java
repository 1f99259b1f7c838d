package com.garsavex.helpers.search;

/**
 * What a place search result is, in the order the results list them.
 */
public enum PlaceSearchResultType {
	POI,
	ADDRESS,
	WHAT3WORDS
}
