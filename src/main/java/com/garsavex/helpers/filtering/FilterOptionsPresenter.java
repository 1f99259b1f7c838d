/*
 * Contract for a filter tab: which sections it handles, receiving config, whitelist and current
 * options, writing its selections into a builder, and reporting readiness.
 */
package com.garsavex.helpers.filtering;

import android.support.annotation.NonNull;

import java.util.List;

interface FilterOptionsPresenter {
    @NonNull
    List<PlaceFilterSection> getHandledFilterSections();

    void setFilterScreenConfig(@NonNull PlaceFilterConfig config);

    void setOptionsWhitelist(PlaceFilterOptions whitelistedOptions);

    void setOptions(@NonNull PlaceFilterOptions options);

    void addEnabledOptions(@NonNull PlaceFilterOptions.Builder builder);

    boolean areOptionsLoaded();
}
