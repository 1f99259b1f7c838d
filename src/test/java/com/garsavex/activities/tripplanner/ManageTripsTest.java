/*
 * Checks the trip manager opened for one place of the demo guide. Creating a trip adds the place
 * to it, and tapping a trip's name toggles the place in that trip. A blank name gets a numbered
 * fallback, the reserved pins list name is refused in any letter case with a toast, and the
 * fragment built by the factory behaves like the activity's own. Trips are read back from the
 * database through itemsOf, which matches a list by exact name and returns null when none matches.
 */
package com.garsavex.activities.tripplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.garsavex.AppDriver;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MainActivityTest;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.ServerSideChapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManageTripsTest {

	/**
	 * Location id of the place that every trip here is checked for.
	 */
	private static final int PLACE_ID = 3101;

	@Test
	public void createATripAddThePlaceToAnotherAndRemoveIt() throws Exception {
		AppDriver app = openForDemoPlace();
		assertTrue(app.texts().contains("Lisbon"));
		// The Lisbon trip exists from the start but does not yet hold the place.
		assertEquals(0, itemsOf("Lisbon").size());

		createTrip(app, "Museum day");
		assertPlaceIn(itemsOf("Museum day"));

		// Tapping a trip's name adds the place when it is absent; the second tap on the same name
		// removes it again.
		app.tap("Lisbon");
		assertPlaceIn(itemsOf("Lisbon"));
		assertPlaceIn(itemsOf("Museum day"));

		app.tap("Lisbon");
		assertEquals(0, itemsOf("Lisbon").size());
		assertPlaceIn(itemsOf("Museum day"));
	}

	@Test
	public void blankNamesGetTheFallbackNameMyPinsIsRefusedAndPinNamesCountUp() throws Exception {
		AppDriver main = MainActivityTest.launchUntilTitle("Lisbon");
		Guide guide = DataController.getInstance().getCurrentGuide();
		// Each name is chosen from the pins already saved, so the first call gives Pin 1 and the
		// second Pin 2.
		assertEquals("Pin 1", savePin(main, guide));
		assertEquals("Pin 2", savePin(main, guide));

		AppDriver app = openForDemoPlace();
		// My Pins holds pins, not trips, so it is not listed among the trips.
		assertFalse(app.texts().contains("My Pins"));
		// A name of only spaces is stored as Trip 1.
		createTrip(app, "  ");
		assertPlaceIn(itemsOf("Trip 1"));
		createTrip(app, "my pins");
		assertEquals(app.current().getString(R.string.trip_planner_invalid_name_my_pins), ShadowToast.getTextOfLatestToast());
		// The refused name creates no list, so itemsOf returns null, and the two saved pins stay
		// in My Pins.
		assertNull(itemsOf("my pins"));
		assertEquals(2, itemsOf("My Pins").size());
	}

	@Test
	public void theFactorysFragmentManagesThePlacesTrips() throws Exception {
		AppDriver app = openForDemoPlace();
		Guide guide = DataController.getInstance().getCurrentGuide();
		// Replaces the activity's fragment with one built by newInstance and commits at once, so
		// the next lookup finds the input of the new fragment.
		app.current(ManageTripsActivity.class).getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, ManageTripsFragment.newInstance(guide, 0L, demoPlace(guide))).commitNow();
		app.settle();
		createTrip(app, "Museum day");
		assertPlaceIn(itemsOf("Museum day"));
	}

	private static AppDriver openForDemoPlace() throws SQLException {
		AppDriver main = MainActivityTest.launchUntilTitle("Lisbon");
		Guide guide = DataController.getInstance().getCurrentGuide();
		return AppDriver.start(ManageTripsActivity.newIntent(main.current(), guide, 0L, demoPlace(guide)));
	}

	private static ServerSideChapter demoPlace(Guide guide) throws SQLException {
		return new ServerSideChapter(DBHelperFactory.getHelper().getGuideLocationDao().getGuideLocationWithId(guide, PLACE_ID));
	}

	/**
	 * Sets the name and fires the Done editor action, as the keyboard's done key would; settle
	 * lets the trip be created before returning.
	 */
	private static void createTrip(AppDriver app, String name) {
		EditText input = (EditText) app.current().findViewById(R.id.ManageTripsFragment_TripNameInput);
		input.setText(name);
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		app.settle();
	}

	/** Saves a pin named as the map names the next one; returns the name. */
	private static String savePin(AppDriver app, Guide guide) throws SQLException {
		List<PlaceListItem> pins = itemsOf("My Pins");
		// When there is no My Pins list yet, it is treated as empty.
		String name = TripPlannerDataHelper.getNextAvailablePinName(pins != null ? pins : new ArrayList<PlaceListItem>(),
				app.current());
		// The coordinates are fixed sample values. The task runs on the thread pool executor, and
		// the test settles before it returns the name.
		new CreateCustomPinTask(PlaceItemPinType.DEFAULT, name, 38.71, -9.13, null, null, guide, 0L, app.current())
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		app.settle();
		return name;
	}

	/**
	 * Returns null, not an empty list, when no trip has exactly this name; names are compared
	 * case-sensitively.
	 */
	private static List<PlaceListItem> itemsOf(String tripName) throws SQLException {
		for (PlaceList list : TripPlannerDataHelper.getAllPlaceLists(MainActivity.DEMO_GUIDE_ID, 0L)) {
			if (list.getName().equals(tripName)) {
				return DBHelperFactory.getHelper().getPlaceListToPlaceListItemDao().getPlaceListItemsOrdered(list);
			}
		}
		return null;
	}

	private static void assertPlaceIn(List<PlaceListItem> items) {
		assertEquals(1, items.size());
		// The item stores the place's id under the LOCATION_ID key.
		assertEquals(PLACE_ID, (int) items.get(0).getIntData(PlaceListItemDataType.LOCATION_ID));
	}
}
