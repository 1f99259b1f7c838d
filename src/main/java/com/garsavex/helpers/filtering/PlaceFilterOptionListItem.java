package com.garsavex.helpers.filtering;

/**
 * A row of a filter tab's list; each row keeps its own id for the list's stable ids.
 */
abstract class PlaceFilterOptionListItem {

	private static long sNextId;

	private final long mId = sNextId++;

	long getId() {
		return mId;
	}

	/** The row's text; null for rows that show none. */
	public String getTitle() {
		return null;
	}
}
