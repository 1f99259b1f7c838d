package com.garsavex.helpers.filtering;

/**
 * The parts of the place filter screen a caller can ask for; each is shown on a tab.
 */
public enum PlaceFilterSection {
	LOCATION_TYPES,
	FACILITY_TYPES,
	TRIPS,
	DISTANCE,
	SORTING
}
