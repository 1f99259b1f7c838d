package com.garsavex.preview;

/**
 * Posted when a guide becomes restricted to its preview while the app runs.
 */
public class GuideRestrictedEvent {

	private final int mGuideId;
	private final int mTripId;

	public GuideRestrictedEvent(int guideId, int tripId) {
		mGuideId = guideId;
		mTripId = tripId;
	}

	public int getGuideId() {
		return mGuideId;
	}

	public int getTripId() {
		return mTripId;
	}
}
