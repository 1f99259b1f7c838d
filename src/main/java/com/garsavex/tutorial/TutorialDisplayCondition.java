package com.garsavex.tutorial;

import android.content.SharedPreferences;

/**
 * A further rule on when a tutorial shows, keeping its own counts beside the tutorial's.
 */
public interface TutorialDisplayCondition {

	boolean isMet(SharedPreferences counts, String tutorialId);

	void onDisplayed(SharedPreferences counts, String tutorialId);
}
