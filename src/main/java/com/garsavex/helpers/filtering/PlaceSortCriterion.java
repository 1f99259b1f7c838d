package com.garsavex.helpers.filtering;

import com.garsavex.models.FactType;

/**
 * What places can be sorted by. factType names the fact a sort reads, UNKNOWN for none.
 */
public enum PlaceSortCriterion {

	POPULARITY(FactType.UNKNOWN),
	DISTANCE(FactType.UNKNOWN),
	ALPHABET(FactType.UNKNOWN);

	public final FactType factType;

	PlaceSortCriterion(FactType factType) {
		this.factType = factType;
	}
}
