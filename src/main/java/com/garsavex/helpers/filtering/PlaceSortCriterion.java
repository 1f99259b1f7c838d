package com.garsavex.helpers.filtering;

import com.garsavex.models.FactType;

/**
 * What places can be sorted by. factType names the fact a sort reads, UNKNOWN for none;
 * ascending is the order the criterion starts with (most popular, nearest, A first).
 */
public enum PlaceSortCriterion {

	POPULARITY(FactType.UNKNOWN, false),
	DISTANCE(FactType.UNKNOWN, true),
	ALPHABET(FactType.UNKNOWN, true);

	public final FactType factType;
	public final boolean ascending;

	PlaceSortCriterion(FactType factType, boolean ascending) {
		this.factType = factType;
		this.ascending = ascending;
	}
}
