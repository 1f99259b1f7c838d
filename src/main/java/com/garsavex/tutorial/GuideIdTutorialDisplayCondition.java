/*
 * Counts the showings of a tutorial per guide and allows them up to a maximum.
 */
package com.garsavex.tutorial;

import android.content.SharedPreferences;

/**
 * Shows a tutorial at most the given number of times for one guide.
 */
public class GuideIdTutorialDisplayCondition implements TutorialDisplayCondition {

	private final int mGuideId;
	private final int mMaxDisplayCount;

	public GuideIdTutorialDisplayCondition(int guideId, int maxDisplayCount) {
		mGuideId = guideId;
		mMaxDisplayCount = maxDisplayCount;
	}

	private String getKey(String tutorialId) {
		// Example: tutorial "tips" for guide 12 is counted under "tips_guide_12", beside the
		// tutorial's total under "tips".
		return tutorialId + "_guide_" + mGuideId;
	}

	@Override
	public boolean isMet(SharedPreferences counts, String tutorialId) {
		// With a maximum of 2, counts 0 and 1 pass and 2 fails.
		return counts.getInt(getKey(tutorialId), 0) < mMaxDisplayCount;
	}

	@Override
	public void onDisplayed(SharedPreferences counts, String tutorialId) {
		counts.edit().putInt(getKey(tutorialId), counts.getInt(getKey(tutorialId), 0) + 1).apply();
	}
}
