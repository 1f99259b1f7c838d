/*
 * Value object selecting one location type by id; two options are equal exactly when their ids
 * match, and the id itself serves as the hash code, so equal options always hash alike.
 */
package com.garsavex.helpers.filtering;

public final class LocationTypeFilterOption implements PlaceFilterOption {
    public final int locationTypeId;

    public LocationTypeFilterOption(final int locationTypeId) {
        this.locationTypeId = locationTypeId;
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || o != null && getClass() == o.getClass() &&
                locationTypeId == ((LocationTypeFilterOption) o).locationTypeId;
    }

    @Override
    public int hashCode() {
        return locationTypeId;
    }

    @Override
    public String toString() {
        return "LocationTypeFilterOption{" + "locationTypeId=" + locationTypeId + '}';
    }
}
