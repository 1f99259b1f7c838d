/*
 * A location type group row holds one group in one language. Equality uses the group id and the
 * language.
 */
package com.garsavex.models;

import com.garsavex.database.dao.LocationTypeGroupDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A group of location types (attractions, accommodation, ...) with its name in one language.
 */
@DatabaseTable(tableName = "LocationTypeGroup", daoClass = LocationTypeGroupDao.class)
public class LocationTypeGroup {

	/**
	 * A generated row key; equals and hashCode ignore it.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private Integer mId;

	@DatabaseField(columnName = "locationTypeGroupId")
	private int mLocationTypeGroupId;

	/**
	 * Stored as the language key through Language.toString.
	 */
	@DatabaseField(columnName = "language", dataType = DataType.ENUM_TO_STRING)
	private Language mLanguage;

	@DatabaseField(columnName = "name")
	private String mName;

	@DatabaseField(columnName = "seqOrder")
	private int mSeqOrder;

	public int getLocationTypeGroupId() {
		return mLocationTypeGroupId;
	}

	public String getName() {
		return mName;
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when both the group id and the language match.
		return o instanceof LocationTypeGroup && ((LocationTypeGroup) o).mLocationTypeGroupId == mLocationTypeGroupId
				&& ((LocationTypeGroup) o).mLanguage == mLanguage;
	}

	@Override
	public int hashCode() {
		// Hashes the group id only, so equal groups always hash alike.
		return mLocationTypeGroupId;
	}
}
