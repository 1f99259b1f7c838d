package com.garsavex.location;

import android.location.Location;

/**
 * Hears the best location the device's providers give while it is registered with the
 * LocationManager.
 */
public interface BestAvailableLocationListener {

	void onLocationChanged(Location location);
}
