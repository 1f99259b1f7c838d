package com.garsavex;

import android.app.Application;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.StorageManager;
import com.garsavex.location.LocationManager;
import com.garsavex.network.NetworkManager;

/**
 * The app's start: sets up the singletons the screens reach.
 */
public class GuideApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		DataController.initialize(this);
		StorageManager.initialize(this);
		DBHelperFactory.initialize(this);
		NetworkManager.initialize(this);
		LocationManager.initialize(this);
	}
}
