package com.garsavex.models;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.helpers.TwLog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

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

	/** The areas of the guide's map. */
	public List<MapBoundaries> getMapBoundaries() throws SQLException {
		Dao<MapBoundaries, Void> dao = DBHelperFactory.getHelper().getDao(MapBoundaries.class);
		return dao.queryForEq("guideId", getGuideId());
	}

	/** The ISO code of the guide's country (GuideMetaData country_code); null when unknown. */
	public String getCountryCode() {
		try {
			GuideMetaData entry = DBHelperFactory.getHelper().getGuideMetaDataDao()
					.getForGuideLanguageAndKey(getGuideId(), mLanguage, "country_code");
			return entry == null ? null : entry.getValue();
		} catch (SQLException e) {
			TwLog.w(getClass(), "Could not read the country of " + this, e);
			return null;
		}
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
