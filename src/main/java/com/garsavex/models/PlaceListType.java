package com.garsavex.models;

/**
 * The kinds of trips (place lists).
 */
public enum PlaceListType {
	STANDARD_LIST,
	MY_PINS
}
