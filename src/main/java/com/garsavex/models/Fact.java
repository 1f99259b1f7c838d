/*
 * A location fact row holds one typed string value for a location in one language; the row has no
 * id column.
 */
package com.garsavex.models;

import com.garsavex.database.dao.FactDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A hard fact of a location (an address, an expiration date, a map track, ...) in one language.
 */
@DatabaseTable(tableName = "LocationFacts", daoClass = FactDao.class)
public class Fact implements Serializable {

	@DatabaseField(columnName = "guideId")
	private int mGuideId;

	@DatabaseField(columnName = "tripId")
	private int mTripId;

	@DatabaseField(columnName = "language", dataType = DataType.ENUM_TO_STRING)
	private Language mLanguage;

	@DatabaseField(columnName = "locationId")
	private int mLocationId;

	@DatabaseField(columnName = "typeId")
	private int mTypeId;

	/**
	 * How this text is laid out depends on the type, for example JSON for MAP_TRACK or
	 * comma-separated ids for VIRTUAL_CHAPTER_LOCATION_TYPE_IDS.
	 */
	@DatabaseField(columnName = "value")
	private String mValue;

	public int getLocationId() {
		return mLocationId;
	}

	public FactType getTypeEnum() {
		// A typeId with no FactType entry, such as 7, maps to UNKNOWN instead of failing.
		return FactType.fromId(mTypeId);
	}

	public String getValue() {
		return mValue;
	}
}
