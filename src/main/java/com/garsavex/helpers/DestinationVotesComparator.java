package com.garsavex.helpers;

import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationTypeLabel;

import java.util.Comparator;

/**
 * Orders places by rank: the guide's areas (countries down to districts) above the other places,
 * and within each by their votes.
 */
public class DestinationVotesComparator implements Comparator<GuideLocation> {

	@Override
	public int compare(GuideLocation first, GuideLocation second) {
		boolean firstIsDestination = isDestination(first);
		if (firstIsDestination != isDestination(second)) {
			return firstIsDestination ? 1 : -1;
		}
		return Integer.compare(first.getVotes(), second.getVotes());
	}

	private static boolean isDestination(GuideLocation location) {
		LocationTypeLabel label = location.getLocationTypeLabel();
		return label != LocationTypeLabel.UNKNOWN && label.id <= LocationTypeLabel.DISTRICT.id;
	}
}
