/*
 * A row whose only content is its text, returned as its title for the list to show.
 */
package com.garsavex.helpers.filtering;

/**
 * A row of explaining text.
 */
final class TextListItem extends PlaceFilterOptionListItem {

	private final String mText;

	TextListItem(String text) {
		mText = text;
	}

	@Override
	public String getTitle() {
		return mText;
	}
}
