/*
 * Drives the map-download screen against a stub file server. Tapping an area downloads it, shows a
 * progress dialog and a completion message, ticks the area's row and stores one downloaded entry;
 * deleting it clears the tick and the entry. The test then starts a MapDownloadTask directly, with
 * a Guide loaded separately from the database, and checks that the screen still reports
 * completion, naming that task's area. The server URL goes into the user's preferences before the
 * app is driven, and the server is stopped in the finally block even when an assertion fails.
 */
package com.garsavex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garsavex.AppDriver;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.background.tasks.MapDownloadTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.stubs.server.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadActivityTest {

	@Test
	public void downloadsAnAreaFromTheServerAndDeletesIt() throws Exception {
		FileServer server = FileServer.start(new File("stubs/server-files"), 0);
		// Must be set before the app is launched so that every download request reaches the stub
		// server.
		DataController.getInstance().getUserSharedPreferences().setApiServerUrl(server.getUrl());
		try {
			AppDriver app = MainActivityTest.launchUntilTitle("Lisbon").tap("Map downloads");
			assertEquals(View.INVISIBLE, belemCheck(app).getVisibility());

			app.tap("Belém");
			MaterialDialog progress = null;
			// Checks every shown dialog and keeps the last MaterialDialog whose custom view is a
			// ProgressBar, so other dialogs, such as the completion message, are not taken for it.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog instanceof MaterialDialog && ((MaterialDialog) dialog).getCustomView() instanceof ProgressBar) {
					progress = (MaterialDialog) dialog;
				}
			}
			assertEquals("Downloading map", progress.getTitleView().getText().toString());
			// The download has already finished when tap returns, so the bar stands at its full
			// 100.
			assertEquals(100, ((ProgressBar) progress.getCustomView()).getProgress());
			assertTrue(app.texts().contains("The map of Belém is ready for offline use."));
			app.tap("OK");
			assertEquals(View.VISIBLE, belemCheck(app).getVisibility());
			// What the map screen reads for the guide's offline maps.
			List<LocationMapEntry> downloaded = DBHelperFactory.getHelper().getLocationMapEntryDao().getDownloaded(MainActivity.DEMO_GUIDE_ID);
			assertEquals(1, downloaded.size());
			// The one entry is the Belém area, whose location id in the bundled data is 3002; a
			// non-zero lastUpdated shows that the download stamped it.
			assertEquals(3002, downloaded.get(0).getLocationId());
			assertTrue(downloaded.get(0).getLastUpdated() > 0);

			// Tapping an area that is already downloaded offers Delete. Afterwards the row shows
			// the area's size again instead of the tick.
			app.tap("Belém").tap("Delete");
			assertEquals(View.INVISIBLE, belemCheck(app).getVisibility());
			assertTrue(app.texts().contains("5 MB"));
			assertTrue(DBHelperFactory.getHelper().getLocationMapEntryDao().getDownloaded(MainActivity.DEMO_GUIDE_ID).isEmpty());

			// A download started elsewhere, with its own instance of the guide, is told by its area.
			Guide guide = DBHelperFactory.getHelper().getGuideDao().getGuide(DataController.getInstance().getCurrentGuide());
			// queryForEq returns every entry with locationId 2001, and the first is used. The
			// guide is a fresh instance, not the one the screen holds.
			new MapDownloadTask(guide, DBHelperFactory.getHelper().getLocationMapEntryDao().queryForEq("locationId", 2001).get(0),
					IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL).start();
			// settle lets the task finish and pass its result to the screen before the texts are
			// read.
			app.settle();
			assertTrue(app.texts().toString(), app.texts().contains("The map of Lisbon is ready for offline use."));
		} finally {
			server.stop();
		}
	}

	/**
	 * The tick sits two parents above the area's title text, in the row that holds both; a change
	 * to the row layout breaks this lookup.
	 */
	private static View belemCheck(AppDriver app) {
		return ((View) app.find("Belém").getParent().getParent()).findViewById(R.id.MapDownloadItem_CheckDownloaded);
	}
}
