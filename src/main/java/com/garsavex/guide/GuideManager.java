package com.garsavex.guide;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.Date;

/**
 * Keeps the user's guide list (CloudGuide and its CloudGuideLanguage rows) in step with the
 * guides installed and removed.
 */
public class GuideManager {

	private static final GuideManager sInstance = new GuideManager();

	private final GuideList mCurrentGuideList = new GuideList();

	public static GuideManager getInstance() {
		return sInstance;
	}

	public GuideList getCurrentGuideList() {
		return mCurrentGuideList;
	}

	/**
	 * The guide language's entry in the user's guide list, or null when it is not listed or cannot
	 * be read.
	 */
	public CloudGuideLanguage getCachedServerListedGuide(int guideId, Language language) {
		try {
			return DBHelperFactory.getHelper().getCloudGuideLanguageDao().queryBuilder().where().eq("guideId", guideId)
					.and().eq("language", language).queryForFirst();
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not read the guide list entry of " + guideId, e);
			return null;
		}
	}

	/**
	 * The key of the guide's entry in the user's guide list: the guide for the user it is linked to.
	 */
	public String calculateGuideKey(CloudGuide guide) {
		return guide.getGuideId() + "_" + guide.getLinkedUserId();
	}

	/**
	 * Lists the guide language as installed now, adding the guide to the user's list when new.
	 */
	public void updateGuideDownloaded(int guideId, long userId, Language language, String name, String productType) throws SQLException {
		CloudGuide guide = getOrNewCloudGuide(guideId);
		guide.setLinkedUserId(userId);
		guide.setIsDeleted(false);
		guide.setFallbackName(name);
		DBHelperFactory.getHelper().getCloudGuideDao().createOrUpdate(guide);

		CloudGuideLanguageDao languageDao = DBHelperFactory.getHelper().getCloudGuideLanguageDao();
		CloudGuideLanguage guideLanguage = languageDao.queryBuilder().where().eq("guideId", guideId).and()
				.eq("language", language).queryForFirst();
		if (guideLanguage == null) {
			guideLanguage = new CloudGuideLanguage();
			guideLanguage.setGuideId(guideId);
			guideLanguage.setLanguage(language);
		}
		guideLanguage.setName(name);
		guideLanguage.setProductType(productType);
		guideLanguage.setLastDownloadedGuide(new Date());
		languageDao.createOrUpdate(guideLanguage);
	}

	/**
	 * Marks the guide deleted and drops its languages from the list of installed guides.
	 */
	public void updateGuideDeleted(int guideId, long userId) throws SQLException {
		CloudGuide guide = getOrNewCloudGuide(guideId);
		guide.setLinkedUserId(userId);
		guide.setIsDeleted(true);
		DBHelperFactory.getHelper().getCloudGuideDao().createOrUpdate(guide);
		CloudGuideLanguageDao languageDao = DBHelperFactory.getHelper().getCloudGuideLanguageDao();
		languageDao.delete(languageDao.queryForEq("guideId", guideId));
	}

	public void updateFacilitiesDownloaded(int guideId) throws SQLException {
		CloudGuide guide = getOrNewCloudGuide(guideId);
		guide.setLastDownloadedFacilities(new Date());
		DBHelperFactory.getHelper().getCloudGuideDao().createOrUpdate(guide);
	}

	private CloudGuide getOrNewCloudGuide(int guideId) throws SQLException {
		CloudGuideDao guideDao = DBHelperFactory.getHelper().getCloudGuideDao();
		CloudGuide guide = guideDao.queryForId(guideId);
		if (guide == null) {
			guide = new CloudGuide();
			guide.setGuideId(guideId);
		}
		return guide;
	}
}
