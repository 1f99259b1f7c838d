/*
 * Keeps the models the map should show (places, trips, way points, tracks, facilities, one search
 * result and one dropped pin) and, on every change, redraw clears the map view and adds them again
 * as polylines and coloured annotations. While adding, it records which model each annotation id
 * stands for. View taps on an annotation are looked up by that id and passed to tap, which marks
 * the model selected, redraws and calls the listener method for the model's kind. Camera methods
 * convert between Location and SKCoordinate and derive zoom steps from the on-screen pixel
 * positions of coordinates. Most methods use mMapView and mListener without a null check, so
 * displayMap and setMapViewEventListener must come first; redraw alone returns early without a
 * view.
 */
package com.garsavex.map.provider;

import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.MapPoint;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.routing.SKRoute;
import com.skobbler.ngx.routing.SKRouteMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map engine on the Skobbler map SDK (its stand-in in stubs/ needs no start-up, so it is
 * ready at once). It keeps the shown models and draws each as an annotation of its kind's colour
 * on the SDK's map view, and turns the view's taps into the listener's callbacks for the model
 * tapped.
 */
class SkobblerMapProvider implements MapProvider, SKMapSurfaceListener {

	/**
	 * Zoom below which updateMarkerVisibility hides every annotation: at zoom 9.5 markers are
	 * hidden, at 10 they show.
	 */
	private static final float MIN_MARKER_ZOOM_LEVEL = 10;
	/**
	 * Only reported to callers; the limit the view actually applies is set through
	 * setCurrentMaxZoomLevel.
	 */
	private static final int ABSOLUTE_MAX_ZOOM_LEVEL = 19;

	private boolean mInitialized;
	private MapViewEventListener mListener;
	private SKMapSurfaceView mMapView;
	/**
	 * True only once the current view has reported its surface; cleared whenever the view is
	 * removed or replaced.
	 */
	private boolean mMapViewCreated;
	/**
	 * Combined with the zoom threshold in updateMarkerVisibility; hiding changes visibility only
	 * and leaves the annotations in the view.
	 */
	private boolean mMarkersVisible = true;
	private boolean mFollowUser;
	/**
	 * Last fix from notifyLocationChanged, kept so enableFollowUser and heading updates can reuse
	 * it; null until the first fix.
	 */
	private SKCoordinate mUserPosition;
	/**
	 * Sent with every new position so the user's marker keeps its direction between heading
	 * updates.
	 */
	private float mHeading;
	/**
	 * Kept so setReachRange(meters) can resize the circle without being given the centre again.
	 */
	private SKCoordinate mReachCenter;
	/**
	 * Both scale bar settings are stored so that either setter can send both values to
	 * setScaleBar.
	 */
	private boolean mScaleShown;
	private boolean mMetric = true;
	/**
	 * setPois stores a copy here, so addPoi never adds to the caller's list; the other content
	 * setters keep the caller's collection itself.
	 */
	private List<GuideLocation> mPois = new ArrayList<>();
	/**
	 * When true, each place annotation is labelled with its 1-based position in mPois.
	 */
	private boolean mShowItemNumbers;
	private Map<PlaceList, List<PlaceListItem>> mTrips = new LinkedHashMap<>();
	private List<MapWayPoint> mWayPoints = new ArrayList<>();
	private List<MapTrack> mTracks = new ArrayList<>();
	private List<Facility> mFacilities = new ArrayList<>();
	private PlaceSearchResult mSearchResult;
	/**
	 * Supplies the search result annotation's colour; showPlaceSearchResult sets it together with
	 * mSearchResult.
	 */
	private MapIcon mSearchResultIcon;
	/**
	 * The coordinate is also the model the pin stands for, which is how tap recognises it by
	 * falling through to its last branch.
	 */
	private SKCoordinate mDroppedPin;
	/** The model whose marker is selected (a trip item, not its pair with the trip). */
	private Object mSelected;
	/** The model each drawn annotation stands for, by annotation id; a trip item with its trip. */
	private final SparseArray<Object> mAnnotationTargets = new SparseArray<>();

	@Override
	public void initialize(MapProviderInitializationListener listener) {
		// There is nothing to load, so the provider becomes ready and the listener is called
		// synchronously, before initialize returns.
		mInitialized = true;
		listener.onMapProviderInitialized();
	}

