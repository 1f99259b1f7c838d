/*
 * Runs LazyLoadMapDataTask's background work on the test thread against the bundled Lisbon guide
 * and inspects the MapDataLoadedEvent it posts. The test class registers itself on the default
 * EventBus. Because onEvent has no thread suffix, it is called on the posting thread, so the event
 * is already stored when doInBackground returns. load builds filter options from the given
 * location type ids plus facility type 1, and passes whether facilities should load. The cases
 * check which markers load, the cap on their number, and where tracks and way points come from.
 */
package com.garsavex.map;

import static org.junit.Assert.assertEquals;

import com.garsavex.DataController;
import com.garsavex.activities.MainActivityTest;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.filtering.FacilityTypeFilterOption;
import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.MapTrack;
import com.garsavex.models.ServerSideChapter;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The map data loaded for the bundled guide.
 */
@RunWith(RobolectricTestRunner.class)
public class LazyLoadMapDataTaskTest {

	private Guide mGuide;
	private MapDataLoadedEvent mEvent;

	@Before
	public void setUp() {
		MainActivityTest.launchUntilTitle("Lisbon");
		mGuide = DataController.getInstance().getCurrentGuide();
		// Registered for each case and unregistered in tearDown, so events are never delivered to
		// an instance from an earlier case.
		EventBus.getDefault().register(this);
	}

	@After
	public void tearDown() {
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Keeps the last event, which load returns.
	 */
	public void onEvent(MapDataLoadedEvent event) {
		mEvent = event;
	}

	private MapDataLoadedEvent load(ServerSideChapter chapter, List<Integer> locationTypeIds, boolean loadFacilities) {
		Set<LocationTypeFilterOption> locationTypes = new HashSet<>();
		for (int id : locationTypeIds) {
			locationTypes.add(new LocationTypeFilterOption(id));
		}
		Set<FacilityTypeFilterOption> facilityTypes = new HashSet<>(Arrays.asList(new FacilityTypeFilterOption(1)));
		PlaceFilterOptions options = new PlaceFilterOptions.Builder().setLocationTypeFilterOptions(locationTypes)
				.setFacilityTypeFilterOptions(facilityTypes).build();
		// doInBackground is called directly, so the work and the event post both happen before
		// load returns.
		new LazyLoadMapDataTask(mGuide, null, chapter, null, 0, 0, LocationManager.getInstance(), false, true, false, null,
				12, options, loadFacilities).doInBackground();
		return mEvent;
	}

	private static List<Integer> ids(List<GuideLocation> places) {
		List<Integer> ids = new ArrayList<>();
		for (GuideLocation place : places) {
			ids.add(place.getLocationId());
		}
		return ids;
	}

	@Test
	public void onlyPlacesAndFacilitiesOfTheFilteredTypesLoadAndFacilitiesOnlyWhenAsked() {
		// Lisbon (a city) is the guide itself and never a marker.
		MapDataLoadedEvent event = load(mGuide.getSscEquivalent(), Arrays.asList(5, 10), true);
		// Type ids 5 and 10 give places 3101, 3102 and 3103; the guide's own location is not among
		// them.
		assertEquals(new HashSet<>(Arrays.asList(3101, 3102, 3103)), new HashSet<>(ids(event.newAllPoisCopy())));
		List<Integer> facilities = new ArrayList<>();
		for (Facility facility : event.newFacilitiesCopy()) {
			facilities.add(facility.getId());
		}
		// Compared as sets, since only which facilities load is checked here.
		assertEquals(new HashSet<>(Arrays.asList(1, 2)), new HashSet<>(facilities));

		// The same filter with loadFacilities set to false yields no facilities.
		assertEquals(0, load(mGuide.getSscEquivalent(), Arrays.asList(5, 10), false).newFacilitiesCopy().size());
	}

	@Test
	public void atMost35PlacesLoadTheGuidesAreasFirst() throws Exception {
		// Adds 40 places, ids 4000 to 4039, of type 10 under 1000000101, each with score 99 and
		// 1000 votes, so there are more than 35 candidates.
		for (int id = 4000; id < 4040; id++) {
			DBHelperFactory.getHelper().getLocationDao().executeRaw("INSERT INTO Location (locationId, guideId, tripId, "
					+ "parentId, categorySubId, votes, latitude, longitude, score) VALUES (?, 2001, 0, 1000000101, 10, 1000, 38.71, -9.14, 99)",
					String.valueOf(id));
			DBHelperFactory.getHelper().getLocationDao().executeRaw("INSERT INTO LocationLanguage (locationId, guideId, "
					+ "tripId, language, name, categorySubName) VALUES (?, 2001, 0, 'en', 'Sight', 'Sight')", String.valueOf(id));
		}
		List<GuideLocation> places = load(mGuide.getSscEquivalent(), Arrays.asList(6, 10, 30), false).newAllPoisCopy();
		// Even with the extra places, the result is cut to 35; the first two are districts, and
		// 3201 still makes it in.
		assertEquals(35, places.size());
		assertEquals(LocationTypeLabel.DISTRICT, places.get(0).getLocationTypeLabel());
		assertEquals(LocationTypeLabel.DISTRICT, places.get(1).getLocationTypeLabel());
		assertEquals(true, ids(places).contains(3201));
	}

	@Test
	public void tracksAndWayPointsComeFromTheFactsOfTheGuideOrOfTheChapter() throws Exception {
		// For the guide's own chapter, the tracks and way points come from the guide's facts.
		MapDataLoadedEvent guide = load(mGuide.getSscEquivalent(), Arrays.asList(10), false);
		List<MapTrack> tracks = guide.newTracksCopy();
		assertEquals(1, tracks.size());
		assertEquals("Tram 28", tracks.get(0).getName());
		assertEquals(5, tracks.get(0).getPoints().size());
		assertEquals("Prazeres", guide.newWayPointsCopy().get(1).getTitle());

		// Location 3501 used as a chapter: its track is named "Tram 28 Tour" and it has no way
		// points.
		ServerSideChapter tour = new ServerSideChapter(DBHelperFactory.getHelper().getGuideLocationDao().getGuideLocationWithId(mGuide, 3501));
		MapDataLoadedEvent chapter = load(tour, Arrays.asList(10), false);
		assertEquals("Tram 28 Tour", chapter.newTracksCopy().get(0).getName());
		assertEquals(0, chapter.newWayPointsCopy().size());
	}
}
