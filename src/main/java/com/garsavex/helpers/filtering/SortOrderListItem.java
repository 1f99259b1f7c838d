package com.garsavex.helpers.filtering;

/**
 * The row choosing ascending (primary action) or descending (secondary action) order.
 */
final class SortOrderListItem extends PlaceFilterOptionListItem {

	private final String mLabel;
	private boolean mAscending;

	SortOrderListItem(boolean ascending, String label) {
		mAscending = ascending;
		mLabel = label;
	}

	boolean isAscending() {
		return mAscending;
	}

	void setAscending(boolean ascending) {
		mAscending = ascending;
	}

	@Override
	public String getTitle() {
		return mLabel;
	}
}
