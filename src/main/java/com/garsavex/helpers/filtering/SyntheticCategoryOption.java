package com.garsavex.helpers.filtering;

/**
 * Category rows that stand for a choice over other rows.
 */
enum SyntheticCategoryOption {
	ALL_CATEGORIES
}
