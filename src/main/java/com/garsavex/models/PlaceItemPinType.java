package com.garsavex.models;

/**
 * The icons a custom pin can have.
 */
public enum PlaceItemPinType {
	DEFAULT,
	HOUSE
}
