/*
 * Walks the bundled guide's chapter grids from the main screen, tapping as a user would, and
 * checks which titles show and in what order. The tests cover a place's detail and its trips
 * action, filtering and sorting a grid, a hidden expired tour, a virtual chapter limited to some
 * place types, and the update offer shown when the guide has no paths. The two assert helpers read
 * the screen texts afresh and print them on failure.
 */
package com.garsavex.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsavex.AppDriver;
import com.garsavex.activities.MainActivityTest;
import com.garsavex.activities.SscActivity;
import com.garsavex.activities.VirtualChapterGridActivity;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.tripplanner.ManageTripsActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.filtering.PlaceFilterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The chapter grids of the bundled guide, reached from the start as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterGridTest {

	/**
	 * Each test starts from its own launch, taken until the guide titled Lisbon is shown.
	 */
	private final AppDriver mApp = MainActivityTest.launchUntilTitle("Lisbon");

	private void assertShows(String... texts) {
		assertTrue(mApp.texts().toString(), mApp.texts().containsAll(Arrays.asList(texts)));
	}

	/**
	 * Each text is asserted separately, and the screen is read again for each one.
	 */
	private void assertHides(String... texts) {
		for (String text : texts) {
			assertFalse(mApp.texts().toString(), mApp.texts().contains(text));
		}
	}

	@Test
	public void theGuidesTopChaptersShow() {
		assertShows("Sights", "Eat, Drink & Shop", "Sleep", "Tours", "Museums & Viewpoints", "Photo album");
		assertHides("São Jorge Castle");
	}

	@Test
	public void aPlaceOpensItsDetailWhoseTripsActionManagesItsTrips() {
		mApp.tap("Sights").tap("São Jorge Castle");
		assertTrue(mApp.current() instanceof PlaceDetailActivity);
		assertEquals("São Jorge Castle", mApp.current().getTitle().toString());
		assertShows("Sight", "Castelo de São Jorge");
		mApp.tap("Trips");
		assertTrue(mApp.current() instanceof ManageTripsActivity);
	}

	@Test
	public void filteringByTypeAndSortingChangesTheGrid() {
		// Ticks the Destinations type, sorts alphabetically in descending order and applies. The
		// grid stays in the same SscActivity.
		mApp.tap("Sights").tap("Filter").tap("Destinations").tap("Alphabet").tap("Descending").tap("Done");
		assertTrue(mApp.current() instanceof SscActivity);
		// Every place of the ticked category stays, including those that also lie in a district.
		assertShows("Filters applied", "São Jorge Castle", "Jerónimos Monastery", "Belém Tower", "National Tile Museum",
				"Senhora do Monte Viewpoint", "Santa Luzia Viewpoint");
		// The district entries themselves drop out; only the places that lie in them stay.
		assertHides("Alfama", "Belém");
		List<String> texts = mApp.texts();
		// Descending order puts Santa Luzia Viewpoint before Belém Tower.
		assertTrue(texts.toString(), texts.indexOf("Santa Luzia Viewpoint") < texts.indexOf("Belém Tower"));
	}

	@Test
	public void anExpiredTourIsHiddenAndACurrentOneShows() {
		mApp.tap("Tours");
		assertShows("Tram 28 Tour");
		assertHides("Expo 98 Tour");
	}

	@Test
	public void aVirtualChapterShowsOnlyPlacesOfItsWhitelistedTypes() {
		mApp.tap("Museums & Viewpoints");
		assertTrue(mApp.current() instanceof VirtualChapterGridActivity);
		assertShows("National Tile Museum", "Senhora do Monte Viewpoint", "Santa Luzia Viewpoint");
		assertHides("São Jorge Castle", "Alfama", "Time Out Market");

		// Sorting within the chapter keeps its types, and clearing the filters goes back to them.
		mApp.tap("Filter").tap("Alphabet").tap("Done");
		List<String> texts = mApp.texts();
		// Ascending order puts Santa Luzia before Senhora do Monte.
		assertTrue(texts.toString(), texts.indexOf("Santa Luzia Viewpoint") < texts.indexOf("Senhora do Monte Viewpoint"));
		// Clearing the filters goes back to the chapter's own place types, not to the whole guide.
		mApp.tap("Clear filters");
		assertShows("National Tile Museum", "Senhora do Monte Viewpoint", "Santa Luzia Viewpoint");
		assertHides("São Jorge Castle", "Filters applied");
	}

	@Test
	public void aGuideWithoutPathsIsOfferedAnUpdateBeforeFiltering() throws Exception {
		// Emptying LocationPath makes the guide look as if it had been downloaded before filtering
		// existed, and that brings up the update offer.
		DBHelperFactory.getHelper().getLocationPathDao().executeRaw("DELETE FROM LocationPath");
		mApp.tap("Sights").tap("Filter");
		assertShows("This guide was downloaded before filtering and search came. Update it to filter and search its places.");
		// After the offer is declined, the second Filter tap opens the filter screen.
		mApp.tap("No thanks").tap("Filter");
		assertTrue(mApp.current() instanceof PlaceFilterActivity);
	}
}
