/*
 * Shows a distance filter tab as a list with a description text row and one seek-bar row,
 * converting between seek-bar steps, a distance in meters and the fraction of the maximum kept in
 * PlaceFilterOptions. onCreateView sets the unit bounds from the user's metric preference, then
 * builds the rows from the options stored by setOptions. User seek-bar moves update the row's
 * progress and label. addEnabledOptions reads that progress back into a fraction for the builder.
 */
package com.garsavex.helpers.filtering;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.Mapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DistanceFilterTabFragment extends AbstractFragment implements FilterOptionsPresenter, BaseRecyclerViewAdapter.OnItemSeekBarChangeListener {

    private DistanceFormatter distanceFormatter;
    private String rangePrefix;
    private String rangeTextAll;
    /**
     * Bounds in meters for the chosen distance, set by prepareUnits before any conversion uses
     * them.
     */
    private double minimumRange, maximumRange;
    /**
     * Meters covered by one seek-bar step.
     */
    private double rangeStepSize;

    /**
     * Last options given to setOptions; the distance fraction inside it seeds the seek bar when
     * the rows are built.
     */
    private PlaceFilterOptions options;

    private PlaceFilterOptionsListAdapter adapter;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_place_filter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Must run before showOptions, because the conversions divide by rangeStepSize and scale
        // by maximumRange.
        prepareUnits();

        distanceFormatter = DecorationHelper.getDefaultDistanceFormatter();

        rangePrefix = getString(R.string.common_distance) + ": ";
        // Label used once the seek bar reaches the maximum, in place of a number.
        rangeTextAll = rangePrefix + getString(R.string.common_max);


        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        adapter = new PlaceFilterOptionsListAdapter(getActivity());
        adapter.setHasStableIds(true);
        adapter.setOnItemSeekBarChangeListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.setClipToPadding(false);
        // Posted so the header height is read after layout; the check skips the work if the view
        // was destroyed before the runnable ran.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (!isViewDestroyed()) {
                    recyclerView.setPadding(recyclerView.getPaddingLeft(), getActivityHeaderViewsHeight(),
                            recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
                    findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                }
            }
        });

        showOptions();

        return mContentView;
    }

    private void showOptions() {
        final List<PlaceFilterOptionListItem> items = new ArrayList<>();
        items.add(new TextListItem(getString(R.string.place_filter_distance_description)));
        final PlaceFilterOptionListItem distanceListItem = newDistanceListItem(options);
        items.add(distanceListItem);
        adapter.setDataSource(items);
        adapter.notifyDataSetChanged();
    }

    private PlaceFilterOptionListItem newDistanceListItem(final PlaceFilterOptions options) {
        // The option holds a fraction of the maximum, so 0.5 with metric units gives 750 m and,
        // below, progress 150.
        final double range = options.distanceFilterOption.fractionOfMax * maximumRange;
        // One step past maximum divided by step size; metric gives 1500 / 5 + 1 = 301 steps.
        final int maxSeekBarProgress = (int) (maximumRange / rangeStepSize + 1);

        final DistanceListItem item = new DistanceListItem(maxSeekBarProgress);
        item.setProgress(getProgressFromRange(range));
        item.setLabel(getRangeLabel(range));
        return item;
    }

    private String getRangeLabel(final double range) {
        // At or above the maximum the label says max instead of a formatted distance, e.g. at 1500
        // m metric.
        return range >= maximumRange ? rangeTextAll :
                rangePrefix + distanceFormatter.format(range, DistanceUnit.METERS);
    }

    /**
     * Imperial bounds are 300 ft to 5280 ft in 20 ft steps, converted to meters so the rest of the
     * class works in meters either way.
     */
    private void prepareUnits() {
        if (DataController.getInstance().getUserSharedPreferences().shouldUseMetricSystem()) {
            minimumRange = 100.0;
            maximumRange = 1_500.0;
            rangeStepSize = 5.0;
        } else {
            minimumRange = DistanceUnit.METERS.convert(300, DistanceUnit.FEET);
            maximumRange = DistanceUnit.METERS.convert(5280, DistanceUnit.FEET);
            rangeStepSize = DistanceUnit.METERS.convert(20, DistanceUnit.FEET);
        }
    }

    /**
     * Clamps into the range from minimumRange to maximumRange; metric progress 10 gives 50 m,
     * raised to 100 m, and progress 301 gives 1505 m, lowered to 1500 m.
     */
    private double getRangeFromProgress(final int progress) {
        double range = progress * rangeStepSize;
        if (range < minimumRange) {
            range = minimumRange;
        } else if (range > maximumRange) {
            range = maximumRange;
        }
        return range;
    }

    private int getProgressFromRange(final double range) {
        // The cast truncates, so a range between two steps maps to the lower step.
        return (int) (range / rangeStepSize);
    }

    @NonNull
    @Override
    public List<PlaceFilterSection> getHandledFilterSections() {
        return Collections.singletonList(PlaceFilterSection.DISTANCE);
    }

    @Override
    public void setFilterScreenConfig(@NonNull PlaceFilterConfig config) {
    }

    @Override
    public void setOptionsWhitelist(@NonNull PlaceFilterOptions whitelistedOptions) {
    }

    @Override
    public void setOptions(@NonNull PlaceFilterOptions options) {
        this.options = options;

        // While the view exists, the rows are rebuilt only when the incoming distance differs from
        // what the seek bar currently yields; otherwise the new options are just stored for the
        // next onCreateView.
        if (!isViewDestroyed()) {
            final PlaceFilterOptions.Builder builder = new PlaceFilterOptions.Builder();
            addEnabledOptions(builder);
            final boolean dataChanged =
                    !options.distanceFilterOption.equals(builder.build().distanceFilterOption);
            if (dataChanged) {
                showOptions();
            }
        }
    }

    @Override
    public void addEnabledOptions(@NonNull PlaceFilterOptions.Builder builder) {
        // Only DistanceListItem rows produce an option; the description row maps to null.
        final Set<DistanceFilterOption> distanceFilterOptions = CollectionUtils.mapUniqueNotNull(
                adapter.getDataSource(),
                new Mapper<PlaceFilterOptionListItem, DistanceFilterOption>() {
                    @Override
                    public DistanceFilterOption apply(PlaceFilterOptionListItem item) {
                        return item instanceof DistanceListItem ?
                                new DistanceFilterOption(
                                        getRangeFromProgress(((DistanceListItem) item).getProgress()) /
                                                maximumRange) :
                                null;
                    }
                }
        );
        // Sets null when no distance row is present.
        builder.setDistanceFilterOption(
                distanceFilterOptions.isEmpty() ? null : distanceFilterOptions.iterator().next());
    }

    @Override
    public boolean areOptionsLoaded() {
        // Rows are built synchronously in onCreateView, so the options count as loaded for as long
        // as the view exists.
        return !isViewDestroyed();
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.filter_group_distance);
    }

    @Override
    public void onSeekBarChanged(final int position, final int progress, final boolean fromUser) {
        // Only user drags update the row.
        if (fromUser) {
            // The cast assumes the reporting position holds a DistanceListItem.
            final DistanceListItem item = (DistanceListItem) adapter.getItem(position);
            item.setProgress(progress);
            // The stored progress stays unclamped while the label uses the clamped range, so
            // metric progress 10 is kept as 10 but shows 100 m.
            item.setLabel(getRangeLabel(getRangeFromProgress(progress)));
            adapter.notifyDataSetChanged();
        }
    }
}
