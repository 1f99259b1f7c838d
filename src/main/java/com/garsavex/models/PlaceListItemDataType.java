package com.garsavex.models;

/**
 * The data a trip item carries; see PlaceListItem's getters.
 */
public enum PlaceListItemDataType {
	LOCATION_TYPE_ID,
	LOCATION_ID,
	LATITUDE,
	LONGITUDE,
	NAME,
	NOTES,
	ADDRESS
}
