/*
 * A place grid for a virtual chapter. The chapter's VIRTUAL_CHAPTER_LOCATION_TYPE_IDS fact, a
 * comma-separated list of ids, selects which location types are shown. On the first load the
 * listed ids are intersected with the location types present under the current path. The result
 * becomes the whitelist, the default and the active filter options, with default sorting. A
 * grandparent chapter is read from the arguments or from saved state and saved again, and the map
 * intent drops its location_ids extra.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.garsavex.activities.VirtualChapterGridActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.PlaceFilterSection;
import com.garsavex.helpers.filtering.PlaceSortOption;
import com.garsavex.models.FactType;
import com.garsavex.models.LocationType;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class VirtualChapterGridFragment extends PoiGridFragment {
    /**
     * Used both for fragment arguments and for saved instance state.
     */
    public static final String KEY_GRANDPARENT_CHAPTER = "KEY_GRANDPARENT_CHAPTER";
    private ServerSideChapter grandparentChapter;

    @Override
    protected void parseArguments(Bundle savedInstanceState) {
        super.parseArguments(savedInstanceState);
        // Saved state takes precedence, so a restored fragment keeps the value it saved rather
        // than its original arguments.
        final Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        grandparentChapter = (ServerSideChapter) bundle.getSerializable(KEY_GRANDPARENT_CHAPTER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_GRANDPARENT_CHAPTER, grandparentChapter);
    }

    @Override
    protected boolean includeInPath() {
        return false;
    }

    @Override
    protected boolean showIntroduction() {
        return false;
    }

    @Override
    protected boolean filterWithDefaultOptions() {
        return true;
    }

    @Override
    protected PlaceFilterConfig newPlaceFilterConfig() {
        return new PlaceFilterConfig.Builder()
                .setPersistChanges(false)
                .setGuideId(getGuide().getGuideId())
                .setPath(getSscPath())
                .setDescendPath(true)
                .setRequestedSections(PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.SORTING)
                .build();
    }

    @Override
    protected void onLoadingStarted(boolean isInitialLoading) {
        super.onLoadingStarted(isInitialLoading);
        // Filters are built only on the first load, which has no whitelist yet. Later loads keep
        // whatever options are set by then.
        if (isInitialLoading && getPlaceFilterOptionsWhitelist() == null) {
            final ServerSideChapter parentChapter = getParentChapter();
            final String idsString = parentChapter.getFactValue(FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS);
            // A missing or empty fact is only logged, and the grid loads without these filters.
            if (idsString.isEmpty()) {
                TwLog.e(getClass(), "Could not find " + FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS + " for chapter " +
                        parentChapter.getTitle());
            }
            else {
                final List<LocationType> typesInPath;
                try {
                    typesInPath = DBHelperFactory.getHelper().getLocationTypeDao().getTypesInPathForFiltering(
                            getSscPath(), true, parentChapter.getGuideId(), parentChapter.getLanguage());
                } catch (SQLException e) {
                    TwLog.e(getClass(), "Failed to load location type IDs in path for filtering!", e);
                    // The whitelist stays null, so filters are built again if another initial load
                    // happens.
                    return;
                }
                // Parses the id list into a set. For example, "3,7,x,7" gives {3, 7}: "x" is
                // logged and mapped to null, and the duplicate 7 collapses.
                final Set<Integer> enabledIds = CollectionUtils.mapUniqueNotNull(Arrays.asList(StringUtils.split(idsString, ',')), new Mapper<String, Integer>() {
                    @Override
                    public Integer apply(String element) {
                        try {
                            return Integer.valueOf(element);
                        } catch (NumberFormatException e) {
                            TwLog.e(VirtualChapterGridActivity.class, "Could not cast location type ID string to integer: " + element, e);
                            return null;
                        }
                    }
                });
                final PlaceFilterOptions filterOptions = new PlaceFilterOptions.Builder()
                        .setPlaceSortOption(PlaceSortOption.DEFAULT)
                        .setLocationTypeFilterOptions(CollectionUtils.mapUniqueNotNull(typesInPath, new Mapper<LocationType, LocationTypeFilterOption>() {
                            @Override
                            public LocationTypeFilterOption apply(LocationType element) {
                                try {
                                    return enabledIds.contains(element.getLocationTypeId()) ?
                                            new LocationTypeFilterOption(element.getLocationTypeId()) : null;
                                } catch (NumberFormatException e) {
                                    TwLog.e(VirtualChapterGridActivity.class, "Could not cast location type ID string to integer: " + element, e);
                                    return null;
                                }
                            }
                        })).build();
                // The same options object serves as whitelist, default and current selection. A
                // non-null whitelist prevents later loads from rebuilding it.
                setPlaceFilterOptionsWhitelist(filterOptions);
                setDefaultFilterOptions(filterOptions);
                setPlaceFilterOptions(filterOptions);
            }
        }
    }

    @Override
    public Intent newMapIntent() {
        final Intent mapIntent = super.newMapIntent();
        // Any location_ids extra on the base map intent is removed; all other extras are kept.
        mapIntent.removeExtra("location_ids");
        return mapIntent;
    }
}
