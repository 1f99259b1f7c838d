/*
 * Loads everything a map screen needs off the main thread and posts it as one MapDataLoadedEvent
 * on the default EventBus. The data covers ranked points of interest, GPS tracks and waypoints
 * parsed from facts, trip-planner lists with their items, and nearby facilities. doInBackground
 * runs the loaders in a fixed order and checks isCancelled between stages; a cancelled run calls
 * cleanUp and posts nothing. Every loader except the facility loader widens the shared
 * mAllMarkersBoundingBox through updateBoundingBoxNoRefresh for each coordinate it accepts, and
 * the box is refreshed once just before posting. Caught SQLException and JSONException failures
 * are logged, and the affected stage yields empty or partial data, so the event is still posted.
 */
package com.garsavex.map;

import android.location.Location;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.dao.CategoryLocationMappingDao;
import com.garsavex.database.dao.FacilityDao;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.DestinationVotesComparator;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.PairTransform;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.FacilityTypeFilterOption;
import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.location.LocationManager;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationType;
import com.garsavex.models.LocationTypeGroupLabel;
import com.garsavex.models.MapPoint;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.ServerSideChapter;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * The result type is Void, so loaded data leaves the task only through the posted event and never
 * through onPostExecute.
 */
public class LazyLoadMapDataTask extends AsyncTask<Void, Void, Void> {

    /**
     * Caps the guide POIs that loadAllGuidePois returns and, separately, the facilities that
     * loadMapFacilities loads. A selected POI or selected facility uses up one of these slots.
     */
    private static final int MAX_LOCATION_COUNT = 35;

    private Guide mGuide;
    private ServerSideChapter mParentChapter;
    private ServerSideChapter mCurrentChapter;
    private List<Integer> mLocationIds;
    private int mSelectedLocationId;
    private int mSelectedFacilityId;
    private LocationManager mLocationManager;
    private boolean mOpenedFromDetail;
    private boolean mShowAllTracksOnTopLevel;
    private boolean mShowParentTracksOnDetail;
    /**
     * Viewport the map asked for. It is passed as the area to every POI and facility query, serves
     * as the facility search center when set, and is handed back unchanged in the event.
     */
    private BoundingBox mTargetBoundingBox;
    private float mTargetZoomLevel;
    private final PlaceFilterOptions mFilterOptions;
    private final boolean mLoadFacilities;

    /**
     * Maps each trip-planner list to its items, in the order TripPlannerDataHelper returned the
     * lists. Separators and items without valid coordinates are removed before storing. Stays null
     * until loadTripPlannerData gets past its first query.
     */
    private LinkedHashMap<PlaceList, List<PlaceListItem>> mListItemMap;
    /**
     * Inverse of mListItemMap. Each item maps to every list containing it, so an item found in
     * several lists is keyed once, based on PlaceListItem equality.
     */
    private LinkedHashMap<PlaceListItem, List<PlaceList>> mItemListMap;
    /**
     * Only items for which isLocation() is true get an entry. The value tells whether a
     * category-location mapping exists for that location in this guide. It is false as well when
     * the lookup failed.
     */
    private HashMap<PlaceListItem, Boolean> mItemHasLocationMap;
    /**
     * The last list whose isMyPinsList() is true, or null if no list qualifies.
     */
    private PlaceList mMyPinsTrip;

    /**
     * Running union of all accepted marker coordinates. It is posted in the event, so the map can
     * fit all markers.
     */
    private BoundingBox mAllMarkersBoundingBox;

    /**
     * Only stores the inputs; all queries wait for doInBackground. The selected location and
     * facility ids count as set only when greater than zero. A null placeFilterOptions makes
     * loadAllGuidePois return no POIs and leaves the facility type list empty.
     */
    public LazyLoadMapDataTask(Guide guide, ServerSideChapter parentChapter, ServerSideChapter currentChapter,
                               List<Integer> locationIds, int selectedLocationId, int selectedFacilityId,
                               LocationManager locationManager, boolean openedFromDetail,
                               boolean showAllTracksOnTopLevel, boolean showParentTracksOnDetail,
                               BoundingBox currentBoundingBox, float currentZoomLevel,
                               PlaceFilterOptions placeFilterOptions, boolean loadFacilities) {
        mGuide = guide;
        mParentChapter = parentChapter;
        mCurrentChapter = currentChapter;
        mLocationIds = locationIds;
        mSelectedLocationId = selectedLocationId;
        mSelectedFacilityId = selectedFacilityId;
        mLocationManager = locationManager;
        mOpenedFromDetail = openedFromDetail;
        mShowAllTracksOnTopLevel = showAllTracksOnTopLevel;
        mShowParentTracksOnDetail = showParentTracksOnDetail;
        mTargetBoundingBox = currentBoundingBox;
        mTargetZoomLevel = currentZoomLevel;
        mFilterOptions = placeFilterOptions;
        mLoadFacilities = loadFacilities;

        // The pairs of Double.MAX_VALUE and -Double.MAX_VALUE are the identity values for the
        // Math.min and Math.max folding in updateBoundingBoxNoRefresh, so the first accepted point
        // defines the box. If no point is ever accepted, the box is posted with these extremes.
        mAllMarkersBoundingBox = new BoundingBox(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE);
    }

