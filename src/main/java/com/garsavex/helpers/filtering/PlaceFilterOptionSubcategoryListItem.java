package com.garsavex.helpers.filtering;

/**
 * A row under a category row, switched on and off by itself; shown while expanded.
 */
abstract class PlaceFilterOptionSubcategoryListItem<P extends PlaceFilterOptionCategoryListItem>
		extends PlaceFilterOptionListItem {

	protected final P parent;
	private boolean mEnabled;
	private boolean mExpanded;

	PlaceFilterOptionSubcategoryListItem(P parent) {
		this.parent = parent;
	}

	public P getParent() {
		return parent;
	}

	boolean isEnabled() {
		return mEnabled;
	}

	void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	boolean isExpanded() {
		return mExpanded;
	}

	void setExpanded(boolean expanded) {
		mExpanded = expanded;
	}
}
