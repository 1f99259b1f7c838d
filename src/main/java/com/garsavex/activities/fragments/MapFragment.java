/*
 * Shows one guide on a map with lazily loaded places, trip items, way points, tracks and
 * facilities, plus previews, pin saving, search, filters, routing, a heading compass and ads.
 * onResume initializes a map provider that is fetched from a factory on each use.
 * onMapProviderInitialized displays the map, onMapViewCreated starts the first load, and each load
 * result returns as a MapDataLoadedEvent that showMapAfterLoad pushes into the provider. Pans and
 * zooms start further debounced loads. Tap callbacks share the highlight fields, while trip events
 * edit two inverse trip-item maps and set a pending flag that onResume redraws from.
 */
package com.garsavex.activities.fragments;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.placedetail.OpenPoiAsync;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.placedetail.PlaceDetailItem;
import com.garsavex.activities.tripplanner.CreateCustomPinTask;
import com.garsavex.activities.tripplanner.ItemAddedToPlaceListEvent;
import com.garsavex.activities.tripplanner.ItemRemovedFromPlaceListsEvent;
import com.garsavex.activities.tripplanner.PlaceListCreatedEvent;
import com.garsavex.activities.tripplanner.PlaceListDeletedEvent;
import com.garsavex.activities.tripplanner.PlaceListItemDataUpdatedEvent;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.activities.tripplanner.TripSyncSuccessfulEvent;
import com.garsavex.adapters.PlaceMapPreviewAdapter;
import com.garsavex.ads.AdType;
import com.garsavex.ads.BannerAdRotationPresenter;
import com.garsavex.ads.Placement;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.GuideUpdateHelper;
import com.garsavex.helpers.HandlerDebouncer;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserGuideReferenceLocationProvider;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.filtering.DistanceFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterActivity;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.PlaceFilterSection;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.helpers.filtering.TripFilterOption;
import com.garsavex.helpers.search.PlaceSearchAggregator;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.helpers.search.skobbler.SkobblerPlaceSearchProvider;
import com.garsavex.helpers.search.skobbler.SkobblerPlaceSearchResult;
import com.garsavex.helpers.search.twpoi.TwPoiPlaceSearchProvider;
import com.garsavex.helpers.search.twpoi.TwPoiPlaceSearchResult;
import com.garsavex.helpers.search.what3words.What3WordsPlaceSearchProvider;
import com.garsavex.location.BestAvailableLocationListener;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;
import com.garsavex.map.CompassSmoother;
import com.garsavex.map.LazyLoadMapDataTask;
import com.garsavex.map.MapDataLoadedEvent;
import com.garsavex.map.MapSearchAdapter;
import com.garsavex.map.MapSearchListResult;
import com.garsavex.map.provider.MapIcon;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.MapBoundaries;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.preview.MissingPreviewRestrictionInformationException;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.tutorial.GuideIdTutorialDisplayCondition;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialBuilder;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as listener for its own buttons, the search view and its drop-down, location updates, and
 * the map provider's initialization and view events, so every callback below works on the shared
 * fields declared here.
 */
