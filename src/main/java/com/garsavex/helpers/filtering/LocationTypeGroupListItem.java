/*
 * A row for a location-type group; its title is the group's name, read from the group on each
 * call.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.models.LocationTypeGroup;

/**
 * Row of a group of location types.
 */
final class LocationTypeGroupListItem extends PlaceFilterOptionCategoryListItem {

	private final LocationTypeGroup mGroup;

	LocationTypeGroupListItem(LocationTypeGroup group) {
		mGroup = group;
	}

	@Override
	public String getTitle() {
		return mGroup.getName();
	}
}
