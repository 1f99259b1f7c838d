package com.garsavex.models;

import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A language of a guide in the user's guide list: an installed guide has one row per installed
 * language. partnerId is the API partner whose app lists the guide, null for every app.
 */
@DatabaseTable(tableName = "GuideLanguage", daoClass = CloudGuideLanguageDao.class)
public class CloudGuideLanguage {

	@DatabaseField(columnName = "id", generatedId = true)
	private Integer mId;

	@DatabaseField(columnName = "guideId", uniqueCombo = true)
	private Integer mGuideId;

	@DatabaseField(columnName = "language", uniqueCombo = true, dataType = DataType.ENUM_TO_STRING)
	private Language mLanguage;

	@DatabaseField(columnName = "name")
	private String mName;

	@DatabaseField(columnName = "productType")
	private String mProductType;

	@DatabaseField(columnName = "partnerId")
	private String mPartnerId;

	@DatabaseField(columnName = "lastDownloadedGuide")
	private Date mLastDownloadedGuide;

	public void setGuideId(Integer guideId) {
		mGuideId = guideId;
	}

	public void setLanguage(Language language) {
		mLanguage = language;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setProductType(String productType) {
		mProductType = productType;
	}

	public Date getLastDownloadedGuide() {
		return mLastDownloadedGuide;
	}

	public void setLastDownloadedGuide(Date lastDownloadedGuide) {
		mLastDownloadedGuide = lastDownloadedGuide;
	}

	@Override
	public String toString() {
		return "CloudGuideLanguage{" + mGuideId + ", " + mLanguage + ", " + mName + "}";
	}
}
