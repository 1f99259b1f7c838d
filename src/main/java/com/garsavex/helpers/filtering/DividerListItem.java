package com.garsavex.helpers.filtering;

/**
 * A line between rows.
 */
final class DividerListItem extends PlaceFilterOptionListItem {
}
