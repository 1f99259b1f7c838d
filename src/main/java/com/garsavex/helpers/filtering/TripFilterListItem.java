/*
 * Wraps one PlaceList as a selectable filter row, taking its color at construction and its title
 * from the list's name on each call. equals and hashCode depend only on the wrapped list, so the
 * enabled state plays no part in equality.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.models.PlaceList;

/**
 * List item associated with a trip.
 */
final class TripFilterListItem extends PlaceFilterOptionCategoryListItem {

    /**
     * Read by TripFilterTabFragment to turn an enabled row into a TripFilterOption through its
     * place-list id.
     */
    final PlaceList placeList;

    TripFilterListItem(PlaceList placeList) {
        this.placeList = placeList;
        setColor(this.placeList.getColor());
    }

    // Overrides ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getTitle() {
        return placeList.getName();
    }

    // Object ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TripFilterListItem that = (TripFilterListItem) o;
        return placeList.equals(that.placeList);
    }

    @Override
    public int hashCode() {
        return placeList.hashCode();
    }

}
