package com.garsavex.models;

import com.garsavex.database.dao.LocationPathDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A path a location sits at, e.g. "/2001/1000000101/" for a place in chapter 1000000101 of guide
 * 2001. A location may sit at several paths.
 */
@DatabaseTable(tableName = "LocationPath", daoClass = LocationPathDao.class)
public class LocationPathEntry {

	@DatabaseField(columnName = "locationId")
	private int mLocationId;

	@DatabaseField(columnName = "guideId")
	private int mGuideId;

	@DatabaseField(columnName = "path")
	private String mPath;
}
