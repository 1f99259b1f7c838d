/*
 * Lists the signed-in user's trips for the configured guide as rows that can each be toggled.
 * Loading runs off the main thread in LoadTripsTask, which queries the place lists and posts a
 * TripsLoadedEvent on the default EventBus. onEventMainThread then builds the rows and enables
 * those whose id is among the current trip options. setFilterScreenConfig and setOptions must both
 * run before the view is created, since the task needs config and the handler reads options.
 * addEnabledOptions reports the enabled rows back, and setOptions reloads only when the incoming
 * trip options differ.
 */
package com.garsavex.helpers.filtering;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tab fragment for the trip filter options.
 */
public class TripFilterTabFragment extends AbstractFragment
        implements FilterOptionsPresenter, BaseRecyclerViewAdapter.OnItemPrimaryActionListener {

    /**
     * Only the most recent load is kept; onDestroyView cancels it and relies on onCreateView
     * having started one.
     */
    private LoadTripsTask loadTripsTask;

    private RecyclerView recyclerView;
    private ProgressBar loadingIndicator;
    private PlaceFilterOptionsListAdapter adapter;

    private PlaceFilterOptions options;
    private PlaceFilterConfig config;
    /**
     * False from the start of each load until its event has been applied; read by
     * areOptionsLoaded.
     */
    private boolean optionsLoaded;

    // Overrides /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_place_filter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        loadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);

        // Initializes list's data-source
        adapter = new PlaceFilterOptionsListAdapter(getActivity());
        adapter.setHasStableIds(true);
        adapter.setOnItemPrimaryActionListener(this);

        // Setups recycler-view
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.setClipToPadding(false);

        // Adjust recycler-view padding for the activity header views
        recyclerView.post(new Runnable() {

            @Override
            public void run() {
                if (!isViewDestroyed()) {
                    recyclerView.setPadding(recyclerView.getPaddingLeft(),
                                            getActivityHeaderViewsHeight(),
                                            recyclerView.getPaddingRight(),
                                            recyclerView.getPaddingBottom());
                }
            }
        });

        // Load trips from the database
        EventBus.getDefault().register(this);
        // Registering before the load starts means the task's event cannot be posted before this
        // fragment subscribes.
        loadFilterOptionsAsync();

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering first keeps any later TripsLoadedEvent from reaching onEventMainThread
        // once the views below are cleared.
        EventBus.getDefault().unregister(this);

        loadTripsTask.cancel(true);
        loadTripsTask = null;

        recyclerView = null;
        loadingIndicator = null;

        adapter.onDestroy();

        super.onDestroyView();
    }

    @NonNull
    @Override
    public List<PlaceFilterSection> getHandledFilterSections() {
        return Collections.singletonList(PlaceFilterSection.TRIPS);
    }

    @Override
    public void addEnabledOptions(@NonNull PlaceFilterOptions.Builder builder) {
        // Each enabled row maps to an option and each disabled row to null; for example, rows A
        // enabled and B disabled map to an option for A and null for B.
        builder.setTripFilterOptions(CollectionUtils.mapUniqueNotNull(
                adapter.getDataSource(),
                new Mapper<PlaceFilterOptionListItem, TripFilterOption>() {

                    @Override
                    public TripFilterOption apply(PlaceFilterOptionListItem listItem) {
                        // Every row is cast to TripFilterListItem; the data source holds only such
                        // rows, or nothing while loading.
                        final TripFilterListItem item = (TripFilterListItem) listItem;
                        return item.isEnabled() ? new TripFilterOption(item.placeList.getPlaceListId()) : null;
                    }
                }));
    }

    @Override
    public void setFilterScreenConfig(@NonNull PlaceFilterConfig config) {
        this.config = config;
    }

    @Override
    public void setOptionsWhitelist(@NonNull PlaceFilterOptions whitelistedOptions) {
        // We don't need this information
    }

    @Override
    public void setOptions(@NonNull PlaceFilterOptions options) {
        this.options = options;

        if (isViewDestroyed()) {
            return;
        }

        final PlaceFilterOptions.Builder builder = new PlaceFilterOptions.Builder();
        addEnabledOptions(builder);

        // Compares the incoming trip options with those built from the current rows. A reload
        // starts only when they differ, and it applies the new options once its event arrives.
        final boolean loadingRequired = !options.tripFilterOptions.equals(builder.build().tripFilterOptions);
        if (loadingRequired) {
            loadFilterOptionsAsync();
        }
    }

    // Loading ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets the loading-indicator views and starts loading the associated trips for the
     * current user and guide. Hides the loading-indicator when loading is completed.
     */
    private void loadFilterOptionsAsync() {

        // Show loading-indicator and hide list when loading starts
        adapter.setDataSource(Collections.<PlaceFilterOptionListItem>emptyList());
        adapter.notifyDataSetChanged();

        // Until the event arrives, the list is empty and areOptionsLoaded reports false.
        loadingIndicator.setVisibility(View.VISIBLE);
        optionsLoaded = false;

        // Start task; a load still running is cancelled, so its event cannot overtake this one
        if (loadTripsTask != null) {
            loadTripsTask.cancel(true);
        }
        loadTripsTask = new LoadTripsTask(config);
        // The thread-pool executor runs this load alongside other AsyncTasks instead of queuing it
        // behind them on the default serial executor.
        loadTripsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean areOptionsLoaded() {
        // Both conditions matter: without a view there are no rows, and during a load the empty
        // list would report no enabled trips.
        return !isViewDestroyed() && optionsLoaded;
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.filter_group_trips);
    }

    // Interfaces ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemPrimaryAction(int position) {
        final TripFilterListItem item = (TripFilterListItem) adapter.getItem(position);

        // Each tap flips that row alone, so any number of trips can be enabled at once.
        item.setEnabled(!item.isEnabled());
        adapter.notifyDataSetChanged();
    }

    /**
     * EventBus delivers this on the main thread by its method name, so touching views is allowed.
     * It runs only while registered, between onCreateView and onDestroyView.
     */
    public void onEventMainThread(TripsLoadedEvent event) {
        loadingIndicator.setVisibility(View.GONE);

        // Convert trips to list items and update list
        final List<TripFilterListItem> items = new ArrayList<>(event.trips.size());
        for (PlaceList trip : event.trips) {
            final TripFilterListItem listItem = new TripFilterListItem(trip);
            // A row is enabled when the options hold an equal TripFilterOption, compared by
            // place-list id; options holding trip A's id with trips A and B loaded enable A and
            // leave B off.
            listItem.setEnabled(options.tripFilterOptions.contains(new TripFilterOption(trip.getPlaceListId())));

            items.add(listItem);
        }

        adapter.setDataSource(items);
        adapter.notifyDataSetChanged();

        // Set only after the rows are in place.
        optionsLoaded = true;
    }

    // Inner classes /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Loads the trips that are associated with the user's and current guide id to update this fragment.
     */
    private static final class LoadTripsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Static and holding only the config, so the task keeps no reference to the fragment and
         * passes its result only through the event bus.
         */
        private final PlaceFilterConfig config;

        private LoadTripsTask(@NonNull PlaceFilterConfig config) {
            this.config = config;
        }

        // AsyncTask /////////////////////////////////////////////////////////////////////////////////////////

        @Override
        protected Void doInBackground(Void... params) {

            final long userId = UserAccountManager.getInstance().getSignedInUserId();

            final List<PlaceList> trips;
            try {
                // Queries with the configured guide id and the signed-in user's id.
                trips = DBHelperFactory.getHelper().getPlaceListDao().getAllOrdered(config.guideId, userId);
            } catch (SQLException e) {
                TwLog.i(getClass(), "Failed to load trips for user " + userId + " and guide " + config.guideId + "!");
                // On failure nothing is posted, so the loading indicator stays visible and
                // optionsLoaded stays false.
                return null;
            }

            // Notify subscribers that the task has completed
            if (!isCancelled()) {
                // Cancelled tasks skip the post, so a superseded or destroyed load does not
                // replace the rows.
                EventBus.getDefault().post(new TripsLoadedEvent(trips));
            }

            return null;
        }

    }

    /**
     * Defines an event that is handled on the main thread when the user's trips have been loaded.
     */
    private static final class TripsLoadedEvent {

        /**
         * Filled on the background thread and read on the main thread in onEventMainThread.
         */
        final List<PlaceList> trips;

        private TripsLoadedEvent(List<PlaceList> trips) {
            this.trips = trips;
        }

    }

}
