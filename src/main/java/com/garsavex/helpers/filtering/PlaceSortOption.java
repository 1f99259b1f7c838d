/*
 * An immutable sort choice, equal to another with the same criterion and direction, so it takes
 * part in PlaceFilterOptions' equals and hashCode.
 */
package com.garsavex.helpers.filtering;

import java.io.Serializable;

/**
 * What places are sorted by, and in which order.
 */
public final class PlaceSortOption implements Serializable {

	/**
	 * POPULARITY starts descending, so the default toString reads "PlaceSortOption{POPULARITY
	 * descending}".
	 */
	public static final PlaceSortOption DEFAULT = new PlaceSortOption(PlaceSortCriterion.POPULARITY,
			PlaceSortCriterion.POPULARITY.ascending);

	public final PlaceSortCriterion criterion;
	public final boolean ascending;

	public PlaceSortOption(PlaceSortCriterion criterion, boolean ascending) {
		this.criterion = criterion;
		this.ascending = ascending;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o != null && getClass() == o.getClass() &&
				criterion == ((PlaceSortOption) o).criterion && ascending == ((PlaceSortOption) o).ascending;
	}

	@Override
	public int hashCode() {
		// Adds 1 for ascending, so the two directions of one criterion hash differently.
		return 31 * criterion.hashCode() + (ascending ? 1 : 0);
	}

	@Override
	public String toString() {
		return "PlaceSortOption{" + criterion + (ascending ? " ascending}" : " descending}");
	}
}
