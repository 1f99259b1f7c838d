package com.garsavex.models;

/**
 * The kinds of facts, by their typeId in LocationFacts.
 */
public enum FactType {

	UNKNOWN(0),
	OTHER_NAMES(1),
	NATIVE_NAME(2),
	ADDRESS(3),
	/** Unix time in seconds after which a tour is no longer offered. */
	EXPIRATION_DATE(40),
	/** A JSON object {"name": ..., "points": [{"latitude": ..., "longitude": ...}, ...]}. */
	MAP_TRACK(50),
	/** A JSON array [{"title": ..., "description": ..., "latitude": ..., "longitude": ...}, ...]. */
	MAP_WAY_POINT(51),
	/** Comma-separated location type ids whose places a virtual chapter shows. */
	VIRTUAL_CHAPTER_LOCATION_TYPE_IDS(60);

	public final int id;

	FactType(int id) {
		this.id = id;
	}

	public static FactType fromId(int id) {
		for (FactType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
