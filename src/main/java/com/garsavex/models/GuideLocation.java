package com.garsavex.models;

import com.garsavex.database.dao.GuideLocationDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A place of a guide with its name in one language: a row of the GuideLocation view (Location
 * joined with LocationLanguage).
 */
@DatabaseTable(tableName = "GuideLocation", daoClass = GuideLocationDao.class)
public class GuideLocation extends Location {

	@DatabaseField(columnName = "name")
	private String mName;

	@DatabaseField(columnName = "categorySubName")
	private String mCategorySubName;

	@DatabaseField(columnName = "language", dataType = DataType.ENUM_TO_STRING)
	private Language mLanguage;

	public String getName() {
		return mName;
	}

	public String getCategorySubName() {
		return mCategorySubName;
	}

	public Language getLanguage() {
		return mLanguage;
	}

	/**
	 * Whether a guide's preview may lock the place: every place but the guide's areas (countries
	 * down to districts), which stay open.
	 */
	public boolean isPreviewRestrictable() {
		return getLocationTypeLabel().id > LocationTypeLabel.DISTRICT.id;
	}
}
