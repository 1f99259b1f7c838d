package com.garsavex.helpers.filtering;

import java.util.Collections;
import java.util.List;

/**
 * A row that can be switched on and off, optionally over child rows: on when all its children are
 * on, off when none is, null when some are. It may show a colour, 0 for none.
 */
abstract class PlaceFilterOptionCategoryListItem extends PlaceFilterOptionListItem {

	private Boolean mEnabled = Boolean.FALSE;
	private boolean mExpanded;
	private int mColor;
	private List<? extends PlaceFilterOptionSubcategoryListItem> mChildren = Collections.emptyList();

	Boolean isEnabled() {
		return mEnabled;
	}

	void setEnabled(Boolean enabled) {
		mEnabled = enabled;
	}

	boolean isExpanded() {
		return mExpanded;
	}

	void setExpanded(boolean expanded) {
		mExpanded = expanded;
	}

	int getColor() {
		return mColor;
	}

	void setColor(int color) {
		mColor = color;
	}

	List<? extends PlaceFilterOptionSubcategoryListItem> getChildren() {
		return mChildren;
	}

	void setChildren(List<? extends PlaceFilterOptionSubcategoryListItem> children) {
		mChildren = children;
	}
}
