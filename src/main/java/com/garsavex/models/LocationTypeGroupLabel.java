package com.garsavex.models;

/**
 * The location type groups the map loads separately, by their locationTypeGroupId.
 */
public enum LocationTypeGroupLabel {

	DESTINATIONS(1),
	ATTRACTIONS(2),
	ACCOMMODATIONS(3),
	GASTRONOMY(4),
	NIGHTLIFE(5),
	SHOPPING(6);

	public final int id;

	LocationTypeGroupLabel(int id) {
		this.id = id;
	}
}
