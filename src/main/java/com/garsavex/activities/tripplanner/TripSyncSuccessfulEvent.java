package com.garsavex.activities.tripplanner;

/**
 * Posted when the user's trips were synced with the server and may have changed.
 */
public class TripSyncSuccessfulEvent {
}
