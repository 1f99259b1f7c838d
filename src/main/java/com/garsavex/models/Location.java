/*
 * A Location row is one place or chapter of a guide, keyed by the combination of locationId,
 * guideId and tripId. Guide and GuideLocation extend it to add joined columns, and the copy
 * constructor lets a subclass start from an existing row. The location type comes from
 * categorySubId through LocationTypeLabel. equals compares the exact class plus the compound key,
 * so a Guide never equals a plain Location with the same ids.
 */
package com.garsavex.models;

import com.garsavex.database.dao.LocationDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A place or chapter of a guide, one row per (locationId, guideId, tripId). Location ids below
 * 1000000000 are places; higher ids are chapters and other guide content.
 */
@DatabaseTable(tableName = "Location", daoClass = LocationDao.class)
public class Location implements Serializable {

	/**
	 * locationId, guideId and tripId together form a unique combination; no single column
	 * identifies a row.
	 */
	@DatabaseField(columnName = "locationId", uniqueCombo = true)
	private int mLocationId;

	@DatabaseField(columnName = "guideId", uniqueCombo = true)
	private int mGuideId;

	@DatabaseField(columnName = "tripId", uniqueCombo = true)
	private int mTripId;

	/**
	 * The locationId of the enclosing location.
	 */
	@DatabaseField(columnName = "parentId")
	private int mParentId;

	/**
	 * The category column; it has no getter here.
	 */
	@DatabaseField(columnName = "categoryId")
	private int mCategoryId;

	@DatabaseField(columnName = "categorySubId")
	private int mCategorySubId;

	@DatabaseField(columnName = "votes")
	private int mVotes;

	@DatabaseField(columnName = "added_to_trip_count")
	private int mAddedToTripCount;

	/**
	 * BOOLEAN_INTEGER stores the flag as 0 or 1.
	 */
	@DatabaseField(columnName = "hasImage", dataType = DataType.BOOLEAN_INTEGER)
	private boolean mHasImage;

	@DatabaseField(columnName = "latitude")
	private double mLatitude;

	@DatabaseField(columnName = "longitude")
	private double mLongitude;

	@DatabaseField(columnName = "mediaSourceType")
	private int mMediaSourceType;

	@DatabaseField(columnName = "mediaSourceAuthor")
	private String mMediaSourceAuthor;

	/**
	 * The ltpLevel column; it has no getter here.
	 */
	@DatabaseField(columnName = "ltpLevel")
	private int mLtpLevel;

	@DatabaseField(columnName = "elevation")
	private double mElevation;

	@DatabaseField(columnName = "score")
	private double mScore;

	/**
	 * ORMLite builds rows through this no-argument constructor and then fills the fields.
	 */
	public Location() {
	}

	/**
	 * Copies every column of the given location.
	 */
	protected Location(Location other) {
		// Every column field is copied one by one; a new column must be added here too, or copies
		// will lose it.
		mLocationId = other.mLocationId;
		mGuideId = other.mGuideId;
		mTripId = other.mTripId;
		mParentId = other.mParentId;
		mCategoryId = other.mCategoryId;
		mCategorySubId = other.mCategorySubId;
		mVotes = other.mVotes;
		mAddedToTripCount = other.mAddedToTripCount;
		mHasImage = other.mHasImage;
		mLatitude = other.mLatitude;
		mLongitude = other.mLongitude;
		mMediaSourceType = other.mMediaSourceType;
		mMediaSourceAuthor = other.mMediaSourceAuthor;
		mLtpLevel = other.mLtpLevel;
		mElevation = other.mElevation;
		mScore = other.mScore;
	}

	/**
	 * A guide is its own location: both ids are the guide id.
	 */
	protected Location(int guideId) {
		// Leaves tripId and the other columns at their defaults of 0, null or false.
		mLocationId = guideId;
		mGuideId = guideId;
	}

	public int getLocationId() {
		return mLocationId;
	}

	public int getGuideId() {
		return mGuideId;
	}

	public int getTripId() {
		return mTripId;
	}

	public int getParentId() {
		return mParentId;
	}

	public int getCategorySubId() {
		return mCategorySubId;
	}

	public int getVotes() {
		return mVotes;
	}

	public boolean hasImage() {
		return mHasImage;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getScore() {
		return mScore;
	}

	/**
	 * The type of the location, from its categorySubId.
	 */
	public LocationTypeLabel getLocationTypeLabel() {
		// For example, 6 maps to DISTRICT, and 0 or any id without a label maps to UNKNOWN.
		return LocationTypeLabel.fromId(mCategorySubId);
	}

	/**
	 * In range and not the (0, 0) that stands for "no coordinates".
	 */
	public boolean hasValidCoordinates() {
		// Shares its rule with Facility and MapPoint: (0, 0) is rejected, and so is a latitude
		// outside ±90 or a longitude outside ±180.
		return Math.abs(mLatitude) <= 90 && Math.abs(mLongitude) <= 180 && !(mLatitude == 0 && mLongitude == 0);
	}

	public android.location.Location getAndroidLocation() {
		// The provider name is the runtime class name, for example "GuideLocation".
		android.location.Location location = new android.location.Location(getClass().getSimpleName());
		location.setLatitude(mLatitude);
		location.setLongitude(mLongitude);
		return location;
	}

	/**
	 * Equal when the compound key (locationId, guideId, tripId) and the class are equal.
	 */
	@Override
	public boolean equals(Object o) {
		// Comparing getClass instead of using instanceof keeps equals symmetric between a Location
		// and its subclasses.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		Location other = (Location) o;
		// Non-key columns such as the name or coordinates play no part.
		return mLocationId == other.mLocationId && mGuideId == other.mGuideId && mTripId == other.mTripId;
	}

	@Override
	public int hashCode() {
		// For example, ids 5, 2001 and 0 hash to (5 × 31 + 2001) × 31 + 0 = 66836. Large ids wrap
		// around in int arithmetic, which is harmless because equal keys still hash the same.
		return (mLocationId * 31 + mGuideId) * 31 + mTripId;
	}

	@Override
	public String toString() {
		// Prints the class and the key, for example "Location{5/2001/0}".
		return getClass().getSimpleName() + "{" + mLocationId + "/" + mGuideId + "/" + mTripId + "}";
	}
}
