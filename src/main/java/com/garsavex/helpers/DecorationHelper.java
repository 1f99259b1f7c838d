package com.garsavex.helpers;

import com.garsavex.DataController;

/**
 * How values are written for the user.
 */
public final class DecorationHelper {

	private DecorationHelper() {
	}

	/** Writes distances in the units the user's settings choose. */
	public static DistanceFormatter getDefaultDistanceFormatter() {
		return new DistanceFormatter(DataController.getInstance().getUserSharedPreferences().shouldUseMetricSystem());
	}
}
