/*
 * Presents the place-list sorting choices as a recycler list. The list has an ascending/descending
 * order row, a divider and one row per sort criterion (popularity, distance, alphabet), with at
 * most one criterion row enabled. The host pushes the current options in through setOptions, which
 * must happen before the view is built because getListItems reads them. The host reads the user's
 * choice back through addEnabledOptions, which combines the order row and the enabled criterion
 * row into a PlaceSortOption. Choosing distance first passes the location permission and
 * last-known-location checks, and the permission callback or the location dialog then calls
 * onItemPrimaryAction again for the distance row.
 */
package com.garsavex.helpers.filtering;

import android.Manifest;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tab fragment for the list sorting options.
 */
public class SortFilterTabFragment extends AbstractFragment
        implements FilterOptionsPresenter,
        BaseRecyclerViewAdapter.OnItemPrimaryActionListener,
        BaseRecyclerViewAdapter.OnItemSecondaryActionListener{

    /**
     * Request code passed to permissionHelper when asking for the location permission in
     * checkUserLocation; the same helper interprets the answer in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;

    private PlaceFilterOptionsListAdapter adapter;
    private PlaceFilterOptions options;
    private PermissionHelper permissionHelper;

    // Overrides /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_place_filter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Created with each view, so checkUserLocation and onRequestPermissionsResult share one
        // helper instance.
        permissionHelper = new PermissionHelper();

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // Initializes list
        adapter = new PlaceFilterOptionsListAdapter(getActivity());
        // Stable ids let the DefaultItemAnimator match rows across the full notifyDataSetChanged
        // refreshes this class uses everywhere.
        adapter.setHasStableIds(true);
        adapter.setOnItemPrimaryActionListener(this);
        adapter.setOnItemSecondaryActionListener(this);

        // Setups recycler-view
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.setClipToPadding(false);

        // Adjust recycler-view padding for the activity header views and show the list
        recyclerView.post(new Runnable() {

            @Override
            public void run() {
                // The posted runnable runs after this method returns, possibly after the view is
                // gone, hence the guard. By then the header height can be applied as top padding,
                // so the first row starts below the activity's headers, and clipToPadding false
                // lets rows scroll under them.
                if (!isViewDestroyed()) {
                    recyclerView.setPadding(recyclerView.getPaddingLeft(),
                                            getActivityHeaderViewsHeight(),
                                            recyclerView.getPaddingRight(),
                                            recyclerView.getPaddingBottom());
                    findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                }
            }
        });

        // getListItems reads options.placeSortOption, so setOptions must have run before the view
        // is created.
        adapter.setDataSource(getListItems());
        return mContentView;
    }

    /**
     * Creates and returns the list items that are displayed by this fragment.
     */
    private List<PlaceFilterOptionListItem> getListItems() {

        // Rows in display order: the order row, starting at the stored sort direction, then the
        // divider, then one row per criterion.
        final List<PlaceFilterOptionListItem> listItems = new ArrayList<>();
        listItems.add(new SortOrderListItem(options.placeSortOption.ascending,
                                            getString(R.string.place_filter_order_label)));
        listItems.add(new DividerListItem());
        listItems.add(new SortOptionListItem(PlaceSortCriterion.POPULARITY,
                                             getOptionLabel(PlaceSortCriterion.POPULARITY)));
        listItems.add(new SortOptionListItem(PlaceSortCriterion.DISTANCE,
                                             getOptionLabel(PlaceSortCriterion.DISTANCE)));
        listItems.add(new SortOptionListItem(PlaceSortCriterion.ALPHABET,
                                             getOptionLabel(PlaceSortCriterion.ALPHABET)));

        // Enable selected sort option
        for (PlaceFilterOptionListItem listItem : listItems) {
            if (!(listItem instanceof SortOptionListItem)) {
                continue;
            }

            final SortOptionListItem sortOptionListItem = (SortOptionListItem) listItem;
            // Only the row whose criterion equals the stored one is enabled, and the loop stops
            // there; if none matches, none is enabled here and addEnabledOptions later yields a
            // null sort option.
            if (sortOptionListItem.sortOption == options.placeSortOption.criterion) {
                sortOptionListItem.setEnabled(true);
                break;
            }
        }

        return listItems;
    }

    @NonNull
    @Override
    public List<PlaceFilterSection> getHandledFilterSections() {
        // This tab answers only for the sorting section.
        return Collections.singletonList(PlaceFilterSection.SORTING);
    }

    @Override
    public void addEnabledOptions(@NonNull PlaceFilterOptions.Builder builder) {

        // Both stay null unless found; if either is missing, the builder receives a null sort
        // option.
        SortOrderListItem sortOrderListItem = null;
        SortOptionListItem sortOptionListItem = null;

        final List<PlaceFilterOptionListItem> items = adapter.getDataSource();
        for (PlaceFilterOptionListItem item : items) {
            if (item instanceof SortOrderListItem) {
                sortOrderListItem = (SortOrderListItem) item;
            } else if (item instanceof SortOptionListItem && ((SortOptionListItem) item).isEnabled()) {
                sortOptionListItem = (SortOptionListItem) item;
            } else if (sortOrderListItem != null && sortOptionListItem != null) {
                // The early exit is taken only on a row of neither kind, such as the divider, once
                // both rows are found; otherwise the whole list is scanned and the last enabled
                // criterion row wins.
                break;
            }
        }

        // Example: an ascending order row and an enabled DISTANCE row give new
        // PlaceSortOption(DISTANCE, true).
        builder.setPlaceSortOption((sortOrderListItem != null && sortOptionListItem != null)
                ? new PlaceSortOption(sortOptionListItem.sortOption, sortOrderListItem.isAscending())
                : null);
    }

    @Override
    public void setFilterScreenConfig(@NonNull PlaceFilterConfig config) {
        // We don't need this information
    }

    @Override
    public void setOptionsWhitelist(@NonNull PlaceFilterOptions whitelistedOptions) {
        // We don't need this information
    }

    @Override
    public void setOptions(@NonNull PlaceFilterOptions options) {
        this.options = options;

        // The options are kept even without a view so the next onCreateView builds its list from
        // them.
        if (isViewDestroyed()) {
            return;
        }

        final PlaceFilterOptions.Builder builder = new PlaceFilterOptions.Builder();
        addEnabledOptions(builder);

        // The list's current choice is rebuilt into a fresh builder and compared with the incoming
        // option. Rows are recreated only when they differ, so pushing back the choice the user
        // just made does not reset the list.
        final boolean listUpdateRequired = !options.placeSortOption.equals(builder.build().placeSortOption);
        if (listUpdateRequired) {
            adapter.setDataSource(getListItems());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Guarded because the visibility hint can be set while no view exists; with a view, rows
        // are rebound whenever the tab's visibility changes.
        if (!isViewDestroyed()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean areOptionsLoaded() {
        // The rows are built synchronously in onCreateView, so they count as loaded whenever the
        // view exists.
        return !isViewDestroyed();
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.filter_group_sorting);
    }

    // Utility ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Return the label to display for the given sort option.
     */
    private String getOptionLabel(PlaceSortCriterion option) {
        // Any criterion not listed here gets an empty label.
        switch (option) {
            case POPULARITY:
                return getString(R.string.guided_tour_sort_popularity);
            case DISTANCE:
                return getString(R.string.common_distance);
            case ALPHABET:
                return getString(R.string.common_alphabet);
            default:
                return "";
        }
    }

    // Interfaces ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemPrimaryAction(int position) {

        final List<PlaceFilterOptionListItem> listItems = adapter.getDataSource();
        // position indexes the adapter's current data source, the list built by getListItems.
        final PlaceFilterOptionListItem item = listItems.get(position);

        // The primary action on the order row selects ascending order; descending is set by
        // onSecondaryAction.
        if (item instanceof SortOrderListItem) {
            ((SortOrderListItem) item).setAscending(true);
            adapter.notifyDataSetChanged();

        } else {

            // Every row other than the order row is handled as a criterion row.
            final SortOptionListItem sortOptionListItem = (SortOptionListItem) item;

            // Disable already enabled sort options and enable the new one
            if (!sortOptionListItem.isEnabled()) {

                // Check location availability and permissions first if the distance sort option is enabled
                if (sortOptionListItem.sortOption == PlaceSortCriterion.DISTANCE && !checkUserLocation()) {
                    // Returns without changing the selection. The permission callback on grant, or
                    // the location dialog's completion runnable, calls this method again for the
                    // distance row.
                    return;
                }

                sortOptionListItem.setEnabled(true);
                // The chosen row is skipped by the equals check and stays enabled, and each other
                // criterion row is disabled. The order row is reset to the chosen criterion's own
                // default direction, so picking a criterion overrides any direction chosen
                // earlier.
                for (PlaceFilterOptionListItem other : listItems) {
                    if (!other.equals(item) && other instanceof SortOptionListItem) {
                        ((SortOptionListItem) other).setEnabled(false);
                    } else if (other instanceof SortOrderListItem) {
                        ((SortOrderListItem) other).setAscending(sortOptionListItem.sortOption.ascending);
                    }
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Checks whether the user's location is available and user has the location permission.
     */
    private boolean checkUserLocation() {

        // Check for permission first
        final boolean permissionGranted = permissionHelper.checkAndRequest(
                Manifest.permission.ACCESS_FINE_LOCATION,
                PERMISSION_REQUEST_CODE_LOCATION,
                getString(R.string.permission_rationale_location),
                getString(R.string.error_location_unknown),
                this);
        // When permission is not yet granted, checkAndRequest was given this fragment and the
        // request code, and the answer comes back through onRequestPermissionsResult; the
        // selection stays unchanged until then.
        if (!permissionGranted) {
            return false;
        }

        // Then check for location availability
        final LocationManager locationManager = LocationManager.getInstance();
        // Permission alone is not enough: distance sorting also needs a last known location.
        final Location lastKnownLocation = locationManager.getLastKnownLocation();

        // Show dialog if the user location is not known
        if (lastKnownLocation == null) {

            // The runnable given to the constructor only shows the unknown-location toast, and
            // only while the view exists.
            final LocationRequiredDialog dialog = new LocationRequiredDialog(
                    locationManager,
                    getActivity(),
                    new Runnable() {

                        @Override
                        public void run() {
                            if (!isViewDestroyed()) {
                                Toast.makeText(getActivity(), getString(R.string.error_location_unknown), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

            // The runnable passed here finds the distance row again by criterion rather than by a
            // saved position. It then selects that row through onItemPrimaryAction, which repeats
            // both checks.
            dialog.checkLocationAvailability(true, true, new Runnable() {

                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        onItemPrimaryAction(
                                CollectionUtils.indexOfFirst(adapter.getDataSource(),
                                                             new Predicate<PlaceFilterOptionListItem>() {

                                                                 @Override
                                                                 public boolean apply(PlaceFilterOptionListItem candidate) {
                                                                     return candidate instanceof SortOptionListItem &&
                                                                             ((SortOptionListItem) candidate).sortOption ==
                                                                                     PlaceSortCriterion.DISTANCE;
                                                                 }
                                                             }));
                    }
                }
            });

            // False while the dialog is pending, so the caller leaves the selection unchanged.
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final PermissionHelper.PermissionCheckResult result = permissionHelper.onRequestPermissionsResult(requestCode,
                                                                                                          permissions,
                                                                                                          grantResults,
                                                                                                          this);
        // Only results for the fine-location permission are handled here; all others just go to
        // the superclass.
        if (result.isValid(Manifest.permission.ACCESS_FINE_LOCATION)) {

            final boolean permissionGranted = result.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionGranted) {
                // The returned location is discarded. The re-selection that follows runs
                // checkUserLocation again, which opens the location dialog if no location is known
                // yet.
                LocationManager.getInstance().getLastKnownLocation();

                onItemPrimaryAction(CollectionUtils.indexOfFirst(adapter.getDataSource(),
                                                                 new Predicate<PlaceFilterOptionListItem>() {

                                                                     @Override
                                                                     public boolean apply(PlaceFilterOptionListItem candidate) {
                                                                         return candidate instanceof SortOptionListItem &&
                                                                                 ((SortOptionListItem) candidate).sortOption ==
                                                                                         PlaceSortCriterion.DISTANCE;
                                                                     }
                                                                 }));
            }

            // The request is logged unless it was denied with no rationale shown and
            // don't-ask-again checked. For example, granted false, rationale false and
            // don't-ask-again true give false and nothing is logged, while any grant is logged.
            final boolean requestRegistered = permissionGranted ||
                    result.isPermissionRationaleShown() ||
                    !result.isDontAskAgainChecked();
            if (requestRegistered) {
                AnalyticsManager.getInstance().logPermissionRequested(Manifest.permission.ACCESS_FINE_LOCATION,
                                                                      "SSC",
                                                                      "SORT_BY_DISTANCE",
                                                                      permissionGranted);
            }
        }
    }

    @Override
    public void onSecondaryAction(int position) {

        final PlaceFilterOptionListItem item = adapter.getItem(position);

        // Only the order row reacts to the secondary action; criterion rows ignore it.
        if (item instanceof SortOrderListItem) {
            // Switch to descending order

            ((SortOrderListItem) item).setAscending(false);
            adapter.notifyDataSetChanged();
        }
    }

}
