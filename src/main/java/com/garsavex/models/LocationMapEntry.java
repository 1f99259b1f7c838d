/*
 * An offline map area row for a guide. It keeps the download time and size, which can change
 * through setLastUpdated. Equality and hashing use only the location id.
 */
package com.garsavex.models;

import com.garsavex.database.dao.LocationMapEntryDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An offline map area of a guide. lastUpdated is 0 until the area is downloaded.
 */
@DatabaseTable(tableName = "LocationMapEntry", daoClass = LocationMapEntryDao.class)
public class LocationMapEntry implements Serializable {

	/**
	 * A generated row key; equals ignores it.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private Integer mId;

	@DatabaseField(columnName = "locationId")
	private int mLocationId;

	@DatabaseField(columnName = "guideId")
	private int mGuideId;

	@DatabaseField(columnName = "name")
	private String mName;

	@DatabaseField(columnName = "lastUpdated")
	private long mLastUpdated;

	/**
	 * The download size, read through getFileSize.
	 */
	@DatabaseField(columnName = "fileSize")
	private long mFileSize;

	public int getLocationId() {
		return mLocationId;
	}

	public String getName() {
		return mName;
	}

	public long getLastUpdated() {
		return mLastUpdated;
	}

	/**
	 * Setting it to a non-zero time marks the area as downloaded.
	 */
	public void setLastUpdated(long lastUpdated) {
		mLastUpdated = lastUpdated;
	}

	public long getFileSize() {
		return mFileSize;
	}

	/**
	 * One entry per map area: equal by locationId.
	 */
	@Override
	public boolean equals(Object o) {
		// Entries of different guides or rows for the same locationId are equal, so a set keeps
		// only one of them.
		return o instanceof LocationMapEntry && ((LocationMapEntry) o).mLocationId == mLocationId;
	}

	@Override
	public int hashCode() {
		// Hashes the location id, in line with equals.
		return mLocationId;
	}
}
