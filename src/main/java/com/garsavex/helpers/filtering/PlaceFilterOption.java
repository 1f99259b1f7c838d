package com.garsavex.helpers.filtering;

import java.io.Serializable;

/**
 * Marks one choice of the place filter; kept inside the serialized PlaceFilterOptions.
 */
public interface PlaceFilterOption extends Serializable {
}