    /**
     * Stages run as POIs, facts, tracks, waypoints, trip planner, then facilities. Tracks must
     * come before waypoints because one catch block covers both. The event is built only when
     * every isCancelled check has passed.
     */
    @Override
    protected Void doInBackground(Void... params) {
        final long startMs = System.currentTimeMillis();

        final boolean hasFullOfflineMap = hasFullOfflineMap(mGuide);

        List<GuideLocation> pois;
        try {
            pois = loadMapPois();
            if (isCancelled()) {
                cleanUp();
                return null;
            }
        } catch (SQLException e) {
            pois = new ArrayList<>();
            TwLog.e(getClass(), "Could not read POIs from the database!");
            e.printStackTrace();
        }

        if (isCancelled()) {
            cleanUp();
        } else {

            List<MapTrack> mapTracks;
            List<MapWayPoint> mapWayPoints;


            try {
                List<Fact> facts = loadFactsForGPSDataExtraction();
                if (isCancelled()) {
                    cleanUp();
                    return null;
                }

                mapTracks = extractMapTracks(facts);
                if (isCancelled()) {
                    cleanUp();
                    return null;
                }
                mapWayPoints = extractMapWayPoints(facts);

            } catch (JSONException e) {
                mapTracks = new ArrayList<>();
                mapWayPoints = new ArrayList<>();
                TwLog.w(getClass(),"Could not load map tracks and waypoints!", e);
            }

            if (isCancelled()) {
                cleanUp();
            } else {

                // Load Trip Planner data
                try{
                    loadTripPlannerData();
                } catch (SQLException e) {
                    TwLog.w(getClass(), "Could not load Trip Planner data!");
                }

                if (isCancelled()) {
                    cleanUp();
                } else {
                    List<Facility> facilities = loadMapFacilities();
                    if (isCancelled()) {
                        cleanUp();
                    } else {
                        // The bounding-box updates used the NoRefresh setters, so spans and center
                        // are recomputed here once, after every stage has added its points.
                        mAllMarkersBoundingBox.refreshSpansAndCenter();
                        // When the user is not inside the guide, the guide's own location is sent
                        // instead of the last known fix. The flag tells subscribers which of the
                        // two they received.
                        final boolean isUserLocationValid =
                                mLocationManager.isUserLocationInGuide(mGuide);

                        TwLog.i(getClass(), "All map data loaded in " +
                                (System.currentTimeMillis() - startMs) + "ms");

                        // Posted from the background thread; the subscribers' EventBus thread mode
                        // decides where it is handled.
                        EventBus.getDefault().post(new MapDataLoadedEvent(pois,
                                mapWayPoints,
                                mapTracks,
                                facilities,
                                mItemListMap,
                                mListItemMap,
                                mItemHasLocationMap,
                                mMyPinsTrip,
                                mAllMarkersBoundingBox,
                                isUserLocationValid ? mLocationManager.getLastKnownLocation() : mGuide.getAndroidLocation(),
                                hasFullOfflineMap,
                                isUserLocationValid,
                                mTargetBoundingBox,
                                mTargetZoomLevel));
                        // The event already holds its own references to the lists and maps, so
                        // clearing the fields does not affect what subscribers receive.
                        cleanUp();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Releases references to the guide, the chapters, the location manager and the loaded
     * collections, so the finished or cancelled task no longer keeps them reachable. An AsyncTask
     * instance executes only once, so nothing reads these fields afterwards.
     */
    private void cleanUp() {
        mGuide = null;
        mParentChapter = null;
        mCurrentChapter = null;
        mLocationIds = null;
        mLocationManager = null;
        mListItemMap = null;
        mItemListMap = null;
        mMyPinsTrip = null;
        mAllMarkersBoundingBox = null;
    }

    /**
     * The LinkedHashSet drops duplicate GuideLocations by equality, such as a selected POI that a
     * group query also returned, and keeps the first occurrence in its original position. Only
     * POIs that survive the filtering below extend the marker bounding box.
     */
    private List<GuideLocation> loadMapPois() throws SQLException {
        final long startMs = System.currentTimeMillis();
        // keep insertion order
        final LinkedHashSet<GuideLocation> guideLocations = new LinkedHashSet<>(loadAllGuidePois(mGuide));

        TwLog.i(getClass(), "Loaded map POIs in " + (System.currentTimeMillis() - startMs) + "ms");

        if (isCancelled()) {
            return Collections.emptyList();
        }

        final Iterator<GuideLocation> iterator = guideLocations.iterator();
        while (iterator.hasNext()) {
            if (isCancelled()) {
                return Collections.emptyList();
            }
            final GuideLocation guideLocation = iterator.next();
            if (!guideLocation.hasValidCoordinates()) {
                TwLog.w(getClass(),
                        "Skipping GuideLocation with invalid coordinates: " + guideLocation);
                iterator.remove();
            } else if (guideLocation.getLocationId() == mGuide.getLocationId()) {
                TwLog.i(getClass(), "Skipping guide POI itself.");
                iterator.remove();
            } else {
                updateBoundingBoxNoRefresh(guideLocation.getLatitude(),
                        guideLocation.getLongitude());
            }
        }

        return new ArrayList<>(guideLocations);
    }

    /**
     * Builds at most MAX_LOCATION_COUNT POIs. The selected POI comes first. Then either only the
     * explicitly requested ids are loaded, or destinations are loaded, followed by a round-robin
     * mix of the other type groups, and that result is finally re-sorted. Type ids outside the
     * filter's enabled set are excluded from every query.
     */
    private List<GuideLocation> loadAllGuidePois(Guide guide) throws SQLException {
        if (isCancelled()) {
            return Collections.emptyList();
        }

        final Set<Integer> enabledTypeIds = new HashSet<>();
        if (mFilterOptions != null) {
            for (final LocationTypeFilterOption filterOption : mFilterOptions.locationTypeFilterOptions) {
                enabledTypeIds.add(filterOption.locationTypeId);
            }
        }
        if (enabledTypeIds.isEmpty()) {
            // don't return any POIs if all filters are deactivated.
            return Collections.emptyList();
        }

        List<GuideLocation> guideLocations = new ArrayList<>(MAX_LOCATION_COUNT);
        int remainingPoiCount = MAX_LOCATION_COUNT;

        // Pre-load tapped POI.
        if (mSelectedLocationId > 0) {
            // The selected POI is added without checking the type filter and takes one of the
            // slots, so remainingPoiCount drops to MAX_LOCATION_COUNT - 1.
            guideLocations.add(DBHelperFactory.getHelper().getGuideLocationDao()
                    .getGuideLocationWithId(mGuide, mSelectedLocationId));
            remainingPoiCount--;
        }

        // With an explicit id list, only those ids are queried, limited by the enabled types, the
        // remaining slot count and the target box. This result skips the grouping and the final
        // sort.
        if (mLocationIds != null && !mLocationIds.isEmpty()) {
            guideLocations.addAll(DBHelperFactory.getHelper().getGuideLocationDao()
                    .getGuideLocationsForIds(guide, mLocationIds, enabledTypeIds,
                            remainingPoiCount, mTargetBoundingBox));
            // return only these locations
            return guideLocations;
        }

        if (isCancelled()) {
            return Collections.emptyList();
        }

        remainingPoiCount = MAX_LOCATION_COUNT - guideLocations.size();

        // Maps each group id to its type ids. Each named group is removed as it is queried, so
        // whatever groups are left at the end form the miscellaneous set.
        final Map<Integer, Set<Integer>> locationTypeGroupMap = getTypeGroupToTypeIds();

        // pre-load destinations so they appear first
        Set<Integer> typeIds = locationTypeGroupMap.remove(LocationTypeGroupLabel.DESTINATIONS.id);
        if (mFilterOptions != null) {
            typeIds = CollectionUtils.intersect(typeIds, enabledTypeIds);
        }
        // Destinations may take every remaining slot. For example, with a selected POI and 40
        // matching destinations, the query is capped at 34, the list reaches 35, and the method
        // returns before any other group is queried.
        final List<GuideLocation> destinations =
                loadRankedGuideLocations(guide, typeIds, remainingPoiCount, mTargetBoundingBox);

        if (isCancelled()) {
            return Collections.emptyList();
        }
        guideLocations.addAll(destinations);
        remainingPoiCount = MAX_LOCATION_COUNT - guideLocations.size();

        // if already good return it
        if (remainingPoiCount == 0) {
            return guideLocations;
        }

        if (isCancelled()) {
            return Collections.emptyList();
        }

        //pre-load sights (attractions)
        typeIds = locationTypeGroupMap.remove(LocationTypeGroupLabel.ATTRACTIONS.id);
        if (mFilterOptions != null) {
            typeIds = CollectionUtils.intersect(typeIds, enabledTypeIds);
        }
        // This query and each later group query are capped at the same remainingPoiCount, not at
        // what the groups before them left over. addUnfilteredPoisRoundRobin then takes only as
        // many as fit.
        final List<GuideLocation> attractions =
                loadRankedGuideLocations(guide, typeIds, remainingPoiCount, mTargetBoundingBox);

        if (isCancelled()) {
            return Collections.emptyList();
        }

        // add hotels second
        typeIds = locationTypeGroupMap.remove(LocationTypeGroupLabel.ACCOMMODATIONS.id);
        if (mFilterOptions != null) {
            typeIds = CollectionUtils.intersect(typeIds, enabledTypeIds);
        }
        final List<GuideLocation> accommodations =
                loadRankedGuideLocations(guide, typeIds, remainingPoiCount, mTargetBoundingBox);

        if (isCancelled()) {
            return Collections.emptyList();
        }

        // add restaurants and pubs
        typeIds = locationTypeGroupMap.remove(LocationTypeGroupLabel.GASTRONOMY.id);
        if (mFilterOptions != null) {
            typeIds = CollectionUtils.intersect(typeIds, enabledTypeIds);
        }
        final List<GuideLocation> gastronomy =
                loadRankedGuideLocations(guide, typeIds, remainingPoiCount, mTargetBoundingBox);

        if (isCancelled()) {
            return Collections.emptyList();
        }

        // add bars and clubs and nightlife
        typeIds = locationTypeGroupMap.remove(LocationTypeGroupLabel.NIGHTLIFE.id);
        if (mFilterOptions != null) {
            typeIds = CollectionUtils.intersect(typeIds, enabledTypeIds);
        }
        final List<GuideLocation> nightlife =
                loadRankedGuideLocations(guide, typeIds, remainingPoiCount, mTargetBoundingBox);

        if (isCancelled()) {
            return Collections.emptyList();
        }

        // add shopping
        typeIds = locationTypeGroupMap.remove(LocationTypeGroupLabel.SHOPPING.id);
        if (mFilterOptions != null) {
            typeIds = CollectionUtils.intersect(typeIds, enabledTypeIds);
        }
        final List<GuideLocation> shopping =
                loadRankedGuideLocations(guide, typeIds, remainingPoiCount, mTargetBoundingBox);

        if (isCancelled()) {
            return Collections.emptyList();
        }

        // The miscellaneous set holds the type ids of every group not removed above, flattened
        // into a single set.
        Set<Integer> misc = new HashSet<>(CollectionUtils.flattenValues(locationTypeGroupMap));
        if (mFilterOptions != null) {
            misc = CollectionUtils.intersect(misc, enabledTypeIds);
        }
        final List<GuideLocation> miscLocations =
                loadRankedGuideLocations(guide, misc, remainingPoiCount, mTargetBoundingBox);

        if (isCancelled()) {
            return Collections.emptyList();
        }

        addUnfilteredPoisRoundRobin(attractions,
                accommodations,
                gastronomy,
                nightlife,
                shopping,
                miscLocations,
                guideLocations);
        if (isCancelled()) {
            return Collections.emptyList();
        }
        // The returned order reverses the ordering of DestinationVotesComparator. This replaces
        // the round-robin order and also moves the selected POI and the destinations. The round
        // robin only decides which POIs make the cut.
        Collections.sort(guideLocations,
                Collections.reverseOrder(new DestinationVotesComparator()));
        return guideLocations;
    }

    /**
     * Built from every row of the location-type table, grouping type ids into sets keyed by their
     * location-type group id.
     */
    private Map<Integer, Set<Integer>> getTypeGroupToTypeIds() throws SQLException {
        final List<LocationType> locationTypes = DBHelperFactory.getHelper().getLocationTypeDao()
                .queryForAll();
        return CollectionUtils.groupUnique(locationTypes,
                new PairTransform<LocationType, Integer, Integer>() {
                    @Override
                    public Pair<Integer, Integer> apply(LocationType key) {
                        return Pair.of(key.getLocationTypeGroupId(), key.getLocationTypeId());
                    }
                });
    }

    /**
     * Each pass moves up to three attractions and then one item from each other group into output,
     * removing them from the head of the input lists. It recurses until output reaches
     * MAX_LOCATION_COUNT or every input is empty. Example: with 5 destinations and full groups,
     * the passes reach 13, 21 and 29 items. The next pass adds three attractions and one each of
     * accommodations, gastronomy and nightlife, which reaches 35 and stops.
     */
    private void addUnfilteredPoisRoundRobin(List<GuideLocation> attractions,
                                             List<GuideLocation> accommodations,
                                             List<GuideLocation> gastronomy,
                                             List<GuideLocation> nightlife,
                                             List<GuideLocation> shopping,
                                             List<GuideLocation> miscLocations,
                                             List<GuideLocation> output) {
        // distribute first 3 sights
        if (!attractions.isEmpty()) {
            output.add(attractions.remove(0));
        }
        // Output grows by one item at a time and callers enter below the cap, so an exact equality
        // test is enough to detect the cap after each add.
        if (output.size() == MAX_LOCATION_COUNT) {
            return;
        }
        if (!attractions.isEmpty()) {
            output.add(attractions.remove(0));
        }
        if (output.size() == MAX_LOCATION_COUNT) {
            return;
        }
        if (!attractions.isEmpty()) {
            output.add(attractions.remove(0));
        }
        if (output.size() == MAX_LOCATION_COUNT) {
            return;
        }

        // distribute others in an even way
        if (!accommodations.isEmpty()) {
            output.add(accommodations.remove(0));
        }
        if (output.size() == MAX_LOCATION_COUNT) {
            return;
        }
        if (!gastronomy.isEmpty()) {
            output.add(gastronomy.remove(0));
        }
        if (output.size() == MAX_LOCATION_COUNT) {
            return;
        }
        if (!nightlife.isEmpty()) {
            output.add(nightlife.remove(0));
        }
        if (output.size() == MAX_LOCATION_COUNT) {
            return;
        }
        if (!shopping.isEmpty()) {
            output.add(shopping.remove(0));
        }
        if (output.size() == MAX_LOCATION_COUNT) {
            return;
        }
        if (!miscLocations.isEmpty()) {
            output.add(miscLocations.remove(0));
        }

        if (output.size() == MAX_LOCATION_COUNT) {
            return;
        }

        // Each further pass adds at least one item while any list is non-empty. The recursion
        // therefore ends after at most MAX_LOCATION_COUNT passes.
        if (attractions.isEmpty() &&
                accommodations.isEmpty() &&
                gastronomy.isEmpty() &&
                nightlife.isEmpty() &&
                shopping.isEmpty() &&
                miscLocations.isEmpty()) {
            return;
        }

        addUnfilteredPoisRoundRobin(attractions,
                accommodations,
                gastronomy,
                nightlife,
                shopping,
                miscLocations,
                output);
    }

    /**
     * If a group's type ids were all filtered out, the query is skipped. The empty branch returns
     * a mutable ArrayList because addUnfilteredPoisRoundRobin removes items from these lists.
     */
    private List<GuideLocation> loadRankedGuideLocations(Guide guide, Set<Integer> locationTypeIds,
                                               int maxLocationCount, BoundingBox boundingBox) throws SQLException {
        final long startMs = System.currentTimeMillis();
        final List<GuideLocation> result;
        if (!locationTypeIds.isEmpty()) {
            result = DBHelperFactory.getHelper().getGuideLocationDao()
                    .getRankedGuideLocationsForTypes(guide, locationTypeIds, maxLocationCount,
                            boundingBox);
        } else {
            result = new ArrayList<>();
        }
        TwLog.i(getClass(),
                "Ranked guide locations query time: " + (System.currentTimeMillis() - startMs) +
                        "ms");
        return result;
    }

    /**
     * Loads the signed-in user's place lists for this guide and fills mListItemMap, mItemListMap,
     * mItemHasLocationMap and mMyPinsTrip. A cancellation returns early with the maps partly
     * filled; doInBackground then sees isCancelled and posts nothing.
     */
    private void loadTripPlannerData() throws SQLException {
        // Load Trip Planner lists from the database
        List<PlaceList> placeLists =
                TripPlannerDataHelper.getAllPlaceLists(mGuide.getGuideId(),
                        UserAccountManager.getInstance().getSignedInUserId());
        
        if (isCancelled()) {
            return;
        }

        // The maps are created only after the list query succeeded, so an exception from that
        // query leaves all three null.
        mListItemMap = new LinkedHashMap<>(placeLists.size());
        mItemListMap = new LinkedHashMap<>();
        mItemHasLocationMap = new HashMap<>();
        final CategoryLocationMappingDao categoryLocationMappingDao =
                DBHelperFactory.getHelper().getCategoryLocationMappingDao();

        for (int i = 0, n = placeLists.size(); i < n; i++) {
            if (isCancelled()) {
                return;
            }
            final PlaceList placeList = placeLists.get(i);
            if (placeList.isMyPinsList()) {
                mMyPinsTrip = placeList;
            }
            List<PlaceListItem> placeListItems =
                    DBHelperFactory.getHelper().getPlaceListToPlaceListItemDao()
                            .getPlaceListItemsOrdered(placeList);

            // remove separators and items with invalid coordinates before adding
            ListIterator<PlaceListItem> iterator = placeListItems.listIterator();
            while (iterator.hasNext()) {
                if (isCancelled()) {
                    return;
                }
                final PlaceListItem item = iterator.next();
                if (item.isSeparator()) {
                    iterator.remove();
                } else if (!item.hasValidCoordinates()) {
                    TwLog.w(getClass(),
                            "Skipping PlaceListItem with invalid coordinates: " + item);
                    iterator.remove();
                } else {
                    // An item that belongs to several lists is visited once per list. Repeating
                    // the same point leaves the bounding box unchanged, because only minimum and
                    // maximum values are kept.
                    updateBoundingBoxNoRefresh(item.getDoubleData(PlaceListItemDataType.LATITUDE),
                            item.getDoubleData(PlaceListItemDataType.LONGITUDE));

                    // check if there is a Wolfpack Guide POI for every registered location
                    if (item.isLocation()) {
                        // This value stays false when the lookup throws, so a failed check is
                        // recorded the same way as a missing mapping.
                        Boolean hasWolpackGuidePoi = false;
                        try {
                            hasWolpackGuidePoi = categoryLocationMappingDao
                                    .locationMappingExists(
                                            item.getIntData(PlaceListItemDataType.LOCATION_ID),
                                            mGuide.getGuideId(),
                                            mGuide.getTripId(),
                                            mGuide.getLanguage());
                        } catch (SQLException e) {
                            TwLog.w(getClass(), "Could not check for location mapping!", e);
                        }
                        mItemHasLocationMap.put(item, hasWolpackGuidePoi);
                    }

                    // map item to lists to which it belongs
                    List<PlaceList> parentList = mItemListMap.get(item);
                    if (parentList == null) {
                        parentList = new ArrayList<>();
                        parentList.add(placeList);
                        mItemListMap.put(item, parentList);
                    } else {
                        parentList.add(placeList);
                    }
                }
            }

            // map items to lists
            mListItemMap.put(placeList, placeListItems);
        }
    }

    /**
     * Loads up to MAX_LOCATION_COUNT facilities of the active filter types, ordered by distance
     * from a chosen center, each with its FacilityType attached. A selected facility is loaded
     * first even if its type is filtered out. Facilities do not widen the marker bounding box.
     */
    private List<Facility> loadMapFacilities() {
        if (!mLoadFacilities) {
            return Collections.emptyList();
        }
        List<Facility> facilities;

        final Location location;
        // The center is the target box center when one is set, otherwise the current chapter's
        // location if it is a POI, otherwise the guide's location.
        if (mTargetBoundingBox != null) {
            location = mTargetBoundingBox.getCenterLocation();
        } else if (mCurrentChapter.isPoi()) {
            location = mCurrentChapter.getAndroidLocation();
        } else {
            location = mGuide.getAndroidLocation();
        }

        final List<Integer> activeFacilityTypes;
        if (mFilterOptions != null) {
            activeFacilityTypes = CollectionUtils.map(mFilterOptions.facilityTypeFilterOptions,
                    new Mapper<FacilityTypeFilterOption, Integer>() {
                        @Override
                        public Integer apply(FacilityTypeFilterOption key) {
                            return key.facilityTypeId;
                        }
                    });
        } else {
            activeFacilityTypes = new ArrayList<>();
        }

        if (activeFacilityTypes.isEmpty() && mSelectedFacilityId > 0) {
            // don't load any facilities if all filters are deactivated and single facility query.
            return Collections.emptyList();
        }

        facilities = new ArrayList<>();

        SparseArray<FacilityType> facilityTypes =
                new SparseArray<>(activeFacilityTypes.size());
        try {
            final DatabaseHelper helper = DBHelperFactory.getHelper();
            final FacilityDao dao = helper.getFacilityDao();
            int numberToFetch = MAX_LOCATION_COUNT;

            Facility facilityToManuallyFetch = null;
            boolean facilityTypeAlreadyContained = false;
            // The selected facility's type is added to the type query even when inactive, so that
            // its FacilityType can be attached later. Adding the selected facility leaves 34 slots
            // for the distance query.
            if (mSelectedFacilityId > 0) {
                facilityToManuallyFetch = dao.queryForId(mSelectedFacilityId);
                facilityTypeAlreadyContained =
                        activeFacilityTypes.contains(facilityToManuallyFetch.getFacilityTypeId());
                if (!facilityTypeAlreadyContained) {
                    activeFacilityTypes
                            .add(facilityToManuallyFetch.getFacilityTypeId());
                }
                facilities.add(facilityToManuallyFetch);
                numberToFetch--;
            }

            // Loads the facility types in the current chapter's language, limited to the active
            // type ids plus the selected facility's type.
            final List<FacilityType> types = helper.getFacilityTypeDao()
                    .queryBuilder()
                    .where()
                    .eq("language", mCurrentChapter.getLanguage())
                    .and()
                    .in("facilityTypeId", activeFacilityTypes)
                    .query();

            // create map for faster access if type is not filtered in order to avoid additional db query.
            for (final FacilityType type : types) {
                facilityTypes.put(type.getTypeId(), type);
            }

            // the selected facility's type was only added for the query, don't load more of it
            if (facilityToManuallyFetch != null && !facilityTypeAlreadyContained) {
                // The type is removed only from the list passed to the distance query. The
                // SparseArray still holds it, so the selected facility receives its type in the
                // loop below.
                types.remove(facilityTypes.get(facilityToManuallyFetch.getFacilityTypeId()));
            }

            // Appends up to numberToFetch facilities of the remaining types, inside the target box
            // when one is set.
            facilities.addAll(dao.getOrderedByDistance(types, mGuide, location,
                    mTargetBoundingBox, numberToFetch));

            if (isCancelled()) {
                return Collections.emptyList();
            }

            final ListIterator<Facility> iterator = facilities.listIterator();
            while (iterator.hasNext()) {
                if (isCancelled()) {
                    // bail out
                    return Collections.emptyList();
                }

                final Facility facility = iterator.next();
                // This check also applies to the selected facility, which is dropped if its
                // coordinates are invalid.
                if (!facility.hasValidCoordinates()) {
                    TwLog.w(getClass(),
                            "Skipping Facility with invalid coordinates: " + facility);
                    iterator.remove();
                } else {
                    facility.setFacilityType(facilityTypes.get(facility.getFacilityTypeId()));
                }
            }
        } catch (SQLException e) {
            // On a database error, the facilities gathered before the failure are returned; this
            // can be just the selected facility.
            TwLog.e(getClass(), "failed to fetch facilities", e);
        }

        return facilities;
    }

    /**
     * Chooses one of three fact sources. A top-level guide with mShowAllTracksOnTopLevel set
     * queries every track and waypoint fact of the guide directly. A map opened from a detail
     * screen with mShowParentTracksOnDetail set uses the parent chapter's facts. Otherwise the
     * current chapter's facts are used. The chapter sources return facts of every type;
     * extractMapTracks and extractMapWayPoints filter them by type.
     */
    private List<Fact> loadFactsForGPSDataExtraction() {
        List<Fact> facts;
        try {
            if (mShowAllTracksOnTopLevel && isTopLevelGuide()) {
                // In case of a top-level guide we want to display all tracks and waypoints of
                // this guide. We know, all eligible facts are included in this guide because these
                // facts also come from child location/chapters which are part of this guide.
                // This way we also don't have to do any recursive queries/traverse the tree
                // sky high.
                DatabaseHelper helper = DBHelperFactory.getHelper();

                // Matches the current chapter's language and guide id, locationId at least
                // 1200000000 and below 1300000000, and only the track and waypoint fact types.
                facts = helper.getFactDao().queryBuilder().where()
                        .eq("language", mCurrentChapter.getLanguage())
                        .and().eq("guideId",
                                mCurrentChapter.getGuideId())
                        .and().ge("locationId", 1200000000)
                        .and().lt("locationId", 1300000000)
                        .and().in("typeId", FactType.MAP_TRACK.id, FactType.MAP_WAY_POINT.id)
                        .query();
            } else if (mShowParentTracksOnDetail && mOpenedFromDetail) {
                // The IllegalArgumentException is unchecked and not caught here or in
                // doInBackground, so it propagates out of the task.
                if (mParentChapter == null) {
                    throw new IllegalArgumentException("Must pass parent parent chapter when opening " +
                            "map from Detail!");
                }
                facts = mParentChapter.getFacts(mParentChapter.getLanguage());
            } else {
                facts = mCurrentChapter.getFacts(mCurrentChapter.getLanguage());
            }
        } catch (SQLException e) {
            TwLog.e(getClass(), "Failed to extract hardfacts for gps tracks", e);
            facts = new ArrayList<>();
        }
        return facts;
    }

    /**
     * The current chapter counts as the top level when its location id equals the guide's location
     * id.
     */
    private boolean isTopLevelGuide() {
        return mCurrentChapter.getLocationId() == mGuide.getLocationId();
    }

    /**
     * A track is kept only if every one of its points has valid coordinates; a track with no
     * points passes this check. The points are collected in tmp, and the box is widened only after
     * the loop, so a cancellation partway through leaves the bounding box untouched. A JSON
     * parsing error propagates to doInBackground.
     */
    private List<MapTrack> extractMapTracks(List<Fact> facts) throws JSONException {
        List<MapTrack> result = new ArrayList<>();
        final List<MapPoint> tmp = new ArrayList<>();

        for (final Fact fact : facts) {
            if (isCancelled()) {
                return Collections.emptyList();
            }
            if (fact.getTypeEnum() == FactType.MAP_TRACK) {
                MapTrack mapTrack = MapTrackDataFactory.getTrackFromJson(fact.getValue());
                boolean hasValidCoordinates = true;
                final List<MapPoint> points = mapTrack.getPoints();
                for (final MapPoint point : points) {
                    if (!point.hasValidCoordinates()) {
                        hasValidCoordinates = false;
                        break;
                    }
                }

                if (!hasValidCoordinates) {
                    TwLog.w(getClass(), "Skipping MapTrack with invalid coordinates: " + mapTrack);
                } else {
                    tmp.addAll(points);
                    result.add(mapTrack);
                }
            }
        }

        for (final MapPoint currentPoint : tmp) {
            updateBoundingBoxNoRefresh(currentPoint.getLatitude(),
                    currentPoint.getLongitude());
        }

        return result;
    }

    /**
     * After each fact, the whole accumulated list is validated again. Earlier waypoints are
     * therefore re-checked and re-applied to the box, which does not change it. Unlike tracks, a
     * cancellation here can leave the box partly widened.
     */
    private List<MapWayPoint> extractMapWayPoints(List<Fact> facts) throws JSONException {
        List<MapWayPoint> result = new ArrayList<>();
        for (final Fact fact : facts) {
            if (isCancelled()) {
                return Collections.emptyList();
            }
            if (fact.getTypeEnum() == FactType.MAP_WAY_POINT) {
                result.addAll(MapTrackDataFactory.getWayPointsFromJson(fact.getValue()));
            }

            final ListIterator<MapWayPoint> iterator = result.listIterator();
            while (iterator.hasNext()) {
                if (isCancelled()) {
                    return Collections.emptyList();
                }

                final MapWayPoint mapWayPoint = iterator.next();
                if (!mapWayPoint.hasValidCoordinates()) {
                    TwLog.w(getClass(),
                            "Skipping MapWayPoint with invalid coordinates: " + mapWayPoint);
                    iterator.remove();
                } else {
                    updateBoundingBoxNoRefresh(mapWayPoint.getLatitude(),
                            mapWayPoint.getLongitude());
                }
            }
        }
        return result;
    }

    /**
     * The map counts as full if any downloaded map entry of the guide covers the same location id
     * as the guide itself. A database error is logged and yields false.
     */
    private boolean hasFullOfflineMap(Guide guide) {
        final int guideId = guide.getGuideId();
        try {
            // full map exists if area with same defining locationId as guide was downloaded
            final List<LocationMapEntry> mapEntries = DBHelperFactory.getHelper()
                    .getLocationMapEntryDao()
                    .getDownloaded(guideId);
            for (final LocationMapEntry mapEntry : mapEntries) {
                if (mapEntry.getLocationId() == guide.getLocationId()) {
                    return true;
                }
            }
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not load LocationMapEntries for guide: " + guide, e);
        }
        return false;
    }

    /**
     * Widens the box so that it includes the point. Example: latitudes [10, 20] and a point at 25
     * give [10, 25]. Spans and center stay stale until refreshSpansAndCenter is called in
     * doInBackground.
     */
    private void updateBoundingBoxNoRefresh(double latitude, double longitude) {
        mAllMarkersBoundingBox.setMinimumLatitudeNoRefresh(
                Math.min(latitude, mAllMarkersBoundingBox.getMinimumLatitude()));
        mAllMarkersBoundingBox.setMaximumLatitudeNoRefresh(
                Math.max(latitude, mAllMarkersBoundingBox.getMaximumLatitude()));
        mAllMarkersBoundingBox.setMinimumLongitudeNoRefresh(
                Math.min(longitude, mAllMarkersBoundingBox.getMinimumLongitude()));
        mAllMarkersBoundingBox.setMaximumLongitudeNoRefresh(
                Math.max(longitude, mAllMarkersBoundingBox.getMaximumLongitude()));
    }

}
