package com.garsavex.analytics.google;

import com.garsavex.DataController;

/**
 * The A/B test variants this installation is in. No remote config service is to be had, so each
 * experiment is in the variant kept in the user's settings, "A" (the control) unless set.
 */
public class AbTestingConfig {

	private static final String EXPERIMENT_REAL_FREEMIUM_GUIDE_CONTENT = "realFreemiumGuideContent";

	private static final AbTestingConfig sInstance = new AbTestingConfig();

	public static AbTestingConfig get() {
		return sInstance;
	}

	/** The variant of the experiment this installation is in. */
	public String getVariant(String experimentKey) {
		return DataController.getInstance().getUserSharedPreferences().getAbTestingVariant(experimentKey);
	}

	/**
	 * Variant "B": downloaded guides get the freemium preview restriction (the first places of a
	 * list open, the rest shown locked) whatever their own metadata says.
	 */
	public boolean isRealFreemiumGuideContent() {
		return "B".equals(DataController.getInstance().getUserSharedPreferences().getAbTestingVariant(EXPERIMENT_REAL_FREEMIUM_GUIDE_CONTENT));
	}
}
