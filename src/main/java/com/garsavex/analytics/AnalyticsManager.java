/*
 * Turns each user action into one text line, logged at info level with AnalyticsManager as the
 * class passed to TwLog.i. A single instance, created when the class loads, is reached through
 * getInstance. Every public method builds its message by string concatenation and hands it to the
 * private log. So null arguments print as "null", and objects print by their toString.
 */
package com.garsavex.analytics;

import android.app.Activity;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.ServerSideChapter;

/**
 * Records what the user does. No analytics service is to be had, so each event goes to the log.
 */
public class AnalyticsManager {

	/**
	 * Created eagerly when the class loads, so getInstance needs no null check or locking.
	 */
	private static final AnalyticsManager sInstance = new AnalyticsManager();

	public static AnalyticsManager getInstance() {
		return sInstance;
	}

	private void log(String event) {
		TwLog.i(AnalyticsManager.class, event);
	}

	public void logScreenView(StaticScreenView screen) {
		// The enum prints by its constant name, for example "screen view MAP".
		log("screen view " + screen);
	}

	/** The screen shows, with the guide and chapter it shows if any. */
	public void onViewChange(Activity activity, String screenName, Guide guide, ServerSideChapter chapter) {
		// The activity is not used; the guide and chapter may be null and then print as "null".
		log("view " + screenName + ", guide " + guide + ", chapter " + chapter);
	}

	public void logNavigationToPoiStarted(LocationTypeLabel locationType) {
		log("navigation to place started, type " + locationType);
	}

	public void logPinCreated(boolean wasAddressPin) {
		log("pin created, address pin " + wasAddressPin);
	}

	public void logPermissionRequested(String permission, String screen, String action, boolean granted) {
		log("permission " + permission + " requested on " + screen + " for " + action + ", granted " + granted);
	}

	public void logNavigationToPinStarted() {
		log("navigation to pin started");
	}

	public void logNavigationToFacilityStarted() {
		log("navigation to facility started");
	}

	public void logDownloadMapClicked(Guide guide) {
		log("download map clicked, guide " + guide);
	}

	public void logTripCreated(CloudGuideLanguage guide) {
		log("trip created, guide " + guide);
	}

	public void logAddedToTrip(LocationTypeLabel locationType) {
		log("place added to trip, type " + locationType);
	}

	public void logAddedToTrip(PlaceListItem pin) {
		// Unlike the other methods, this one calls into its argument, so a null pin throws
		// NullPointerException.
		log("pin added to trip: " + pin.getStringData(PlaceListItemDataType.NAME));
	}
}
