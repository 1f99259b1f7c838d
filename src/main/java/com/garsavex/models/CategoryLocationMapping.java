/*
 * An ORMLite row linking category, location, guide and trip ids with a language stored as the
 * enum's toString text; no field is declared as an id, and there are no accessors.
 */
package com.garsavex.models;

import com.garsavex.database.dao.CategoryLocationMappingDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Places a location of a guide in a category (chapter) in one language.
 */
@DatabaseTable(tableName = "CategoryLocationMapping", daoClass = CategoryLocationMappingDao.class)
public class CategoryLocationMapping {

	@DatabaseField(columnName = "categoryId")
	private int mCategoryId;

	@DatabaseField(columnName = "locationId")
	private int mLocationId;

	@DatabaseField(columnName = "guideId")
	private int mGuideId;

	@DatabaseField(columnName = "tripId")
	private int mTripId;

	@DatabaseField(columnName = "language", dataType = DataType.ENUM_TO_STRING)
	private Language mLanguage;
}
