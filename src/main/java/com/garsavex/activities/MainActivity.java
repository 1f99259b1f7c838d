/*
 * Waits on a background task for the migrations, then loads the current guide. If there is one,
 * the screen shows its grid. If there is none, InstallDemoGuideTask builds SQLite files from the
 * bundled SQL assets and hands them to GuideDao as a download. It then reads the stored guide back
 * and makes it current. A progress dialog follows the install, and the menu offers map downloads
 * and, when enabled, the developer options.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.garsavex.DataController;
import com.garsavex.GuideApplication;
import com.garsavex.R;
import com.garsavex.activities.developer.DeveloperOptionsActivity;
import com.garsavex.activities.dialogs.ProgressDialogFragment;
import com.garsavex.activities.fragments.FilteringSscGridFragment;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.services.download.Mode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;

/**
 * The launcher screen. On first start it installs the guide bundled with the app and makes it the
 * current guide; then it shows the current guide's top-level chapters.
 */
public class MainActivity extends AbstractFragmentActivity {

	/** The bundled guide: assets/demo_guide.sql and its facilities in assets/demo_facilities.sql. */
	public static final int DEMO_GUIDE_ID = 2001;

	private static final Language DEMO_GUIDE_LANGUAGE = Language.ENGLISH;

	/**
	 * Shown in the install dialog's message.
	 */
	private static final String DEMO_GUIDE_NAME = "Lisbon";

	private static final String DEMO_GUIDE_PRODUCT_TYPE = "guide";

	/**
	 * Clears the task and starts the main screen again.
	 */
	public static void restartMainActivity(Activity activity) {
		Intent intent = new Intent(activity, MainActivity.class);
		// NEW_TASK together with CLEAR_TASK empties the existing task, so the new main screen is
		// the only one in it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		// The database is read once this start's migrations are done.
		new AsyncTask<Void, Void, Guide>() {
			@Override
			protected Guide doInBackground(Void... params) {
				((GuideApplication) getApplication()).awaitMigrations();
				// This may read the guide through its DAO, so it must stay off the main thread and
				// after the migrations.
				return DataController.getInstance().getCurrentGuide();
			}

			@Override
			protected void onPostExecute(Guide guide) {
				// The activity may have been destroyed while the task ran, for example by a
				// rotation.
				if (isDestroyed()) {
					return;
				}
				if (guide != null) {
					showGuide(guide);
				} else {
					// A null result also covers a guide that failed to load.
					new InstallDemoGuideTask(MainActivity.this).execute();
				}
			}
		}.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// The item shows only while the preference is set.
		menu.findItem(R.id.action_developer_options).setVisible(
			DataController.getInstance().getUserSharedPreferences().areDeveloperOptionsEnabled());
		return true;
	}

