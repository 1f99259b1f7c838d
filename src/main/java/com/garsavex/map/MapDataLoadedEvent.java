package com.garsavex.map;

import android.location.Location;

import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map data of an area that LazyLoadMapDataTask loaded, posted once for the map screen. The
 * getters hand out copies; a trip planner map that could not be loaded comes out empty.
 */
public class MapDataLoadedEvent {

	private final List<GuideLocation> mPois;
	private final List<MapWayPoint> mWayPoints;
	private final List<MapTrack> mTracks;
	private final List<Facility> mFacilities;
	private final Map<PlaceListItem, List<PlaceList>> mItemListMap;
	private final Map<PlaceList, List<PlaceListItem>> mListItemMap;
	private final Map<PlaceListItem, Boolean> mItemHasLocationMap;
	private final PlaceList mMyPinsTrip;
	private final BoundingBox mAllMarkersBoundingBox;
	private final Location mMapStartReferenceLocation;
	private final boolean mFullOfflineMapAvailable;
	private final boolean mUserLocationValid;
	private final BoundingBox mTargetBoundingBox;
	private final float mTargetZoomLevel;

	public MapDataLoadedEvent(List<GuideLocation> pois, List<MapWayPoint> wayPoints, List<MapTrack> tracks,
			List<Facility> facilities, LinkedHashMap<PlaceListItem, List<PlaceList>> itemListMap,
			LinkedHashMap<PlaceList, List<PlaceListItem>> listItemMap, HashMap<PlaceListItem, Boolean> itemHasLocationMap,
			PlaceList myPinsTrip, BoundingBox allMarkersBoundingBox, Location mapStartReferenceLocation,
			boolean fullOfflineMapAvailable, boolean userLocationValid, BoundingBox targetBoundingBox, float targetZoomLevel) {
		mPois = pois;
		mWayPoints = wayPoints;
		mTracks = tracks;
		mFacilities = facilities;
		mItemListMap = itemListMap != null ? itemListMap : new LinkedHashMap<PlaceListItem, List<PlaceList>>();
		mListItemMap = listItemMap != null ? listItemMap : new LinkedHashMap<PlaceList, List<PlaceListItem>>();
		mItemHasLocationMap = itemHasLocationMap != null ? itemHasLocationMap : new HashMap<PlaceListItem, Boolean>();
		mMyPinsTrip = myPinsTrip;
		mAllMarkersBoundingBox = allMarkersBoundingBox;
		mMapStartReferenceLocation = mapStartReferenceLocation;
		mFullOfflineMapAvailable = fullOfflineMapAvailable;
		mUserLocationValid = userLocationValid;
		mTargetBoundingBox = targetBoundingBox;
		mTargetZoomLevel = targetZoomLevel;
	}

	public List<GuideLocation> newAllPoisCopy() {
		return new ArrayList<>(mPois);
	}

	public List<MapWayPoint> newWayPointsCopy() {
		return new ArrayList<>(mWayPoints);
	}

	public List<MapTrack> newTracksCopy() {
		return new ArrayList<>(mTracks);
	}

	public List<Facility> newFacilitiesCopy() {
		return new ArrayList<>(mFacilities);
	}

	/** Each trip with its items; the item lists are copies too. */
	public Map<PlaceList, List<PlaceListItem>> newListItemMapCopy() {
		Map<PlaceList, List<PlaceListItem>> copy = new LinkedHashMap<>();
		for (Map.Entry<PlaceList, List<PlaceListItem>> entry : mListItemMap.entrySet()) {
			copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}
		return copy;
	}

	/** Each trip item with the trips holding it; the trip lists are copies too. */
	public Map<PlaceListItem, List<PlaceList>> newItemListMapCopy() {
		Map<PlaceListItem, List<PlaceList>> copy = new LinkedHashMap<>();
		for (Map.Entry<PlaceListItem, List<PlaceList>> entry : mItemListMap.entrySet()) {
			copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}
		return copy;
	}

	/** Whether the place of each item of a guide place is in the guide. */
	public HashMap<PlaceListItem, Boolean> newItemHasLocationMapCopy() {
		return new HashMap<>(mItemHasLocationMap);
	}

	/** The user's My Pins trip; null when there is none yet. */
	public PlaceList getMyPinsTrip() {
		return mMyPinsTrip;
	}

	public BoundingBox newAllMarkersBoundingBoxCopy() {
		return new BoundingBox(mAllMarkersBoundingBox.getMinimumLatitude(), mAllMarkersBoundingBox.getMaximumLatitude(),
				mAllMarkersBoundingBox.getMinimumLongitude(), mAllMarkersBoundingBox.getMaximumLongitude());
	}

	/** The user's location when it is in the guide, else the guide's. */
	public Location newMapStartReferenceLocationCopy() {
		return new Location(mMapStartReferenceLocation);
	}

	public boolean isUserLocationValid() {
		return mUserLocationValid;
	}

	public boolean isFullOfflineMapAvailable() {
		return mFullOfflineMapAvailable;
	}
}
