package com.garsavex.helpers.filtering;

/**
 * Row that switches other rows at once (e.g. all categories); on, off or null when mixed.
 */
final class SyntheticCategoryListItem extends PlaceFilterOptionListItem {

	private final String mTitle;
	private final SyntheticCategoryOption mOption;
	private Boolean mEnabled = Boolean.FALSE;

	SyntheticCategoryListItem(String title, SyntheticCategoryOption option) {
		mTitle = title;
		mOption = option;
	}

	SyntheticCategoryOption getOption() {
		return mOption;
	}

	Boolean isEnabled() {
		return mEnabled;
	}

	void setEnabled(Boolean enabled) {
		mEnabled = enabled;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}
}
