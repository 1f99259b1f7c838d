/*
 * Sets up the app-wide singletons when the process starts and runs this start's database
 * migrations once on a pool thread. onCreate fills the singletons in order and then queues
 * mMigrations. Screens call awaitMigrations before they read the database, and it returns whether
 * the migrations ended or failed.
 */
package com.garsavex;

import android.app.Application;
import android.os.AsyncTask;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.location.LocationManager;
import com.garsavex.migration.MigrationManager;
import com.garsavex.migration.UnrecovarableMigrationException;
import com.garsavex.network.NetworkManager;
import com.skobbler.ngx.packages.SKPackageManager;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The app's start: sets up the singletons the screens reach.
 */
public class GuideApplication extends Application {

	/** The database migrations of this start, run once off the main thread. */
	private final FutureTask<Void> mMigrations = new FutureTask<>(new Callable<Void>() {
		@Override
		public Void call() {
			// The manager gets the application before migrate runs.
			MigrationManager.getInstance().initialize(GuideApplication.this);
			try {
				MigrationManager.getInstance().migrate();
			} catch (UnrecovarableMigrationException e) {
				// The exception is caught here, so the task still completes normally and
				// awaitMigrations returns instead of failing.
				TwLog.e(GuideApplication.class, "Migrations stopped, the later ones are left for the next start", e);
			}
			return null;
		}
	});

	@Override
	public void onCreate() {
		super.onCreate();
		// This must come first, because the next line reaches its preferences.
		DataController.initialize(this);
		DataController.getInstance().getUserSharedPreferences().increaseAppStartCount();
		StorageManager.initialize(this);
		DBHelperFactory.initialize(this);
		NetworkManager.initialize(this);
		LocationManager.initialize(this);
		SKPackageManager.getInstance().setMapResourcesPath(new File(getFilesDir(), "SKMaps").getPath());
		// A FutureTask runs only once, so the migrations run once per process.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(mMigrations);
	}

	/**
	 * Blocks until this start's migrations are done; the screens use the database only after.
	 */
	public void awaitMigrations() {
		try {
			// Blocks the calling thread until the migrations finish; MainActivity calls it from a
			// background task.
			mMigrations.get();
		} catch (InterruptedException | ExecutionException e) {
			TwLog.e(getClass(), "The migrations did not end", e);
		}
	}
}
