/*
 * An immutable facility-type choice for the place filter. Two options are equal when their ids
 * match, so sets of them in PlaceFilterOptions compare by id.
 */
package com.garsavex.helpers.filtering;

/**
 * Filter option identified only by its facility type id.
 */
public final class FacilityTypeFilterOption implements PlaceFilterOption {
	public final int facilityTypeId;

	public FacilityTypeFilterOption(final int facilityTypeId) {
		this.facilityTypeId = facilityTypeId;
	}

	@Override
	public boolean equals(final Object o) {
		return this == o || o != null && getClass() == o.getClass() &&
				facilityTypeId == ((FacilityTypeFilterOption) o).facilityTypeId;
	}

	@Override
	public int hashCode() {
		// The id itself is the hash, which agrees with equals comparing only the id.
		return facilityTypeId;
	}

	@Override
	public String toString() {
		return "FacilityTypeFilterOption{facilityTypeId=" + facilityTypeId + '}';
	}
}