public class MapFragment extends AbstractFragment implements
  View.OnClickListener,
  AdapterView.OnItemClickListener,
  BestAvailableLocationListener,
  MapProvider.MapViewEventListener,
  MapProvider.MapProviderInitializationListener,
  SearchView.OnQueryTextListener,
  View.OnTouchListener,
  MenuItemCompat.OnActionExpandListener,
  View.OnFocusChangeListener {
  /**
   * Zoom levels used to frame a single place by its type, through getZoomLevelForLocationType, and
   * to frame the user's surroundings when the map opens centered on them. A larger number is
   * closer, as the mouse zoom buttons show by adding or subtracting 1.
   */
  public static final int DEFAULT_ZOOM_LEVEL_POI = 18;
  public static final int ZOOM_LEVEL_NEAR_ME_NOW_HIGH = 16;
  public static final int ZOOM_LEVEL_NEAR_ME_NOW_LOW = 10;
  public static final int DEFAULT_ZOOM_LEVEL_CITY = 14;
  public static final int DEFAULT_ZOOM_LEVEL_REGION = 10;
  public static final int DEFAULT_ZOOM_LEVEL_COUNTRY = 7;
  /**
   * Distance in meters from the route end at which onLocationChanged dismisses the current route.
   * With the target 15 m away the route is dismissed; at 25 m it stays.
   */
  public static final int ROUTE_TARGET_REACHED_THRESHOLD_METERS = 20;
  /**
   * Lists the same three transport types that setUpMapContainer attaches as tags to the walking,
   * cycling and driving buttons.
   */
  public static final List<MapProvider.TransportType> SUPPORTED_TRANSPORT_TYPES = Arrays.asList(
    MapProvider.TransportType.PEDESTRIAN,
    MapProvider.TransportType.BICYCLE_FASTEST,
    MapProvider.TransportType.CAR_FASTEST
  );
  /**
   * Bundle keys shared by the incoming arguments and the saved instance state. parseArguments
   * reads from whichever bundle it gets, and onSaveInstanceState writes most of them back under
   * the same keys.
   */
  public static final String KEY_CURRENT_GUIDE = "current_guide";
  public static final String KEY_OPENED_FROM_DETAIL = "OPENED_FROM_DETAIL";
  public static final String KEY_SHOW_ITEM_NUMBER = "show_poi_number";
  public static final String KEY_PRESELECTED_LOCATION_ID = "preselected_location_id";
  public static final String KEY_PRESELECTED_PLACE_LIST_ITEM = "preselected_place_list_item";
  public static final String KEY_ROUTE_TO_SELECTED_ON_OPEN = "route_to_selected_on_open";
  public static final String KEY_CENTER_ON_USER_ON_OPEN = "center_on_user_on_open";
  public static final String KEY_LOCATION_IDS = "location_ids";
  public static final String KEY_SERVER_SIDE_CHAPTER = "server_side_chapter";
  public static final String KEY_PARENT_CHAPTER = "parent_chapter";
  public static final String KEY_PRESELECTED_FACILITY = "facility";
  public static final String KEY_PENDING_SHOW_ROUTE_FROM_MAP_POINT = "key_pending_show_route_from_map_point";
  /**
   * Only ever written to saved state, never expected in arguments. When it is absent, onCreate
   * loads the defaults in the background instead.
   */
  private static final String KEY_DEFAULT_PLACE_FILTER_OPTIONS = "key_default_place_filter_options";
  public static final String KEY_PLACE_FILTER_OPTIONS = "key_place_filter_options";
  public static final String KEY_IS_VIRTUAL_CHAPTER = "is_virtual_chapter";
  public static final String KEY_PLACE_FILTER_OPTIONS_WHITELIST = "KEY_PLACE_FILTER_OPTIONS_WHITELIST";
  /**
   * Tolerance in degrees when comparing the map center with the user's position. One millionth of
   * a degree of latitude is about 0.11 m, so the map must in practice already be centered on the
   * user.
   */
  private static final double LOCATION_EQUALITY_THRESHOLD = 0.000001d;
  private static final String TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN = "TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN";
  /**
   * Request codes for the location permission. The result callback uses them to decide whether to
   * resume locate-me or routing once the permission is granted.
   */
  private static final int PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME = 1;
  private static final int PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE = 2;
  /**
   * Shares the value 2 with the route permission code. It arrives through onActivityResult rather
   * than onRequestPermissionsResult, so the two are never compared in the same switch.
   */
  private static final int REQUEST_CODE_PLACE_FILTER = 2;
  /**
   * Milliseconds between banner rotations handed to the ad presenter, here 15 seconds.
   */
  private static final int MAP_BANNER_AD_ROTATION_INTERVAL = 15000;
  /**
   * Milliseconds used for every slide and fade in this class. confirmMarkersVisible waits one
   * duration and the drop-pin tutorial waits two, which is 1000 ms.
   */
  private static final int MAP_FRAGMENT_ANIMATION_DURATION = 500;
  protected ServerSideChapter mCurrentChapter;
  protected ServerSideChapter mParentChapter;
  protected Guide mGuide;
  private boolean mOpenedFromDetail;
  /**
   * Ids of the trips whose items are drawn. getEnabledListItemMap keeps only these entries, and
   * the ids come from the trip section of the active filter options or from a preselected trip.
   */
  private List<UUID> mSelectedPlaceLists;
  private ImageView mFabPinSwitch;
  private ImageView mFabLocateMe;
  /**
   * First map boundary of the guide, or null when loading it failed. A null value turns the
   * boundary test into a 40 km radius check and leaves the max zoom unchanged while offline.
   */
  private MapBoundaries mBoundaries;
  /**
   * False until showMapAfterLoad has placed the camera once. Until then pans and zooms start no
   * loads, and onMapViewCreated takes the first-load path instead of restoring the saved box.
   */
  private boolean mInitialMapDataShown;
  private ViewGroup mMapContainer;
  private ViewGroup mMapControlsContainer;
  private ViewGroup mPreviewContainer;
  private PlaceMapPreviewAdapter mPreviewAdapter;
  private ImageView[] mTransportTypeButtons;
  private ImageView mCompass;
  private List<Facility> mFacilities;
  private TextView mRoutingStartingPointLabel;
  private boolean mRouteToSelectedOnOpen;
  /**
   * Box framing all loaded markers, replaced by the guide boundary box when the markers reach
   * outside it. It is set only on the first load and reused by confirmMarkersVisible.
   */
  private BoundingBox mInitialMapBoundingBox;
  private BannerAdRotationPresenter mAdPresenter;
  private SearchView mSearchView;
  private Rect mSearchViewIconRect;
  private boolean mIsAppBarHeaderBackgroundVisible;
  private HandlerDebouncer mSearchFieldDebouncer;
  private AutoCompleteTextView mSearchAutoCompleteTextView;
  private MapSearchAdapter mMapSearchAdapter;
  /**
   * Whether place markers show their position numbers; the flag is passed to the provider with
   * every place update.
   */
  private boolean mShowItemNumbers;
  /**
   * Highlighted facility. Its id is passed to every load, and it is cleared whenever another kind
   * of item is tapped.
   */
  private Facility mHighlightedFacility;
  /**
   * True between choosing to route from a map point and the next map tap. Each tap callback checks
   * it first through checkPendingRouteFromMapPoint, and back, pan and zoom handling leave the
   * preview open while it is set.
   */
  private boolean mPendingShowRouteFromMapPoint;
  private Dialog mWaitingDialog;
  private View mAppBarBackground;
  private View mAppBarShadowCompat;
  /**
   * Cached from the last MapDataLoadedEvent, together with the two flags below. This lets
   * onMapViewCreated replay showMapAfterLoad when the view is recreated while a load is running.
   */
  private Location mMapStartReferenceLocation;
  /**
   * Set just before the provider is asked to display the map. onMapViewCreated ignores its
   * callback unless this is set, and then clears it.
   */
  private boolean mIsMapViewCreateStarted;
  private boolean mInitialUserLocationValid;
  private boolean mCenterOnUserOnOpen;
  private boolean mIsFullOfflineMapAvailable;
  private DistanceFormatter mDistanceFormatter;
  /**
   * End point of a route started from the user's location. onLocationChanged compares each fix
   * against it and clears the route when the user is close enough.
   */
  private volatile Location mRouteTarget;
  /**
   * The route currently drawn, or null. Its start, end and starting-point type let a transport
   * type change or a starting-point switch recompute it. While it is set, pans and zooms keep the
   * preview open.
   */
  private Route mDisplayedRoute;
  /**
   * Visible area captured in onPause. onMapViewCreated zooms back to it when data had already been
   * shown.
   */
  private BoundingBox mSavedBoundingBox;
  private boolean mIsFollowingUser;
  private HandlerDebouncer mLazyLoadingDebouncer;
  private LazyLoadMapDataTask mLoadMapDataTask;
  /**
   * Preselections read from the arguments. showMapAfterLoad copies the first one that is set into
   * the matching highlight field.
   */
  private int mPreselectedLocationId;
  private PlaceListItem mPreselectedPlaceListItem;
  private PlaceList mPreselectedPlaceList;
  private Facility mPreselectedFacility;
  /**
   * For trip items that point to a guide location, records whether that location was available.
   * Items absent from this map count as unavailable in the detail pager and in the preview.
   */
  private HashMap<PlaceListItem, Boolean> mItemHasLocationMap;
  /**
   * Inverse of mListItemMap, giving for each trip item the trips that hold it. The trip event
   * handlers edit both maps together.
   */
  private Map<PlaceListItem, List<PlaceList>> mItemListMap;
  /**
   * Decides what a tap on the preview panel does. Each tap callback sets it before showing a
   * preview, and onMapPreviewShown falls back to hiding the preview when nothing was set.
   */
  private MapPreviewAction mMapPreviewAction;
  private boolean mPendingModelUpdateChangedBoundingBox;
  /**
   * Set by trip events while the map may not be visible. onResume redraws all models after a short
   * delay and then clears it.
   */
  private boolean mIsPendingModelUpdate;
  private MapWayPoint mHighlightedWaypoint;
  private View mLazyLoadingIndicator;
  /**
   * Search result shown as an unsaved pin. Saving it creates a house pin from its name and, for
   * addresses, from its boundary text.
   */
  private PlaceSearchResult mUnsavedAddressPin;
  private String mUnsavedPinName;
  private View mPlaceFiltersAppliedOverlay;
  private boolean mNativeAdsEnabled;
  private FrameLayout mNativeAdContainer;
  /**
   * Optional restriction to specific location ids, passed to every load. A non-null list counts as
   * an active filter for the overlay, and resetting the filters clears it.
   */
  private List<Integer> mLocationIds;
  /**
   * True when the map shows a chapter built from filter options. It changes how incoming options
   * merge with the defaults and whether filter changes persist. It ends when the options are reset
   * to exactly the defaults.
   */
  private boolean mIsVirtualChapter;
  private List<GuideLocation> mAllPois;
  private List<MapWayPoint> mWayPoints;
  private List<MapTrack> mTracks;
  private PlaceList mMyPinsTrip;
  /**
   * Trip and item currently highlighted. The tap callbacks set or clear them together.
   */
  private PlaceList mHighlightedTrip;
  private PlaceListItem mHighlightedTripItem;
  /**
   * Active filter options and the guide defaults. Either may be null until the defaults event
   * arrives, and any difference between them drives the filters-applied overlay.
   */
  private PlaceFilterOptions mPlaceFilterOptions;
  private PlaceFilterOptions mDefaultPlaceFilterOptions;
  private boolean mUpdatingModels;
  private Map<PlaceList, List<PlaceListItem>> mListItemMap;
  /**
   * Location id of the highlighted guide place, with 0 meaning none.
   */
  private int mHighlightedPoi;
  /**
   * True from the start of a debounced load until its result is accepted or the load is cancelled.
   */
  private boolean mIsLoadingMapData;
  private GuideUpdateHelper mUpdateHelper;
  private PermissionHelper mPermissionHelper;
  /**
   * Limits what the filter screen offers. It is cleared when the filters return to the defaults.
   */
  private PlaceFilterOptions mPlaceFilterOptionsWhitelist;
  /**
   * Last point the user tapped or chose. It is the end of any route, the origin of preview
   * distances and the position of a saved pin.
   */
  private volatile Location mLastTappedLocation;
  /**
   * Box of the last pan or zoom that triggered a load. New boxes that overlap it by at least 95%
   * do not load again.
   */
  private BoundingBox mLastPanBoundingBox;
  private View mMouseZoomIn;
  private View mMouseZoomOut;
  private CompassSmoother mSmoother = new CompassSmoother();
  private SensorManager mSensorManager = null;
  /**
   * Latest accelerometer reading, written by AccelerometerListener and read by
   * MagneticFieldListener to build the rotation matrix. It is null until the first reading
   * arrives.
   */
  private float[] mAccelerometerValues = null;
  private AccelerometerListener mAccelerometerListener = null;
  private MagneticFieldListener mMagneticFieldListener = null;

  /**
   * Sets up everything that does not need views: debouncers, ad mode, arguments, boundaries, event
   * bus registration, filter defaults and the update helper. parseArguments must run before mGuide
   * is used.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Loads and search text both go through a one-second debouncer, so a burst of pans or
    // keystrokes ends in one run after the user pauses.
    mLazyLoadingDebouncer = new HandlerDebouncer(1l, TimeUnit.SECONDS);
    mSearchFieldDebouncer = new HandlerDebouncer(1l, TimeUnit.SECONDS);
    // Native ads are used only for the B variant of the experiment and only in the listed
    // languages. Otherwise onCreateView creates a rotating banner presenter.
    mNativeAdsEnabled = "B".equals(AbTestingConfig.get().getVariant("bannerVsNativeAds"))
      && Arrays.asList(getResources().getStringArray(R.array.native_ads_enabled_languages)).contains(getLanguage().getKey());

    // Tears down any provider state left from an earlier screen before this fragment sets the
    // provider up in onResume.
    getMapProvider().destroy();
    mPermissionHelper = new PermissionHelper();
    mInitialMapDataShown = false;
    mDistanceFormatter = DecorationHelper.getDefaultDistanceFormatter();
    parseArguments(savedInstanceState);

    if (mGuide != null) {
      try {
        // Only the first boundary is used. On any failure the error is logged and mBoundaries
        // stays null.
        mBoundaries = mGuide.getMapBoundaries().get(0);
      } catch (Exception e) {
        TwLog.e(getClass(), "Could not load map boundaries from database!: " + e);
        e.printStackTrace();
      }
    }

    setHasOptionsMenu(true);

    // Registers the onEventMainThread handlers below, which the event bus calls on the main
    // thread; onDestroy unregisters them.
    EventBus.getDefault().register(this);

    // Restored state already carries the defaults. Otherwise they arrive later in a
    // PlaceFilterOptionsLoadedEvent, which this fragment recognizes through isFor.
    if (mDefaultPlaceFilterOptions == null) {
      new LoadPlaceFilterOptionsTask(this, getLanguage(), newPlaceFilterConfig())
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // The callable reports true when the database holds no location path records for the guide.
    // The helper is consulted in onOptionsItemSelected, where the filter screen opens only when
    // tryUpdate returns false.
    mUpdateHelper = new GuideUpdateHelper(mGuide, (AbstractFragmentActivity) getActivity(), new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return !DBHelperFactory.getHelper().getLocationPathDao().hasRecords(mGuide.getGuideId());
      }
    }, getString(R.string.outdated_guide_search_filter_warning), getString(R.string.data_mgmt_download_btn_update), getString(R.string.dialog_no_thanks), null, null, true, true);
  }

  @Override
  protected int getContentViewResourceId() {
    return R.layout.map_layout;
  }

  /**
   * Builds the views in a fixed order: base layout, extra top view, loading indicator, app bar,
   * map container wiring, and finally the banner presenter or native ad, which need the containers
   * found earlier.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // Adds an empty view as the last child of the root layout, so it sits above every view
    // inflated before it.
    applySurfaceViewClippingFix();

    mLazyLoadingIndicator = findViewById(R.id.loading_indicator);
    // The indicator starts hidden and fully transparent. loadMapDataAsync fades it in and the
    // loaded event fades it out.
    mLazyLoadingIndicator.setVisibility(View.INVISIBLE);
    mLazyLoadingIndicator.setAlpha(0f);
    mNativeAdContainer = (FrameLayout) findViewById(R.id.native_ad_banner);
    mFacilities = new ArrayList<>();
    final Toolbar appBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
    mAppBarBackground = findViewById(R.id.MapFragment_AppBarBackground);
    mAppBarShadowCompat = findViewById(R.id.MapFragment_AppBarShadowCompat);

    final AbstractFragmentActivity activity = (AbstractFragmentActivity) getActivity();
    // The title text goes to the activity, while the action bar's own title is blanked just below.
    activity.setTitle(getString(R.string.guide_map_title, mGuide.getName()));
    activity.setSupportActionBar(appBar);

    final ActionBar supportActionbar = activity.getSupportActionBar();
    if (supportActionbar != null) {
      supportActionbar.setHomeButtonEnabled(true);
      supportActionbar.setDisplayHomeAsUpEnabled(true);
      supportActionbar.setTitle("");
    }

    setUpMapContainer();

    // Exactly one ad path is set up. mAdPresenter stays null in native mode, so every later ad
    // call branches on mNativeAdsEnabled first.
    if (!mNativeAdsEnabled) {
      mAdPresenter = new MapFragmentAdPresenter(getActivity(), mGuide, mCurrentChapter, (ViewGroup) findViewById(R.id.TwBannerAdContainer), MAP_BANNER_AD_ROTATION_INTERVAL);
    } else {
      loadNativeAd(mNativeAdContainer);
    }

    return mContentView;
  }

  /**
   * Adds a native ad view filling the container and loads it once the container has a size. Users
   * who bought the guide get no ad; animateNativeAdShown and animateNativeAdHidden repeat the same
   * purchase check.
   */
  private void loadNativeAd(final FrameLayout adContainer) {
    boolean isPurchased = GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());
    if (isPurchased) {
      return;
    }
    final NativeExpressAdView adView = new NativeExpressAdView(adContainer.getContext());
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    adView.setLayoutParams(params);
    adContainer.addView(adView);
    // Posted so the container has been laid out and getWidth returns its real size.
    adContainer.post(new Runnable() {
      @Override
      public void run() {
        adView.setAdUnitId(AdsHelper.getAdUnit(adView.getContext().getApplicationContext(), Placement.GUIDE, AdType.NATIVE_BANNER, false));
        // Converts the container width from pixels to density-independent units for the ad size,
        // with a fixed height of 80. A 1080-pixel container at density 3.0 asks for a 360 by 80
        // ad.
        adView.setAdSize(new AdSize((int) (adContainer.getWidth() / adContainer.getResources().getDisplayMetrics().density), 80));
        adView.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() {
            // The ad can finish loading after the view is gone, so the slide-in is skipped in that
            // case.
            if (!isViewDestroyed()) {
              animateNativeAdShown(adContainer);
            }
          }

        });
        adView.loadAd(new AdRequest.Builder().build());
      }
    });
  }

  /**
   * Configures the collapsible search view each time the menu is created. This fragment receives
   * query changes, focus changes, and expand or collapse of the menu item.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.fragment_map_address_search, menu);

    MenuItem searchMenuItem = menu.findItem(R.id.action_search);

    mSearchView = (SearchView) searchMenuItem.getActionView();
    mSearchView.setIconified(true);
    mSearchView.setIconifiedByDefault(true);
    mSearchView.setOnQueryTextListener(this);
    mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    mSearchView.setSubmitButtonEnabled(false);
    mSearchView.setQueryHint(getString(R.string.node_index_search_hint));
    mSearchView.setOnQueryTextFocusChangeListener(this);

    MenuItemCompat.setOnActionExpandListener(searchMenuItem, this);

    // Resets the tracked header state so the next expand runs the reveal animation.
    mIsAppBarHeaderBackgroundVisible = false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.action_filter:
        // A true result from tryUpdate means the update flow took over, so the filter screen is
        // not opened.
        if (!mUpdateHelper.tryUpdate()) {
          showPlaceFilterActivity();
        }
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  /**
   * Opens the filter screen for the whole guide path with four sections and the whitelist, under
   * REQUEST_CODE_PLACE_FILTER. Unlike newPlaceFilterConfig, this config always asks the screen to
   * persist changes. The result comes back through onActivityResult.
   */
  private void showPlaceFilterActivity() {
    // pass current options if user has changed their selection, otherwise pass default options
    PlaceFilterActivity.show(
      new PlaceFilterConfig.Builder()
        .setGuideId(mGuide.getGuideId())
        .setPath("/" + mGuide.getGuideId() + "/")
        .setDescendPath(true)
        .setPersistChanges(true)
        .setRequestedSections(
          PlaceFilterSection.LOCATION_TYPES,
          PlaceFilterSection.FACILITY_TYPES,
          PlaceFilterSection.TRIPS,
          PlaceFilterSection.DISTANCE
        )
        .build(),
      mPlaceFilterOptions != null ? mPlaceFilterOptions : mDefaultPlaceFilterOptions != null ?
        mDefaultPlaceFilterOptions : new PlaceFilterOptions.Builder().build(),
      mPlaceFilterOptionsWhitelist,
      getPrimaryColor(),
      this,
      REQUEST_CODE_PLACE_FILTER);
  }

  /**
   * Collapsing the search item hides the app bar background and expanding it shows the background,
   * both through the reveal animation in showSearchBackground.
   */
  @Override
  public boolean onMenuItemActionCollapse(MenuItem item) {
    showSearchBackground(false);
    return true;
  }

  @Override
  public boolean onMenuItemActionExpand(MenuItem item) {
    showSearchBackground(true);
    return true;
  }

  /**
   * Keeps the suggestion drop-down in step with search focus. Losing focus closes an open
   * drop-down; gaining focus reopens it and re-runs completion for the current text. The search
   * field must already have been set up by initPlaceSearch.
   */
  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    if (v.getId() == R.id.action_search) {
      if (!hasFocus && mSearchAutoCompleteTextView.isPopupShowing()) {
        mSearchAutoCompleteTextView.dismissDropDown();
      } else if (hasFocus) {
        mSearchAutoCompleteTextView.showDropDown();
        mSearchAutoCompleteTextView.performCompletion();
      }
    }
  }

  /**
   * Adds a plain empty view as the last child of the root layout, so it is drawn above the map
   * content that the layout placed earlier.
   */
  private void applySurfaceViewClippingFix() {
    // add an empty view on top of the map content
    ViewGroup content = (ViewGroup) mContentView;
    View spacer = new View(getActivity());
    content.addView(spacer);
  }

  /**
   * Builds the search drop-down over three providers joined by one aggregator, each with its own
   * reference-location provider for the guide. The first provider may go online only when the
   * offline map is incomplete, and the third is limited to the guide boundary box when one is
   * known. Suggestions start after three typed characters. Both onMapViewCreated and the first
   * showMapAfterLoad run this method, and each run installs a new adapter.
   */
  private void initPlaceSearch() {
    mSearchAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.search_field);
    mSearchAutoCompleteTextView.setOnItemClickListener(this);

    mMapSearchAdapter = new MapSearchAdapter(
      new PlaceSearchAggregator(
        new SkobblerPlaceSearchProvider(
          mGuide.getCountryCode(),
          new UserGuideReferenceLocationProvider(mGuide, LocationManager.getInstance()),
          !mIsFullOfflineMapAvailable // try online search if not all tiles are available offline
        ),
        new TwPoiPlaceSearchProvider(
          new UserGuideReferenceLocationProvider(mGuide, LocationManager.getInstance()),
          mGuide
        ),
        new What3WordsPlaceSearchProvider(
          new UserGuideReferenceLocationProvider(mGuide, LocationManager.getInstance()),
          mBoundaries != null ? mBoundaries.toBoundingBox() : null
        )
      ),
      mSearchAutoCompleteTextView,
      getActivity()
    );
    mMapSearchAdapter.setTakeOverButtonClickListener(this);
    mSearchAutoCompleteTextView.setAdapter(mMapSearchAdapter);
    mSearchAutoCompleteTextView.setThreshold(3);
  }

  /**
   * Builds the same request as the filter screen, but persistence depends on context. Because &&
   * binds before ||, it persists when there is no parent chapter, or when the parent is a POI and
   * this is not a virtual chapter. A non-POI parent, or a POI parent with a virtual chapter, gives
   * false.
   */
  private PlaceFilterConfig newPlaceFilterConfig() {
    return new PlaceFilterConfig.Builder()
      .setGuideId(mGuide.getGuideId())
      .setPath("/" + mGuide.getGuideId() + "/")
      .setDescendPath(true)
      // filter options are persisted unless we are inside a virtual chapter
      .setPersistChanges(mParentChapter == null || mParentChapter.isPoi() && !mIsVirtualChapter)
      .setRequestedSections(
        PlaceFilterSection.LOCATION_TYPES,
        PlaceFilterSection.FACILITY_TYPES,
        PlaceFilterSection.TRIPS,
        PlaceFilterSection.DISTANCE)
      .build();
  }

  /**
   * Resumes ads unless the preview panel covers their spot, then reports the screen view.
   */
  @Override
  public void onStart() {
    super.onStart();

    AnalyticsManager.getInstance().logScreenView(StaticScreenView.MAP);
    if (!mPreviewAdapter.isShowing()) {
      if (!mNativeAdsEnabled) {
        mAdPresenter.startAdRotation();
      } else {
        animateNativeAdShown(mNativeAdContainer);
      }
    }

    AnalyticsManager.getInstance()
      .onViewChange(getActivity(), getActivity().getClass().getName(), mGuide, mCurrentChapter);
  }

  /**
   * Applies the filter screen's result, reloads the visible area with it and refreshes the overlay
   * at once. A result without extras only logs a warning.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (data != null && data.getExtras() != null) {
      switch (requestCode) {
        case REQUEST_CODE_PLACE_FILTER:
          setPlaceFilterOptions(PlaceFilterActivity.getResult(data));
          loadMapDataAsync(getMapProvider().getCurrentBoundingBox());
          updateFilterOptionsAppliedOverlay(false);
          break;
      }
    } else {
      TwLog.w(getClass(), "Received result with no extras!");
    }
  }

  /**
   * Stores new options and derives the selected trip ids from them, or from the defaults when they
   * are null; with neither present, the selection is empty. Choosing exactly the defaults also
   * ends virtual chapter mode and drops the whitelist and the location id restriction.
   */
  private void setPlaceFilterOptions(final PlaceFilterOptions options) {
    mPlaceFilterOptions = options;

    if (mPlaceFilterOptions != null && mPlaceFilterOptions.equals(mDefaultPlaceFilterOptions)) {
      // reset virtual chapter status on reset of toolbar filters
      mIsVirtualChapter = false;
      mPlaceFilterOptionsWhitelist = null;
      mLocationIds = null;
    }
    mSelectedPlaceLists =
      mPlaceFilterOptions == null && mDefaultPlaceFilterOptions == null
        ? new ArrayList<UUID>()
        : CollectionUtils.map((mPlaceFilterOptions != null ? mPlaceFilterOptions : mDefaultPlaceFilterOptions)
          .tripFilterOptions, new Mapper<TripFilterOption, UUID>() {
          @Override
          public UUID apply(TripFilterOption option) {
            return option.placeListId;
          }
        });
  }

  /**
   * Looks first among the trips already loaded into mListItemMap, then in the database. Returns
   * null for an unknown id or when the query fails.
   */
  private PlaceList getPlaceListForId(final UUID placeListId) {
    PlaceList list = null;
    if (mListItemMap != null) {
      list = CollectionUtils.find(
        mListItemMap.keySet(),
        new Predicate<PlaceList>() {
          @Override
          public boolean apply(PlaceList candidate) {
            return candidate.getPlaceListId().equals(placeListId);
          }
        }
      );
    }
    if (list == null) {
      try {
        list = DBHelperFactory.getHelper().getPlaceListDao().queryForId(placeListId);
      } catch (SQLException e) {
        TwLog.e(getClass(), "Could not get PlaceList for ID: " + placeListId);
      }
    }
    return list;
  }

  /**
   * Computes visibility once, at call time: active options that differ from the defaults, or any
   * location id restriction, show the overlay. With delay, the change is applied 250 ms later and
   * only if the view still exists.
   */
  private void updateFilterOptionsAppliedOverlay(boolean delay) {
    // overlay should only be visible if any filter is applied
    final boolean show = mLocationIds != null || mPlaceFilterOptions != null && mDefaultPlaceFilterOptions != null && !mPlaceFilterOptions.equals(mDefaultPlaceFilterOptions);
    if (!delay) {
      mPlaceFiltersAppliedOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    } else {
      mPlaceFiltersAppliedOverlay.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!isViewDestroyed() && mPlaceFiltersAppliedOverlay != null) {
            mPlaceFiltersAppliedOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
          }
        }
      }, 250l);
    }
  }

  /**
   * Takes the guide from mGuide, or else from the current chapter, and shows the preview
   * restriction dialog for it. A database error while reading the chapter's guide means no dialog
   * is shown.
   */
  private void upgradeGuide() {
    Guide guide = null;
    try {
      if (mGuide != null) {
        guide = mGuide;
      } else if (mCurrentChapter != null) {
        guide = mCurrentChapter.getGuide();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    if (guide != null) {
      showPreviewRestrictionInfoDialog(guide, true, false);
    }
  }

  /**
   * Finds and wires the map, controls and preview containers. The app bar background starts hidden
   * so showSearchBackground can reveal it, and the overlay starts in whatever state
   * updateFilterOptionsAppliedOverlay computes.
   */
  private void setUpMapContainer() {
    // hide the header background from start
    mAppBarBackground.setVisibility(View.INVISIBLE);
    mAppBarShadowCompat.setAlpha(0f);

    mMapContainer = (ViewGroup) findViewById(R.id.MapActivity_MapWidgetContainer);
    mMapControlsContainer = (ViewGroup) findViewById(R.id.MapFragment_MapControlsContainer);
    mPreviewContainer = (ViewGroup) findViewById(R.id.MapActivity__Preview);
    mPreviewContainer.findViewById(R.id.MapLocationPreview_LocationContainer).setOnClickListener(this);
    View routingTransportTypeContainer = mPreviewContainer.findViewById(R.id.Routing_TransportTypeContainer);

    mRoutingStartingPointLabel = (TextView) mPreviewContainer.findViewById(R.id.Routing_StartingPoint_Label);
    mPreviewContainer.findViewById(R.id.Routing_StartingPoint).setOnClickListener(this);

    // Button order and tags must stay aligned, because updateTransportMethodSelection finds the
    // selected button by comparing each tag with the chosen transport type.
    mTransportTypeButtons = new ImageView[3];
    mTransportTypeButtons[0] = (ImageView) routingTransportTypeContainer.findViewById(R.id.Routing_TransportTypeWalking);
    mTransportTypeButtons[0].setTag(MapProvider.TransportType.PEDESTRIAN);
    mTransportTypeButtons[1] = (ImageView) routingTransportTypeContainer.findViewById(R.id.Routing_TransportTypeCycling);
    mTransportTypeButtons[1].setTag(MapProvider.TransportType.BICYCLE_FASTEST);
    mTransportTypeButtons[2] = (ImageView) routingTransportTypeContainer.findViewById(R.id.Routing_TransportTypeDriving);
    mTransportTypeButtons[2].setTag(MapProvider.TransportType.CAR_FASTEST);

    mPreviewAdapter = new PlaceMapPreviewAdapter(mGuide, mPreviewContainer);
    for (ImageView transportMethodButton : mTransportTypeButtons) {
      transportMethodButton.setOnClickListener(this);
    }
    mPreviewContainer.findViewById(R.id.Fab_Route).setOnClickListener(this);
    mFabLocateMe = (ImageView) findViewById(R.id.Fab_LocateMe);
    mFabPinSwitch = (ImageView) findViewById(R.id.Fab_PinSwitch);
    mCompass = (ImageView) findViewById(R.id.MapFragment_Compass);

    // tint trip selector icon
    final Drawable tripSelectorDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_tw_suitcase_white_small).mutate();
    tripSelectorDrawable.setColorFilter(
      ContextCompat.getColor(getActivity(), R.color.map_transport_type_container_icon_color), PorterDuff.Mode.MULTIPLY
    );

    // The mouse zoom buttons exist only on Chrome OS devices; elsewhere their container is removed
    // from the layout.
    if (DeviceInfo.IS_CHROME_OS) {
      mMouseZoomIn = findViewById(R.id.mouse_zoom_in);
      mMouseZoomIn.setOnClickListener(this);
      mMouseZoomOut = findViewById(R.id.mouse_zoom_out);
      mMouseZoomOut.setOnClickListener(this);
    } else {
      findViewById(R.id.mouse_zoom_controls).setVisibility(View.GONE);
    }

    mPlaceFiltersAppliedOverlay = findViewById(R.id.filters_applied_overlay);
    mPlaceFiltersAppliedOverlay.setOnClickListener(this);
    updateFilterOptionsAppliedOverlay(false);
    mPlaceFiltersAppliedOverlay.findViewById(R.id.filters_applied_overlay_close).setOnClickListener(this);
  }

  /**
   * Wires the two floating buttons, subscribes to location updates and selects the configured
   * provider. setMapProvider then either initializes it or displays the map right away.
   */
  private void prepareMapProvider() {
    final MapProviderFactory.MapProviderName preferredProviderName = MapProviderFactory.getSelectedMapProviderName(getApplicationContext());
    mFabPinSwitch.setOnClickListener(this);
    mFabLocateMe.setOnClickListener(this);
    LocationManager.getInstance().addListener(this);
    setMapProvider(preferredProviderName);
  }

  @Override
  public void onNewIntent(Bundle arguments) {
    super.onNewIntent(arguments);
    parseArguments(arguments == null ? getArguments() : arguments);
    showWaitingDialog();
    prepareMapProvider();
  }

  /**
   * Saved state takes precedence over the arguments. A missing guide falls back to the current
   * guide and a missing chapter to the guide's equivalent chapter, so the guide must resolve
   * before the chapter fallback runs.
   */
  private void parseArguments(Bundle savedInstanceState) {
    Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;
    if (bundle != null) {
      mGuide = (Guide) bundle.getSerializable(KEY_CURRENT_GUIDE);
      mGuide = mGuide == null ? DataController.getInstance().getCurrentGuide() : mGuide;
      mCurrentChapter = (ServerSideChapter) bundle.getSerializable(KEY_SERVER_SIDE_CHAPTER);
      mParentChapter = (ServerSideChapter) bundle.getSerializable(KEY_PARENT_CHAPTER);
      mLocationIds = bundle.getIntegerArrayList(KEY_LOCATION_IDS);

      mShowItemNumbers = bundle.getBoolean(KEY_SHOW_ITEM_NUMBER, false);
      mCurrentChapter = mCurrentChapter == null ? mGuide.getSscEquivalent() : mCurrentChapter;
      mOpenedFromDetail = bundle.getBoolean(KEY_OPENED_FROM_DETAIL, false);
      mPreselectedLocationId = bundle.getInt(KEY_PRESELECTED_LOCATION_ID, 0);
      mPreselectedPlaceListItem = (PlaceListItem) bundle.get(KEY_PRESELECTED_PLACE_LIST_ITEM);
      mRouteToSelectedOnOpen = bundle.getBoolean(KEY_ROUTE_TO_SELECTED_ON_OPEN, false);
      mCenterOnUserOnOpen = bundle.getBoolean(KEY_CENTER_ON_USER_ON_OPEN);
      mDefaultPlaceFilterOptions = (PlaceFilterOptions) bundle.getSerializable(KEY_DEFAULT_PLACE_FILTER_OPTIONS);
      mPlaceFilterOptions = (PlaceFilterOptions) bundle.getSerializable(KEY_PLACE_FILTER_OPTIONS);
      // Selected trips come from the trip filter options passed in. With none passed, the list
      // starts empty and is filled once the defaults arrive.
      mSelectedPlaceLists = mPlaceFilterOptions != null ? CollectionUtils.map(
        mPlaceFilterOptions.tripFilterOptions, new Mapper<TripFilterOption, UUID>() {
          @Override
          public UUID apply(TripFilterOption tripFilterOption) {
            return tripFilterOption.placeListId;
          }
        }) : new ArrayList<UUID>();

      // On a fresh start with exactly one selected trip, that trip becomes the preselected list,
      // which makes getEnabledListItemMap show only that trip.
      if (savedInstanceState == null && mSelectedPlaceLists.size() == 1) {
        mPreselectedPlaceList = getPlaceListForId(mSelectedPlaceLists.get(0));
      }

      mPreselectedFacility = (Facility) bundle.getSerializable(KEY_PRESELECTED_FACILITY);
      mPendingShowRouteFromMapPoint = bundle.getBoolean(KEY_PENDING_SHOW_ROUTE_FROM_MAP_POINT);
      mIsVirtualChapter = bundle.getBoolean(KEY_IS_VIRTUAL_CHAPTER, false);
      mPlaceFilterOptionsWhitelist = (PlaceFilterOptions) bundle.getSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELIST);
    }
  }

  /**
   * Writes back the same keys that parseArguments reads, so a recreated fragment rebuilds the same
   * state. The facility and the location ids are written only when present, and the ids are copied
   * into an ArrayList as the bundle method requires.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(KEY_CURRENT_GUIDE, mGuide);
    outState.putSerializable(KEY_SERVER_SIDE_CHAPTER, mCurrentChapter);
    outState.putSerializable(KEY_PARENT_CHAPTER, mParentChapter);
    outState.putSerializable(KEY_PRESELECTED_PLACE_LIST_ITEM, mPreselectedPlaceListItem);
    outState.putInt(KEY_PRESELECTED_LOCATION_ID, mPreselectedLocationId);
    outState.putBoolean(KEY_SHOW_ITEM_NUMBER, mShowItemNumbers);
    outState.putBoolean(KEY_OPENED_FROM_DETAIL, mOpenedFromDetail);
    outState.putBoolean(KEY_ROUTE_TO_SELECTED_ON_OPEN, mRouteToSelectedOnOpen);
    outState.putBoolean(KEY_CENTER_ON_USER_ON_OPEN, mCenterOnUserOnOpen);
    if (mPreselectedFacility != null) {
      outState.putSerializable(KEY_PRESELECTED_FACILITY, mPreselectedFacility);
    }
    if (mLocationIds != null) {
      outState.putIntegerArrayList(KEY_LOCATION_IDS, new ArrayList<Integer>(mLocationIds));
    }
    outState.putSerializable(KEY_DEFAULT_PLACE_FILTER_OPTIONS, mDefaultPlaceFilterOptions);
    outState.putSerializable(KEY_PLACE_FILTER_OPTIONS, mPlaceFilterOptions);
    outState.putSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELIST, mPlaceFilterOptionsWhitelist);
    outState.putSerializable(KEY_IS_VIRTUAL_CHAPTER, mIsVirtualChapter);
  }

  /**
   * Cancels any running load at once, while the new one waits in the debouncer. Facilities are
   * requested only at zoom 10 or closer, judged when this method is called.
   */
  protected void loadMapDataAsync(final BoundingBox boundingBox) {
    cancelLoading();
    final boolean loadFacilities = getMapProvider().getCurrentZoomLevel() >= 10f;
    mLazyLoadingDebouncer.debounce(new Runnable() {
      @Override
      public void run() {
        // The remaining inputs are read when the debounced run fires, so highlight, filters and
        // zoom reflect the latest state. A null box is passed for the very first load. The result
        // comes back as a MapDataLoadedEvent.
        if (!isViewDestroyed() && isAdded()) {
          // Starting a load clears any pending request to pick a route start point on the map.
          mPendingShowRouteFromMapPoint = false;
          mIsLoadingMapData = true;
          mLoadMapDataTask = new LazyLoadMapDataTask(
            mGuide,
            mParentChapter,
            mCurrentChapter,
            mLocationIds,
            mHighlightedPoi,
            mHighlightedFacility != null ? mHighlightedFacility.getId() : 0,
            LocationManager.getInstance(),
            mOpenedFromDetail,
            getResources().getBoolean(R.bool.map_show_all_tracks_on_top_level),
            getResources().getBoolean(R.bool.map_show_parent_tracks_on_poi_detail),
            boundingBox,
            getMapProvider().getCurrentZoomLevel(),
            mPlaceFilterOptions,
            loadFacilities);
          mLazyLoadingIndicator.setVisibility(View.VISIBLE);
          mLazyLoadingIndicator.animate()
            .alpha(1f)
            .setDuration(250l)
            .setInterpolator(new AccelerateInterpolator())
            .start();
          mLoadMapDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      }
    });
  }

  /**
   * Unregisters events and location updates before tearing down the provider and any running load.
   */
  @Override
  public void onDestroy() {
    EventBus.getDefault().unregister(this);

    LocationManager.getInstance().removeListener(this);
    getMapProvider().destroy();
    cancelLoading();
    super.onDestroy();
  }

  /**
   * cancel(true) may interrupt the task. Clearing the flag makes the loaded-event handler ignore
   * results until another load sets the flag again.
   */
  private void cancelLoading() {
    if (mLoadMapDataTask != null) {
      mLoadMapDataTask.cancel(true);
      mLoadMapDataTask = null;
      mIsLoadingMapData = false;
    }
  }

  /**
   * Releases view references and drops pending debounced work, so no load or search update runs
   * against a destroyed view. The waiting dialog is dismissed here as well.
   */
  @Override
  public void onDestroyView() {
    if (mMapSearchAdapter != null) {
      mMapSearchAdapter.onDestroy();
    }
    mLazyLoadingDebouncer.removeCallbacks();
    mSearchFieldDebouncer.removeCallbacks();
    Arrays.fill(mTransportTypeButtons, null);
    mTransportTypeButtons = null;
    mFacilities = null;
    mMapControlsContainer = null;
    mPreviewContainer = null;
    mRoutingStartingPointLabel = null;
    mAdPresenter = null;
    mSearchViewIconRect = null;
    mSearchView = null;
    if (mWaitingDialog != null) {
      mWaitingDialog.dismiss();
      mWaitingDialog = null;
    }
    mFabPinSwitch = null;
    mFabLocateMe = null;
    mMapContainer = null;
    mMouseZoomIn = null;
    mMouseZoomOut = null;
    mPlaceFiltersAppliedOverlay = null;
    super.onDestroyView();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // remove tutorial overlay when changing orientation
    removeTutorialOverlays(true);
  }

  /**
   * Maps a place type to the zoom used when centering on it: country 7; region, subregion and
   * island 10; city 14; every other type 18.
   */
  public int getZoomLevelForLocationType(LocationTypeLabel label) {
    switch (label) {
      case COUNTRY:
        return DEFAULT_ZOOM_LEVEL_COUNTRY;
      case REGION:
      case SUBREGION:
      case ISLAND:
        return DEFAULT_ZOOM_LEVEL_REGION;
      case CITY:
        return DEFAULT_ZOOM_LEVEL_CITY;
    }
    return MapFragment.DEFAULT_ZOOM_LEVEL_POI;
  }

  /**
   * Stops the banner or slides the native ad out. The controls return to their base position
   * unless the preview is holding them up.
   */
  @Override
  public void onStop() {
    if (!mNativeAdsEnabled) {
      mAdPresenter.stopAdRotation();
    } else {
      animateNativeAdHidden(mNativeAdContainer);
    }
    if (!mPreviewAdapter.isShowing()) {
      mMapControlsContainer.setTranslationY(0);
    }
    super.onStop();
  }

  /**
   * Registers the compass sensors, dropping any listener whose sensor is absent or refused so
   * onPause skips it. It then brings the map into the right state: nothing while the provider
   * initializes or a load runs, full setup when uninitialized, display when the view is absent,
   * the first load when no data was shown, and otherwise a delayed redraw for pending trip
   * changes.
   */
  @Override
  public void onResume() {
    super.onResume();
    dismissWaitingDialog();
    LocationManager.getInstance().addListener(this);

    mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    Sensor magneticFieldSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    mAccelerometerListener = new AccelerometerListener();
    if (accelerometerSensor == null || !mSensorManager.registerListener(mAccelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI)) {
      TwLog.d(getClass(), "registration of acceleration sensor failed");
      mAccelerometerListener = null;
    }
    mMagneticFieldListener = new MagneticFieldListener();
    if (magneticFieldSensor == null || !mSensorManager.registerListener(mMagneticFieldListener, magneticFieldSensor, SensorManager.SENSOR_DELAY_UI)) {
      TwLog.d(getClass(), "registration of magnetic field sensor failed");
      mMagneticFieldListener = null;
    }

    clearSearchViewFocus();

    final MapProvider provider = getMapProvider();
    if (provider.isInitializing() || mIsLoadingMapData) {
      // nothing to do while the provider is initializing or data is loading
    } else if (!provider.isInitialized()) {
      showWaitingDialog();
      prepareMapProvider();
    } else {
      provider.resume();
      // An initialized provider with no map view in the container, for example after the view was
      // recreated, is displayed again; onMapViewCreated continues from there.
      if (mMapContainer.getChildCount() == 0 || !provider.isMapViewCreated()) {
        showWaitingDialog();
        displayMapOrThrow();
      } else if (!mIsLoadingMapData && !mInitialMapDataShown) {
        showWaitingDialog();
        loadMapDataAsync(null);
      } else {
        if (mIsPendingModelUpdate) {
          // allow the map to become visible first
          mContentView.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (isAdded() && provider.isInitialized()) {
                // Reselects the highlighted place or trip item only when one exists, which also
                // reopens its preview.
                updateAllMapModels(provider, mHighlightedPoi != 0 || mHighlightedTrip != null && mHighlightedTripItem != null);
                mIsPendingModelUpdate = false;

                // A trip change that moved the bounding box refits the camera to all items, then
                // checks that markers are visible at the new zoom.
                if (mPendingModelUpdateChangedBoundingBox) {
                  mPendingModelUpdateChangedBoundingBox = false;
                  provider.zoomToFitCurrentItems();
                  confirmMarkersVisible();
                }
              }
            }
          }, 250l);

          // Runs after the 250 ms redraw, so the provider refreshes visible places from the new
          // models.
          mContentView.postDelayed(new Runnable() {
            @Override
            public void run() {
              provider.updateVisiblePois();
            }
          }, 500l);
        }
      }
    }
  }

  /**
   * After one animation duration, brings the zoom up to the provider's marker-visibility minimum
   * if the camera ended up farther out, centered on the initial box. For example, zoom 9 with a
   * minimum of 12 recenters and sets 12. Does nothing until the first load has set the initial
   * box.
   */
  private void confirmMarkersVisible() {
    if (!isViewDestroyed() && mInitialMapBoundingBox != null) {
      mContentView.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!isViewDestroyed() && mInitialMapBoundingBox != null) {
            final MapProvider provider = getMapProvider();
            if (provider != null) {
              final float currentZoomLevel = provider.getCurrentZoomLevel();
              final float minimumZoomLevelForMarkerVisibility = provider.getMinimumZoomLevelForMarkerVisibility();
              if (!(currentZoomLevel >= minimumZoomLevelForMarkerVisibility)) {
                final Location location = mInitialMapBoundingBox.getCenterLocation();
                provider.centerOnLocation(location, false);
                provider.setZoomLevel(minimumZoomLevelForMarkerVisibility, false);
              }
            }
          }
        }
      }, MAP_FRAGMENT_ANIMATION_DURATION);
    }
  }

  /**
   * Stops loading, location and sensor updates, pauses the provider and remembers the visible box
   * so onMapViewCreated can restore it.
   */
  @Override
  public void onPause() {
    cancelLoading();
    LocationManager.getInstance().removeListener(this);
    if (mMagneticFieldListener != null) {
      mSensorManager.unregisterListener(mMagneticFieldListener);
    }
    if (mAccelerometerListener != null) {
      mSensorManager.unregisterListener(mAccelerometerListener);
    }

    final MapProvider mapProvider = getMapProvider();
    if (mapProvider.isInitialized()) {
      mapProvider.pause();

      if (mapProvider.isMapViewCreated()) {
        mSavedBoundingBox = mapProvider.getCurrentBoundingBox();
      }
    }

    super.onPause();
  }

  /**
   * Centers on the last known location if it lies inside the guide area. Otherwise it asks first
   * and, on yes, zooms to 18 and centers. Without any location it can show the location dialog;
   * the retry passes false, so the dialog shows at most once per request.
   */
  private void moveToCurrentPosition(boolean showDialog) {
    LocationManager manager = LocationManager.getInstance();
    final Location location = manager.getLastKnownLocation();

    if (location != null) {
      getMapProvider().notifyLocationChanged(location);
      // ask before centering on a location far away from the guide
      if (isLocationInsideBoundaries(location.getLatitude(), location.getLongitude())) {
        getMapProvider().centerOnLocation(location, true);
      } else {
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int buttonIndex) {
            if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
              getMapProvider().setZoomLevel(DEFAULT_ZOOM_LEVEL_POI, true);
              getMapProvider().centerOnLocation(location, true);
              Toast.makeText(getActivity(), R.string.map_follow_user_hint, Toast.LENGTH_LONG).show();
            }
          }
        };

        getDialogManager()
          .showQuestion(
            getString(R.string.dialog_info_title),
            getString(R.string.common_current_location_far_from_guide),
            getString(R.string.dialog_yes),
            getString(R.string.dialog_no))
          .setOnClickListener(onClickListener);
      }
    } else {
      if (showDialog) {
        LocationRequiredDialog dialog = new LocationRequiredDialog(manager, getActivity(), null);
        dialog.checkLocationAvailability(true, false, new Runnable() {
          @Override
          public void run() {
            moveToCurrentPosition(false);
          }
        });
      }
    }
  }

  /**
   * Central click handler. It first hides the search view's keyboard, then dispatches on the view
   * id.
   */
  @Override
  public void onClick(View v) {
    clearSearchViewFocus();
    TwLog.v(getClass(), "DDEBUG onClick map");
    switch (v.getId()) {
      case R.id.Fab_PinSwitch:
        // Toggles marker visibility and swaps the icon to match the new state.
        boolean show = !getMapProvider().areMarkersVisible();
        mFabPinSwitch.setImageResource(show ? R.drawable.ic_place_black_24dp : R.drawable.ic_place_grey400_24dp);
        getMapProvider().showMarkers(show);
        break;
      case R.id.Fab_LocateMe:
        onLocateMeClicked();
        break;
      case R.id.filters_applied_overlay:
        showPlaceFilterActivity();
        break;
      case R.id.filters_applied_overlay_close:
        // reset filters
        mLocationIds = null;
        // Resets to the defaults and, when this context persists filters, saves them as the
        // guide's choice. The overlay update is delayed by 250 ms.
        final PlaceFilterConfig config = newPlaceFilterConfig();
        setPlaceFilterOptions(mDefaultPlaceFilterOptions);
        if (config.persistChanges) {
          PlaceFilterActivity.saveOptions(config.guideId, mDefaultPlaceFilterOptions);
        }
        loadMapDataAsync(getMapProvider().getCurrentBoundingBox());
        updateFilterOptionsAppliedOverlay(true);
        break;
      case R.id.mouse_zoom_in:
        final MapProvider provider = getMapProvider();
        // Steps the zoom by one level with animation; for example, 14.3 becomes 15.3.
        provider.setZoomLevel(provider.getCurrentZoomLevel() + 1, true);
        break;
      case R.id.mouse_zoom_out:
        final MapProvider zoomOutProvider = getMapProvider();
        zoomOutProvider.setZoomLevel(zoomOutProvider.getCurrentZoomLevel() - 1, true);
        break;
      case R.id.takeover_button:
        // Copies the suggestion's name into the search field and query without submitting.
        final PlaceSearchResult result = (PlaceSearchResult) v.getTag();
        mSearchAutoCompleteTextView.setText(result.getName());
        mSearchView.setQuery(result.getName(), false);
        break;
      case R.id.Routing_StartingPoint:
        // Switches the displayed route's start point, from the user's location to waiting for a
        // map tap, or from a map point back to the user's location. A route must be displayed.
        if (mDisplayedRoute.getStartingPointType() == RouteStartingPointType.USER_LOCATION) {
          startRoutingFromAnyMapPoint();
        } else if (mDisplayedRoute.getStartingPointType() == RouteStartingPointType.OTHER_LOCATION) {
          startRoutingFromUserLocation();
        }
        break;
      case R.id.Routing_TransportTypeWalking:
      case R.id.Routing_TransportTypeCycling:
      case R.id.Routing_TransportTypeDriving:
        // Remembers the chosen type and redraws the current route with it.
        MapProvider.TransportType transportType = (MapProvider.TransportType) v.getTag();
        updateTransportMethodSelection(transportType);
        updateRoute();
        break;
      case R.id.MapLocationPreview_LocationContainer:
        // A database failure while opening details is logged and otherwise ignored.
        try {
          handleMapPreviewAction(mMapPreviewAction);
        } catch (SQLException e) {
          TwLog.w(getClass(), "Could not open Detail screen!", e);
        }
        break;
      case R.id.Fab_Route:
        onRouteClicked();
        break;
      case R.id.ServerSideChapterActivity_UpgradeBtn:
        upgradeGuide();
        break;
    }
  }

  /**
   * Carries out the action chosen when the preview was shown. The break statements inside the try
   * leave the whole switch, so a locked guide or unreadable restriction data stops before any
   * detail screen opens.
   */
  private void handleMapPreviewAction(MapPreviewAction currentAction) throws SQLException {
    switch (currentAction) {
      case OPEN_POI_DETAIL:
        if (mPreviewAdapter.getCurrentLocation() == null) {
          hideMapPreview();
        } else {
          try {
            PreviewRestrictionManager manager = PreviewRestrictionManager.getInstance();
            if (mPreviewAdapter.getCurrentLocation().isPreviewRestrictable() && manager.isGuideRestricted()) {
              RestrictedPoiDisplayMode displayMode = manager.getRestrictedPoiDisplayMode();
              if (displayMode == RestrictedPoiDisplayMode.LOCKED) {
                upgradeGuide();
                break;
              }
            }
          } catch (MissingPreviewRestrictionInformationException e) {
            TwLog.e(getClass(), "Could not load preview restrictions!", e);
            CrashLogger.getInstance().logException(e);
            showGenericErrorToast();
            break;
          }

          // When the map was opened from a detail screen, finishing returns to it instead of
          // stacking another detail screen.
          if (mOpenedFromDetail) {
            finish();
          } else {
            new OpenPoiAsync(
              getActivity(),
              mPreviewAdapter.getCurrentLocation(),
              0, "",
              mGuide,
              mCurrentChapter,
              mAllPois,
              0
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }
        }
        break;
      case HIDE_PREVIEW:
        hideMapPreview();
        break;
      case SAVE_CUSTOM_PIN:
      case SAVE_ADDRESS_PIN:
        PlaceItemPinType pinType;
        String pinName;
        String address;
        String subTitle = null;

        if (currentAction == MapPreviewAction.SAVE_ADDRESS_PIN) {
          // For an address result, the saved address is the name plus its boundary text, so
          // "Market Square 3" with "Oldtown" gives "Market Square 3, Oldtown". Other result types
          // save an empty address.
          final String addressBoundary = mUnsavedAddressPin.getType() == PlaceSearchResultType.ADDRESS ? ((SkobblerPlaceSearchResult) mUnsavedAddressPin).getAddressBoundary() : null;
          final String name = mUnsavedAddressPin.getName();
          pinType = PlaceItemPinType.HOUSE;
          pinName = name;
          address = mUnsavedAddressPin.getType() == PlaceSearchResultType.ADDRESS ?
            (addressBoundary != null ? name + ", " + addressBoundary : name) : "";
        } else {
          // A long-press pin uses the generated name and no address.
          pinType = PlaceItemPinType.DEFAULT;
          address = null;
          pinName = mUnsavedPinName;
        }

        // The pin is created in the background at the last tapped location for the signed-in user.
        new CreateCustomPinTask(
          pinType,
          pinName,
          mLastTappedLocation.getLatitude(),
          mLastTappedLocation.getLongitude(),
          address,
          subTitle,
          mGuide,
          UserAccountManager.getInstance().getSignedInUserId(),
          getApplicationContext()
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        break;
      case OPEN_TRIP_ITEM_DETAIL:
        // Needs both the trip and the item. The detail pager receives the trip's full item list
        // from mListItemMap.
        if (mHighlightedTripItem != null && mHighlightedTrip != null) {
          if (mOpenedFromDetail) {
            finish();
          } else {
            showPlaceDetailActivity(mHighlightedTrip, mListItemMap.get(mHighlightedTrip), mHighlightedTripItem);
          }
        }
        break;
      case SHOW_LOCATION_UNAVAILABLE_WARNING:
        // Shown for trip items whose guide place is not available.
        getDialogManager().showInfo(getString(R.string.trip_planner_place_unavailable));
        break;
    }
  }

  /**
   * Receives the defaults loaded for this fragment and settles the active options in this order: a
   * saved choice when none was passed and this context persists filters; a merge for a virtual
   * chapter opened fresh with options; otherwise the defaults. The selected trip ids and the
   * overlay follow from the result.
   */
  public void onEventMainThread(PlaceFilterOptionsLoadedEvent event) {
    if (event.isFor(MapFragment.this)) {
      mDefaultPlaceFilterOptions = event.defaultOptions;

      // On a fresh virtual chapter launch, the whitelist keeps only its location types and takes
      // distance, trips and facility types from the defaults.
      if (!isRecreatedAfterConfigChange() && mIsVirtualChapter && mPlaceFilterOptionsWhitelist != null && getArguments().containsKey(KEY_PLACE_FILTER_OPTIONS_WHITELIST)) {
        mPlaceFilterOptionsWhitelist = new PlaceFilterOptions.Builder()
          .setDistanceFilterOption(event.defaultOptions.distanceFilterOption)
          .setTripFilterOptions(event.defaultOptions.tripFilterOptions)
          .setFacilityTypeFilterOptions(event.defaultOptions.facilityTypeFilterOptions)
          .setLocationTypeFilterOptions(mPlaceFilterOptionsWhitelist.locationTypeFilterOptions)
          .build();
      }

      // no incoming options: use the persisted selection if there is one
      if (mPlaceFilterOptions == null && newPlaceFilterConfig().persistChanges && event.savedOptions != null) {
        mPlaceFilterOptions = event.savedOptions;
      } else if (!isRecreatedAfterConfigChange() && mIsVirtualChapter && mPlaceFilterOptions != null && getArguments().containsKey(KEY_PLACE_FILTER_OPTIONS)) {
        // virtual chapter: keep the passed location types and take the rest from the default options
        mPlaceFilterOptions = new PlaceFilterOptions.Builder()
          .setDistanceFilterOption(event.defaultOptions.distanceFilterOption)
          .setTripFilterOptions(event.defaultOptions.tripFilterOptions)
          .setFacilityTypeFilterOptions(event.defaultOptions.facilityTypeFilterOptions)
          .setLocationTypeFilterOptions(mPlaceFilterOptions.locationTypeFilterOptions)
          .build();
      } else if (mPlaceFilterOptions == null) {
        mPlaceFilterOptions = mDefaultPlaceFilterOptions;
      }

      // Recomputes the selected trips from the settled options.
      mSelectedPlaceLists = CollectionUtils.map(mPlaceFilterOptions.tripFilterOptions, new Mapper<TripFilterOption, UUID>() {
        @Override
        public UUID apply(TripFilterOption tripFilterOption) {
          return tripFilterOption.placeListId;
        }
      });

      updateFilterOptionsAppliedOverlay(false);
    }
  }

  /**
   * Accepts a load result only while a load is marked running. It hides the indicator, replaces
   * all cached models with copies from the event, and records the values needed to replay the
   * first positioning.
   */
  public void onEventMainThread(MapDataLoadedEvent event) {
    if (mIsLoadingMapData) {
      mLazyLoadingIndicator.animate()
        .alpha(0f)
        .setDuration(250l)
        .setInterpolator(new AccelerateInterpolator())
        .start();
      // Sets the indicator invisible once its 250 ms fade-out has finished.
      mLazyLoadingIndicator.postDelayed(new Runnable() {
        @Override
        public void run() {
          mLazyLoadingIndicator.setVisibility(View.INVISIBLE);
        }
      }, 250l);

      mIsLoadingMapData = false;

      mAllPois = event.newAllPoisCopy();
      mWayPoints = event.newWayPointsCopy();
      mTracks = event.newTracksCopy();

      mFacilities = event.newFacilitiesCopy();

      mListItemMap = event.newListItemMapCopy();
      mItemListMap = event.newItemListMapCopy();
      mItemHasLocationMap = event.newItemHasLocationMapCopy();

      mMyPinsTrip = event.getMyPinsTrip();

      if (!mInitialMapDataShown) {
        BoundingBox allMarkersBoundingBox = event.newAllMarkersBoundingBoxCopy();
        BoundingBox boundaryBoundingBox = mBoundaries != null ? mBoundaries.toBoundingBox() : null;
        // Prefers the box around all markers unless it reaches outside the guide boundary, in
        // which case the boundary box is used. With no boundary, the marker box is always used.
        mInitialMapBoundingBox = boundaryBoundingBox == null || allMarkersBoundingBox.containedIn(boundaryBoundingBox) ? allMarkersBoundingBox : boundaryBoundingBox;
      }

      mMapStartReferenceLocation = event.newMapStartReferenceLocationCopy();
      mInitialUserLocationValid = event.isUserLocationValid();
      mIsFullOfflineMapAvailable = event.isFullOfflineMapAvailable();

      boolean hasSelectedLists = !mSelectedPlaceLists.isEmpty();
      // A preselected trip plus a location id is turned into that trip's item, found by location
      // id. The id is then cleared, so showMapAfterLoad highlights the item rather than the place.
      if (mPreselectedPlaceList != null && mPreselectedPlaceListItem == null && mPreselectedLocationId != 0) {
        mPreselectedPlaceListItem = getItemForPoi(mPreselectedLocationId);
        mPreselectedLocationId = 0;
      }

      // When no trip is selected by filters, the preselected trip becomes the only selection.
      if (!hasSelectedLists && mPreselectedPlaceList != null) {
        mSelectedPlaceLists = new ArrayList<>(Collections.singletonList(mPreselectedPlaceList.getPlaceListId()));
      }

      // showMapAfterLoad() requires the selected lists to be in sync with the other fields
      if (!isViewDestroyed()) {
        showMapAfterLoad(mInitialMapBoundingBox, mMapStartReferenceLocation, mInitialUserLocationValid, mIsFullOfflineMapAvailable);
      }
    }
  }

  /**
   * Pushes the loaded models into the provider. On the first call only, it also picks the camera
   * position, schedules the tutorial, sets up search and refreshes the menu. Later calls just
   * redraw, dismiss the waiting dialog and possibly start the route requested on open.
   */
  private void showMapAfterLoad(BoundingBox initialBoundingBox, Location mapStartReferenceLocation, boolean userLocationValid, boolean isFullOfflineMapAvailable) {
    final MapProvider mapProvider = getMapProvider();

    // Online map requests are allowed only when the offline map is incomplete.
    mapProvider.allowNetworkRequests(!isFullOfflineMapAvailable);

    boolean hasSelectedItem = true;
    // Highlighting from preselection follows a fixed priority: location id, then facility, then
    // trip item.
    if (mPreselectedLocationId != 0) {
      mHighlightedPoi = mPreselectedLocationId;
    } else if (mPreselectedFacility != null) {
      mHighlightedFacility = mPreselectedFacility;
    } else if (mPreselectedPlaceListItem != null) {
      mHighlightedTripItem = mPreselectedPlaceListItem;
      mHighlightedTrip = mPreselectedPlaceList;
    } else {
      hasSelectedItem = false;
    }

    // A distance filter at its full range counts as no filter and clears the range. Otherwise the
    // range, in the user's unit system, is drawn around the start reference location.
    final DistanceFilterOption distanceFilterOption = mPlaceFilterOptions != null ? mPlaceFilterOptions.distanceFilterOption : null;

    // pass range to map stack, a range of 0 clears it
    if (distanceFilterOption != null && distanceFilterOption.fractionOfMax != 1) {
      mapProvider.setReachRange(distanceFilterOption.getRangeMeters(DataController.getInstance().getUserSharedPreferences().shouldUseMetricSystem()), mapStartReferenceLocation);
    } else {
      mapProvider.setReachRange(0.0d);
    }

    // On the first call the last tapped preview is shown too, so a preselected item opens with its
    // preview.
    updateAllMapModels(mapProvider, !mInitialMapDataShown);

    if (!mInitialMapDataShown) {
      Location location = null;
      int zoomLevel = MapFragment.DEFAULT_ZOOM_LEVEL_POI;
      boolean done = false;
      // Opening centered on the user zooms to 16 and narrows the distance filter to 0.3 of its
      // maximum, which also shows the filter overlay. Without a valid location, the single-place
      // and single-trip cases are skipped and the span fallback below decides.
      if (mCenterOnUserOnOpen) {
        if (userLocationValid) {
          location = mapStartReferenceLocation;
          zoomLevel = ZOOM_LEVEL_NEAR_ME_NOW_HIGH;
          done = true;

          mPlaceFilterOptions = new PlaceFilterOptions.Builder(mDefaultPlaceFilterOptions)
            .setDistanceFilterOption(new DistanceFilterOption(0.3d)).build();
          updateFilterOptionsAppliedOverlay(false);

          mapProvider.setReachRange(
            mDefaultPlaceFilterOptions.distanceFilterOption.getRangeMeters(
              DataController.getInstance().getUserSharedPreferences().shouldUseMetricSystem()), mapStartReferenceLocation);

          mapProvider.centerOnLocation(mapStartReferenceLocation, false);
        }
      } else if (mAllPois.size() == 1 || mHighlightedPoi != 0) {
        // A single loaded place, or a highlighted one, is framed at its type's zoom level, which
        // is 14 for a city.
        done = true;
        GuideLocation poi;
        if (mHighlightedPoi != 0) {
          poi = getPoiForLocationId(mHighlightedPoi);
        } else {
          poi = mAllPois.get(0);
        }
        zoomLevel = getZoomLevelForLocationType(poi.getLocationTypeLabel());
        location = poi.getAndroidLocation();
      } else if (mAllPois.isEmpty() && mSelectedPlaceLists.size() == 1) {
        // single trip item
        Map<PlaceList, List<PlaceListItem>> itemsMap = getEnabledListItemMap();
        // With no places loaded and one selected trip holding exactly one item, the camera centers
        // on that item. A location item uses its place type's zoom, while a pin keeps 18.
        List<PlaceListItem> items = itemsMap.get(getPlaceListForId(mSelectedPlaceLists.get(0)));
        final boolean singleItem = items.size() == 1;
        if (singleItem) {
          final PlaceListItem item = items.get(0);
          if (item.isLocation()) {
            Integer locationTypeId = item.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID);
            zoomLevel = getZoomLevelForLocationType(LocationTypeLabel.fromId(locationTypeId));
          }
          location = item.getAndroidLocation();
          done = true;
        }
      }

      if (done) {
        mapProvider.setZoomLevel(zoomLevel, false);
        mapProvider.centerOnLocation(location, false);
      } else if (mCurrentChapter == null || !mCurrentChapter.isPoi() || mCurrentChapter.getLocationId() == mCurrentChapter.getGuideId()) {
        // Without a single target, the camera spans the initial box, except when the chapter is a
        // POI other than the guide itself; onMapViewCreated has already centered on such a
        // chapter.
        mapProvider.zoomToSpan(initialBoundingBox);
        confirmMarkersVisible();
      }

      if (shouldAllowPinSaving()) {
        scheduleDropPinTutorialOverlay();
      }

      initPlaceSearch();

      getActivity().supportInvalidateOptionsMenu();
      mInitialMapDataShown = true;

      // After centering on the user, one more load is posted for the new camera and the method
      // returns early. The waiting dialog is dismissed when that load's result comes back here.
      if (mCenterOnUserOnOpen) {
        mCenterOnUserOnOpen = false;
        if (userLocationValid) {
          // load data for new map parameters (otherwise it would not be loaded if the camera center/zoom level remains the same)
          mContentView.post(new Runnable() {
            @Override
            public void run() {
              if (!isViewDestroyed() && isAdded()) {
                loadMapDataAsync(getMapProvider().getCurrentBoundingBox());
              }
            }
          });
          return;
        }
      }
    }
    dismissWaitingDialog();
    // A route requested on open starts one second later, once the preview has animated in, and
    // only when an item was preselected.
    if (mRouteToSelectedOnOpen && mPreviewAdapter.isShowing() && hasSelectedItem) {
      mRouteToSelectedOnOpen = false;
      // need to animate in first
      mPreviewContainer.postDelayed(new Runnable() {
        @Override
        public void run() {
          onRouteClicked();
        }
      }, 1000l);
    }
  }

  /**
   * Shows the long-press pin tutorial after two animation durations, if the view and its anchor
   * still exist. It is limited to two displays in total and tied to this guide.
   */
  private void scheduleDropPinTutorialOverlay() {
    // schedule drop pin tutorial overlay
    if (isAdded() && !isViewDestroyed()) {
      mContentView.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!isAdded() || isViewDestroyed()) {
            return;
          }
          View anchor = findViewById(R.id.MapFragment_DropPinTutorialAnchor);
          if (anchor != null) {
            Tutorial tutorial = TutorialBuilder.with(TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN)
              .setMessageResId(R.string.tutorial_message_drop_pin)
              .setDismissButtonLabelResId(R.string.dialog_ok)
              .setDismissOnTapAnywhere(true)
              .setTotalMaxDisplayCount(2)
              .addDisplayCondition(new GuideIdTutorialDisplayCondition(mGuide.getGuideId(), 1))
              .build();
            showTutorialOverlay(tutorial, anchor, null);
          }
        }
      }, MAP_FRAGMENT_ANIMATION_DURATION * 2l);
    }
  }

  /**
   * Replaces the edited item everywhere without redrawing at once. The key is removed and re-added
   * because HashMap.put with an equal existing key keeps the old key object, so only
   * remove-then-put stores the new instance. List entries equal to the item are swapped in place
   * through the iterator.
   */
  public void onEventMainThread(PlaceListItemDataUpdatedEvent event) {
    PlaceListItem item = event.getPlaceListItem();

    // attached lists do not change
    List<PlaceList> attachedLists = mItemListMap.get(item);

    // item data changed => replace the key
    mItemListMap.remove(item);
    mItemListMap.put(item, attachedLists);

    // item data changed => replace the item in all attached lists
    for (PlaceList list : attachedLists) {
      List<PlaceListItem> items = mListItemMap.get(list);
      ListIterator<PlaceListItem> iterator = items.listIterator();
      while (iterator.hasNext()) {
        if (item.equals(iterator.next())) {
          iterator.remove();
          iterator.add(item); // replace item in list
        }
      }
    }

    // The redraw happens on the next resume.
    mIsPendingModelUpdate = true;

    if (item.equals(mHighlightedTripItem)) {
      mHighlightedTripItem = item;
    }
  }

  /**
   * After a trip sync, reloads the visible area and cancels any load still running. The waiting
   * dialog shows only when no load was running.
   */
  public void onEventMainThread(TripSyncSuccessfulEvent event) {
    final MapProvider provider = getMapProvider();
    if (!provider.isInitialized() || !provider.isMapViewCreated()) {
      return;
    }

    if (mIsLoadingMapData) {
      cancelLoading();
    } else {
      showWaitingDialog();
    }
    loadMapDataAsync(getMapProvider().getCurrentBoundingBox());
  }

  /**
   * Records an item added to a trip. Separators and items without valid coordinates never appear
   * on the map and are ignored.
   */
  public void onEventMainThread(ItemAddedToPlaceListEvent event) {
    PlaceListItem item = event.getPlaceListItem();
    if (item.isSeparator() || !item.hasValidCoordinates()) {
      return;
    }
    final PlaceList list = event.getPlaceList();
    ServerSideChapter poi = event.getPoi();
    onItemCountChanged(item, list, poi, true);

    // update map models entirely
    mIsPendingModelUpdate = true;

    // only show detail after creating a new custom pin
    boolean isNewPinCreated = list.isMyPinsList();
    // The new item becomes the highlight when it is already the highlighted item, has no guide
    // place, matches the highlighted place, or is a new pin. A new pin also closes the preview,
    // confirms with a toast and opens its detail screen.
    if (item.equals(mHighlightedTripItem) || poi == null || poi.getLocationId() == mHighlightedPoi || isNewPinCreated) {
      boolean wasAddressPin = mUnsavedAddressPin != null;
      mHighlightedPoi = 0;
      mHighlightedTrip = list;
      mHighlightedTripItem = item;
      mHighlightedFacility = null;
      mHighlightedWaypoint = null;
      mUnsavedAddressPin = null;

      if (isNewPinCreated) {
        AnalyticsManager.getInstance().logPinCreated(wasAddressPin);
        hideMapPreview();
        mMyPinsTrip = list;
        Toast.makeText(getActivity(), R.string.trip_planner_pin_saved_toast, Toast.LENGTH_LONG).show();
        showPlaceDetailActivity(list, mListItemMap.get(list), item);
      }
    }
  }

  /**
   * Updates both maps for every trip the item left, then moves the highlight. It goes to the first
   * trip still holding the item, or to the guide place for a location item when places are loaded,
   * or else it is cleared.
   */
  public void onEventMainThread(ItemRemovedFromPlaceListsEvent event) {
    PlaceListItem item = event.getPlaceListItem();
    if (item.isSeparator() || !item.hasValidCoordinates()) {
      return;
    }

    final List<PlaceList> lists = event.newPlaceListsCopy();
    ServerSideChapter poi = event.getPoi();
    for (PlaceList list : lists) {
      if (list.isMyPinsList()) {
        mMyPinsTrip = list;
      }
      onItemCountChanged(item, list, poi, false);
    }
    // update map models entirely
    mIsPendingModelUpdate = true;

    if (item.equals(mHighlightedTripItem)) {
      mHighlightedFacility = null;
      mHighlightedWaypoint = null;
      mUnsavedAddressPin = null;
      List<PlaceList> newMembershipLists = mItemListMap.get(item);
      if (!newMembershipLists.isEmpty()) {
        PlaceList newList = newMembershipLists.get(0);
        mHighlightedPoi = 0;
        mHighlightedTrip = newList;
        mHighlightedTripItem = item;
      } else if (item.isLocation() && !mAllPois.isEmpty()) {
        mHighlightedPoi = poi.getLocationId();
        mHighlightedTrip = null;
        mHighlightedTripItem = null;
      } else {
        mHighlightedPoi = 0;
        mHighlightedTrip = null;
        mHighlightedTripItem = null;
      }
    }
  }

  /**
   * A new trip gets an empty item list and is added to the trip section of both the active and the
   * default filter options.
   */
  public void onEventMainThread(PlaceListCreatedEvent event) {
    final PlaceList list = event.getPlaceList();
    onPlaceListCountChanged(list, true);

    if (list.isMyPinsList()) {
      mMyPinsTrip = list;
    }

    // update map models entirely
    mIsPendingModelUpdate = true;

    // mHighlightedTrip / mHighlightedTripItem remain unchanged
  }

  /**
   * Adds or removes the trip in both the active and the default options, so the overlay comparison
   * between them is not disturbed. For example, defaults and active both {A} become {A, B} after
   * trip B is created, and the overlay stays hidden.
   */
  private void updateFilterOptionsForTrip(PlaceList list, boolean added) {
    if (mPlaceFilterOptions != null || mDefaultPlaceFilterOptions != null) {
      final TripFilterOption option = new TripFilterOption(list.getPlaceListId());

      if (mPlaceFilterOptions != null) {
        final Set<TripFilterOption> optionSet = new HashSet<>(mPlaceFilterOptions.tripFilterOptions);
        if (added) {
          optionSet.add(option);
        } else {
          optionSet.remove(option);
        }
        mPlaceFilterOptions = new PlaceFilterOptions.Builder(mPlaceFilterOptions).setTripFilterOptions(optionSet).build();
      }
      if (mDefaultPlaceFilterOptions != null) {
        final Set<TripFilterOption> optionSet = new HashSet<>(mDefaultPlaceFilterOptions.tripFilterOptions);
        if (added) {
          optionSet.add(option);
        } else {
          optionSet.remove(option);
        }
        mDefaultPlaceFilterOptions = new PlaceFilterOptions.Builder(mDefaultPlaceFilterOptions).setTripFilterOptions(optionSet).build();
      }
    }
  }

  /**
   * A deleted trip leaves both maps and both filter option sets, while the highlight is kept.
   */
  public void onEventMainThread(PlaceListDeletedEvent event) {
    final PlaceList list = event.getPlaceList();
    onPlaceListCountChanged(list, false);

    if (list.isMyPinsList()) {
      mMyPinsTrip = null;
    }

    // update map models entirely
    mIsPendingModelUpdate = true;

    // mHighlightedTrip / mHighlightedTripItem remain unchanged
  }

  /**
   * Keeps both inverse maps and the availability map in step for one item in one trip. A trip that
   * reaches its first item is selected so it appears on the map.
   */
  private void onItemCountChanged(final PlaceListItem item, final PlaceList list, final ServerSideChapter poi, final boolean added) {
    if (item.isLocation()) {
      if (added) {
        mItemHasLocationMap.put(item, poi != null);
      } else {
        mItemHasLocationMap.remove(item);
      }
    }

    // update map of trips <-> items
    List<PlaceListItem> items = mListItemMap.get(list);
    if (items == null) {
      items = new ArrayList<>();
      if (added) {
        items.add(item);
      }
      mListItemMap.put(list, items);
    } else {
      if (added) {
        items.add(item);
      } else {
        items.remove(item);
      }
    }

    // show new list as soon as the first item is added
    if (added && items.size() == 1) {
      mSelectedPlaceLists.add(list.getPlaceListId());
    }

    // update map of items <-> trips
    List<PlaceList> lists = mItemListMap.get(item);
    // Removing an item that no trip is known to hold changes nothing.
    if (lists == null) {
      if (added) {
        lists = new ArrayList<>();
        lists.add(list);
        mItemListMap.put(item, lists);
      }
    } else {
      if (added) {
        lists.add(list);
      } else {
        lists.remove(list);
      }
    }
  }

  /**
   * Adds an empty trip entry, or removes the trip and detaches it from each of its items in the
   * inverse map. Both filter option sets are then updated.
   */
  private void onPlaceListCountChanged(PlaceList list, boolean added) {
    // update map of trips <-> items
    if (added) {
      mListItemMap.put(list, new ArrayList<PlaceListItem>());
    } else {
      final List<PlaceListItem> affectedItems = mListItemMap.remove(list);
      // remove the list from the items -> lists mapping
      for (final PlaceListItem item : affectedItems) {
        mItemListMap.get(item).remove(list);
      }
    }

    updateFilterOptionsForTrip(list, added);
  }

  /**
   * Builds pager pages from the trip items that can be shown and opens the detail screen at the
   * selected item. Each skipped item before the selection lowers the start offset by one; for
   * items [unavailable place, pin, selected pin], the selection at index 2 becomes page 1.
   */
  private void showPlaceDetailActivity(PlaceList list, List<PlaceListItem> items, PlaceListItem selectedItem) {
    final List<PlaceDetailItem> pageItems = new ArrayList<>();
    int currentPosition = items.indexOf(selectedItem);
    int offset = currentPosition;
    int size = items.size();
    for (int i = 0; i < size; i++) {
      final PlaceListItem listItem = items.get(i);
      // Only GARSAVEX_LOCATION and PIN items can be shown. Other types stay null and are skipped.
      // A location with no entry in mItemHasLocationMap is also skipped.
      Boolean available = null;
      switch (listItem.getType()) {
        case GARSAVEX_LOCATION:
          available = mItemHasLocationMap.get(listItem);
          break;
        case PIN:
          available = true;
          break;
      }
      if (available != null && available) {
        pageItems.add(PlaceDetailItem.newItem(listItem));
      } else if (i < currentPosition) {
        offset--;
      }
    }
    startActivity(
      PlaceDetailActivity.newPlaceDetailIntent(
        getActivity(), mGuide, list, pageItems, offset, list.getColor()
      )
    );
  }

  /**
   * Redraws the displayed route with the current transport preference, or shows an error toast
   * when no route is displayed.
   */
  private void updateRoute() {
    if (mDisplayedRoute == null) {
      showGenericErrorToast();
    } else {
      showRoute(mDisplayedRoute.getStart(), mDisplayedRoute.getEnd(), mDisplayedRoute.getStartingPointType());
    }
  }

  /**
   * Tints the matching button with the accent color and clears the tint on the others. The chosen
   * type is saved as the user's preference, which showRoute reads.
   */
  private void updateTransportMethodSelection(MapProvider.TransportType transportType) {
    for (final ImageView transportMethodButton : mTransportTypeButtons) {
      if (transportMethodButton.getTag() == transportType) {
        transportMethodButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.color_accent), PorterDuff.Mode.MULTIPLY);
        DataController.getInstance().getUserSharedPreferences().setPreferredTransportType(transportType);
      } else {
        transportMethodButton.getDrawable().mutate().clearColorFilter();
      }
    }
  }

  /**
   * Handles the location permission answer. On grant it subscribes to location updates and repeats
   * the action that the request code names. Analytics log the request unless the user declined
   * with don't-ask-again and no rationale was shown.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    PermissionHelper.PermissionCheckResult checkResult = mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    if (checkResult.isValid(Manifest.permission.ACCESS_FINE_LOCATION)) {
      final boolean isPermissionGranted = checkResult.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
      if (isPermissionGranted) {
        LocationManager manager = LocationManager.getInstance();
        manager.addListener(this);
        manager.getLastKnownLocation();
        switch (requestCode) {
          case PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME:
            onLocateMeClicked();
            break;
          case PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE:
            onRouteClicked();
            break;
        }
      }

      String actionName = "N/A";

      switch (requestCode) {
        case PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME:
          actionName = "LOCATE_ME";
          break;
        case PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE:
          actionName = "ROUTE";
          break;
      }

      if (isPermissionGranted || checkResult.isPermissionRationaleShown() || !checkResult.isDontAskAgainChecked()) {
        AnalyticsManager.getInstance().logPermissionRequested(Manifest.permission.ACCESS_FINE_LOCATION, "MAP", actionName, isPermissionGranted);
      }
    }
  }

  /**
   * Runs only with the location permission. Without follow support it just centers on the user.
   * Otherwise it toggles: while following, it stops, fades out the compass and turns the map
   * north; when not following, it follows only if the map is already centered within the
   * tolerance, and centers first otherwise, so a second tap starts following.
   */
  private void onLocateMeClicked() {
    if (mPermissionHelper.checkAndRequest(
      Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME,
      getString(R.string.permission_rationale_location), null, this)) {
      final MapProvider mapProvider = getMapProvider();
      if (!mapProvider.supportsFollowUser()) {
        moveToCurrentPosition(true);
        return;
      }
      if (mIsFollowingUser) {
        mapProvider.enableFollowUser(false);
        mFabLocateMe.setImageResource(R.drawable.ic_my_location_white_24dp);
        mCompass.animate()
          .alpha(0f)
          .setDuration(MAP_FRAGMENT_ANIMATION_DURATION)
          .start();
        if (mapProvider.supportsMapRotation()) {
          mapProvider.rotateMapToNorth(true);
        }
        mIsFollowingUser = false;
      } else {
        LocationManager manager = LocationManager.getInstance();
        final Location mapCenterLocation = mapProvider.getMapCenterLocation();
        final Location location = manager.getLastKnownLocation();
        if (location == null) {
          LocationRequiredDialog dialog = new LocationRequiredDialog(manager, getActivity(), null);
          dialog.checkLocationAvailability(true, false, new Runnable() {
            @Override
            public void run() {
              onLocateMeClicked();
            }
          });
          return;
        }

        // Compares each axis in degrees. A center off by 0.0000005 on both axes counts as
        // centered; one off by 0.00001 does not.
        double latDiff = Math.abs(mapCenterLocation.getLatitude() - location.getLatitude());
        double lngDiff = Math.abs(mapCenterLocation.getLongitude() - location.getLongitude());
        // only switch to follow mode if current location is centered, otherwise center current location
        if (latDiff <= LOCATION_EQUALITY_THRESHOLD && lngDiff <= LOCATION_EQUALITY_THRESHOLD) {
          mFabLocateMe.setImageResource(R.drawable.ic_compass_white_24dp);
          mCompass.setVisibility(View.VISIBLE);
          mCompass.animate()
            .alpha(1f)
            .setDuration(MAP_FRAGMENT_ANIMATION_DURATION)
            .start();
          mapProvider.enableFollowUser(true);
          mIsFollowingUser = true;
        } else {
          moveToCurrentPosition(true);
        }
      }
    }
  }

  /**
   * A guide place result is added to the map, selected and centered at zoom 18, and a load for the
   * new area follows one second later. ADDRESS and WHAT3WORDS results open an unsaved pin preview,
   * and other types show an error.
   */
  @Override
  public void onItemClick(AdapterView adapterView, View view, int position, long id) {
    final PlaceSearchResult result = ((MapSearchListResult) adapterView.getItemAtPosition(position)).getResult();
    switch (result.getType()) {
      case POI:
        final GuideLocation location = ((TwPoiPlaceSearchResult) result).getGuideLocation();
        final MapProvider provider = getMapProvider();
        provider.addPoi(location);
        mHighlightedPoi = 0;
        provider.setSelectedPoi(location.getLocationId());
        provider.setZoomLevel(MapFragment.DEFAULT_ZOOM_LEVEL_POI, true);
        provider.centerOnLocation(location.getAndroidLocation(), true);
        mContentView.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (!isViewDestroyed() && provider != null) {
              loadMapDataAsync(provider.getCurrentBoundingBox());
            }
          }
        }, 1000l);
        break;
      case ADDRESS:
      case WHAT3WORDS:
        showMapPreview(result);
        break;
      default:
        showGenericErrorToast();
        break;
    }
  }

  /**
   * Shows a search result as an unsaved pin at its location, zooms to 18, hides the keyboard and
   * fills the preview. The preview offers saving only when pin saving is allowed; otherwise
   * tapping it hides it.
   */
  private void showMapPreview(PlaceSearchResult result) {
    final MapProvider provider = getMapProvider();
    mUnsavedAddressPin = result;
    boolean allowSaving = shouldAllowPinSaving();
    mMapPreviewAction = allowSaving ? MapPreviewAction.SAVE_ADDRESS_PIN : MapPreviewAction.HIDE_PREVIEW;
    setLastTappedLocation(result.getLatitude(), result.getLongitude());
    provider.showPlaceSearchResult(result, getIconForPlaceSearchResult(result));
    provider.setZoomLevel(MapFragment.DEFAULT_ZOOM_LEVEL_POI, true);
    provider.centerOnLocation(mLastTappedLocation, true);
    hideSoftTouchKeyboard(mSearchView);
    final String addressTitle = result.getName();

    // Only distance is set here. subtitle is assigned below as "<distance> | <city>", just the city,
    // or just the distance.
    final String subtitle, distance = getFormattedDistanceFromLastTappedLocation();

    // With both parts present, the subtitle is the distance, " | ", then the city. Without a user
    // location it is the city alone, and for non-address results it is the distance alone.
    final String city = result.getType() == PlaceSearchResultType.ADDRESS ? ((SkobblerPlaceSearchResult) result).getAddressBoundary() : "";
    final boolean hasCity = !TextUtils.isEmpty(city);
    final boolean hasDistance = !TextUtils.isEmpty(distance);
    if (hasCity && hasDistance) {
      subtitle = distance + " | " + city;
    } else if (hasCity) {
      subtitle = city;
    } else {
      subtitle = distance;
    }

    mPreviewAdapter.showGeneralPreview(
      addressTitle,
      allowSaving ? getString(R.string.common_tap_to_save) : "",
      subtitle,
      ContextCompat.getColor(getActivity(), R.color.pin_default_unsaved_address_pin),
      allowSaving
    );
    onMapPreviewShown();
  }

  /**
   * Returns the first matching pin's item.
   */
  private PlaceListItem getExistingPinForLocation(Location location) {
    // Compares coordinates exactly, so only a pin stored at the very same coordinates matches.
    // Returns null when no pins trip is known.
    if (mMyPinsTrip != null) {
      double latitude = location.getLatitude();
      double longitude = location.getLongitude();
      List<PlaceListItem> pinItems = mListItemMap.get(mMyPinsTrip);
      for (final PlaceListItem item : pinItems) {
        final Double pinLatitude = item.getDoubleData(PlaceListItemDataType.LATITUDE);
        final Double pinLongitude = item.getDoubleData(PlaceListItemDataType.LONGITUDE);
        if (pinLatitude != null && latitude == pinLatitude && pinLongitude != null && longitude == pinLongitude) {
          return item;
        }
      }
    }
    return null;
  }

  /**
   * Saves the chosen provider name, closes an open preview and attaches this fragment as listener.
   * It then initializes the provider, which later calls onMapProviderInitialized, or displays the
   * map directly when the provider is already initialized.
   */
  private void setMapProvider(MapProviderFactory.MapProviderName newMapProviderName) {
    MapProviderFactory.setConfiguredMapProviderName(getApplicationContext(), newMapProviderName);
    final MapProvider mapProvider = getMapProvider();
    if (getResources().getBoolean(R.bool.enable_poi_preview_on_map) && mPreviewAdapter.isShowing()) {
      hideMapPreview();
    }

    mapProvider.setMapViewEventListener(this);
    if (!mapProvider.isInitialized()) {
      mapProvider.initialize(this);
    } else {
      mIsMapViewCreateStarted = true;
      mapProvider.displayMap(mMapContainer, mGuide.getGuideId());
    }
  }

  /**
   * Looked up through the factory on every call instead of kept in a field, so each method sees
   * whatever provider the factory currently returns.
   */
  private MapProvider getMapProvider() {
    return MapProviderFactory.getMapProvider(getApplicationContext());
  }

  /**
   * Returning false leaves submission to the search view's default handling.
   */
  @Override
  public boolean onQueryTextSubmit(String query) {
    return false;
  }

  /**
   * Copies the trimmed query into the suggestion field one second after typing stops, which drives
   * the drop-down. Returning true marks the change as handled.
   */
  @Override
  public boolean onQueryTextChange(final String query) {
    mSearchFieldDebouncer.debounce(new Runnable() {
      @Override
      public void run() {
        if (!isViewDestroyed() && isAdded()) {
          mSearchAutoCompleteTextView.setText(query.trim());
        }
      }
    });
    return true;
  }

  /**
   * Shows the app bar background on any touch of the observed view, and returns false so the touch
   * still reaches that view.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    showSearchBackground(true);
    return false;
  }

  private void clearSearchViewFocus() {
    if (mSearchView != null) {
      hideSoftTouchKeyboard(mSearchView);
    }
  }

  /**
   * Pushes all cached models into the provider. mUpdatingModels is true during these calls, so tap
   * callbacks fired by reselecting an item treat it as a new tap, not a repeat tap that would
   * close the preview.
   */
  private void updateAllMapModels(MapProvider mapProvider, boolean showLastTappedLocationPreview) {
    mUpdatingModels = true;
    mapProvider.setPois(mAllPois, mShowItemNumbers);
    mapProvider.setTrips(getEnabledListItemMap());
    mapProvider.setWayPoints(mWayPoints);
    mapProvider.setTracks(mTracks);
    mapProvider.setFacilities(mFacilities);

    if (showLastTappedLocationPreview) {
      showLastTappedLocationPreview(mapProvider);
    }

    mUpdatingModels = false;
  }

  /**
   * Restores the selection in priority order: place, trip item, way point, facility, then unsaved
   * search result. Only the first one that is set is used.
   */
  private void showLastTappedLocationPreview(MapProvider mapProvider) {
    if (mHighlightedPoi != 0) {
      mapProvider.setSelectedPoi(mHighlightedPoi);
    } else if (mHighlightedTripItem != null) {
      mapProvider.setSelectedTripItem(mHighlightedTripItem);
    } else if (mHighlightedWaypoint != null) {
      showMapPreview(mHighlightedWaypoint);
    } else if (mHighlightedFacility != null) {
      mapProvider.setSelectedFacility(mHighlightedFacility);
    } else if (mUnsavedAddressPin != null) {
      showMapPreview(mUnsavedAddressPin);
      mapProvider.showPlaceSearchResult(mUnsavedAddressPin, getIconForPlaceSearchResult(mUnsavedAddressPin));
    }
  }

  /**
   * WHAT3WORDS results get their own pin icon; all other results use the fifth custom pin icon.
   */
  private MapIcon getIconForPlaceSearchResult(PlaceSearchResult result) {
    MapIcon icon;
    switch (result.getType()) {
      case WHAT3WORDS:
        icon = MapIcon.WHAT3WORDS_PIN;
        break;
      default:
        icon = MapIcon.CUSTOM_PIN_5;
    }
    return icon;
  }

  /**
   * Logs a navigation start by the kind of highlighted target, in the same priority order as the
   * selection restore.
   */
  private void logNavigationStarted() {
    AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
    if (mHighlightedPoi != 0) {
      GuideLocation location = getPoiForLocationId(mHighlightedPoi);
      if (location != null) {
        analyticsManager.logNavigationToPoiStarted(location.getLocationTypeLabel());
      }
    } else if (mHighlightedTripItem != null) {
      if (mHighlightedTripItem.isLocation()) {
        analyticsManager.logNavigationToPoiStarted(LocationTypeLabel.fromId(mHighlightedTripItem.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID)));
      } else if (mHighlightedTripItem.isCustomPin()) {
        analyticsManager.logNavigationToPinStarted();
      }
    } else if (mHighlightedFacility != null) {
      analyticsManager.logNavigationToFacilityStarted();
    } else if (mUnsavedAddressPin != null) {
      analyticsManager.logNavigationToPinStarted();
    }
  }

  /**
   * Returns the selected trips in mListItemMap order. When a single preselected trip is the whole
   * selection, the first selected trip found ends the loop, carrying either only the preselected
   * item or all of its items.
   */
  private Map<PlaceList, List<PlaceListItem>> getEnabledListItemMap() {
    final Map<PlaceList, List<PlaceListItem>> map = new LinkedHashMap<>();
    final Set<Map.Entry<PlaceList, List<PlaceListItem>>> entries = mListItemMap.entrySet();
    for (Map.Entry<PlaceList, List<PlaceListItem>> entry : entries) {
      final PlaceList list = entry.getKey();
      if (!mSelectedPlaceLists.contains(list.getPlaceListId())) {
        continue;
      }
      if (mPreselectedPlaceList != null && mSelectedPlaceLists.size() == 1) {
        if (mPreselectedPlaceListItem != null) {
          map.put(list, new ArrayList<PlaceListItem>(Collections.singletonList(mPreselectedPlaceListItem)));
        } else {
          map.put(list, mListItemMap.get(list));
        }
        break;
      }
      map.put(list, mListItemMap.get(list));
    }
    return map;
  }

  /**
   * Ids of the trips that currently hold at least one item.
   */
  private List<UUID> getNonEmptyLists() {
    return CollectionUtils.mapNotNull(mListItemMap.entrySet(), new Mapper<Map.Entry<PlaceList, List<PlaceListItem>>, UUID>() {
      @Override
      public UUID apply(Map.Entry<PlaceList, List<PlaceListItem>> entry) {
        return entry.getValue().isEmpty() ? null : entry.getKey().getPlaceListId();
      }
    });
  }

  /**
   * Finds the first trip item that points to the given guide location, or returns null.
   */
  private PlaceListItem getItemForPoi(int locationId) {
    final Set<PlaceListItem> allItems = mItemListMap.keySet();
    for (final PlaceListItem item : allItems) {
      if (item.isLocation() && item.getIntData(PlaceListItemDataType.LOCATION_ID).intValue() == locationId) {
        return item;
      }
    }
    return null;
  }

  /**
   * Linear search over the loaded places; returns null when the id is not among them.
   */
  public GuideLocation getPoiForLocationId(int locationId) {
    for (GuideLocation location : mAllPois) {
      if (location.getLocationId() == locationId) {
        return location;
      }
    }
    return null;
  }

  /**
   * Allows online map requests only while connected, and leaves an uninitialized provider alone.
   */
  @Override
  public void onNetworkStatusChanged(NetworkManagerInterface.Status previousStatus, NetworkManagerInterface.Status currentStatus) {
    // We only want to update MapProvider status if MapProvider exists and is initialized
    if (getMapProvider() != null && getMapProvider().isInitialized()) {
      getMapProvider().allowNetworkRequests(NetworkManagerInterface.Status.CONNECTED.equals(currentStatus));
    }
  }

  /**
   * Online, the full zoom range is allowed. Offline, the guide boundary's limit applies, or city
   * zoom 14 when that limit is 0. Without boundaries, or with a negative limit, the max zoom stays
   * unchanged.
   */
  private void setUpMaxZoomLevel() {
    final NetworkManagerInterface.Status status = getNetworkManager().getStatus();
    if (status == NetworkManagerInterface.Status.CONNECTED) {
      getMapProvider().setCurrentMaxZoomLevel(getMapProvider().getAbsoluteMaxZoomLevel());
    } else if (mBoundaries != null && mBoundaries.getMaxZoomLevel() > 0) {
      getMapProvider().setCurrentMaxZoomLevel(mBoundaries.getMaxZoomLevel());
    } else if (mBoundaries != null && mBoundaries.getMaxZoomLevel() == 0) {
      getMapProvider().setCurrentMaxZoomLevel(MapFragment.DEFAULT_ZOOM_LEVEL_CITY);
    }
  }

  @Override
  public void showWaitingDialog() {
    // ProgressDialog.show already displays the dialog. One still shown from an earlier call is
    // dismissed before its reference is replaced.
    dismissWaitingDialog();
    mWaitingDialog = ProgressDialog.show(getActivity(), getString(R.string.dialog_wait_title), getString(R.string.dialog_wait_text), true);
    // Whether back can cancel the dialog is decided by isDialogWaitCancelable.
    mWaitingDialog.setCancelable(isDialogWaitCancelable());
    mWaitingDialog.show();
  }

  @Override
  public void dismissWaitingDialog() {
    // The reference is kept after dismissing. showWaitingDialog dismisses again before replacing
    // it, and onDestroyView clears it.
    if (mWaitingDialog != null) {
      mWaitingDialog.dismiss();
    }
  }

  /**
   * Synchronized writer of the volatile field; both overloads and the facility tap go through it.
   */
  private synchronized void setLastTappedLocation(Location loc) {
    mLastTappedLocation = loc;
  }

  /**
   * Wraps the coordinates in a new Location, and also hides the search keyboard.
   */
  private void setLastTappedLocation(double lat, double lng) {
    clearSearchViewFocus();
    Location loc = new Location("travelguide");
    loc.setLatitude(lat);
    loc.setLongitude(lng);
    setLastTappedLocation(loc);
  }

  /**
   * With boundaries, tests the box from the upper-left to the bottom-right corner. Without them,
   * accepts points within 40,000 m of the guide center, so a point 25 km away passes and one 60 km
   * away does not.
   */
  private boolean isLocationInsideBoundaries(double lat, double lng) {
    boolean result = false;
    Location current = new Location("CurrentLocation");
    Location guideCenter = new Location("GuideCenter");
    current.setLatitude(lat);
    current.setLongitude(lng);
    guideCenter.setLatitude(mGuide.getLatitude());
    guideCenter.setLongitude(mGuide.getLongitude());
    if (mBoundaries != null) {
      if (lat >= mBoundaries.getBottomRightLatitude() && lat <= mBoundaries.getUpperLeftLatitude()
        && lng >= mBoundaries.getUpperLeftLongitude() && lng <= mBoundaries.getBottomRightLongitude()) {
        result = true;
      }
    } else {
      float distance = current.distanceTo(guideCenter);
      if (distance <= 40000f) {
        result = true;
      }
    }
    return result;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP) // circular reveal animation on API 21+, simple alpha fade on older devices
  public void showSearchBackground(boolean show) {
    // Acts only when the requested state differs from the current one. The search icon is measured
    // once and the reveal starts from its center, falling back to the bar's middle. The radius is
    // twice the larger bar side, for example 2160 for a 1080 by 168 bar. The animation direction
    // follows the background's current visibility.
    if (show != mIsAppBarHeaderBackgroundVisible) {
      mIsAppBarHeaderBackgroundVisible = show;
      View actionView = findViewById(R.id.action_search);
      if (actionView != null && mSearchViewIconRect == null) {
        mSearchViewIconRect = new Rect();
        actionView.getGlobalVisibleRect(mSearchViewIconRect);
      }
      int centerX = mSearchViewIconRect == null ? mAppBarBackground.getWidth() / 2 : mSearchViewIconRect.centerX();
      int centerY = mAppBarBackground.getHeight() / 2;
      float endRadius = Math.max(mAppBarBackground.getWidth(), mAppBarBackground.getHeight()) * 2f;
      final Animator animator = ViewHelper.createCircularRevealWithFadeFallback(
        mAppBarBackground,
        mAppBarBackground.getVisibility() != View.VISIBLE,
        centerX,
        centerY,
        endRadius,
        MAP_FRAGMENT_ANIMATION_DURATION
      );
      mAppBarShadowCompat.animate()
        .alpha(show ? 1f : 0f)
        .setDuration(MAP_FRAGMENT_ANIMATION_DURATION)
        .start();
      animator.start();
    }
  }

  /**
   * Forwards every fix to the provider and dismisses the route once the user is within 20 m of its
   * target. Nothing happens before the provider is initialized.
   */
  @Override
  public void onLocationChanged(Location location) {
    final MapProvider mapProvider = getMapProvider();

    if (mapProvider == null || !mapProvider.isInitialized()) {
      TwLog.e(getClass(), "MapProvider is null, could not notify of location change!");
      return;
    }
    mapProvider.notifyLocationChanged(location);

    // hide route once the target is reached
    if (mRouteTarget != null && location != null) {
      if (location.distanceTo(mRouteTarget) <= ROUTE_TARGET_REACHED_THRESHOLD_METERS) {
        mapProvider.dismissCurrentRoute();
      }
    }
  }

  /**
   * A tap while a route start is pending becomes that start, and the callback returns false.
   * Otherwise the place becomes the only highlight: tapping the same place while its preview is
   * open closes the preview, and any other tap opens its preview.
   */
  @Override
  public boolean onPoiTapped(int poiId, double latitude, double longitude, float screenX, float screenY) {
    if (checkPendingRouteFromMapPoint(latitude, longitude)) {
      return false;
    }
    setLastTappedLocation(latitude, longitude);
    int previousPoiId = mHighlightedPoi;
    mHighlightedPoi = poiId;
    mHighlightedTrip = null;
    mHighlightedTripItem = null;
    mHighlightedFacility = null;
    mHighlightedWaypoint = null;
    mUnsavedAddressPin = null;
    mMapPreviewAction = MapPreviewAction.OPEN_POI_DETAIL;
    if (!mUpdatingModels && poiId == previousPoiId && mPreviewAdapter.isShowing()) {
      hideMapPreview();
    } else {
      showMapPreview(poiId, getResources().getColor(R.color.pin_default_poi));
    }
    return true;
  }

  /**
   * Consumes one pending request. The tapped point becomes the route start and the last tapped
   * location its end, with the starting point marked as another location.
   */
  private boolean checkPendingRouteFromMapPoint(double latitude, double longitude) {
    if (mPendingShowRouteFromMapPoint) {
      mPendingShowRouteFromMapPoint = false;
      Location location = new Location("travelguide");
      location.setLatitude(latitude);
      location.setLongitude(longitude);
      showRoute(location, mLastTappedLocation, RouteStartingPointType.OTHER_LOCATION);
      return true;
    }
    return false;
  }

  /**
   * A plain map tap clears every highlight and closes the preview when previews are enabled.
   */
  @Override
  public boolean onMapTapped(double latitude, double longitude, float screenX, float screenY) {
    if (checkPendingRouteFromMapPoint(latitude, longitude)) {
      return false;
    }
    clearSearchViewFocus();
    mHighlightedPoi = 0;
    mHighlightedTrip = null;
    mHighlightedTripItem = null;
    mHighlightedFacility = null;
    mHighlightedWaypoint = null;
    mUnsavedAddressPin = null;
    if (getResources().getBoolean(R.bool.enable_poi_preview_on_map) && mPreviewAdapter.isShowing()) {
      hideMapPreview();
    }
    return true;
  }

  /**
   * Closes the preview unless a route is shown or pending. It then reloads only when the new box
   * overlaps the last loaded one by less than 95%, so an overlap of 0.97 skips the load and 0.90
   * starts one.
   */
  @Override
  public void onZoomLevelChanged(float newZoomLevel, BoundingBox boundingBox) {
    // Do not dismiss the preview when we are showing a route
    if (mDisplayedRoute == null
      && !mPendingShowRouteFromMapPoint
      && getResources().getBoolean(R.bool.enable_poi_preview_on_map)
      && mPreviewAdapter.isShowing()) {
      hideMapPreview();
    }
    TwLog.i(getClass(), "Bounding box overlap ratio: " + (mLastPanBoundingBox != null ? mLastPanBoundingBox.overlapRatio(boundingBox) : 0.0d));
    if (mInitialMapDataShown && (mLastPanBoundingBox == null || !(mLastPanBoundingBox.overlapRatio(boundingBox) >= 0.95d))) {
      mLastPanBoundingBox = boundingBox;
      loadMapDataAsync(boundingBox);
    }
  }

  /**
   * Way points open a read-only preview that hides when tapped. A second tap on the same point
   * while the preview is open closes it.
   */
  @Override
  public boolean onWayPointTapped(final MapWayPoint point, double latitude, double longitude, float screenX, float screenY) {
    TwLog.i(getClass(), "onWayPointTapped: " + point);
    if (checkPendingRouteFromMapPoint(latitude, longitude)) {
      return false;
    }
    mMapPreviewAction = MapPreviewAction.HIDE_PREVIEW;
    mHighlightedPoi = 0;
    mHighlightedTrip = null;
    mHighlightedTripItem = null;
    mHighlightedFacility = null;
    final MapWayPoint lastHighlightedWayPoint = mHighlightedWaypoint;
    mHighlightedWaypoint = point;
    mUnsavedAddressPin = null;
    setLastTappedLocation(latitude, longitude);
    if (!mUpdatingModels && point.equals(lastHighlightedWayPoint) && mPreviewAdapter.isShowing()) {
      hideMapPreview();
    } else {
      showMapPreview(point);
    }
    return true;
  }

  /**
   * Facilities use their own location rather than the tap point. A second tap on the same facility
   * while the preview is open closes it.
   */
  @Override
  public boolean onFacilityTapped(Facility facility, double latitude, double longitude, float screenX, float screenY) {
    TwLog.i(getClass(), "onFacilityTapped: " + facility);
    if (checkPendingRouteFromMapPoint(latitude, longitude)) {
      return false;
    }
    setLastTappedLocation(facility.getAndroidLocation());
    mMapPreviewAction = MapPreviewAction.HIDE_PREVIEW;
    mHighlightedPoi = 0;
    mHighlightedTrip = null;
    mHighlightedTripItem = null;
    final Facility lastHighlightedFacility = mHighlightedFacility;
    mHighlightedFacility = facility;
    mHighlightedWaypoint = null;
    mUnsavedAddressPin = null;
    if (!mUpdatingModels && facility.equals(lastHighlightedFacility) && mPreviewAdapter.isShowing()) {
      hideMapPreview();
    } else {
      showMapPreview(facility);
    }
    return true;
  }

  /**
   * Trip items open their detail when the preview is tapped. The preview closes only when both the
   * trip and the item match the previous tap.
   */
  @Override
  public boolean onTripItemTapped(PlaceListItem listItem, PlaceList trip, double latitude, double longitude, float screenX, float screenY) {
    TwLog.i(getClass(), "onTripItemTapped: " + listItem);
    if (checkPendingRouteFromMapPoint(latitude, longitude)) {
      return false;
    }
    mMapPreviewAction = MapPreviewAction.OPEN_TRIP_ITEM_DETAIL;
    setLastTappedLocation(latitude, longitude);
    mHighlightedPoi = 0;
    final PlaceList lastHighlightedTrip = mHighlightedTrip;
    mHighlightedTrip = trip;
    final PlaceListItem lastHighlightedTripItem = mHighlightedTripItem;
    mHighlightedTripItem = listItem;
    mHighlightedFacility = null;
    mHighlightedWaypoint = null;
    mUnsavedAddressPin = null;
    if (!mUpdatingModels && trip.equals(lastHighlightedTrip) && listItem.equals(lastHighlightedTripItem) && mPreviewAdapter.isShowing()) {
      hideMapPreview();
    } else {
      showMapPreview(listItem, trip);
    }
    return true;
  }

  /**
   * Search result pins open a preview through showMapPreview, which also decides whether tapping
   * it saves the pin.
   */
  @Override
  public boolean onPlaceSearchResultTapped(PlaceSearchResult result, double latitude, double longitude, float screenX, float screenY) {
    if (checkPendingRouteFromMapPoint(latitude, longitude)) {
      return false;
    }
    PlaceSearchResult previousResult = mUnsavedAddressPin;
    mUnsavedAddressPin = result;
    mHighlightedPoi = 0;
    mHighlightedTrip = null;
    mHighlightedTripItem = null;
    mHighlightedFacility = null;
    mHighlightedWaypoint = null;
    TwLog.i(getClass(), "onPlaceSearchResultTapped: " + result);
    setLastTappedLocation(result.getLatitude(), result.getLongitude());
    if (!mUpdatingModels && result.equals(previousResult) && mPreviewAdapter.isShowing()) {
      hideMapPreview();
    } else {
      showMapPreview(result);
    }
    return true;
  }

  /**
   * Tapping the dropped pin again at the same coordinates closes its preview. Otherwise the
   * preview reopens at the tap point with the generated name and a save hint.
   */
  @Override
  public boolean onDroppedPinTapped(double latitude, double longitude, float screenX, float screenY) {
    if (checkPendingRouteFromMapPoint(latitude, longitude)) {
      return false;
    }
    mMapPreviewAction = MapPreviewAction.SAVE_CUSTOM_PIN;
    if (!mUpdatingModels
      && mUnsavedPinName != null
      && mLastTappedLocation.getLatitude() == latitude
      && mLastTappedLocation.getLongitude() == longitude
      && mPreviewAdapter.isShowing()) {
      hideMapPreview();
    } else {
      setLastTappedLocation(latitude, longitude);
      String title = mUnsavedPinName;
      String subtitle = getFormattedDistanceFromLastTappedLocation();
      mPreviewAdapter.showGeneralPreview(
        title,
        getString(R.string.common_tap_to_save),
        subtitle,
        getResources().getColor(R.color.pin_default_unsaved_custom_pin),
        true
      );
      onMapPreviewShown();
    }
    return true;
  }

  @Override
  public void onRouteShown(int routeId) {
  }

  /**
   * Clears the route and its target. If transport types were showing, they are hidden and, after
   * 500 ms, the controls move to sit above the shorter preview.
   */
  @Override
  public void onRouteDismissed(int routeId) {
    mDisplayedRoute = null;
    mRouteTarget = null;
    if (mPreviewAdapter.isShowingTransportTypes()) {
      mPreviewAdapter.hideRoutingTransportTypes();
      mPreviewContainer.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!isViewDestroyed()) {
            animateMapControlsTranslationY(-mPreviewContainer.getHeight());
          }
        }
      }, 500l);
    }
  }

  /**
   * Explains the failure as being too far away when the user is outside the guide, and as a
   * calculation failure otherwise.
   */
  @Override
  public void onRouteCalculationFailed() {
    if (isAdded()) {
      LocationManager manager = LocationManager.getInstance();
      getDialogManager().showInfo(getString(manager.isUserLocationInGuide(mGuide) ? R.string.error_route_calculation_failed : R.string.error_too_far_away));
    }
  }

  /**
   * A long press drops an unsaved pin when saving is allowed. The name is the template with number
   * 1 when no pins trip exists yet, and otherwise the next free name in that trip.
   */
  @Override
  public void onMapLongPressed(double latitude, double longitude, float screenX, float screenY) {
    if (checkPendingRouteFromMapPoint(latitude, longitude)) {
      return;
    }
    clearSearchViewFocus();
    if (shouldAllowPinSaving()) {
      setLastTappedLocation(latitude, longitude);
      getMapProvider().dropPin(latitude, longitude);
      mMapPreviewAction = MapPreviewAction.SAVE_CUSTOM_PIN;
      mUnsavedPinName = mMyPinsTrip == null ? getString(R.string.trip_planner_new_pin_template, 1) : TripPlannerDataHelper.getNextAvailablePinName(mListItemMap.get(mMyPinsTrip), getActivity());
      String title = mUnsavedPinName;
      String subTitle = getFormattedDistanceFromLastTappedLocation();
      mPreviewAdapter.showGeneralPreview(title, getString(R.string.common_tap_to_save), subTitle, getResources().getColor(R.color.pin_default_unsaved_custom_pin), true);
      onMapPreviewShown();
    }
  }

  /**
   * Applies the same rules as a zoom change: the preview stays open during routing, and reloads
   * happen only below 95% overlap with the last loaded box.
   */
  @Override
  public void onMapPanned(BoundingBox boundingBox) {
    clearSearchViewFocus();
    // Do not dismiss the preview when we are showing a route
    if (mDisplayedRoute == null
      && !mPendingShowRouteFromMapPoint
      && getResources().getBoolean(R.bool.enable_poi_preview_on_map)
      && mPreviewAdapter.isShowing()) {
      hideMapPreview();
    }

    TwLog.i(getClass(), "Bounding box overlap ratio: " + (mLastPanBoundingBox != null ? mLastPanBoundingBox.overlapRatio(boundingBox) : 0.0d));
    if (mInitialMapDataShown && (mLastPanBoundingBox == null || !(mLastPanBoundingBox.overlapRatio(boundingBox) >= 0.95d))) {
      mLastPanBoundingBox = boundingBox;
      loadMapDataAsync(boundingBox);
    }
  }

  /**
   * Sets the flag that onMapViewCreated requires, then displays the map in the container.
   */
  @Override
  public void onMapProviderInitialized() {
    mIsMapViewCreateStarted = true;
    displayMapOrThrow();
  }

  /**
   * Wraps any display failure in an IllegalStateException whose message lists the source screen,
   * language, guide, chapter and loaded place count.
   */
  private void displayMapOrThrow() {
    try {
      getMapProvider().displayMap(mMapContainer, mGuide.getGuideId());
    } catch (Exception e) {
      StringBuilder sb = new StringBuilder("Failed to display map!");
      sb.append("\nOpened from POI Detail: ").append(mOpenedFromDetail);
      sb.append("\nLanguage: ").append(isAdded() ? getLanguage() : "N/A");
      sb.append("\nGuide: ");
      if (mGuide == null) {
        sb.append(mCurrentChapter != null ? mCurrentChapter.getGuideId() : "N/A");
      } else {
        sb.append(mGuide.getName()).append("|").append(mGuide.getGuideId()).append("|").append(mGuide.getLanguage());
      }
      sb.append("\nParent chapter: ");
      if (mCurrentChapter == null) {
        sb.append("N/A");
      } else {
        sb.append(mCurrentChapter.getTitle()).append("|").append(mCurrentChapter.getLocationId()).append("|").append(mCurrentChapter.getLanguage());
      }
      sb.append("\nLocation count: ").append(mAllPois != null ? mAllPois.size() : "N/A");
      sb.append("\n");
      throw new IllegalStateException(sb.toString(), e);
    }
  }

  /**
   * Continues only for a display this fragment started. It resets overlays and zoom, applies the
   * max zoom, search, north-up orientation and scale unit, and then either restores the models and
   * the saved box or starts the first load.
   */
  @Override
  public void onMapViewCreated() {
    if (!mIsMapViewCreateStarted) {
      return;
    }
    mIsMapViewCreateStarted = false;
    final MapProvider mapProvider = getMapProvider();
    final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
    mapProvider.removeAllMapOverlays();
    mapProvider.setZoomLevel(DEFAULT_ZOOM_LEVEL_COUNTRY, false);
    getActivity().supportInvalidateOptionsMenu();

    setUpMaxZoomLevel();

    initPlaceSearch();

    // Disable manual map rotation as we are using compass orientation instead.
    if (mapProvider.supportsMapRotation()) {
      mapProvider.enableManualMapRotation(false);
      mapProvider.rotateMapToNorth(false);
    }
    if (mapProvider.supportsMapScaleIndicator()) {
      mapProvider.enableMapScaleIndicator(true);
      mapProvider.setDistanceUnit(preferences.shouldUseMetricSystem()
        ? DistanceUnit.KILOMETERS : DistanceUnit.MILES);
    }

    if (mInitialMapDataShown) {
      updateAllMapModels(mapProvider, false);
      dismissWaitingDialog();
      mapProvider.zoomToSpan(mSavedBoundingBox);
    } else {
      if (!mIsLoadingMapData) {
        final AtomicBoolean useBoundingBox = new AtomicBoolean();
        // A chapter that is a place other than the guide itself is centered at its type's zoom,
        // and the first load is limited to that view.
        if (mCurrentChapter.isPoi() && mCurrentChapter.getLocationId() != mGuide.getGuideId()) {
          mapProvider.centerOnLocation(mCurrentChapter.getAndroidLocation(), false);
          mapProvider.setZoomLevel(getZoomLevelForLocationType(mCurrentChapter.getLocationTypeLabel()), false);
          useBoundingBox.set(true);
        }

        // start the first loading sequence after the zoom level has been applied
        mMapContainer.post(new Runnable() {
          @Override
          public void run() {
            // Posted so the zoom applied above is in effect when the current box is read.
            loadMapDataAsync(useBoundingBox.get() ? mapProvider.getCurrentBoundingBox() : null);
          }
        });
      } else {
        // While a load is marked running, positioning is replayed from the values cached by the
        // last loaded event.
        showMapAfterLoad(mInitialMapBoundingBox, mMapStartReferenceLocation, mInitialUserLocationValid, mIsFullOfflineMapAvailable);
      }
    }
  }

  /**
   * Back first closes the suggestion drop-down, then closes the preview unless a route start is
   * pending. Returning false lets the activity handle it.
   */
  @Override
  public boolean onBackPressed() {
    boolean result = true;
    if (mSearchAutoCompleteTextView != null && mSearchAutoCompleteTextView.isPopupShowing()) {
      mSearchAutoCompleteTextView.dismissDropDown();
    } else if (!mPendingShowRouteFromMapPoint && mPreviewAdapter.isShowing()) {
      hideMapPreview();
    } else {
      result = false;
    }
    return result;
  }

  /**
   * Shows the preview of a guide place in the given color. A database error is logged and no
   * preview appears.
   */
  private void showMapPreview(int locationId, int color) {
    try {
      mPreviewAdapter.showPreview(locationId, color);
      onMapPreviewShown();
    } catch (SQLException e) {
      TwLog.e(getClass(), "Unable to retrieve POI data for preview!", e);
    }
  }

  /**
   * Way point previews show the point's title, description and distance in the way point color,
   * with no save option.
   */
  private void showMapPreview(MapWayPoint wayPoint) {
    String title = wayPoint.getTitle();
    String description = wayPoint.getDescription();
    String subtitle = getFormattedDistanceFromLastTappedLocation();
    mPreviewAdapter.showGeneralPreview(title, description, subtitle, getResources().getColor(R.color.pin_default_way_point), false);
    onMapPreviewShown();
  }

  /**
   * Distance from the user's last known location to the last tapped point, formatted from meters.
   * It is empty when there is no tap, no user location, or either coordinate is exactly 0.
   */
  private String getFormattedDistanceFromLastTappedLocation() {
    String subtitle;
    if (mLastTappedLocation == null || mLastTappedLocation.getLatitude() == 0 || mLastTappedLocation.getLongitude() == 0) {
      subtitle = "";
    } else {
      Location location = LocationManager.getInstance().getLastKnownLocation();
      subtitle = location != null ? mDistanceFormatter.format(location.distanceTo(mLastTappedLocation), DistanceUnit.METERS) : "";
    }
    return subtitle;
  }

  /**
   * Logs the start, then blocks routing for locked restricted guides. A user inside the guide area
   * routes from their own location; otherwise, or with no location at all, the next map tap
   * chooses the start.
   */
  private void onRouteClicked() {
    logNavigationStarted();
    mRouteTarget = null;

    try {
      final PreviewRestrictionManager restrictionManager = PreviewRestrictionManager.getInstance();
      if (restrictionManager.isGuideRestricted() && restrictionManager.getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED) {
        upgradeGuide();
        return;
      }
    } catch (MissingPreviewRestrictionInformationException e) {
      TwLog.e(getClass(), "Could not load preview restrictions!", e);
      CrashLogger.getInstance().logException(e);
      showGenericErrorToast();
      return;
    }

    Location location = LocationManager.getInstance().getLastKnownLocation();
    if (location == null) {
      startRoutingFromAnyMapPoint();
    } else {
      if (isLocationInsideBoundaries(location.getLatitude(), location.getLongitude())) {
        startRoutingFromUserLocation();
      } else {
        startRoutingFromAnyMapPoint();
      }
    }
  }

  /**
   * Arms the next map tap as the route start and tells the user so.
   */
  private void startRoutingFromAnyMapPoint() {
    mPendingShowRouteFromMapPoint = true;
    mRoutingStartingPointLabel.setText(R.string.map_routing_other_location);
    Toast.makeText(getActivity(), R.string.map_routing_other_location_toast, Toast.LENGTH_LONG).show();
  }

  /**
   * Routes from the user to the last tapped point and remembers that point as the target for
   * arrival checks.
   */
  private void startRoutingFromUserLocation() {
    mRouteTarget = mLastTappedLocation;
    mRoutingStartingPointLabel.setText(R.string.common_my_location);
    showRouteFromUserLocation(mLastTappedLocation);
  }

  /**
   * Needs the location permission. When no location is known, the location dialog opens, and its
   * retry calls this method again with the same end.
   */
  public void showRouteFromUserLocation(final Location end) {
    if (mPermissionHelper.checkAndRequest(
      Manifest.permission.ACCESS_FINE_LOCATION,
      PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE,
      getString(R.string.permission_rationale_location),
      getString(R.string.error_location_unknown),
      this)) {
      LocationManager manager = LocationManager.getInstance();
      Location start = manager.getLastKnownLocation();
      if (start == null) {
        LocationRequiredDialog dialog = new LocationRequiredDialog(manager, getActivity(), null);
        dialog.checkLocationAvailability(true, false, new Runnable() {
          @Override
          public void run() {
            showRouteFromUserLocation(end);
          }
        });
      } else {
        showRoute(start, end, RouteStartingPointType.USER_LOCATION);
      }
    }
  }

  /**
   * Draws the route with the preferred transport type and shows the preview and transport choices.
   * After 500 ms it frames both ends, and it records the route for later redraws.
   */
  private void showRoute(final Location start, final Location end, RouteStartingPointType type) {
    final MapProvider.TransportType transportType = DataController.getInstance().getUserSharedPreferences().getPreferredTransportType();
    updateTransportMethodSelection(transportType);
    final MapProvider provider = getMapProvider();
    getMapProvider().showRoute(start, end, transportType);
    if (!mPreviewAdapter.isShowing()) {
      showLastTappedLocationPreview(provider);
    }
    if (!mPreviewAdapter.isShowingTransportTypes()) {
      mPreviewAdapter.showRoutingTransportTypes();

      mPreviewContainer.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!isViewDestroyed()) {
            animateMapControlsTranslationY(-mPreviewContainer.getHeight());
          }
        }
      }, 500l);
    }

    mPreviewContainer.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!isViewDestroyed()) {
          // Screen y grows downward, so the end with the smaller y is higher on screen. The camera
          // centers on the lower end at zoom 18 and zooms out until the higher one fits; while
          // following the user, it centers on the start and fits the end instead. For a start at y
          // 900 and an end at y 300, the start is centered.
          final MapProvider provider = getMapProvider();

          // center on the lower point and zoom out until the higher point fits
          Point p1 = provider.getScreenPointForLocation(start);
          Point p2 = provider.getScreenPointForLocation(end);
          // (0|0) is in top left corner of screen
          final Location higher = p1.y < p2.y ? start : end;
          final Location lower = higher == start ? end : start;
          final Location center = mIsFollowingUser ? start : lower;
          provider.centerOnLocation(center, false);
          provider.setZoomLevel(18f, false);
          provider.zoomOutToFitLocation(mIsFollowingUser ? end : higher, false);
          loadMapDataAsync(provider.getCurrentBoundingBox());
        }
      }
    }, 500l);

    mDisplayedRoute = new Route(start, end, null, transportType, type);
  }

  /**
   * Without a description, the title is the facility type's name and the body is the facility
   * name. With a description, the name is the title and the description is the body.
   */
  private void showMapPreview(Facility facility) {
    String subtitle = getFormattedDistanceFromLastTappedLocation();
    int color = getResources().getColor(R.color.pin_default_facility);
    if (TextUtils.isEmpty(facility.getFacilityDescription())) {
      String title = facility.getFacilityType(getLanguage()).getName();
      String description = facility.getFacilityName();
      mPreviewAdapter.showGeneralPreview(title, description, subtitle, color, false);
    } else {
      String title = facility.getFacilityName();
      String description = facility.getFacilityDescription();
      mPreviewAdapter.showGeneralPreview(title, description, subtitle, color, false);
    }
    onMapPreviewShown();
  }

  /**
   * A location item whose place is available shows that place's preview in the trip color, while
   * one without it shows a warning on tap. A pin shows its notes, and its address loses a leading
   * "title, " before being joined to the distance; with title Cafe and address "Cafe, Harbor
   * Road", the subtitle ends in "Harbor Road".
   */
  private void showMapPreview(PlaceListItem listItem, PlaceList list) {
    int color = list.getColor();
    boolean isLocation = listItem.isLocation();
    Boolean hasLocation = mItemHasLocationMap.get(listItem);
    final boolean locationMissing = !(isLocation && hasLocation != null && hasLocation);
    if (isLocation && !locationMissing) {
      int locationId = listItem.getIntData(PlaceListItemDataType.LOCATION_ID);
      showMapPreview(locationId, color);
    } else {
      String title = listItem.getStringData(PlaceListItemDataType.NAME);
      String subtitle = getFormattedDistanceFromLastTappedLocation();
      if (isLocation) {
        mMapPreviewAction = MapPreviewAction.SHOW_LOCATION_UNAVAILABLE_WARNING;
        String description = getString(R.string.trip_planner_place_unavailable);
        mPreviewAdapter.showGeneralPreview(title, description, subtitle, color, false);
      } else {
        String notes = listItem.getStringData(PlaceListItemDataType.NOTES);
        String address = listItem.getStringData(PlaceListItemDataType.ADDRESS);
        listItem.getDoubleData(PlaceListItemDataType.LATITUDE).doubleValue();
        listItem.getDoubleData(PlaceListItemDataType.LONGITUDE).doubleValue();
        final boolean hasAddress = !TextUtils.isEmpty(address);
        final boolean hasDistance = !TextUtils.isEmpty(subtitle);
        if (hasAddress && address.startsWith(title + ", ")) {
          address = address.substring(title.length() + 2);
        }
        if (hasAddress && hasDistance) {
          subtitle = subtitle + " | " + address;
        } else if (hasAddress) {
          subtitle = address;
        }
        mPreviewAdapter.showGeneralPreview(title, notes, subtitle, color, false);
        onMapPreviewShown();
      }
    }
  }

  /**
   * Pins can be saved only when the trip planner is enabled, the map was not opened from a detail
   * screen, and the zoom is one where markers are visible.
   */
  private boolean shouldAllowPinSaving() {
    return getResources().getBoolean(R.bool.enable_trip_planner)
      && !mOpenedFromDetail
      && getMapProvider().isCurrentZoomLevelWithinMarkerVisibilityThreshold();
  }

  /**
   * Defaults the preview action, raises the map controls by the preview's measured height on the
   * next draw, and stops or hides the ad that the preview covers.
   */
  private void onMapPreviewShown() {
    if (mMapPreviewAction == null) {
      mMapPreviewAction = MapPreviewAction.HIDE_PREVIEW;
    }
    mPreviewContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        // Removes itself so it runs only on the first draw after the preview was laid out.
        // Returning true lets that draw go ahead.
        mPreviewContainer.getViewTreeObserver().removeOnPreDrawListener(this);
        animateMapControlsTranslationY(-mPreviewContainer.getMeasuredHeight());

        return true;
      }
    });
    if (!mNativeAdsEnabled) {
      mAdPresenter.stopAdRotation();
    } else {
      animateNativeAdHidden(mNativeAdContainer);
    }
  }

  /**
   * Returns the controls to their base position, hides the preview and brings the ad back.
   */
  private void hideMapPreview() {
    animateMapControlsTranslationY(0);
    mPreviewAdapter.hidePreview();

    if (!mNativeAdsEnabled) {
      mAdPresenter.startAdRotation();
    } else {
      animateNativeAdShown(mNativeAdContainer);
    }
  }

  /**
   * Lifts the controls by the ad's measured height and slides the ad up from one ad height below.
   */
  protected void animateNativeAdShown(final ViewGroup bannerAdContainer) {
    final boolean isPurchased = GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());
    if (isPurchased) {
      return;
    }
    int adHeight = bannerAdContainer.getMeasuredHeight();
    animateMapControlsTranslationY(-adHeight);
    bannerAdContainer.setTranslationY(adHeight);
    bannerAdContainer.animate()
      .translationY(0)
      .setDuration(MAP_FRAGMENT_ANIMATION_DURATION)
      .start();
  }

  /**
   * Slides the ad down by its measured height and leaves the controls where they are.
   */
  protected void animateNativeAdHidden(final ViewGroup bannerAdContainer) {
    final boolean isPurchased = GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());
    if (isPurchased) {
      return;
    }
    bannerAdContainer.animate()
      .translationY(bannerAdContainer.getMeasuredHeight())
      .setDuration(MAP_FRAGMENT_ANIMATION_DURATION)
      .start();
  }

  /**
   * Animates the controls container to an absolute vertical offset; negative values move it up.
   */
  private void animateMapControlsTranslationY(int translationY) {
    mMapControlsContainer.animate()
      .translationY(translationY)
      .setDuration(MAP_FRAGMENT_ANIMATION_DURATION)
      .start();
  }

  /**
   * Action performed when the preview panel is tapped, chosen by the tap callback that opened the
   * preview.
   */
  private enum MapPreviewAction {
    OPEN_POI_DETAIL,
    HIDE_PREVIEW,
    SAVE_CUSTOM_PIN,
    SAVE_ADDRESS_PIN,
    OPEN_TRIP_ITEM_DETAIL,
    SHOW_LOCATION_UNAVAILABLE_WARNING
  }

  /**
   * Immutable record of the displayed route, kept so a new transport type or a starting-point
   * switch can recompute it. showRoute never passes via points.
   */
  private static final class Route {
    private final RouteStartingPointType startingPointType;
    private final Location start;
    private final Location end;
    private final List<Location> viaPoints;
    private final MapProvider.TransportType transportType;

    public Route(Location start, Location end, List<Location> viaPoints, MapProvider.TransportType transportType, RouteStartingPointType startingPointType) {
      this.startingPointType = startingPointType;
      this.start = start;
      this.end = end;
      this.viaPoints = viaPoints;
      this.transportType = transportType;
    }

    public Location getStart() {
      return start;
    }

    public Location getEnd() {
      return end;
    }

    public List<Location> getViaPoints() {
      return viaPoints;
    }

    public MapProvider.TransportType getTransportType() {
      return transportType;
    }

    public RouteStartingPointType getStartingPointType() {
      return startingPointType;
    }
  }

  /**
   * Whether a route starts at the user's location or at a point tapped on the map. The
   * starting-point button switches between the two.
   */
  private enum RouteStartingPointType {
    USER_LOCATION,
    OTHER_LOCATION
  }

  /**
   * Banner rotation using the same slide animations and durations as the native ad path, lifting
   * the map controls whenever a banner appears.
   */
  private class MapFragmentAdPresenter extends BannerAdRotationPresenter {

    public MapFragmentAdPresenter(Activity activity, Guide guide, ServerSideChapter ssc, ViewGroup adContainer, long reshowInterval) {
      super(activity, guide, adContainer, true, false, reshowInterval);
    }

    @Override
    protected boolean animateAdShown(ViewGroup container) {
      int adHeight = container.getMeasuredHeight();
      animateMapControlsTranslationY(-adHeight);
      container.setTranslationY(adHeight);
      container.animate().translationY(0).setDuration(getShowAdAnimationDuration()).start();
      return true;
    }

    @Override
    protected boolean animateAdHidden(ViewGroup container) {
      container.animate().translationY(container.getMeasuredHeight()).setDuration(getHideAdAnimationDuration()).start();
      return true;
    }

    @Override
    protected void resetViewChanges() {
    }

    @Override
    protected int getHideAdAnimationDuration() {
      return MAP_FRAGMENT_ANIMATION_DURATION;
    }

    @Override
    protected int getShowAdAnimationDuration() {
      return MAP_FRAGMENT_ANIMATION_DURATION;
    }
  }

  /**
   * Stores each accelerometer reading for the magnetic field listener and draws nothing itself.
   */
  private class AccelerometerListener implements SensorEventListener {

    @Override
    public void onSensorChanged(SensorEvent event) {
      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        mAccelerometerValues = event.values;
      }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
  }

  /**
   * Turns magnetic readings into a heading in degrees, which rotates the compass view and is
   * passed to the provider.
   */
  private class MagneticFieldListener implements SensorEventListener {
    /**
     * Minimum change in degrees before a new heading is applied.
     */
    private static final int INVALIDATE_DEGREE_THRESHOLD = 5;
    private float mRotation = 0f;
    private GeomagneticField mGeomagneticField = null;

    @Override
    public void onSensorChanged(SensorEvent event) {
      // Declination is computed once, from the first last-known location that becomes available.
      // Until then, headings are magnetic only.
      if (mGeomagneticField == null) {
        final LocationManager locationManager = LocationManager.getInstance();
        final Location location = locationManager.getLastKnownLocation();
        if (location != null) {
          mGeomagneticField = new GeomagneticField(
            (float) location.getLatitude(),
            (float) location.getLongitude(),
            (float) location.getAltitude(),
            System.currentTimeMillis());

        }
      }
      if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
        float[] values = event.values;
        float[] r = new float[9];
        float[] orientation = new float[3];
        if (mAccelerometerValues != null) {
          // calculate the rotation matrix
          SensorManager.getRotationMatrix(r, null, mAccelerometerValues, values);
        } else {
          SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_X, SensorManager.AXIS_Y, r);
        }
        // get the azimuth value (orientation[0]) in degrees
        SensorManager.getOrientation(r, orientation);
        // getOrientation returns the azimuth in radians in orientation[0]. After conversion it lies
        // within -180..180 degrees.
        float rotation = (float) Math.toDegrees(orientation[0]);
        // The heading is corrected for screen orientation, averaged by the smoother and shifted by
        // declination. It is applied only when it moved more than 5 degrees from the last applied
        // value, so from 10 a new reading of 13 is ignored and 16 is applied.
        rotation = compensateDisplayRotation(rotation);
        rotation = (float) mSmoother.average(rotation);
        if (mGeomagneticField != null) {
          rotation = rotation + mGeomagneticField.getDeclination();
        }
        // update only in steps of 5 degrees
        if (Math.abs(mRotation - rotation) > INVALIDATE_DEGREE_THRESHOLD) {
          mRotation = rotation;
          // The compass view turns opposite to the heading, and the provider receives the same
          // heading.
          mCompass.setRotation(-rotation);
          if (getMapProvider().isInitialized()) {
            getMapProvider().notifyHeadingChanged(mRotation);
          }
        }
      }
    }

    /**
     * Adds the screen rotation to the azimuth and wraps the result into the range -180 to 180. At
     * ROTATION_90, an azimuth of 120 becomes 210 and then -150.
     */
    private float compensateDisplayRotation(float rotation) {
      final WindowManager windowManager = getActivity().getWindowManager();
      final Display display = windowManager.getDefaultDisplay();
      final int displayRotation = display.getRotation();

      switch (displayRotation) {
        case Surface.ROTATION_270:
          // lower azimuth by 90 degrees for reverse landscape orientation
          rotation = rotation - 90;
          break;
        case Surface.ROTATION_180:
          rotation = rotation + 180;
          break;
        case Surface.ROTATION_90:
          // increase azimuth by 90 degrees for landscape orientation
          rotation = rotation + 90;
          break;
        case Surface.ROTATION_0:
        default:
          // no change for rotation 0 because this is the default rotation
          break;
      }
      // keep the value within -180 and 180
      if (rotation > 180) {
        rotation = rotation - 360;
      } else if (rotation < -180) {
        rotation = rotation + 360;
      }
      return rotation;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
  }
}
