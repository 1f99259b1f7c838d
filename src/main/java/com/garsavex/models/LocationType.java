/*
 * A location type row holds one type in one language. Equality uses the type id and the language,
 * not the generated row id.
 */
package com.garsavex.models;

import com.garsavex.database.dao.LocationTypeDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A location type (sight, hotel, ...) with its name in one language.
 */
@DatabaseTable(tableName = "LocationType", daoClass = LocationTypeDao.class)
public class LocationType {

	/**
	 * A generated row key, distinct from mLocationTypeId, which repeats once per language.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private Integer mId;

	@DatabaseField(columnName = "locationTypeId")
	private int mLocationTypeId;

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

	public int getLocationTypeId() {
		return mLocationTypeId;
	}

	public int getLocationTypeGroupId() {
		return mLocationTypeGroupId;
	}

	public String getName() {
		return mName;
	}

	@Override
	public boolean equals(Object o) {
		// The same type in two languages gives two unequal objects.
		return o instanceof LocationType && ((LocationType) o).mLocationTypeId == mLocationTypeId
				&& ((LocationType) o).mLanguage == mLanguage;
	}

	@Override
	public int hashCode() {
		// Language variants share a hash; this matches equals because equal types have the same
		// id.
		return mLocationTypeId;
	}
}
