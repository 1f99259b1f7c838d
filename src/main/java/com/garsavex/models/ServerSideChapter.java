package com.garsavex.models;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.TwLog;
import com.j256.ormlite.dao.Dao;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/**
 * A chapter or place of a guide as the screens show it: its location with the title and type
 * name in the shown language.
 */
public class ServerSideChapter extends Location implements Serializable {

	private String mTitle;

	private String mCategorySubName;

	private Language mLanguage;

	public ServerSideChapter() {
	}

	public ServerSideChapter(GuideLocation location) {
		super(location);
		mTitle = location.getName();
		mCategorySubName = location.getCategorySubName();
		mLanguage = location.getLanguage();
	}

	/**
	 * The guide as the chapter at the top of its content.
	 */
	public ServerSideChapter(Guide guide) {
		super(guide);
		mTitle = guide.getName();
		mLanguage = guide.getLanguage();
	}

	/**
	 * Places have location ids below 1000000000; chapters and other content have higher ones.
	 */
	public boolean isPoi() {
		return getLocationId() < 1000000000;
	}

	public String getTitle() {
		return mTitle;
	}

	public CharSequence getCategorySubName() {
		return mCategorySubName;
	}

	public Language getLanguage() {
		return mLanguage;
	}

	/**
	 * The id of the chapter this one is shown in: the parent chapter.
	 */
	public int getCurrentViewId() {
		return getParentId();
	}

	public Guide getGuide() throws SQLException {
		return DBHelperFactory.getHelper().getGuideDao().getGuide(getGuideId(), getTripId(), mLanguage);
	}

	/**
	 * A page of the chapters and places whose parent this chapter is, in the chapter's language, by
	 * location id.
	 */
	public List<ServerSideChapter> getChildChapters(long limit, long offset) throws SQLException {
		List<GuideLocation> children = DBHelperFactory.getHelper().getGuideLocationDao().queryBuilder()
				.orderBy("locationId", true).limit(limit).offset(offset).where().eq("parentId", getLocationId()).and()
				.eq("guideId", getGuideId()).and().eq("tripId", getTripId()).and().eq("language", mLanguage).query();
		return CollectionUtils.map(children, new Mapper<GuideLocation, ServerSideChapter>() {
			@Override
			public ServerSideChapter apply(GuideLocation child) {
				return new ServerSideChapter(child);
			}
		});
	}

	/**
	 * All the chapters and places whose parent this chapter is.
	 */
	public List<ServerSideChapter> getChildChapters() throws SQLException {
		return getChildChapters(Long.MAX_VALUE, 0);
	}

	/**
	 * The photos of the place, one for each image (media URL), in their order.
	 */
	public List<LocationMedia> getLocationImagesGrouped() throws SQLException {
		Dao<LocationMedia, ?> dao = DBHelperFactory.getHelper().getDao(LocationMedia.class);
		return dao.queryBuilder().groupBy("mediaUrl").orderBy("seqOrder", true).where().eq("locationId", getLocationId())
				.and().eq("guideId", getGuideId()).query();
	}

	/**
	 * All facts of the chapter in the language.
	 */
	public List<Fact> getFacts(Language language) throws SQLException {
		return DBHelperFactory.getHelper().getFactDao().queryBuilder().where().eq("locationId", getLocationId()).and()
				.eq("guideId", getGuideId()).and().eq("tripId", getTripId()).and().eq("language", language).query();
	}

	/**
	 * Whether the chapter has a fact of the type in its language; false when that cannot be read.
	 */
	public boolean hasFact(FactType type) {
		try {
			return DBHelperFactory.getHelper().getFactDao().factExists(getLocationId(), getGuideId(), mLanguage, type.id);
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not read the facts of " + this, e);
			return false;
		}
	}

	/**
	 * The value of the chapter's fact of the type in its language, "" when it has none.
	 */
	public String getFactValue(FactType type) {
		try {
			Fact fact = DBHelperFactory.getHelper().getFactDao().findFact(this, mLanguage, type);
			return fact != null ? fact.getValue() : "";
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not read the facts of " + this, e);
			return "";
		}
	}
}
