package com.garsavex.models;

/**
 * The location types, by their locationTypeId (Location.categorySubId).
 */
public enum LocationTypeLabel {

	UNKNOWN(0),
	COUNTRY(1),
	REGION(2),
	SUBREGION(3),
	ISLAND(4),
	CITY(5),
	DISTRICT(6),
	SIGHT(10),
	MUSEUM(11),
	VIEWPOINT(12),
	HOTEL(20),
	RESTAURANT(30),
	CAFE(31),
	BAR(40),
	SHOP(50),
	TOUR(60);

	public final int id;

	LocationTypeLabel(int id) {
		this.id = id;
	}

	/**
	 * The label of the type id, UNKNOWN for an id without one (e.g. a chapter's 0).
	 */
	public static LocationTypeLabel fromId(int id) {
		for (LocationTypeLabel label : values()) {
			if (label.id == id) {
				return label;
			}
		}
		return UNKNOWN;
	}
}
