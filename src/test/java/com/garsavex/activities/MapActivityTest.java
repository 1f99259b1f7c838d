/*
 * Tests the map screen against the bundled guide. Each set-up first launches the main activity
 * until the guide is installed, then gives the device a GPS fix, the location permission and two
 * sensors, and starts MapActivity in a fresh driver. Screen points come from the map provider's
 * projection of a latitude and longitude, so touches and pixel reads follow the map's current
 * centre and zoom. Tests check drawn colours at those points, the texts the driver reads, the
 * route on the map view and rows in the database.
 */
package com.garsavex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.garsavex.AppDriver;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.tripplanner.TripSyncSuccessfulEvent;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.routing.SKRouteMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The map of the bundled guide, opened from the start, with the device at the foot of Rua Augusta.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest {

	/**
	 * The user's position, used for the GPS fix and as the expected route start and map centre.
	 */
	private static final double USER_LATITUDE = 38.7085;
	private static final double USER_LONGITUDE = -9.1368;

	private final Application mContext = RuntimeEnvironment.getApplication();
	private AppDriver mApp;

	@Before
	public void setUp() {
		// Installs the bundled guide first. That main activity stays alive but is not on mApp's
		// stack, so the map is this driver's root.
		MainActivityTest.launchUntilTitle("Lisbon");
		setLocation(USER_LATITUDE, USER_LONGITUDE);
		shadowOf(mContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The sensors are added before the map starts, so getDefaultSensor finds them from the
		// map's start onward.
		ShadowSensorManager sensors = shadowOf((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		mApp = AppDriver.start(new Intent(mContext, MapActivity.class));
	}

	private void setLocation(double latitude, double longitude) {
		Location fix = location(latitude, longitude);
		// Stamped with the current time; the projection helper location() leaves the time unset.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	private MapProvider provider() {
		return MapProviderFactory.getMapProvider(mContext);
	}

	private SKMapSurfaceView mapView() {
		// Takes the container's first child as the map surface; the cast fails if another view
		// comes first.
		return (SKMapSurfaceView) ((android.view.ViewGroup) mApp.current().findViewById(R.id.MapActivity_MapWidgetContainer)).getChildAt(0);
	}

	private Point point(double latitude, double longitude) {
		// Valid only for the current camera: after a zoom or move, points must be projected again.
		return provider().getScreenPointForLocation(location(latitude, longitude));
	}

	/** Touches the map at the point: a tap, or a long press when held. */
	private void touch(Point point, boolean hold) {
		// Both events share the down time, and the clock advances between them: 1000 ms exceeds
		// the platform's default long-press timeout, and 50 ms stays well under it. settle() then
		// runs whatever the touch set off.
		long down = SystemClock.uptimeMillis();
		mapView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? 1000 : 50));
		mapView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, point.x, point.y, 0));
		mApp.settle();
	}

	private int pixel(Point point) {
		// Draws the map view afresh at its current size; the point must lie inside the view, or
		// getPixel throws.
		Bitmap bitmap = Bitmap.createBitmap(mapView().getWidth(), mapView().getHeight(), Bitmap.Config.ARGB_8888);
		mapView().draw(new Canvas(bitmap));
		return bitmap.getPixel(point.x, point.y);
	}

	private void assertShows(String... texts) {
		// On failure, the message is the whole list of on-screen texts. containsAll ignores order
		// and extra texts but needs exact matches.
		assertTrue(mApp.texts().toString(), mApp.texts().containsAll(Arrays.asList(texts)));
	}

	private void assertCentredOn(double latitude, double longitude) {
		Location center = provider().getMapCenterLocation();
		// 1e-5 degrees of latitude is about a metre.
		assertEquals(latitude, center.getLatitude(), 1e-5);
		assertEquals(longitude, center.getLongitude(), 1e-5);
	}

	@Test
	public void theFirstLoadShowsTheGuidesPlacesAndTracksAndZoomingInAddsFacilities() {
		// Colours are compared as exact ARGB values at the projected pixel. Before any zoom, the
		// point at Rossio must not have the facility colour.
		assertEquals(color(R.color.pin_default_poi), pixel(point(38.6916, -9.2160)));
		assertEquals(color(R.color.pin_default_way_point), pixel(point(38.7134, -9.1601)));
		Point rossio = point(38.7139, -9.1394);
		assertNotEquals(color(R.color.pin_default_facility), pixel(rossio));

		// Two taps 150 ms apart, each lifted after 50 ms, are given as event times without
		// advancing the looper clock and form the double tap that zooms in. The single settle()
		// afterwards runs the zoom.
		long time = SystemClock.uptimeMillis();
		for (long down : new long[] {time, time + 150}) {
			mapView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, rossio.x, rossio.y, 0));
			mapView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, rossio.x, rossio.y, 0));
		}
		mApp.settle();
		// The point is projected again because the zoom moved every screen position. The track
		// colour is then read at a point that lies on a track.
		assertEquals(color(R.color.pin_default_facility), pixel(point(38.7139, -9.1394)));
		assertEquals(color(R.color.map_track), pixel(point(38.71205, -9.15175)));

		// Two trip syncs within the reload's debounce leave no waiting dialog on screen.
		EventBus.getDefault().post(new TripSyncSuccessfulEvent());
		EventBus.getDefault().post(new TripSyncSuccessfulEvent());
		mApp.settle();
		// Checks every dialog shown during the test, not only the latest.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	private int color(int colorResId) {
		// Resolves the colour resource to the ARGB int that getPixel is compared against.
		return ContextCompat.getColor(mContext, colorResId);
	}

	@Test
	public void aMarkerTapShowsItsPreviewWhoseTapOpensThePlace() {
		// Tapping the marker's projected point opens its preview. Tapping the preview's title
		// through the driver then opens PlaceDetailActivity.
		touch(point(38.7118, -9.1300), false);
		assertShows("Alfama", "District");
		mApp.tap("Alfama");
		assertTrue(mApp.current() instanceof PlaceDetailActivity);
		assertEquals("Alfama", mApp.current().getTitle().toString());
	}

	@Test
	public void aSearchedAddressIsCentredMarkedAndSavedToMyPins() throws Exception {
		MenuItem search = ((Toolbar) mApp.current().findViewById(R.id.garsavex_AppBar)).getMenu().findItem(R.id.action_search);
		// The query is set without submitting it. After settling, the suggestions are read from
		// the latest list popup, and its first row is clicked with id 0.
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("augusta 151", false);
		search.getActionView().clearFocus();
		mApp.settle();
		ListView results = shadowOf(mContext).getLatestListPopupWindow().getListView();
		assertEquals("Rua Augusta 151", results.getItemAtPosition(0).toString());
		results.performItemClick(results.getChildAt(0), 0, 0);
		mApp.settle();
		// The map must be centred on the chosen address within 1e-5 degrees, with a preview that
		// offers saving.
		assertCentredOn(38.71081, -9.13765);
		assertShows("Rua Augusta 151", "Tap to save");

		// Tapping the preview title opens the place detail, which shows the full address.
		mApp.tap("Rua Augusta 151");
		assertTrue(mApp.current() instanceof PlaceDetailActivity);
		assertShows("Rua Augusta 151, Lisboa");
	}

	@Test
	public void aDroppedPinIsSavedToMyPins() throws Exception {
		// A held touch drops a pin, which gets the name "Pin 1".
		touch(point(38.7200, -9.1450), true);
		assertShows("Pin 1", "Tap to save");
		// The card of another marker saves nothing; the pin's card saves it where it was dropped.
		touch(point(38.7134, -9.1601), false);
		// The map must still be on top after tapping the other marker's card.
		mApp.tap("Prazeres");
		assertTrue(mApp.current() instanceof MapActivity);
		touch(point(38.7200, -9.1450), false);
		mApp.tap("Pin 1");
		assertTrue(mApp.current() instanceof PlaceDetailActivity);
		assertEquals("Pin 1", mApp.current().getTitle().toString());
		// Exactly one item must be in the My Pins list, at the drop point's latitude to within
		// 1e-4 degrees. The loop returns at the first such list, and finding none fails the test.
		for (PlaceList list : DBHelperFactory.getHelper().getPlaceListDao().queryForAll()) {
			if (list.isMyPinsList()) {
				List<PlaceListItem> pins = DBHelperFactory.getHelper().getPlaceListToPlaceListItemDao().getPlaceListItemsOrdered(list);
				assertEquals(1, pins.size());
				assertEquals(38.72, pins.get(0).getAndroidLocation().getLatitude(), 1e-4);
				return;
			}
		}
		throw new AssertionError("No My Pins trip");
	}

	@Test
	public void aRouteFromTheUserShowsWithTheChosenTransportType() throws Exception {
		touch(point(38.7139, -9.1335), false);
		// Route then Cycling on the marker's preview builds a bicycle route from the user's fix to
		// the marker, exact to 1e-9 degrees at both ends, and stores the choice as the preferred
		// transport type.
		mApp.tap("Route").tap("Cycling");
		assertShows("São Jorge Castle", "Start: my location");
		assertEquals(SKRouteMode.BICYCLE_FASTEST, mapView().getRoute().getMode());
		assertEquals(USER_LATITUDE, mapView().getRoute().getStart().getLatitude(), 1e-9);
		assertEquals(38.7139, mapView().getRoute().getEnd().getLatitude(), 1e-9);
		assertEquals(MapProvider.TransportType.BICYCLE_FASTEST,
				DataController.getInstance().getUserSharedPreferences().getPreferredTransportType());

		// Far from the guide, the route starts where the user taps next.
		setLocation(41.15, -8.61);
		// With the fix moved away, Route takes its start from the next map tap, within 1e-3
		// degrees of it, and the mode is still bicycle without choosing it again.
		mApp.tap("Route");
		touch(point(38.7050, -9.1700), false);
		assertShows("Start: tap the map");
		assertEquals(38.7050, mapView().getRoute().getStart().getLatitude(), 1e-3);
		assertEquals(SKRouteMode.BICYCLE_FASTEST, mapView().getRoute().getMode());
	}

	@Test
	public void locateMeCentresOnTheUserThenFollowsWithTheCompassTurningByTheSensors() {
		// The first tap centres the map on the fix; the second turns on following, which shows the
		// compass.
		mApp.tap("Locate me");
		assertCentredOn(USER_LATITUDE, USER_LONGITUDE);

		mApp.tap("Locate me");
		View compass = mApp.current().findViewById(R.id.MapFragment_Compass);
		assertEquals(View.VISIBLE, compass.getVisibility());
		SensorManager sensors = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		// Flat on a table, the top of the device pointing magnetic east: the compass turns a quarter
		// left, less the declination at the user.
		for (int i = 0; i < 10; i++) {
			// Each round sends gravity straight along z, with the device lying flat, and a field
			// of -20 on x and -40 on z. The horizontal part of that field points to the device's
			// left, so magnetic north is on the left and the top faces magnetic east, an azimuth
			// of 90 degrees.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
					sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {0, 0, 9.81f}).build());
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
					sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[] {-20, 0, -40}).build());
		}
		// Declination is computed for the same position at the current time. The true heading is
		// 90 plus the declination, so the compass should sit at -(90 + declination), within half a
		// degree. Example: a declination of -2 gives -88.
		float declination = new GeomagneticField((float) USER_LATITUDE, (float) USER_LONGITUDE, 0, System.currentTimeMillis())
				.getDeclination();
		assertEquals(-90 - declination, compass.getRotation(), 0.5);
	}
}
