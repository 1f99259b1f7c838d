package com.garsavex.preview;

import com.garsavex.DataController;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideMetaData;

import java.sql.SQLException;
import java.util.Locale;

/**
 * The preview restriction of the current guide, read from its GuideMetaData pgr_* entries: whether
 * the guide is restricted to its preview, and how the places beyond the preview show. Whether the
 * user bought the guide is asked separately (GuideManager.getCurrentGuideList().isPurchased).
 */
public class PreviewRestrictionManager {

	private static final String KEY_IS_GUIDE_RESTRICTED = "pgr_is_guide_restricted_remote";
	private static final String KEY_RESTRICTED_POI_DISPLAY_MODE = "pgr_restricted_poi_list_display_mode";

	private static final PreviewRestrictionManager sInstance = new PreviewRestrictionManager();

	public static PreviewRestrictionManager getInstance() {
		return sInstance;
	}

	/**
	 * Whether the current guide is restricted to its preview; throws when it has no restriction
	 * information.
	 */
	public boolean isGuideRestricted() throws MissingPreviewRestrictionInformationException {
		String value = getValue(KEY_IS_GUIDE_RESTRICTED);
		if (value == null) {
			throw new MissingPreviewRestrictionInformationException("No " + KEY_IS_GUIDE_RESTRICTED + " for "
					+ DataController.getInstance().getCurrentGuide(), null);
		}
		return "1".equals(value);
	}

	/** How the current guide shows the places beyond its preview; null when it does not say. */
	public RestrictedPoiDisplayMode getRestrictedPoiDisplayMode() {
		try {
			String value = getValue(KEY_RESTRICTED_POI_DISPLAY_MODE);
			return value == null ? null : RestrictedPoiDisplayMode.valueOf(value.toUpperCase(Locale.US));
		} catch (MissingPreviewRestrictionInformationException e) {
			return null;
		}
	}

	/** Whether the current guide's restriction information is there. */
	public boolean areGuideRestrictionsLoaded() {
		try {
			return getValue(KEY_IS_GUIDE_RESTRICTED) != null && getValue(KEY_RESTRICTED_POI_DISPLAY_MODE) != null;
		} catch (MissingPreviewRestrictionInformationException e) {
			return false;
		}
	}

	/** Whether the guide (in its language) is the current one, whose restriction this tells. */
	public boolean isCurrentGuide(Guide guide) {
		Guide current = DataController.getInstance().getCurrentGuide();
		return current != null && current.getGuideId() == guide.getGuideId()
				&& current.getLanguage() == guide.getLanguage();
	}

	private String getValue(String key) throws MissingPreviewRestrictionInformationException {
		Guide guide = DataController.getInstance().getCurrentGuide();
		if (guide == null) {
			return null;
		}
		try {
			GuideMetaData entry = DBHelperFactory.getHelper().getGuideMetaDataDao()
					.getForGuideLanguageAndKey(guide.getGuideId(), guide.getLanguage(), key);
			return entry == null ? null : entry.getValue();
		} catch (SQLException e) {
			throw new MissingPreviewRestrictionInformationException("Could not read " + key + " of " + guide, e);
		}
	}
}
