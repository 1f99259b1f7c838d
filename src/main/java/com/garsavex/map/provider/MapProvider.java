package com.garsavex.map.provider;

import android.graphics.Point;
import android.location.Location;
import android.view.ViewGroup;

import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

import java.util.List;
import java.util.Map;

/**
 * The map engine behind the map screen; the factory gives the one of the selected provider. It
 * shows one map view at a time, with the guide's places, trips, tracks, way points and facilities
 * as markers, and tells its MapViewEventListener what the user does on it.
 */
public interface MapProvider {

	/** How a route is travelled. */
	enum TransportType {
		PEDESTRIAN,
		BICYCLE_FASTEST,
		CAR_FASTEST
	}

	/**
	 * Hears when the engine is ready.
	 */
	interface MapProviderInitializationListener {

		void onMapProviderInitialized();
	}

	/**
	 * Hears what happens on the map view. A tap handler returns whether it handled the tap.
	 */
	interface MapViewEventListener {

		boolean onPoiTapped(int poiId, double latitude, double longitude, float screenX, float screenY);

		boolean onMapTapped(double latitude, double longitude, float screenX, float screenY);

		void onZoomLevelChanged(float newZoomLevel, BoundingBox boundingBox);

		boolean onWayPointTapped(MapWayPoint point, double latitude, double longitude, float screenX, float screenY);

		boolean onFacilityTapped(Facility facility, double latitude, double longitude, float screenX, float screenY);

		boolean onTripItemTapped(PlaceListItem listItem, PlaceList trip, double latitude, double longitude, float screenX,
				float screenY);

		boolean onPlaceSearchResultTapped(PlaceSearchResult result, double latitude, double longitude, float screenX,
				float screenY);

		boolean onDroppedPinTapped(double latitude, double longitude, float screenX, float screenY);

		void onRouteShown(int routeId);

		void onRouteDismissed(int routeId);

		void onRouteCalculationFailed();

		void onMapLongPressed(double latitude, double longitude, float screenX, float screenY);

		void onMapPanned(BoundingBox boundingBox);

		/** The map view that displayMap started is ready. */
		void onMapViewCreated();
	}

	/** Starts the engine; the listener hears when it is ready. */
	void initialize(MapProviderInitializationListener listener);

	boolean isInitialized();

	boolean isInitializing();

	/** Releases the engine's resources and its map view. */
	void destroy();

	void setMapViewEventListener(MapViewEventListener listener);

	/** Puts a new map view of the guide into the container; the listener hears onMapViewCreated. */
	void displayMap(ViewGroup container, int guideId);

	boolean isMapViewCreated();

	void pause();

	void resume();

	/*
	 * Camera
	 */

	BoundingBox getCurrentBoundingBox();

	float getCurrentZoomLevel();

	void setZoomLevel(float zoomLevel, boolean animate);

	/** Markers show from this zoom level on. */
	float getMinimumZoomLevelForMarkerVisibility();

	boolean isCurrentZoomLevelWithinMarkerVisibilityThreshold();

	void setCurrentMaxZoomLevel(int zoomLevel);

	int getAbsoluteMaxZoomLevel();

	void centerOnLocation(Location location, boolean animate);

	void zoomToSpan(BoundingBox boundingBox);

	/** Shows all places, trip items and way points. */
	void zoomToFitCurrentItems();

	/** Zooms out from the current zoom level until the location is on the screen. */
	void zoomOutToFitLocation(Location location, boolean animate);

	Point getScreenPointForLocation(Location location);

	Location getMapCenterLocation();

	/*
	 * Content
	 */

	void setPois(List<GuideLocation> pois, boolean showItemNumbers);

	void setTrips(Map<PlaceList, List<PlaceListItem>> trips);

	void setWayPoints(List<MapWayPoint> wayPoints);

	void setTracks(List<MapTrack> tracks);

	void setFacilities(List<Facility> facilities);

	void addPoi(GuideLocation poi);

	/** Draws the places again. */
	void updateVisiblePois();

	void removeAllMapOverlays();

	/** Selects the place's marker and tells the listener as if it were tapped. */
	void setSelectedPoi(int poiId);

	/** Selects the trip item's marker and tells the listener as if it were tapped. */
	void setSelectedTripItem(PlaceListItem item);

	/** Selects the facility's marker and tells the listener as if it were tapped. */
	void setSelectedFacility(Facility facility);

	/** Marks the search result with the icon, in place of an earlier one. */
	void showPlaceSearchResult(PlaceSearchResult result, MapIcon icon);

	/** Marks a dropped pin at the coordinate, in place of an earlier one. */
	void dropPin(double latitude, double longitude);

	boolean areMarkersVisible();

	void showMarkers(boolean show);

	/** Draws the reach of a distance filter around the centre; 0 removes it. */
	void setReachRange(double meters, Location center);

	/** Changes the drawn reach, around the centre it had. */
	void setReachRange(double meters);

	void allowNetworkRequests(boolean allow);

	/*
	 * Routing
	 */

	/** Shows the route, in place of an earlier one; the listener hears whether it could be found. */
	void showRoute(Location start, Location end, TransportType transportType);

	void dismissCurrentRoute();

	/*
	 * Location, compass and scale
	 */

	boolean supportsFollowUser();

	/** While following, the map keeps the user's location in its centre. */
	void enableFollowUser(boolean enable);

	boolean supportsMapRotation();

	void rotateMapToNorth(boolean animate);

	void enableManualMapRotation(boolean enable);

	boolean supportsMapScaleIndicator();

	void enableMapScaleIndicator(boolean enable);

	void setDistanceUnit(DistanceUnit unit);

	void notifyLocationChanged(Location location);

	/** The device's heading in degrees clockwise from north. */
	void notifyHeadingChanged(float heading);
}
