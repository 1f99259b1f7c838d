/*
 * A guide metadata row holds one string value per key for each guide, trip and language.
 */
package com.garsavex.models;

import com.garsavex.database.dao.GuideMetaDataDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A key/value entry about a guide in one language, e.g. guide_name or the pgr_* preview
 * restriction settings.
 */
@DatabaseTable(tableName = "GuideMetaData", daoClass = GuideMetaDataDao.class)
public class GuideMetaData {

	/**
	 * guideId, tripId, language and key together form a unique combination, so each key has at
	 * most one value per guide, trip and language.
	 */
	@DatabaseField(columnName = "guideId", uniqueCombo = true)
	private int mGuideId;

	@DatabaseField(columnName = "tripId", uniqueCombo = true)
	private int mTripId;

	@DatabaseField(columnName = "language", uniqueCombo = true, dataType = DataType.ENUM_TO_STRING)
	private Language mLanguage;

	@DatabaseField(columnName = "key", uniqueCombo = true)
	private String mKey;

	/**
	 * Always text; callers such as Guide.getCountryCode read it as is.
	 */
	@DatabaseField(columnName = "value")
	private String mValue;

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}
