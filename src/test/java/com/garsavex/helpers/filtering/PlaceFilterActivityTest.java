/*
 * Drives PlaceFilterActivity through AppDriver on the bundled guide. Each case builds a
 * PlaceFilterConfig for the guide's root path with a chosen set of tabs, then opens the screen
 * with starting options and an optional whitelist. It taps through the screen and reads the
 * PlaceFilterOptions that Done returns in the result intent. Defaults come from loadDefaultOptions
 * for the same config, so each expected result is built by editing the defaults rather than
 * listing every option. Persisting is off except in the saved-options case, which also runs
 * LoadPlaceFilterOptionsTask and catches its event through EventBus, the way the map asks for
 * defaults and saved options.
 */
package com.garsavex.helpers.filtering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.SeekBar;

import com.garsavex.AppDriver;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MainActivityTest;
import com.garsavex.activities.fragments.LoadPlaceFilterOptionsTask;
import com.garsavex.activities.fragments.PlaceFilterOptionsLoadedEvent;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The place filter screen on the bundled guide, opened as the chapter grid and the map open it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceFilterActivityTest {

	/**
	 * The guide the launch installs; config paths and saved options are keyed by this id.
	 */
	private static final int GUIDE_ID = MainActivity.DEMO_GUIDE_ID;

	/**
	 * A field initialiser runs for each test instance, so every case starts from a fresh launch
	 * that has reached the Lisbon title.
	 */
	private final AppDriver mApp = MainActivityTest.launchUntilTitle("Lisbon");

	private static PlaceFilterConfig config(boolean persist, PlaceFilterSection... sections) {
		// The path is the guide's root, "/" + id + "/", with descending into sub-paths turned on;
		// persist decides whether Done stores the result for the guide.
		return new PlaceFilterConfig.Builder().setGuideId(GUIDE_ID).setPath("/" + GUIDE_ID + "/").setDescendPath(true)
				.setPersistChanges(persist).setRequestedSections(sections).build();
	}

	private PlaceFilterActivity open(PlaceFilterConfig config, PlaceFilterOptions options, PlaceFilterOptions whitelist) {
		PlaceFilterActivity.show(config, options, whitelist, mApp.current(), 1);
		// settle lets the new screen start before it is fetched as the current activity.
		mApp.settle();
		return mApp.current(PlaceFilterActivity.class);
	}

	private PlaceFilterOptions done(PlaceFilterActivity screen) {
		mApp.tap("Done");
		// Done must finish the screen; the options are then decoded from the result intent that
		// Robolectric keeps for it.
		assertTrue(screen.isFinishing());
		return PlaceFilterActivity.getResult(shadowOf(screen).getResultIntent());
	}

	private static HashSet<LocationTypeFilterOption> locationTypes(Integer... ids) {
		// A HashSet, so comparisons of type selections ignore order.
		HashSet<LocationTypeFilterOption> options = new HashSet<>();
		for (int id : ids) {
			options.add(new LocationTypeFilterOption(id));
		}
		return options;
	}

	@Test
	public void choicesOnEachTabComeBackAsTheResult() throws Exception {
		// A trip of the local user for this guide, created before the screen opens so the Trips
		// tab lists it.
		PlaceList trip = new PlaceList(PlaceListType.STANDARD_LIST, "Day one", Color.RED, GUIDE_ID,
				UserAccountManager.LOCAL_USER_ID, Language.ENGLISH);
		DBHelperFactory.getHelper().getPlaceListDao().create(trip);
		PlaceFilterConfig config = config(false, PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.FACILITY_TYPES,
				PlaceFilterSection.TRIPS, PlaceFilterSection.DISTANCE, PlaceFilterSection.SORTING);
		// The defaults select facility types 1 and 2, as checked next.
		PlaceFilterOptions defaults = PlaceFilterActivity.loadDefaultOptions(config, Language.ENGLISH);
		assertEquals(new HashSet<>(Arrays.asList(new FacilityTypeFilterOption(1), new FacilityTypeFilterOption(2))),
				defaults.facilityTypeFilterOptions);

		PlaceFilterActivity screen = open(config, defaults, null);
		List<String> texts = mApp.texts();
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Filter", "Categories", "Trips", "Distance", "Sorting",
				"All categories", "Attractions", "Food & drink", "Day one", "Distance: max")));

		// Each tap toggles or picks one option; tapping a category clears all of its types.
		mApp.tap("Attractions").tap("Day one").tap("Alphabet").tap("Descending");
		SeekBar seekBar = (SeekBar) ((View) mApp.find("Distance: max").getParent()).findViewById(R.id.FilterOption_SeekBar);
		// The listener is called directly with progress 100 and fromUser true, as a drag would
		// call it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
		mApp.settle();
		// Progress 100 gives 2000 feet, and 2000 × 0.3048 = 609.6 m, which is about 0.38 mi and so
		// shows as 0.4 mi.
		assertTrue(mApp.texts().contains("Distance: 0.4 mi"));

		PlaceFilterOptions result = done(screen);
		HashSet<LocationTypeFilterOption> expectedTypes = new HashSet<>(defaults.locationTypeFilterOptions);
		// Deselecting Attractions removes exactly types 10, 11 and 12 from the defaults.
		expectedTypes.removeAll(locationTypes(10, 11, 12));
		assertEquals(expectedTypes, result.locationTypeFilterOptions);
		assertEquals(defaults.facilityTypeFilterOptions, result.facilityTypeFilterOptions);
		HashSet<TripFilterOption> expectedTrips = new HashSet<>(defaults.tripFilterOptions);
		// remove returns true only if the trip was in the defaults, so trips start selected and
		// tapping Day one deselects it.
		assertTrue(expectedTrips.remove(new TripFilterOption(trip.getPlaceListId())));
		assertEquals(expectedTrips, result.tripFilterOptions);
		assertEquals(2000 * 0.3048, result.distanceFilterOption.getRangeMeters(false), 1e-6);
		// Descending is stored as false in the sort option.
		assertEquals(new PlaceSortOption(PlaceSortCriterion.ALPHABET, false), result.placeSortOption);
		// persist was false, so nothing was saved for the guide.
		assertNull(PlaceFilterActivity.loadSavedOptions(GUIDE_ID));
	}

	@Test
	public void resetRestoresTheDefaults() {
		PlaceFilterConfig config = config(false, PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.DISTANCE,
				PlaceFilterSection.SORTING);
		// These options differ from the defaults on each tab the config shows.
		PlaceFilterOptions chosen = new PlaceFilterOptions.Builder().setLocationTypeFilterOptions(locationTypes(10))
				.setDistanceFilterOption(new DistanceFilterOption(0.5))
				.setPlaceSortOption(new PlaceSortOption(PlaceSortCriterion.ALPHABET, true)).build();
		PlaceFilterActivity screen = open(config, chosen, null);
		mApp.tap("Reset");
		// Reset followed by Done must give back exactly the defaults for the config.
		assertEquals(PlaceFilterActivity.loadDefaultOptions(config, Language.ENGLISH), done(screen));
	}

	@Test
	public void backAsksBeforeDiscardingAChange() {
		PlaceFilterConfig config = config(false, PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.DISTANCE,
				PlaceFilterSection.SORTING);
		PlaceFilterOptions defaults = PlaceFilterActivity.loadDefaultOptions(config, Language.ENGLISH);
		PlaceFilterActivity screen = open(config, defaults, null);
		// Back with no change closes the screen at once, without asking.
		mApp.back();
		assertTrue("unchanged: closes at once", screen.isFinishing());

		screen = open(config, defaults, null);
		// Any change makes Back ask first. No keeps the screen open; after Yes it finishes with no
		// result intent, so the caller receives nothing.
		mApp.tap("Alphabet").back();
		assertFalse(screen.isFinishing());
		assertTrue(mApp.texts().contains("Discard your changes to the filter?"));
		mApp.tap("No");
		assertFalse(screen.isFinishing());
		mApp.back().tap("Yes");
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getResultIntent());
	}

	@Test
	public void optionsSavedForTheGuideAreLoadedBack() {
		final PlaceFilterConfig config = config(true, PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.SORTING);
		PlaceFilterActivity screen = open(config, PlaceFilterActivity.loadDefaultOptions(config, Language.ENGLISH), null);
		// With persist on, Done stores the changed options, which are then read back for this
		// guide only and not for GUIDE_ID + 1.
		PlaceFilterOptions result = done(mApp.tap("Attractions").tap("Alphabet").current(PlaceFilterActivity.class));
		assertTrue(result.locationTypeFilterOptions.size() > 0);
		assertEquals(result, PlaceFilterActivity.loadSavedOptions(GUIDE_ID));
		assertNull(PlaceFilterActivity.loadSavedOptions(GUIDE_ID + 1));

		Requester requester = new Requester();
		// The requester stays registered until settle has run the task and delivered its event on
		// the main thread; unregistering earlier would lose the event.
		EventBus.getDefault().register(requester);
		new LoadPlaceFilterOptionsTask(requester, Language.ENGLISH, config).execute();
		mApp.settle();
		EventBus.getDefault().unregister(requester);
		// isFor ties the event to the requester that started the task.
		assertTrue(requester.mLoaded.isFor(requester));
		assertEquals(result, requester.mLoaded.savedOptions);
		assertEquals(PlaceFilterActivity.loadDefaultOptions(config, Language.ENGLISH), requester.mLoaded.defaultOptions);
	}

	/** Stands for the map, which asks for the defaults and the saved options. */
	public static class Requester {
		/**
		 * The last event received, read once the task has settled.
		 */
		PlaceFilterOptionsLoadedEvent mLoaded;

		/**
		 * EventBus finds this handler by its onEvent name prefix, which requires a public method,
		 * and the MainThread suffix delivers the event on the main thread.
		 */
		public void onEventMainThread(PlaceFilterOptionsLoadedEvent event) {
			mLoaded = event;
		}
	}

	@Test
	public void theWhitelistLimitsTheCategories() {
		PlaceFilterConfig config = config(false, PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.FACILITY_TYPES);
		// As the map builds it: the chapter's location types and the default (public transport) facility types.
		PlaceFilterOptions defaults = PlaceFilterActivity.loadDefaultOptions(config, Language.ENGLISH);
		// A whitelist of two location types plus the default facility types. Categories with no
		// whitelisted type, such as Destinations and Services, are hidden, and Viewpoint no longer
		// appears.
		PlaceFilterOptions whitelist = new PlaceFilterOptions.Builder().setLocationTypeFilterOptions(locationTypes(10, 11))
				.setFacilityTypeFilterOptions(defaults.facilityTypeFilterOptions).build();
		open(config, defaults, whitelist);
		List<String> texts = mApp.texts();
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Attractions", "Sight", "Museum", "Public transport")));
		assertFalse(texts.contains("Viewpoint"));
		assertFalse(texts.contains("Destinations"));
		assertFalse(texts.contains("Services"));
	}

	@Test
	public void sortingByDistanceAsksForTheLocationPermission() {
		// Empty options with only the sorting tab; tapping Distance makes the screen ask for fine
		// location permission.
		PlaceFilterActivity screen = open(config(false, PlaceFilterSection.SORTING), new PlaceFilterOptions.Builder().build(), null);
		mApp.tap("Distance");
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));

		Context context = RuntimeEnvironment.getApplication();
		// The grant, an enabled GPS provider and a last known fix are set before the permission
		// callback, so they are in place when the screen handles it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		android.location.LocationManager system = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(system).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		Location here = new Location(android.location.LocationManager.GPS_PROVIDER);
		here.setLatitude(38.71);
		here.setLongitude(-9.14);
		shadowOf(system).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
		// The callback is invoked directly with the request code and permissions the screen asked
		// for.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		mApp.settle();
		// After the grant, the distance sort stays chosen, ascending.
		assertEquals(new PlaceSortOption(PlaceSortCriterion.DISTANCE, true), done(screen).placeSortOption);
	}
}
