package com.garsavex.helpers.filtering;

/**
 * The row of one sort criterion; one of them is enabled.
 */
final class SortOptionListItem extends PlaceFilterOptionListItem {

	public final PlaceSortCriterion sortOption;
	private final String mLabel;
	private boolean mEnabled;

	SortOptionListItem(PlaceSortCriterion sortOption, String label) {
		this.sortOption = sortOption;
		mLabel = label;
	}

	boolean isEnabled() {
		return mEnabled;
	}

	void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	@Override
	public String getTitle() {
		return mLabel;
	}
}
