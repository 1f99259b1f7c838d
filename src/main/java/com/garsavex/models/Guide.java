package com.garsavex.models;

import com.garsavex.database.dao.GuideDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An installed guide in one language: the guide's own location row joined with its guide list
 * entry. Read only through GuideDao's raw query; it has no table of its own.
 */
@DatabaseTable(tableName = "GuideView", daoClass = GuideDao.class)
public class Guide extends Location implements Serializable {

	@DatabaseField(columnName = "productType")
	private String mProductType;

	@DatabaseField(columnName = "name")
	private String mName;

	@DatabaseField(columnName = "language", dataType = DataType.ENUM_TO_STRING)
	private Language mLanguage;

	@DatabaseField(columnName = "partnerId")
	private String mPartnerId;

	/** The map area a map task of this guide works on. */
	private LocationMapEntry mPendingMapEntry;

	public Guide() {
	}

	/**
	 * A guide about to be installed.
	 */
	public Guide(int guideId, Language language, String name, String productType) {
		super(guideId);
		mLanguage = language;
		mName = name;
		mProductType = productType;
	}

	public String getProductType() {
		return mProductType;
	}

	public String getName() {
		return mName;
	}

	public Language getLanguage() {
		return mLanguage;
	}

	public LocationMapEntry getPendingMapEntry() {
		return mPendingMapEntry;
	}

	public void setPendingMapEntry(LocationMapEntry entry) {
		mPendingMapEntry = entry;
	}

	/**
	 * The guide as a chapter: the parent of its top-level chapters.
	 */
	public ServerSideChapter getSscEquivalent() {
		return new ServerSideChapter(this);
	}

	@Override
	public String toString() {
		return "Guide{" + getGuideId() + ", " + mLanguage + ", " + mName + "}";
	}
}
