package com.garsavex.activities.tripplanner;

/**
 * A row of the trips list: the trip's name and colour, and whether it holds the item managed.
 */
public class PlaceListLinearEntryModel {

	private final String mName;
	private final int mColor;
	private boolean mIsSelected;

	public PlaceListLinearEntryModel(String name, int color, boolean selected) {
		mName = name;
		mColor = color;
		mIsSelected = selected;
	}

	public String getName() {
		return mName;
	}

	public int getColor() {
		return mColor;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

	public void setIsSelected(boolean selected) {
		mIsSelected = selected;
	}
}
