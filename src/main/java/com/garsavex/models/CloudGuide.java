/*
 * An ORMLite row of the Guide table keyed by guideId. Its setters fill what the guide list
 * records, and its getters expose the owner link, ownership and deletion flags and last download
 * dates. It overrides only toString.
 */
package com.garsavex.models;

import com.garsavex.database.dao.CloudGuideDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A guide in the user's guide list, whatever its languages: whether it is owned (isValue), deleted,
 * and when its photos and facilities were last downloaded. Equality is identity.
 */
@DatabaseTable(tableName = "Guide", daoClass = CloudGuideDao.class)
public class CloudGuide {

	/**
	 * The key is not generated, so it must be set before the row is created.
	 */
	@DatabaseField(columnName = "guideId", id = true)
	private Integer mGuideId;

	/**
	 * ENUM_STRING stores the constant's name(), while CategoryLocationMapping's ENUM_TO_STRING
	 * stores its toString text.
	 */
	@DatabaseField(columnName = "locationType", dataType = DataType.ENUM_STRING)
	private LocationTypeLabel mLocationTypeLabel;

	@DatabaseField(columnName = "linkedUserId")
	private long mLinkedUserId;

	@DatabaseField(columnName = "linkedUserEmail")
	private String mLinkedUserEmail;

	@DatabaseField(columnName = "isValue")
	private boolean mIsValue;

	@DatabaseField(columnName = "isDeleted")
	private boolean mIsDeleted;

	/**
	 * Null until a download has been recorded through the setter.
	 */
	@DatabaseField(columnName = "lastDownloadedPhotos")
	private Date mLastDownloadedPhotos;

	@DatabaseField(columnName = "lastDownloadedFacilities")
	private Date mLastDownloadedFacilities;

	/**
	 * Only toString reads it here.
	 */
	@DatabaseField(columnName = "fallbackName")
	private String mFallbackName;

	@DatabaseField(columnName = "key")
	private String mKey;

	public Integer getGuideId() {
		return mGuideId;
	}

	public void setGuideId(Integer guideId) {
		mGuideId = guideId;
	}

	public void setLocationTypeLabel(LocationTypeLabel locationTypeLabel) {
		mLocationTypeLabel = locationTypeLabel;
	}

	public long getLinkedUserId() {
		return mLinkedUserId;
	}

	public void setLinkedUserId(long linkedUserId) {
		mLinkedUserId = linkedUserId;
	}

	public void setLinkedUserEmail(String linkedUserEmail) {
		mLinkedUserEmail = linkedUserEmail;
	}

	public boolean isValue() {
		return mIsValue;
	}

	public void setIsValue(boolean isValue) {
		mIsValue = isValue;
	}

	public boolean isDeleted() {
		return mIsDeleted;
	}

	public void setIsDeleted(boolean isDeleted) {
		mIsDeleted = isDeleted;
	}

	public Date getLastDownloadedPhotos() {
		return mLastDownloadedPhotos;
	}

	public void setLastDownloadedPhotos(Date lastDownloadedPhotos) {
		mLastDownloadedPhotos = lastDownloadedPhotos;
	}

	public Date getLastDownloadedFacilities() {
		return mLastDownloadedFacilities;
	}

	public void setLastDownloadedFacilities(Date lastDownloadedFacilities) {
		mLastDownloadedFacilities = lastDownloadedFacilities;
	}

	public void setFallbackName(String fallbackName) {
		mFallbackName = fallbackName;
	}

	public void setKey(String key) {
		mKey = key;
	}

	@Override
	public String toString() {
		// For example "CloudGuide{12, Rome, value=true, deleted=false}"; the key, owner link and
		// dates are left out.
		return "CloudGuide{" + mGuideId + ", " + mFallbackName + ", value=" + mIsValue + ", deleted=" + mIsDeleted + "}";
	}
}
