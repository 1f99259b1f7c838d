package com.garsavex;

import android.app.Application;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.StorageManager;
import com.garsavex.location.LocationManager;
import com.garsavex.network.NetworkManager;
import com.skobbler.ngx.packages.SKPackageManager;

import java.io.File;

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
		SKPackageManager.getInstance().setMapResourcesPath(new File(getFilesDir(), "SKMaps").getPath());
	}
}
