package com.garsavex.models;

/**
 * The kinds of trip items: a place of the guide, a custom pin, or a separator between days.
 */
public enum PlaceListItemType {
	GARSAVEX_LOCATION,
	PIN,
	SEPARATOR
}
