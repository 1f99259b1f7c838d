package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

/**
 * Stands in for the Skobbler map SDK's annotation (com.skobbler.ngx.map.SKAnnotation), which no
 * registry serves: a marker the map view draws at a coordinate, as a dot of its colour (larger
 * when selected) with an optional short text on it.
 */
public class SKAnnotation {

	private final int mId;
	private final SKCoordinate mLocation;
	private final int mColor;
	private final String mText;
	private final boolean mSelected;

	public SKAnnotation(int id, SKCoordinate location, int color, String text, boolean selected) {
		mId = id;
		mLocation = location;
		mColor = color;
		mText = text;
		mSelected = selected;
	}

	public int getId() {
		return mId;
	}

	public SKCoordinate getLocation() {
		return mLocation;
	}

	public int getColor() {
		return mColor;
	}

	public String getText() {
		return mText;
	}

	public boolean isSelected() {
		return mSelected;
	}
}
