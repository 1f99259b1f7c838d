package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

import java.util.List;

/**
 * The colours trips are drawn in.
 */
public final class TripPlannerDecorationHelper {

	/** The trip colours, in the order new trips get them. */
	private static final int[] COLORS = {0xFFE8743B, 0xFF1E88E5, 0xFF43A047, 0xFF8E24AA, 0xFFE53935, 0xFF00897B,
			0xFFFDD835, 0xFF6D4C41};

	private TripPlannerDecorationHelper() {
	}

	/**
	 * The trip colour the fewest of the lists have, the earliest of those when several tie.
	 */
	public static int getLeastUsedColor(List<PlaceList> placeLists) {
		int leastUsed = COLORS[0];
		int leastCount = Integer.MAX_VALUE;
		for (int color : COLORS) {
			int count = 0;
			for (PlaceList placeList : placeLists) {
				if (placeList.getColor() == color) {
					count++;
				}
			}
			if (count < leastCount) {
				leastUsed = color;
				leastCount = count;
			}
		}
		return leastUsed;
	}
}
