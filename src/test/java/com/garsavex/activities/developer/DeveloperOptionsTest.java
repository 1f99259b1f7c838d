/*
 * Checks that the developer-options menu item stays hidden until the keyword is searched for. The
 * test then opens the options screen, confirms its listed settings, and flips one toggle to see
 * both the shared preference and the switch change. Both helpers find views relative to what is on
 * screen: the current activity's toolbar menu, and the toggle inside the row that holds a given
 * title.
 */
package com.garsavex.activities.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;

import com.garsavex.AppDriver;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.MainActivityTest;
import com.garsavex.helpers.UserSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The developer options: enabled by the keyword in the search, then listed from MainActivity's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperOptionsTest {

	@Test
	public void theKeywordEnablesTheOptionsWhoseTogglesChangeTheirSettings() {
		AppDriver app = MainActivityTest.launchUntilTitle("Lisbon");
		assertFalse(developerOptionsOffered(app));
		// Typing the keyword and leaving the search is enough to enable the item; no search result
		// is opened.
		app.tap("Search").type("devoptions").back();
		assertTrue(developerOptionsOffered(app));

		app.tap("Developer options");
		assertTrue(app.current() instanceof DeveloperOptionsActivity);
		assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Logging", "Log app events to LogCat",
				"API request server", "A/B testing", "Change your A/B testing variants")));
		// The A/B testing row keeps its toggle GONE, unlike the rows that switch a setting.
		assertEquals(View.GONE, toggle(app, "A/B testing").getVisibility());
		UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
		assertFalse(toggle(app, "Show network settings overlay").isChecked());
		// Tapping the row's title flips the setting, and the preference changes at once.
		app.tap("Show network settings overlay");
		assertTrue(preferences.showNetworkSettingsOverlay());
		assertTrue(toggle(app, "Show network settings overlay").isChecked());
	}

	private static boolean developerOptionsOffered(AppDriver app) {
		Toolbar toolbar = (Toolbar) app.current().findViewById(R.id.toolbar);
		// Reads visibility from the menu item, not from a view, because a hidden item has no view
		// on screen.
		return toolbar.getMenu().findItem(R.id.action_developer_options).isVisible();
	}

	private static CompoundButton toggle(AppDriver app, String title) {
		// Two getParent steps lead from the title text to its row, and the toggle is looked up
		// inside that row.
		return (CompoundButton) ((View) app.find(title).getParent().getParent()).findViewById(R.id.SettingListItem_Toggle);
	}
}
