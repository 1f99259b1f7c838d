/*
 * Runs the list, map and filter queries of the DAOs against the bundled Lisbon guide, which is
 * installed by launching the main activity until its title shows. The @Before step stores the
 * shared helper and the current guide in fields, and every case passes them to the queries. Each
 * case compares names in order, so it checks both which rows match and how they are sorted. Some
 * steps change the database first, by deleting a path row or inserting a map mapping, and the
 * later assertions depend on that change.
 */
package com.garsavex.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsavex.DataController;
import com.garsavex.activities.MainActivityTest;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.helpers.filtering.PlaceSortCriterion;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Fact;
import com.garsavex.models.FacilityType;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;
import com.garsavex.models.ServerSideChapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The queries the screens run on the bundled guide, installed by the app's first start.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideLocationDaoTest {

	private DatabaseHelper mHelper;

	private Guide mGuide;

	@Before
	public void installBundledGuide() {
		MainActivityTest.launchUntilTitle("Lisbon");
		mHelper = DBHelperFactory.getHelper();
		// The current guide set by the launch is the guide every query below is scoped to.
		mGuide = DataController.getInstance().getCurrentGuide();
	}

	@Test
	public void filtersLocationsByTypePathAndTextInTheChosenOrder() throws Exception {
		GuideLocationDao dao = mHelper.getGuideLocationDao();
		// These type ids are reused as a filter across several calls; passing an empty list
		// instead leaves types unrestricted, as the calls with Collections.emptyList() still
		// return matches.
		List<Integer> sightsAndViewpoints = Arrays.asList(10, 12);
		// With a limit and offset of 0, 0, every match comes back: here that is all five sights
		// and viewpoints under /2001/, sorted alphabetically.
		assertEquals(Arrays.asList("Belém Tower", "Jerónimos Monastery", "Santa Luzia Viewpoint", "Senhora do Monte Viewpoint", "São Jorge Castle"),
				names(dao.getFilteredAndOrderedLocations(mGuide, null, PlaceSortCriterion.ALPHABET, true, sightsAndViewpoints, "/2001/", true, null, 0, 0)));
		// Only the places right at the path: Belém Tower, left only under its district, drops out.
		mHelper.getLocationPathDao().executeRaw("DELETE FROM LocationPath WHERE locationId = ? AND path = ?", "3103", "/2001/1000000101/");
		// With false after the path, and with the row for 3103 at /2001/1000000101/ deleted, only
		// the four places with a row at exactly that path remain, in popularity order.
		assertEquals(Arrays.asList("São Jorge Castle", "Jerónimos Monastery", "Senhora do Monte Viewpoint", "Santa Luzia Viewpoint"),
				names(dao.getFilteredAndOrderedLocations(mGuide, null, PlaceSortCriterion.POPULARITY, false, sightsAndViewpoints, "/2001/1000000101/", false, null, 0, 0)));
		// The deeper path /2001/1000000101/3002/ still finds Belém Tower through its remaining
		// path row, together with Jerónimos Monastery.
		assertEquals(Arrays.asList("Belém Tower", "Jerónimos Monastery"),
				names(dao.getFilteredAndOrderedLocations(mGuide, null, PlaceSortCriterion.POPULARITY, true, Collections.<Integer>emptyList(), "/2001/1000000101/3002/", true, null, 0, 0)));
		// Text matches names and the other-name and native-name facts; paging by limit and offset.
		assertEquals(Arrays.asList("São Jorge Castle"),
				names(dao.getFilteredAndOrderedLocations(mGuide, null, PlaceSortCriterion.ALPHABET, true, Collections.<Integer>emptyList(), "/2001/", true, "castelo", 0, 0)));
		// Paging example: among sights and viewpoints, only Jerónimos Monastery and Senhora do
		// Monte Viewpoint contain "mo". Sorted alphabetically, offset 1 skips the first and limit
		// 1 keeps the second.
		assertEquals(Arrays.asList("Senhora do Monte Viewpoint"),
				names(dao.getFilteredAndOrderedLocations(mGuide, null, PlaceSortCriterion.ALPHABET, true, sightsAndViewpoints, "/2001/", true, "mo", 1, 1)));

		// A point in Belém, inside the bounding box used further down, so the places nearest to it
		// come first.
		android.location.Location belem = new android.location.Location("test");
		belem.setLatitude(38.6975);
		belem.setLongitude(-9.2032);
		// The places are sorted by distance from the point and cut to 3: the two Belém places
		// first, then São Jorge Castle.
		assertEquals(Arrays.asList("Jerónimos Monastery", "Belém Tower", "São Jorge Castle"),
				names(dao.getFilteredAndOrderedLocations(mGuide, belem, PlaceSortCriterion.DISTANCE, true, sightsAndViewpoints, "/2001/", true, null, 3, 0)));
		// Without a current location the distance sort falls back to popularity.
		assertEquals(Arrays.asList("São Jorge Castle"),
				names(dao.getFilteredAndOrderedLocations(mGuide, null, PlaceSortCriterion.DISTANCE, false, sightsAndViewpoints, "/2001/", true, null, 1, 0)));
	}

	@Test
	public void ranksLocationsOfTypesInsideTheBoundingBox() throws Exception {
		// The box spans latitude 38.68 to 38.70 and longitude -9.22 to -9.20, around the same
		// Belém point.
		BoundingBox belem = new BoundingBox(38.68, 38.70, -9.22, -9.20);
		assertEquals(Arrays.asList("Jerónimos Monastery", "Belém Tower"),
				names(mHelper.getGuideLocationDao().getRankedGuideLocationsForTypes(mGuide, Arrays.asList(10, 11, 12), 5, belem)));
		// Of the two requested ids, only one passes both the type filter and the box filter.
		assertEquals(Arrays.asList("Pastéis de Belém"),
				names(mHelper.getGuideLocationDao().getGuideLocationsForIds(mGuide, Arrays.asList(3202, 3101), Arrays.asList(31, 10), 5, belem)));
		// A null box drops the area restriction, so the whole guide is ranked and the count of 2
		// keeps the top two.
		assertEquals(Arrays.asList("São Jorge Castle", "Jerónimos Monastery"),
				names(mHelper.getGuideLocationDao().getRankedGuideLocationsForTypes(mGuide, Arrays.asList(10, 11, 12), 2, null)));
	}

	@Test
	public void readsFactsTypesFacilitiesAndMapsOfTheGuide() throws Exception {
		GuideLocation expired = mHelper.getGuideLocationDao().getGuideLocationWithId(mGuide, 3502);
		// The fact value is stored as text and is read back through a ServerSideChapter built from
		// the location.
		assertEquals("946684800", mHelper.getFactDao().findFact(new ServerSideChapter(expired), Language.ENGLISH, FactType.EXPIRATION_DATE).getValue());
		// The locationId bounds form a half-open range (at least 1200000000 and below 1300000000),
		// combined with the guide, the language and the two map fact types; two facts fall inside
		// it.
		List<Fact> guideTracks = mHelper.getFactDao().queryBuilder().where().eq("guideId", 2001).and().eq("language", Language.ENGLISH)
				.and().in("typeId", FactType.MAP_TRACK.id, FactType.MAP_WAY_POINT.id).and().ge("locationId", 1200000000).and().lt("locationId", 1300000000).query();
		assertEquals(2, guideTracks.size());

		List<String> types = new ArrayList<>();
		// The types under /2001/1000000105/, descending into that path, come back in this order:
		// Museum, then Viewpoint.
		for (LocationType type : mHelper.getLocationTypeDao().getTypesInPathForFiltering("/2001/1000000105/", true, 2001, Language.ENGLISH)) {
			types.add(type.getName());
		}
		assertEquals(Arrays.asList("Museum", "Viewpoint"), types);

		// The pharmacy belongs to a trip, so its type is left out.
		List<String> facilityTypes = new ArrayList<>();
		// A type is listed only when the guide itself has a facility of that type, so the
		// pharmacy, which belongs to a trip, adds no entry.
		for (FacilityType type : mHelper.getFacilityTypeDao().getNonEmptyTypesForGuide(2001, Language.ENGLISH)) {
			facilityTypes.add(type.getName());
		}
		assertEquals(Arrays.asList("Metro station", "Tram stop", "ATM"), facilityTypes);
		// Distance is measured from the guide's own point, and the limit of 1 keeps only the
		// nearest facility.
		assertEquals("Martim Moniz", mHelper.getFacilityDao().getOrderedByDistance(mHelper.getFacilityTypeDao().getNonEmptyTypesForGuide(2001, Language.ENGLISH),
				mGuide, mGuide.getAndroidLocation(), null, 1).get(0).getFacilityName());
		assertTrue(mHelper.getLocationPathDao().hasRecords(2001));
		assertTrue(mHelper.getCategoryLocationMappingDao().locationMappingExists(3101, 2001, 0, Language.ENGLISH));
		// No map counts as downloaded before a mapping row exists.
		assertTrue(mHelper.getLocationMapEntryDao().getDownloaded(2001).isEmpty());
		// This row links location 2001 to guide 2001; once it exists, getDownloaded returns that
		// entry, named Lisbon.
		mHelper.getLocationMapEntryDao().executeRaw("INSERT INTO LocationMapGuideMapping (guideId, locationId) VALUES (2001, 2001)");
		assertEquals("Lisbon", mHelper.getLocationMapEntryDao().getDownloaded(2001).get(0).getName());
	}

	/**
	 * Keeps the DAO's order, so list equality checks the sort as well as which rows match.
	 */
	private static List<String> names(List<GuideLocation> locations) {
		List<String> names = new ArrayList<>();
		for (GuideLocation location : locations) {
			names.add(location.getName());
		}
		return names;
	}
}
