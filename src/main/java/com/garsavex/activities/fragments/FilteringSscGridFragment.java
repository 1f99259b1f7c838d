/*
 * Shows a grid of child chapters that the user can narrow and sort with place filter options, and
 * falls back to the parent chapter's plain children when no filter applies. Default options are
 * loaded in the background during argument parsing and reach onPlaceFilterOptionsLoaded through an
 * EventBus proxy. The loader thread in onLoadChildChapters polls for those defaults, or loads them
 * itself if they have not arrived. The selection, the defaults and the whitelist travel through
 * arguments, saved state, the filter screen's result and the search intent. Volatile fields and
 * synchronized setters share this state between the UI thread and the loader thread.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.TopLevelGuidePoiSearchActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.GuideUpdateHelper;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterActivity;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.PlaceFilterSection;
import com.garsavex.location.LocationManager;
import com.garsavex.models.FactType;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.ServerSideChapter;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class FilteringSscGridFragment extends SscFragment {

    /**
     * Bundle keys, used both for fragment arguments and for saved state, so a restored fragment
     * reads them in the same way as a new one.
     */
    public static final String STATE_DEFAULT_PLACE_FILTER_OPTIONS = "STATE_DEFAULT_PLACE_FILTER_OPTIONS";
    public static final String STATE_PLACE_FILTER_OPTIONS = "STATE_PLACE_FILTER_OPTIONS";
    public static final String KEY_PLACE_FILTER_OPTIONS_WHITELIST = "KEY_PLACE_FILTER_OPTIONS_WHITELIST";
    /**
     * Matched in onActivityResult to pick up the options chosen on the filter screen.
     */
    static final int REQUEST_CODE_PLACE_FILTER = 1;

    /**
     * Null until the defaults are loaded or restored. The selection is compared against them to
     * decide whether the header shows and whether a filtered query runs.
     */
    private volatile PlaceFilterOptions mDefaultFilterOptions;
    /**
     * The user's current selection; null means the plain child chapters are loaded.
     */
    private volatile PlaceFilterOptions mPlaceFilterOptions;
    private PlaceFilterOptions mPlaceFilterOptionsWhitelist;
    /**
     * True from the start of a load until onPlaceFilterOptionsLoaded runs. The loader thread polls
     * this flag and the filter menu checks it.
     */
    private volatile boolean mDefaultFilterOptionsLoadingInProgress;
    private volatile boolean mIsVirtualChapter;

    private EventProxy<PlaceFilterOptionsLoadedEvent> mEventProxy;
    /**
     * Set when the user asks for the filter screen before the defaults exist. Whichever path
     * delivers the defaults clears it and opens the screen.
     */
    private volatile boolean mWaitingForFilterOptions;
    private View mFilterOptionsAppliedHeader;
    private GuideUpdateHelper mUpdateHelper;


    /********************************************************
     *
     * Life cycle
     *
     ********************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated against mContentView for layout parameters but not attached, because
        // addFixedHeader places it.
        mFilterOptionsAppliedHeader = inflater.inflate(R.layout.ssc_filters_applied_header, (ViewGroup) mContentView, false);
        mFilterOptionsAppliedHeader.findViewById(R.id.filters_applied_overlay).setOnClickListener(this);
        mFilterOptionsAppliedHeader.findViewById(R.id.filters_applied_overlay_close).setOnClickListener(this);
        addFixedHeader(mFilterOptionsAppliedHeader);
        updateFilterOptionsAppliedHeader();

        // The callable reports true when the location-path table has no records for this guide;
        // tryUpdate is consulted before filtering or searching.
        mUpdateHelper = new GuideUpdateHelper(getGuide(), (AbstractFragmentActivity) getActivity(), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !DBHelperFactory.getHelper().getLocationPathDao().hasRecords(getGuide().getGuideId());
            }
        }, getString(R.string.outdated_guide_search_filter_warning), getString(R.string.data_mgmt_download_btn_update),
            getString(R.string.dialog_no_thanks), null, null, true, true);

        return mContentView;
    }


    protected void updateFilterOptionsAppliedHeader() {
        // Example: with defaults A and selection B the header is visible. With a null selection,
        // null defaults or a selection equal to A it is gone.
        mFilterOptionsAppliedHeader.setVisibility(
            mPlaceFilterOptions == null || mPlaceFilterOptions.equals(mDefaultFilterOptions) || mDefaultFilterOptions == null ? View.GONE : View.VISIBLE);
        // The margin refresh is delayed 100 ms and skipped if the view was destroyed in the
        // meantime.
        mFilterOptionsAppliedHeader.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isViewDestroyed())
                    updateFixedHeaderMargin();
            }
        }, 100);
    }


    @Override
    protected void parseArguments(Bundle savedInstanceState) {
        super.parseArguments(savedInstanceState);

        // Saved state takes precedence over arguments, so options restored after recreation
        // replace the initial ones.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        setDefaultFilterOptions((PlaceFilterOptions) args.getSerializable(STATE_DEFAULT_PLACE_FILTER_OPTIONS));
        setPlaceFilterOptions((PlaceFilterOptions) args.getSerializable(STATE_PLACE_FILTER_OPTIONS));
        setPlaceFilterOptionsWhitelist((PlaceFilterOptions) args.getSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELIST));
        // Read once: the search clears it when widened to the whole guide, and later loads keep that.
        setIsVirtualChapter(getParentChapter().hasFact(FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS));

        // The background load only starts when no defaults arrived through the bundle; restored
        // defaults skip it entirely.
        if (mDefaultFilterOptions == null) {
            mEventProxy = new EventProxy<PlaceFilterOptionsLoadedEvent>() {

                @Override
                public void onEventMainThread(PlaceFilterOptionsLoadedEvent event) {
                    // Events whose isFor check fails for this proxy are ignored.
                    if (event.isFor(mEventProxy)) {
                        onPlaceFilterOptionsLoaded(event.defaultOptions);
                        if (mWaitingForFilterOptions) {
                            setWaitingForFilterOptions(false);
                            showPlaceFilterActivity();
                        }
                    }
                }
            };
            // Registered before the task starts, so a result posted quickly still has a
            // subscriber.
            EventBus.getDefault().register(mEventProxy);
            // Set before the task runs, so the loader's polling loop and the filter menu already
            // see a load in progress.
            setDefaultFilterOptionsLoadingInProgress(true);
            new LoadPlaceFilterOptionsTask(mEventProxy, getLanguage(), newPlaceFilterConfig(), true)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.filters_applied_overlay:
                showPlaceFilterActivity();
                break;

            case R.id.filters_applied_overlay_close:
                // Resets the selection to the defaults. Updating the header and reloading are
                // deferred 250 ms and skipped if the view is gone or the fragment is detached.
                setPlaceFilterOptions(mDefaultFilterOptions);
                mContentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewDestroyed() && isAdded()) {
                            updateFilterOptionsAppliedHeader();
                            startChapterLoading(true);
                        }
                    }
                }, 250);
                break;

            default:
                super.onClick(v);
        }
    }


    /**
     * These setters share the fragment's monitor with onPlaceFilterOptionsLoaded, so its null
     * checks and assignments are not interleaved with them.
     */
    protected final synchronized void setDefaultFilterOptions(PlaceFilterOptions options) {
        mDefaultFilterOptions = options;
    }


    protected final synchronized void setPlaceFilterOptions(PlaceFilterOptions options) {
        mPlaceFilterOptions = options;
    }


    private synchronized void setDefaultFilterOptionsLoadingInProgress(boolean inProgress) {
        mDefaultFilterOptionsLoadingInProgress = inProgress;
    }


    protected final synchronized void setPlaceFilterOptionsWhitelist(PlaceFilterOptions options) {
        mPlaceFilterOptionsWhitelist = options;
    }


    /********************************************************
     *
     * Getters / Setters
     *
     ********************************************************/

    public PlaceFilterOptions getPlaceFilterOptionsWhitelist() {
        return mPlaceFilterOptionsWhitelist;
    }


    /*******************************************************
     *
     * Activity lifecycle
     *
     ******************************************************/

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // All three are saved so that parseArguments can restore them without loading the defaults
        // again.
        outState.putSerializable(STATE_PLACE_FILTER_OPTIONS, mPlaceFilterOptions);
        outState.putSerializable(STATE_DEFAULT_PLACE_FILTER_OPTIONS, mDefaultFilterOptions);
        outState.putSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELIST, mPlaceFilterOptionsWhitelist);
    }


    /*******************************************************
     *
     * Menu
     *
     ******************************************************/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_poi_search, menu);

        final MenuItem filterItem = menu.findItem(R.id.action_filter);
        // Handled in a listener that returns true, so onOptionsItemSelected never sees the filter
        // item.
        filterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // When tryUpdate returns true the update prompt takes over instead of the filter
                // screen. While the defaults still load, the filter screen waits for them, and no
                // other opens while one is already pending.
                if (!mUpdateHelper.tryUpdate() && !mWaitingForFilterOptions) {
                    if (mDefaultFilterOptionsLoadingInProgress)
                        setWaitingForFilterOptions(true);
                    else
                        showPlaceFilterActivity();
                }
                return true;
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_search:
                // A pending update prompt takes precedence. Otherwise the search screen receives
                // the current defaults, selection and whitelist.
                if (mUpdateHelper.tryUpdate())
                    return true;

                startActivity(TopLevelGuidePoiSearchActivity.newIntent(getGuide(), getParentChapter(), getSscPath(),
                    mDefaultFilterOptions, mPlaceFilterOptions, mPlaceFilterOptionsWhitelist, getActivity()));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }


    private void showPlaceFilterActivity() {

        // Opens the filter screen with a freshly built config, the current selection and the
        // whitelist; its result arrives in onActivityResult.
        PlaceFilterActivity.show(newPlaceFilterConfig(), getPlaceFilterOptions(), getPlaceFilterOptionsWhitelist(), getPrimaryColor(),
            this, REQUEST_CODE_PLACE_FILTER);
    }


    /*******************************************************
     *
     * Template methods
     *
     ******************************************************/

    protected final PlaceFilterOptions getPlaceFilterOptions() {
        return mPlaceFilterOptions;
    }


    @SuppressLint("UseSparseArrays")
    @Override
    protected List<ServerSideChapter> onLoadChildChapters(boolean isInitialLoading, long limit, long offset) {

        final PlaceFilterConfig config = newPlaceFilterConfig();
        try {
            // Read once so that the wait loop and the fallback use the same answer.
            final boolean filterWithDefaultOptions = filterWithDefaultOptions();

            // Wait while the default filter options are still being loaded in the background
            while (mDefaultFilterOptionsLoadingInProgress && filterWithDefaultOptions && mDefaultFilterOptions == null) {
                try {
                    // Polls every 200 ms. When filterWithDefaultOptions is false the loop never
                    // runs and execution moves straight to the fallback check.
                    Thread.sleep(200);
                }
                catch (InterruptedException e) {
                    TwLog.e(getClass(), "Could not wait for filter options to load!");
                    // Restores the interrupt flag and returns an empty page instead of loading
                    // with missing defaults.
                    Thread.currentThread().interrupt();
                    return Collections.emptyList();
                }
            }
            // Fallback when the background load has not delivered yet. The defaults are loaded
            // synchronously on this loader thread, and the header and any pending filter screen
            // are then updated on the UI thread. The background event may still arrive later; it
            // keeps the defaults and a selection already set.
            if (mDefaultFilterOptions == null) { // If the event has not been handled yet
                // Marks a load in progress while this thread loads synchronously, so a filter tap
                // during that time waits and is served by the runnable below.
                setDefaultFilterOptionsLoadingInProgress(true);
                onPlaceFilterOptionsLoaded(PlaceFilterActivity.loadDefaultOptions(config, getLanguage()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFilterOptionsAppliedHeader();
                        if (mWaitingForFilterOptions) {
                            setWaitingForFilterOptions(false);
                            showPlaceFilterActivity();
                        }
                    }
                });
            }

            // Example: with a selection equal to the defaults and the base
            // filterWithDefaultOptions returning false, the plain children are returned. A
            // subclass returning true always gets the filtered query.
            if (mPlaceFilterOptions == null || (mPlaceFilterOptions.equals(mDefaultFilterOptions) && !filterWithDefaultOptions())) {
                return getParentChapter().getChildChapters(limit, offset);
            }
            else {
                // Passes the last known device location, the sort criterion and direction, the
                // selected location type ids, the path and the query text, plus paging by limit
                // and offset.
                List<GuideLocation> locations = DBHelperFactory.getHelper().getGuideLocationDao().getFilteredAndOrderedLocations(getGuide(),
                    LocationManager.getInstance().getLastKnownLocation(),
                    mPlaceFilterOptions.placeSortOption.criterion, mPlaceFilterOptions.placeSortOption.ascending,
                    CollectionUtils.map(mPlaceFilterOptions.locationTypeFilterOptions, new Mapper<LocationTypeFilterOption, Integer>() {
                        @Override
                        public Integer apply(LocationTypeFilterOption option) {
                            return option.locationTypeId;
                        }
                    }),
                    getSscPath(), config.descendPath, getQueryText(), limit, offset);

                // Each location is wrapped as a ServerSideChapter so the grid handles it like any
                // other child.
                return CollectionUtils.map(locations, new Mapper<GuideLocation, ServerSideChapter>() {
                    @Override
                    public ServerSideChapter apply(GuideLocation guideLocation) {
                        return new ServerSideChapter(guideLocation);
                    }
                });
            }
        }
        catch (SQLException e) {
            // A database failure is logged and shown as an empty page rather than propagated.
            TwLog.e(getClass(), "Could not load the child chapters!", e);
            return Collections.emptyList();
        }
    }


    @Override
    protected boolean showBestSellerTours() {

        // Best-seller tours and the booking form appear only while no selection beyond the
        // defaults is active.
        return !areFilteringOptionsSelected();
    }


    @Override
    protected boolean showAccommodationBookingForm() {

        return (!areFilteringOptionsSelected());
    }


    /*******************************************************
     *
     * Subclass overrides
     *
     ******************************************************/

    protected boolean filterWithDefaultOptions() {
        // Subclasses return true to run the filtered query even when the selection equals the
        // defaults, and to wait for the defaults before loading.
        return false;
    }


    /**
     * Subclasses supply the text that is passed to the filtered location query.
     */
    protected String getQueryText() {
        return "";
    }


    protected PlaceFilterConfig newPlaceFilterConfig() {
        // Changes are not persisted. The config is scoped to this guide and path without
        // descending, and it requests only the location type and sorting sections.
        return new PlaceFilterConfig.Builder()
            .setPersistChanges(false).setGuideId(getGuide().getGuideId()).setPath(getSscPath()).setDescendPath(false)
            .setRequestedSections(PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.SORTING).build();
    }


    /*******************************************************
     *
     * Activity results
     *
     ******************************************************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only confirmed results are applied; a cancelled filter screen keeps the current
        // selection.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case REQUEST_CODE_PLACE_FILTER:
                    // Stores the returned options, refreshes the header and reloads from the first
                    // page.
                    setPlaceFilterOptions(PlaceFilterActivity.getResult(data));
                    updateFilterOptionsAppliedHeader();
                    startChapterLoading(true);
                    break;
            }
        }
    }


    /*******************************************************
     *
     * Helpers
     *
     ******************************************************/

    private synchronized void setWaitingForFilterOptions(boolean waitingForFilterOptions) {
        mWaitingForFilterOptions = waitingForFilterOptions;
    }


    /**
     * The in-progress flag is cleared before storing, so the polling loader stops once the
     * defaults are set. Defaults already set (e.g. by a subclass) and a selection the user already
     * made are never overwritten.
     */
    protected synchronized void onPlaceFilterOptionsLoaded(PlaceFilterOptions options) {
        mDefaultFilterOptionsLoadingInProgress = false;
        if (mDefaultFilterOptions == null)
            setDefaultFilterOptions(options);
        if (mPlaceFilterOptions == null)
            setPlaceFilterOptions(mDefaultFilterOptions);
    }


    protected synchronized void setIsVirtualChapter(boolean isVirtualChapter) {
        mIsVirtualChapter = isVirtualChapter;
    }


    public final boolean isVirtualChapter() {
        return mIsVirtualChapter;
    }


    protected boolean areFilteringOptionsSelected() {
        // True only when a selection exists and differs from the defaults, for example selection B
        // against defaults A.
        return mPlaceFilterOptions != null && !mPlaceFilterOptions.equals(mDefaultFilterOptions);
    }


    /*******************************************************
     *
     * Inner classes
     *
     ******************************************************/

    private static abstract class EventProxy<T> {

        /**
         * The method name follows EventBus's main-thread convention, so the handler runs on the UI
         * thread, where showing the filter screen is allowed.
         */
        public abstract void onEventMainThread(T event);
    }


    /*******************************************************
     *
     * Destruction
     *
     ******************************************************/

    @Override
    public void onDestroy() {
        EventBus eventBus = EventBus.getDefault();
        // The proxy is created and registered only when the defaults had to be loaded in the
        // background, so it is unregistered only if it is registered.
        if (eventBus.isRegistered(mEventProxy))
            eventBus.unregister(mEventProxy);
        super.onDestroy();
    }
}