	/** The search may have enabled the developer options meanwhile. */
	@Override
	protected void onResume() {
		super.onResume();
		// This runs onCreateOptionsMenu again, so the item's visibility follows the preference.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Guide guide = DataController.getInstance().getCurrentGuide();
		// With no current guide, the item falls through to super.
		if (item.getItemId() == R.id.action_map_downloads && guide != null) {
			MapDownloadActivity.start(this, guide);
			return true;
		}
		if (item.getItemId() == R.id.action_developer_options) {
			DeveloperOptionsActivity.start(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showGuide(Guide guide) {
		setTitle(guide.getName());
		// A recreated activity keeps its restored fragment, and a second call adds no second grid.
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			FilteringSscGridFragment grid = new FilteringSscGridFragment();
			// The guide sits at the root path.
			grid.setArguments(SscFragment.newArguments(guide, guide.getSscEquivalent(), "/"));
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, grid).commit();
		}
	}

	/**
	 * Installs the bundled guide through GuideDao as a downloaded guide is installed, and makes it
	 * the current guide.
	 */
	private static final class InstallDemoGuideTask extends AsyncTask<Void, Void, Guide> implements Handler.Callback {

		private final MainActivity mActivity;

		/**
		 * The application context outlives the activity and serves the file and asset work off the
		 * main thread.
		 */
		private final Context mContext;

		/**
		 * Passed to GuideDao as the progress handler; on the main looper, handleMessage runs where
		 * the dialog may be changed.
		 */
		private final Handler mProgressHandler = new Handler(Looper.getMainLooper(), this);

		private ProgressDialogFragment mProgressDialog;

		InstallDemoGuideTask(MainActivity activity) {
			mActivity = activity;
			mContext = activity.getApplicationContext();
		}

		@Override
		protected void onPreExecute() {
			// The starting maximum of 100 is replaced by arg2 of the first progress message.
			mProgressDialog = mActivity.getDialogManager().buildProgress(mActivity.getString(R.string.install_guide_title),
				mActivity.getString(R.string.install_guide_message, DEMO_GUIDE_NAME), 100, null);
			mActivity.getDialogManager().show(mProgressDialog, "MainActivity_InstallProgress");
		}

		@Override
		protected Guide doInBackground(Void... params) {
			try {
				GuideDao guideDao = DBHelperFactory.getHelper().getGuideDao();
				Guide guide = new Guide(DEMO_GUIDE_ID, DEMO_GUIDE_LANGUAGE, DEMO_GUIDE_NAME, DEMO_GUIDE_PRODUCT_TYPE);
				// The built file is streamed into addGuide with its length, as a downloaded guide
				// would be, and is then deleted.
				File guideFile = buildDatabase("demo_guide.sql");
				guideDao.addGuide(mContext, guide, Mode.download, new FileInputStream(guideFile), guideFile.length(), mProgressHandler, null, null);
				guideFile.delete();
				File facilitiesFile = buildDatabase("demo_facilities.sql");
				guideDao.addFacilitiesDb(mContext, guide, new FileInputStream(facilitiesFile), facilitiesFile.length(), mProgressHandler);
				facilitiesFile.delete();

				// The guide is read back from the database, so the current guide is the stored one
				// and not the in-memory object.
				Guide installed = guideDao.getGuide(guide);
				if (installed != null) {
					DataController.getInstance().setCurrentGuide(installed);
				}
				return installed;
			} catch (IOException | SQLException | SQLiteException e) {
				TwLog.e(getClass(), "Could not install the bundled guide", e);
				return null;
			}
		}

		/**
		 * Turns the SQL text asset (statements ending with ";" at a line end, "--" comment lines)
		 * into a database file like a downloaded one.
		 */
		private File buildDatabase(String asset) throws IOException {
			// For example, "demo_guide.sql" becomes "demo_guide.sql.sqlite" in the cache
			// directory.
			File file = new File(mContext.getCacheDir(), asset + ".sqlite");
			// A leftover file from an earlier run is removed, so the statements run on an empty
			// database.
			file.delete();
			// In multiline mode, each line starting with "--" is blanked as a whole, while the
			// line break stays.
			String sql = StorageHelper.inputStreamToString(mContext.getAssets().open(asset)).replaceAll("(?m)^--.*$", "");
			SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
			try {
				// For example, "CREATE TABLE a(x);\nINSERT INTO a VALUES(1);\n" splits into the
				// two statements, and blank pieces are skipped below.
				for (String statement : sql.split(";\\s*\\n")) {
					if (!statement.trim().isEmpty()) {
						database.execSQL(statement);
					}
				}
			} finally {
				// The database is closed even when a statement throws, and the exception then
				// reaches doInBackground's catch.
				database.close();
			}
			return file;
		}

		/**
		 * Shows the install's progress (arg1 of arg2).
		 */
		@Override
		public boolean handleMessage(Message message) {
			TwLog.d(MainActivity.class, "Installing the bundled guide: " + message.arg1 + " of " + message.arg2);
			// The maximum is set first, so the progress lands inside the new range.
			mProgressDialog.setMax(message.arg2);
			mProgressDialog.setProgress(message.arg1);
			return true;
		}

		@Override
		protected void onPostExecute(Guide guide) {
			if (mActivity.isDestroyed()) {
				return;
			}
			mActivity.getDialogManager().dismissDialog();
			if (guide != null) {
				mActivity.showGuide(guide);
			}
		}
	}
}
