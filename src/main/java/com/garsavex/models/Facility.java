/*
 * A guide facility row is mapped by ORMLite from the Facility table. Its type is not a column and
 * is attached with setFacilityType; getFacilityType returns it only when its language matches the
 * one asked for. Equality and hashing use the id alone.
 */
package com.garsavex.models;

import com.garsavex.database.dao.FacilityDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A facility of a guide (a metro station, an ATM, ...), from the guide's facility database.
 */
@DatabaseTable(tableName = "Facility", daoClass = FacilityDao.class)
public class Facility implements Serializable {

	/**
	 * Primary key of the row; equals and hashCode rely on it alone.
	 */
	@DatabaseField(columnName = "id", id = true)
	private int mId;

	@DatabaseField(columnName = "guideId")
	private int mGuideId;

	@DatabaseField(columnName = "tripId")
	private int mTripId;

	@DatabaseField(columnName = "facilityTypeId")
	private int mFacilityTypeId;

	@DatabaseField(columnName = "latitude")
	private double mLatitude;

	@DatabaseField(columnName = "longitude")
	private double mLongitude;

	@DatabaseField(columnName = "facilityName")
	private String mFacilityName;

	@DatabaseField(columnName = "facilityDescription")
	private String mFacilityDescription;

	/** The type attached by the loader; not a column. */
	private FacilityType mFacilityType;

	public int getId() {
		return mId;
	}

	public int getFacilityTypeId() {
		return mFacilityTypeId;
	}

	public String getFacilityName() {
		return mFacilityName;
	}

	public String getFacilityDescription() {
		return mFacilityDescription;
	}

	public boolean hasValidCoordinates() {
		// A point is valid when it is in range and is not exactly (0, 0), which counts as "no
		// coordinates". For example, (0, 0) fails, (0, 10) passes, and latitude 91 fails.
		return Math.abs(mLatitude) <= 90 && Math.abs(mLongitude) <= 180 && !(mLatitude == 0 && mLongitude == 0);
	}

	public android.location.Location getAndroidLocation() {
		// The provider name is the class's simple name, "Facility".
		android.location.Location location = new android.location.Location(getClass().getSimpleName());
		location.setLatitude(mLatitude);
		location.setLongitude(mLongitude);
		return location;
	}

	public void setFacilityType(FacilityType facilityType) {
		mFacilityType = facilityType;
	}

	/**
	 * The attached type when it is in the given language, else null.
	 */
	public FacilityType getFacilityType(Language language) {
		// A type loaded for another language counts as absent, so callers get null rather than a
		// name in the wrong language.
		return mFacilityType != null && mFacilityType.getLanguage() == language ? mFacilityType : null;
	}

	@Override
	public boolean equals(Object o) {
		// Two facilities with the same id are equal even if their other columns differ.
		return o instanceof Facility && ((Facility) o).mId == mId;
	}

	@Override
	public int hashCode() {
		return mId;
	}
}
