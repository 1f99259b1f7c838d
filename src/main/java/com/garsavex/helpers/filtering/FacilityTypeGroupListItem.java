/*
 * A row for a facility-type group; its title is the group's name, read from the group on each
 * call.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.models.FacilityTypeGroup;

/**
 * Row of a group of facility types.
 */
final class FacilityTypeGroupListItem extends PlaceFilterOptionCategoryListItem {

	private final FacilityTypeGroup mGroup;

	FacilityTypeGroupListItem(FacilityTypeGroup group) {
		mGroup = group;
	}

	@Override
	public String getTitle() {
		return mGroup.getName();
	}
}
