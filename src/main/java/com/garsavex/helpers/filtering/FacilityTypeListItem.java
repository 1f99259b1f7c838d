/*
 * List row for one facility type nested under a FacilityTypeGroupListItem parent, titled by the
 * type's name. Equality and hashing combine the type with the expanded state, so one type seen
 * collapsed and seen expanded counts as two different items.
 */
package com.garsavex.helpers.filtering;

import android.support.annotation.NonNull;

import com.garsavex.models.FacilityType;

final class FacilityTypeListItem extends PlaceFilterOptionSubcategoryListItem<FacilityTypeGroupListItem> {
    public final FacilityType type;

    FacilityTypeListItem(@NonNull FacilityType type, @NonNull FacilityTypeGroupListItem parent) {
        super(parent);
        this.type = type;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final FacilityTypeListItem that = (FacilityTypeListItem) o;

        // Two expanded items, or two collapsed ones, compare by type.
        if (isExpanded() && that.isExpanded()) {
            return type.equals(that.type);
        }

        return !isExpanded() && !that.isExpanded() && type.equals(that.type);
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        // Folding the expanded flag into the hash keeps hashCode consistent with equals.
        result = 31 * result + (isExpanded() ? 1 : 0);
        return result;
    }

    @Override
    public String getTitle() {
        return type.getName();
    }
}
