/*
 * Checks that the manifest's launcher activity starts and that the bundled guide is installed on
 * the first start only. Each launch polls until the activity title shows the guide's name, so the
 * install running in the background has finished.
 */
package com.garsavex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsavex.AppDriver;
import com.garsavex.DataController;
import com.garsavex.database.DBHelperFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherActivityFromTheManifestStarts() {
		AppDriver app = launchUntilTitle("Lisbon");
		assertTrue(app.current() instanceof MainActivity);
		assertTrue(app.current().getWindow().getDecorView().isShown());
	}

	@Test
	public void firstStartInstallsTheBundledGuideAndASecondStartKeepsIt() throws Exception {
		AppDriver app = launchUntilTitle("Lisbon");
		assertEquals(MainActivity.DEMO_GUIDE_ID, DataController.getInstance().getCurrentGuide().getGuideId());

		// A reinstall would bring this place back.
		DBHelperFactory.getHelper().getLocationDao().executeRaw("DELETE FROM Location WHERE locationId = 3502");
		// Rebuilding DataController makes the relaunch go through start-up again against the
		// altered database, where the deleted row must stay gone.
		DataController.initialize(RuntimeEnvironment.getApplication());
		app = launchUntilTitle("Lisbon");
		assertEquals("Lisbon", DataController.getInstance().getCurrentGuide().getName());
		assertEquals(null, DBHelperFactory.getHelper().getLocationDao().findLocation(3502, MainActivity.DEMO_GUIDE_ID, 0));
	}

	/** Starts the app and lets the install in the background finish. */
	public static AppDriver launchUntilTitle(String title) {
		AppDriver app = AppDriver.launch();
		// Runs up to 50 extra settles while the title differs. The assert after the loop then
		// fails with the title actually shown.
		for (int i = 0; i < 50 && !title.contentEquals(app.current().getTitle()); i++) {
			app.settle();
		}
		assertEquals(title, app.current().getTitle().toString());
		return app;
	}
}
