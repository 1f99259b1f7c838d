/*
 * The Builder collects sets and options, and build hands it to the private constructor. The
 * constructor copies each set and fills in defaults, so the resulting value no longer depends on
 * the builder. Value equality lets callers find out whether the user changed anything. A new
 * Builder(options) starts from an existing value so one choice can be changed and a new value
 * built.
 */
package com.garsavex.helpers.filtering;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The user's choice on the place filter screen: which categories, facilities and trips to show,
 * how far from the user, and how to sort. An unchangeable value, equal to another with the same
 * choices; built with the Builder.
 */
public final class PlaceFilterOptions implements Serializable {

	public final Set<LocationTypeFilterOption> locationTypeFilterOptions;
	public final Set<FacilityTypeFilterOption> facilityTypeFilterOptions;
	public final Set<TripFilterOption> tripFilterOptions;
	public final DistanceFilterOption distanceFilterOption;
	public final PlaceSortOption placeSortOption;

	private PlaceFilterOptions(Builder builder) {
		// Each set is copied into a LinkedHashSet, which keeps the caller's order, then wrapped as
		// unmodifiable. Later changes to a set handed to the builder do not reach this value. A
		// null set throws here, so the setters must not be given null.
		locationTypeFilterOptions = Collections.unmodifiableSet(new LinkedHashSet<>(builder.mLocationTypeFilterOptions));
		facilityTypeFilterOptions = Collections.unmodifiableSet(new LinkedHashSet<>(builder.mFacilityTypeFilterOptions));
		tripFilterOptions = Collections.unmodifiableSet(new LinkedHashSet<>(builder.mTripFilterOptions));
		// With no distance set, the fraction is 1.0, meaning no distance limit. For example, new
		// Builder().build() has three empty sets, fraction 1.0 and POPULARITY sorted descending.
		distanceFilterOption = builder.mDistanceFilterOption != null ? builder.mDistanceFilterOption : new DistanceFilterOption(1.0);
		placeSortOption = builder.mPlaceSortOption != null ? builder.mPlaceSortOption : PlaceSortOption.DEFAULT;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PlaceFilterOptions that = (PlaceFilterOptions) o;
		// Set equality ignores order, so the same options added in another order still give equal
		// values.
		return locationTypeFilterOptions.equals(that.locationTypeFilterOptions)
				&& facilityTypeFilterOptions.equals(that.facilityTypeFilterOptions)
				&& tripFilterOptions.equals(that.tripFilterOptions)
				&& distanceFilterOption.equals(that.distanceFilterOption)
				&& placeSortOption.equals(that.placeSortOption);
	}

	@Override
	public int hashCode() {
		// Combines the five parts in the same way as equals, so equal values hash alike.
		int result = locationTypeFilterOptions.hashCode();
		result = 31 * result + facilityTypeFilterOptions.hashCode();
		result = 31 * result + tripFilterOptions.hashCode();
		result = 31 * result + distanceFilterOption.hashCode();
		return 31 * result + placeSortOption.hashCode();
	}

	@Override
	public String toString() {
		return "PlaceFilterOptions{locationTypes=" + locationTypeFilterOptions + ", facilityTypes=" + facilityTypeFilterOptions
				+ ", trips=" + tripFilterOptions + ", " + distanceFilterOption + ", " + placeSortOption + '}';
	}

	/**
	 * Starts with no categories, facilities or trips, no distance limit and the default sort; a
	 * null distance or sort stands for these defaults too.
	 */
	public static class Builder {
		/**
		 * Shared empty sets stand in until a setter replaces them; the constructor copies whatever
		 * is here.
		 */
		private Set<LocationTypeFilterOption> mLocationTypeFilterOptions = Collections.emptySet();
		private Set<FacilityTypeFilterOption> mFacilityTypeFilterOptions = Collections.emptySet();
		private Set<TripFilterOption> mTripFilterOptions = Collections.emptySet();
		private DistanceFilterOption mDistanceFilterOption;
		private PlaceSortOption mPlaceSortOption;

		public Builder() {
		}

		/**
		 * The sets copied here are the source's unmodifiable ones, and build copies them again, so
		 * the source is left untouched.
		 */
		public Builder(PlaceFilterOptions copyFrom) {
			mLocationTypeFilterOptions = copyFrom.locationTypeFilterOptions;
			mFacilityTypeFilterOptions = copyFrom.facilityTypeFilterOptions;
			mTripFilterOptions = copyFrom.tripFilterOptions;
			mDistanceFilterOption = copyFrom.distanceFilterOption;
			mPlaceSortOption = copyFrom.placeSortOption;
		}

		/**
		 * The set is kept by reference until build copies it; changes made to it before build
		 * still count.
		 */
		public Builder setLocationTypeFilterOptions(Set<LocationTypeFilterOption> locationTypeFilterOptions) {
			mLocationTypeFilterOptions = locationTypeFilterOptions;
			return this;
		}

		public Builder setFacilityTypeFilterOptions(Set<FacilityTypeFilterOption> facilityTypeFilterOptions) {
			mFacilityTypeFilterOptions = facilityTypeFilterOptions;
			return this;
		}

		public Builder setTripFilterOptions(Set<TripFilterOption> tripFilterOptions) {
			mTripFilterOptions = tripFilterOptions;
			return this;
		}

		public Builder setDistanceFilterOption(DistanceFilterOption distanceFilterOption) {
			mDistanceFilterOption = distanceFilterOption;
			return this;
		}

		public Builder setPlaceSortOption(PlaceSortOption placeSortOption) {
			mPlaceSortOption = placeSortOption;
			return this;
		}

		/**
		 * Each call makes a new value, so one builder can produce several values as its choices
		 * change.
		 */
		public PlaceFilterOptions build() {
			return new PlaceFilterOptions(this);
		}
	}
}