	@Override
	public boolean isInitialized() {
		return mInitialized;
	}

	@Override
	public boolean isInitializing() {
		// Never true, because initialize completes within the call.
		return false;
	}

	@Override
	public void destroy() {
		// The model lists are left as they are; only the view and follow mode are reset.
		mInitialized = false;
		removeMapView();
		mFollowUser = false;
	}

	/**
	 * Detaches the view if it has a parent; clearing mMapViewCreated means a new view has to
	 * report its surface again.
	 */
	private void removeMapView() {
		if (mMapView != null && mMapView.getParent() != null) {
			((ViewGroup) mMapView.getParent()).removeView(mMapView);
		}
		mMapView = null;
		mMapViewCreated = false;
	}

	@Override
	public void setMapViewEventListener(MapViewEventListener listener) {
		mListener = listener;
	}

	/** The guide's offline map needs no loading: the stand-in view draws no map tiles. */
	@Override
	public void displayMap(ViewGroup container, int guideId) {
		// Any earlier view is removed first, so at most one view is attached and sends its
		// callbacks to this provider.
		removeMapView();
		mMapView = new SKMapSurfaceView(container.getContext());
		mMapView.setMapSurfaceListener(this);
		container.addView(mMapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public boolean isMapViewCreated() {
		return mMapViewCreated;
	}

	/** The stand-in view draws only when its content changes, so there is nothing to stop. */
	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	/*
	 * Camera
	 */

	@Override
	public BoundingBox getCurrentBoundingBox() {
		// Projects the four screen corners back to coordinates and grows an empty box around them,
		// so a rotated map still gives a box covering the whole view.
		BoundingBox box = newEmptyBoundingBox();
		// Corners as fractions of the view size: {0, 0} is top left and {1, 1} is bottom right.
		for (float[] corner : new float[][] {{0, 0}, {1, 0}, {0, 1}, {1, 1}}) {
			SKCoordinate coordinate = mMapView.pointToCoordinate(corner[0] * mMapView.getWidth(), corner[1] * mMapView.getHeight());
			extend(box, coordinate.getLatitude(), coordinate.getLongitude());
		}
		// Spans and centre are recomputed once, after all the NoRefresh updates made by extend.
		box.refreshSpansAndCenter();
		return box;
	}

	/**
	 * An inverted box, with minimums at the largest double and maximums at the smallest, so the
	 * first extend call collapses both to that point; a box left like this has minimum latitude
	 * above maximum.
	 */
	private static BoundingBox newEmptyBoundingBox() {
		return new BoundingBox(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);
	}

	/**
	 * Widens the box to include the point without refreshing spans or centre; callers must call
	 * refreshSpansAndCenter when done.
	 */
	private static void extend(BoundingBox box, double latitude, double longitude) {
		box.setMinimumLatitudeNoRefresh(Math.min(latitude, box.getMinimumLatitude()));
		box.setMaximumLatitudeNoRefresh(Math.max(latitude, box.getMaximumLatitude()));
		box.setMinimumLongitudeNoRefresh(Math.min(longitude, box.getMinimumLongitude()));
		box.setMaximumLongitudeNoRefresh(Math.max(longitude, box.getMaximumLongitude()));
	}

	@Override
	public float getCurrentZoomLevel() {
		// Reads 0 without a view, which also makes the marker threshold check false.
		return mMapView != null ? mMapView.getZoomLevel() : 0;
	}

	@Override
	public void setZoomLevel(float zoomLevel, boolean animate) {
		// The animate flag is ignored; marker visibility is re-evaluated because it depends on
		// zoom.
		mMapView.setZoom(zoomLevel);
		updateMarkerVisibility();
	}

	@Override
	public float getMinimumZoomLevelForMarkerVisibility() {
		return MIN_MARKER_ZOOM_LEVEL;
	}

	@Override
	public boolean isCurrentZoomLevelWithinMarkerVisibilityThreshold() {
		// Inclusive, so exactly zoom 10 counts as within the threshold.
		return getCurrentZoomLevel() >= MIN_MARKER_ZOOM_LEVEL;
	}

	@Override
	public void setCurrentMaxZoomLevel(int zoomLevel) {
		mMapView.setMaximumZoom(zoomLevel);
	}

	@Override
	public int getAbsoluteMaxZoomLevel() {
		return ABSOLUTE_MAX_ZOOM_LEVEL;
	}

	@Override
	public void centerOnLocation(Location location, boolean animate) {
		mMapView.centerMapOnPosition(toCoordinate(location));
	}

	@Override
	public void zoomToSpan(BoundingBox boundingBox) {
		// Centres on the box first, then measures its diagonal corners in pixels at the current
		// zoom.
		mMapView.centerMapOnPosition(toCoordinate(boundingBox.getCenterLocation()));
		PointF corner = mMapView.coordinateToPoint(new SKCoordinate(boundingBox.getMinimumLatitude(), boundingBox.getMinimumLongitude()));
		PointF oppositeCorner = mMapView.coordinateToPoint(new SKCoordinate(boundingBox.getMaximumLatitude(), boundingBox.getMaximumLongitude()));
		// Ratio by which the box could grow to fill the view on its tighter side, times 0.6 to
		// leave a margin. If one side has zero pixel extent, its ratio is infinite and the other
		// side decides.
		double scale = 0.6 * Math.min(mMapView.getWidth() / Math.abs(corner.x - oppositeCorner.x),
				mMapView.getHeight() / Math.abs(corner.y - oppositeCorner.y));
		// Each zoom level doubles the scale, so log2 of the ratio is the zoom step: a 250 px wide
		// box in a 1000 px view gives 0.6 × 4 = 2.4, a step of about 1.26, and the box ends up 600
		// px wide.
		setZoomLevel(mMapView.getZoomLevel() + (float) (Math.log(scale) / Math.log(2)), false);
	}

	@Override
	public void zoomToFitCurrentItems() {
		// Only places, trip items and way points are fitted; tracks, facilities, the search result
		// and the pin are not.
		BoundingBox box = newEmptyBoundingBox();
		for (GuideLocation poi : mPois) {
			extend(box, poi.getLatitude(), poi.getLongitude());
		}
		for (List<PlaceListItem> items : mTrips.values()) {
			for (PlaceListItem item : items) {
				extend(box, item.getDoubleData(PlaceListItemDataType.LATITUDE), item.getDoubleData(PlaceListItemDataType.LONGITUDE));
			}
		}
		for (MapWayPoint wayPoint : mWayPoints) {
			extend(box, wayPoint.getLatitude(), wayPoint.getLongitude());
		}
		// False only when no point was added, since an untouched box keeps its minimum above its
		// maximum; the camera then stays as it is.
		if (box.getMinimumLatitude() <= box.getMaximumLatitude()) {
			box.refreshSpansAndCenter();
			zoomToSpan(box);
		}
	}

	@Override
	public void zoomOutToFitLocation(Location location, boolean animate) {
		Point point = getScreenPointForLocation(location);
		// Steps out half a level at a time until the point lies within the view, edges included,
		// or the zoom is no longer above 1.
		while ((point.x < 0 || point.y < 0 || point.x > mMapView.getWidth() || point.y > mMapView.getHeight())
				&& mMapView.getZoomLevel() > 1) {
			mMapView.setZoom(mMapView.getZoomLevel() - 0.5f);
			point = getScreenPointForLocation(location);
		}
		// Called once after the loop, because the loop's direct setZoom calls skip setZoomLevel's
		// visibility update.
		updateMarkerVisibility();
	}

	@Override
	public Point getScreenPointForLocation(Location location) {
		PointF point = mMapView.coordinateToPoint(toCoordinate(location));
		// Rounds to the nearest pixel, so 12.5 becomes 13.
		return new Point(Math.round(point.x), Math.round(point.y));
	}

	@Override
	public Location getMapCenterLocation() {
		return toLocation(mMapView.getMapCenter());
	}

	private static SKCoordinate toCoordinate(Location location) {
		return new SKCoordinate(location.getLatitude(), location.getLongitude());
	}

	private static Location toLocation(SKCoordinate coordinate) {
		Location location = new Location("skobbler");
		location.setLatitude(coordinate.getLatitude());
		location.setLongitude(coordinate.getLongitude());
		return location;
	}

	/*
	 * Content
	 */

	@Override
	public void setPois(List<GuideLocation> pois, boolean showItemNumbers) {
		mPois = new ArrayList<>(pois);
		mShowItemNumbers = showItemNumbers;
		redraw();
	}

	@Override
	public void setTrips(Map<PlaceList, List<PlaceListItem>> trips) {
		mTrips = trips;
		redraw();
	}

	@Override
	public void setWayPoints(List<MapWayPoint> wayPoints) {
		mWayPoints = wayPoints;
		redraw();
	}

	@Override
	public void setTracks(List<MapTrack> tracks) {
		mTracks = tracks;
		redraw();
	}

	@Override
	public void setFacilities(List<Facility> facilities) {
		mFacilities = facilities;
		redraw();
	}

	@Override
	public void addPoi(GuideLocation poi) {
		// An equal place is not added twice, but the map is still redrawn.
		if (!mPois.contains(poi)) {
			mPois.add(poi);
		}
		redraw();
	}

	@Override
	public void updateVisiblePois() {
		redraw();
	}

	@Override
	public void removeAllMapOverlays() {
		mPois = new ArrayList<>();
		mTrips = new LinkedHashMap<>();
		mWayPoints = new ArrayList<>();
		mTracks = new ArrayList<>();
		mFacilities = new ArrayList<>();
		mSearchResult = null;
		mDroppedPin = null;
		mSelected = null;
		// Routes are drawn apart from annotations, so they are cleared here; unlike
		// dismissCurrentRoute, this does not call onRouteDismissed.
		mMapView.clearRoute();
		// A null centre also clears mReachCenter, and the circle gets a zero radius.
		setReachRange(0, null);
		redraw();
	}

	/** Draws every model again: tracks under facilities, way points, places, trip items and pins. */
	private void redraw() {
		// Models set before a view exists are kept and drawn at the first redraw after displayMap.
		if (mMapView == null) {
			return;
		}
		mMapView.deleteAllAnnotations();
		mMapView.deleteAllPolylines();
		// Cleared together with the view's annotations so that the new ids, counted from this
		// table's size, start again at 1.
		mAnnotationTargets.clear();
		for (MapTrack track : mTracks) {
			List<SKCoordinate> points = new ArrayList<>();
			for (MapPoint point : track.getPoints()) {
				points.add(new SKCoordinate(point.getLatitude(), point.getLongitude()));
			}
			mMapView.addPolyline(points, color(R.color.map_track));
		}
		for (Facility facility : mFacilities) {
			addAnnotation(facility, toCoordinate(facility.getAndroidLocation()), color(R.color.pin_default_facility), null);
		}
		for (MapWayPoint wayPoint : mWayPoints) {
			addAnnotation(wayPoint, new SKCoordinate(wayPoint.getLatitude(), wayPoint.getLongitude()),
					color(R.color.pin_default_way_point), null);
		}
		// An index loop so the label can be the position: the third place reads "3".
		for (int i = 0; i < mPois.size(); i++) {
			addAnnotation(mPois.get(i), toCoordinate(mPois.get(i).getAndroidLocation()), color(R.color.pin_default_poi),
					mShowItemNumbers ? String.valueOf(i + 1) : null);
		}
		for (Map.Entry<PlaceList, List<PlaceListItem>> trip : mTrips.entrySet()) {
			for (PlaceListItem item : trip.getValue()) {
				// Each item is stored paired with its trip so that a tap can report both; the
				// annotation takes the trip's colour.
				addAnnotation(Pair.of(item, trip.getKey()), toCoordinate(item.getAndroidLocation()), trip.getKey().getColor(), null);
			}
		}
		if (mSearchResult != null) {
			addAnnotation(mSearchResult, new SKCoordinate(mSearchResult.getLatitude(), mSearchResult.getLongitude()),
					color(mSearchResultIcon.colorResId), null);
		}
		if (mDroppedPin != null) {
			// The pin's coordinate serves as both its model and its position.
			addAnnotation(mDroppedPin, mDroppedPin, color(R.color.pin_default_unsaved_custom_pin), null);
		}
	}

	private int color(int colorResId) {
		return ContextCompat.getColor(mMapView.getContext(), colorResId);
	}

	private void addAnnotation(Object target, SKCoordinate location, int color, String text) {
		// Ids run 1, 2, 3 in the order annotations are added, because redraw empties the table
		// first; polylines take no ids.
		int id = mAnnotationTargets.size() + 1;
		mAnnotationTargets.put(id, target);
		// Trip items are compared unpaired, so an item shown in two trips is drawn selected in
		// both.
		Object model = target instanceof Pair ? ((Pair<?, ?>) target).first : target;
		mMapView.addAnnotation(new SKAnnotation(id, location, color, text, model.equals(mSelected)));
	}

	@Override
	public void setSelectedPoi(int poiId) {
		// Every place with a matching id is tapped, as the loop does not stop at the first match;
		// with no match nothing changes.
		for (GuideLocation poi : mPois) {
			if (poi.getLocationId() == poiId) {
				tap(poi, toCoordinate(poi.getAndroidLocation()));
			}
		}
	}

	@Override
	public void setSelectedTripItem(PlaceListItem item) {
		for (Map.Entry<PlaceList, List<PlaceListItem>> trip : mTrips.entrySet()) {
			// The first trip containing the item, in the stored map's iteration order, is the one
			// reported.
			if (trip.getValue().contains(item)) {
				tap(Pair.of(item, trip.getKey()), toCoordinate(item.getAndroidLocation()));
				return;
			}
		}
	}

	@Override
	public void setSelectedFacility(Facility facility) {
		// Only a facility currently shown can be selected.
		if (mFacilities.contains(facility)) {
			tap(facility, toCoordinate(facility.getAndroidLocation()));
		}
	}

	/** Selects the model's marker and tells the listener of the tap on it. */
	private void tap(Object target, SKCoordinate location) {
		// The screen point is derived from the coordinate, so a selection made in code reports the
		// same x and y as a tap on the marker.
		PointF point = mMapView.coordinateToPoint(location);
		float x = point.x;
		float y = point.y;
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		// The unpaired item is stored so addAnnotation's comparison matches it.
		mSelected = target instanceof Pair ? ((Pair<?, ?>) target).first : target;
		redraw();
		// A target matching none of these kinds, such as the dropped pin's SKCoordinate, is
		// reported as a dropped pin tap.
		if (target instanceof GuideLocation) {
			mListener.onPoiTapped(((GuideLocation) target).getLocationId(), latitude, longitude, x, y);
		} else if (target instanceof Facility) {
			mListener.onFacilityTapped((Facility) target, latitude, longitude, x, y);
		} else if (target instanceof MapWayPoint) {
			mListener.onWayPointTapped((MapWayPoint) target, latitude, longitude, x, y);
		} else if (target instanceof PlaceSearchResult) {
			mListener.onPlaceSearchResultTapped((PlaceSearchResult) target, latitude, longitude, x, y);
		} else if (target instanceof Pair) {
			Pair<?, ?> itemOfTrip = (Pair<?, ?>) target;
			mListener.onTripItemTapped((PlaceListItem) itemOfTrip.first, (PlaceList) itemOfTrip.second, latitude, longitude, x, y);
		} else {
			mListener.onDroppedPinTapped(latitude, longitude, x, y);
		}
	}

	@Override
	public void showPlaceSearchResult(PlaceSearchResult result, MapIcon icon) {
		mSearchResult = result;
		mSearchResultIcon = icon;
		// The result is shown selected, but no listener method is called.
		mSelected = result;
		redraw();
	}

	@Override
	public void dropPin(double latitude, double longitude) {
		// Replaces any earlier pin and selects it, without calling the listener.
		mDroppedPin = new SKCoordinate(latitude, longitude);
		mSelected = mDroppedPin;
		redraw();
	}

	@Override
	public boolean areMarkersVisible() {
		return mMarkersVisible;
	}

	@Override
	public void showMarkers(boolean show) {
		mMarkersVisible = show;
		updateMarkerVisibility();
	}

	private void updateMarkerVisibility() {
		mMapView.setAnnotationsVisible(mMarkersVisible && isCurrentZoomLevelWithinMarkerVisibilityThreshold());
	}

	@Override
	public void setReachRange(double meters, Location center) {
		// Stored even when null, so a later setReachRange(meters) reuses it.
		mReachCenter = center != null ? toCoordinate(center) : null;
		setReachRange(meters);
	}

	@Override
	public void setReachRange(double meters) {
		mMapView.setCircle(mReachCenter, meters);
	}

	/** The stand-in view loads nothing from the network, so there is nothing to switch. */
	@Override
	public void allowNetworkRequests(boolean allow) {
	}

	/*
	 * Routing
	 */

	@Override
	public void showRoute(Location start, Location end, TransportType transportType) {
		// valueOf throws IllegalArgumentException when the transport type's name matches no
		// SKRouteMode constant; a null route is reported as a failure.
		SKRoute route = mMapView.calculateRoute(toCoordinate(start), toCoordinate(end), SKRouteMode.valueOf(transportType.name()));
		if (route == null) {
			mListener.onRouteCalculationFailed();
		} else {
			mListener.onRouteShown(route.getId());
		}
	}

	@Override
	public void dismissCurrentRoute() {
		SKRoute route = mMapView.getRoute();
		// With no route shown, nothing is cleared and the listener is not called.
		if (route != null) {
			mMapView.clearRoute();
			mListener.onRouteDismissed(route.getId());
		}
	}

	/*
	 * Location, compass and scale
	 */

	@Override
	public boolean supportsFollowUser() {
		return true;
	}

	@Override
	public void enableFollowUser(boolean enable) {
		mFollowUser = enable;
		// Turning follow on recentres at once when a position is known; later fixes recentre in
		// notifyLocationChanged.
		if (enable && mUserPosition != null) {
			mMapView.centerMapOnPosition(mUserPosition);
		}
	}

	@Override
	public boolean supportsMapRotation() {
		return true;
	}

	@Override
	public void rotateMapToNorth(boolean animate) {
		// The animate flag is ignored.
		mMapView.setMapRotation(0);
	}

	/** The stand-in view has no rotation gesture, so only the compass turns the map. */
	@Override
	public void enableManualMapRotation(boolean enable) {
	}

	@Override
	public boolean supportsMapScaleIndicator() {
		return true;
	}

	@Override
	public void enableMapScaleIndicator(boolean enable) {
		mScaleShown = enable;
		mMapView.setScaleBar(mScaleShown, mMetric);
	}

	@Override
	public void setDistanceUnit(DistanceUnit unit) {
		// Any unit other than metres or kilometres gives a non-metric scale bar.
		mMetric = unit == DistanceUnit.METERS || unit == DistanceUnit.KILOMETERS;
		mMapView.setScaleBar(mScaleShown, mMetric);
	}

	@Override
	public void notifyLocationChanged(Location location) {
		mUserPosition = toCoordinate(location);
		mMapView.setCurrentPosition(mUserPosition, mHeading);
		if (mFollowUser) {
			mMapView.centerMapOnPosition(mUserPosition);
		}
	}

	/** Following the user, the map turns with the heading. */
	@Override
	public void notifyHeadingChanged(float heading) {
		mHeading = heading;
		if (mUserPosition != null) {
			mMapView.setCurrentPosition(mUserPosition, heading);
		}
		if (mFollowUser) {
			// Rotation tracks the heading only while following; turning follow off leaves the last
			// rotation until rotateMapToNorth.
			mMapView.setMapRotation(heading);
		}
	}

	/*
	 * The map view's callbacks
	 */

	@Override
	public void onSurfaceCreated(SKMapSurfaceView view) {
		// Surface callbacks from a view that has since been replaced are ignored.
		if (view == mMapView) {
			mMapViewCreated = true;
			mListener.onMapViewCreated();
		}
	}

	@Override
	public void onAnnotationSelected(SKAnnotation annotation, float x, float y) {
		// The model is found by the annotation's id; the touch position is not used, because tap
		// recomputes x and y from the annotation's location.
		tap(mAnnotationTargets.get(annotation.getId()), annotation.getLocation());
	}

	@Override
	public void onSingleTap(SKCoordinate coordinate, float x, float y) {
		// A tap on empty map clears the selection before the listener is told.
		mSelected = null;
		redraw();
		mListener.onMapTapped(coordinate.getLatitude(), coordinate.getLongitude(), x, y);
	}

	@Override
	public void onLongPress(SKCoordinate coordinate, float x, float y) {
		// A long press leaves the selection and the pin unchanged; the pin only moves when dropPin
		// is called.
		mListener.onMapLongPressed(coordinate.getLatitude(), coordinate.getLongitude(), x, y);
	}

	@Override
	public void onMapRegionChangeEnded(boolean zoomChanged) {
		// Rechecked after gestures too, since zooming by gesture does not go through setZoomLevel.
		updateMarkerVisibility();
		if (zoomChanged) {
			mListener.onZoomLevelChanged(getCurrentZoomLevel(), getCurrentBoundingBox());
		} else {
			mListener.onMapPanned(getCurrentBoundingBox());
		}
	}
}
