/*
 * A LocationLanguage row holds a location's texts in one language; the key of the Location row
 * plus the language identify it.
 */
package com.garsavex.models;

import com.garsavex.database.dao.TextsDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The texts of a location in one language: its name and the name of its type.
 */
@DatabaseTable(tableName = "LocationLanguage", daoClass = TextsDao.class)
public class LocationLanguage {

	/**
	 * locationId, guideId, tripId and language together form a unique combination, so there is one
	 * text row per location per language.
	 */
	@DatabaseField(columnName = "locationId", uniqueCombo = true)
	private int mLocationId;

	@DatabaseField(columnName = "guideId", uniqueCombo = true)
	private int mGuideId;

	@DatabaseField(columnName = "tripId", uniqueCombo = true)
	private int mTripId;

	@DatabaseField(columnName = "language", uniqueCombo = true, dataType = DataType.ENUM_TO_STRING)
	private Language mLanguage;

	@DatabaseField(columnName = "name")
	private String mName;

	/**
	 * The localized name of the location's type; it has no getter here.
	 */
	@DatabaseField(columnName = "categorySubName")
	private String mCategorySubName;

	public String getName() {
		return mName;
	}
}
