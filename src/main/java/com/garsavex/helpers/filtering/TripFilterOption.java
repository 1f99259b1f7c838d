/*
 * Value object naming one trip by its place-list UUID. Two options are equal exactly when their
 * ids are equal, which lets a collection of options be tested with contains.
 */
package com.garsavex.helpers.filtering;

import java.util.UUID;

/**
 * Defines a filter option associated with trips.
 */
public final class TripFilterOption implements PlaceFilterOption {

    public final UUID placeListId;

    public TripFilterOption(UUID placeListId) {
        this.placeListId = placeListId;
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

        TripFilterOption that = (TripFilterOption) o;
        // placeListId must not be null, since both equals and hashCode dereference it.
        return placeListId.equals(that.placeListId);
    }

    @Override
    public int hashCode() {
        return placeListId.hashCode();
    }

}
