package com.garsavex.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * A location path such as "/2001/1000000101/3001/": the guide id, then the ids of the chapters and
 * places on the way down to a location.
 */
public class LocationPath {

	private final List<Integer> mElements;

	private LocationPath(List<Integer> elements) {
		mElements = elements;
	}

	public static LocationPath ofSingle(String path) {
		List<Integer> elements = new ArrayList<>();
		for (String element : StringUtils.split(path, '/')) {
			if (!element.isEmpty()) {
				elements.add(Integer.valueOf(element));
			}
		}
		return new LocationPath(elements);
	}

	/**
	 * The ids below the guide: for "/2001/1000000101/3001/" these are 1000000101 and 3001.
	 */
	public List<Integer> getDestinationElements() {
		return mElements.isEmpty() ? mElements : mElements.subList(1, mElements.size());
	}
}
