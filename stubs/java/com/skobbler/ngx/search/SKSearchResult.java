package com.skobbler.ngx.search;

import com.skobbler.ngx.SKCoordinate;

/**
 * Stands in for an address the Skobbler map SDK's search found (com.skobbler.ngx.search), which
 * no registry serves: the street and house number, its city and its coordinate.
 */
public class SKSearchResult {

	private final String mName;
	private final String mCity;
	private final SKCoordinate mLocation;

	public SKSearchResult(String name, String city, SKCoordinate location) {
		mName = name;
		mCity = city;
		mLocation = location;
	}

	public String getName() {
		return mName;
	}

	public String getCity() {
		return mCity;
	}

	public SKCoordinate getLocation() {
		return mLocation;
	}
}
