/*
 * Checks MigrationManager and individual migration handlers against the app database of a
 * Robolectric run. Performed migrations are recorded per id in the user's shared preferences,
 * which performed() reads back for ids 1 to 30. Each run logs one line per migration, and logsWith
 * counts those lines from ShadowLog. The cases cover a first start and a repeat, failures that are
 * either retried or stop the run, transaction handling in ExecuteSimpleSqlStringMigration, and the
 * conversion of old trips and of millisecond dates.
 */
package com.garsavex.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garsavex.DataController;
import com.garsavex.GuideApplication;
import com.garsavex.activities.MainActivityTest;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Location;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListType;
import com.garsavex.models.Language;
import com.j256.ormlite.table.TableUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MigrationManagerTest {

	private GuideApplication mApplication;

	private DatabaseHelper mHelper;

	@Before
	public void setUp() {
		// Cast to GuideApplication because the handlers take it as their argument.
		mApplication = (GuideApplication) RuntimeEnvironment.getApplication();
		mHelper = DBHelperFactory.getHelper();
	}

	@Test
	public void firstStartPerformsAndRecordsEveryMigrationAndTheNextStartSkipsThem() throws Exception {
		MainActivityTest.launchUntilTitle("Lisbon");
		// The launch runs the migrations: 18 ids are recorded, and 18 log lines say "successfully
		// performed".
		assertEquals(18, performed().size());
		assertEquals(18, logsWith("successfully performed"));
		// The lazy loading index and the cascading foreign key on PlaceListToPlaceListItem show
		// that the migrations changed the schema, not only their records.
		assertEquals(1L, mHelper.getPlaceListDao().queryRawValue("SELECT COUNT(*) FROM sqlite_master WHERE name = 'Location_lazy_loading_score'"));
		assertTrue(mHelper.getPlaceListDao().queryRaw("SELECT sql FROM sqlite_master WHERE name = 'PlaceListToPlaceListItem'")
				.getFirstResult()[0].contains("ON DELETE CASCADE"));

		// Cleared so the counts below cover only the second run.
		ShadowLog.clear();
		MigrationManager.getInstance().migrate();
		assertEquals(18, logsWith("already performed, skipping"));
		assertEquals(0, logsWith("successfully performed"));
	}

	@Test
	public void aFailedMigrationIsRetriedNextStartWhileLaterOnesRunAndAnUnrecoverableOneStopsTheRest() throws Exception {
		// A fresh install whose guide sync (3) lacks its table, and the lazy loading indexes (9) theirs.
		mApplication.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit().clear().commit();
		// Clearing user_preferences forgets every performed migration. Dropping
		// GuidePurchaseStates makes migration 3 fail, and dropping Location makes migration 9
		// fail.
		mHelper.getWritableDatabase().execSQL("DROP TABLE GuidePurchaseStates");
		mHelper.getWritableDatabase().execSQL("DROP TABLE Location");
		try {
			MigrationManager.getInstance().migrate();
			fail();
		} catch (UnrecovarableMigrationException e) {
			// Migration 9 throws this unrecoverable exception, which ends the run.
			assertEquals("Could not create indexes for location lazy loading!", e.getMessage());
		}
		// Migration 3 failed and was not recorded, yet 4 to 8 still ran; 9 stopped the run, so
		// nothing from 10 onwards was recorded.
		assertEquals(Arrays.asList(1, 2, 4, 5, 6, 7, 8), performed());

		// With both tables back, a second run completes: all 18 are recorded, and the 7 recorded
		// before are skipped.
		TableUtils.createTable(mHelper.getConnectionSource(), GuidePurchaseState.class);
		TableUtils.createTable(mHelper.getConnectionSource(), Location.class);
		ShadowLog.clear();
		MigrationManager.getInstance().migrate();
		assertEquals(18, performed().size());
		assertEquals(7, logsWith("already performed, skipping"));
	}

	@Test
	public void sqlStatementsRunInOneTransactionWithoutTheirOwnBeginAndEnd() throws Exception {
		// The BEGIN and COMMIT entries are not run as their own statements, so the create and the
		// insert commit together.
		new ExecuteSimpleSqlStringMigration(new String[] {"BEGIN IMMEDIATE TRANSACTION;", "CREATE TABLE Numbers (n)",
				"INSERT INTO Numbers VALUES (1)", "COMMIT;"}, "first").call();
		try {
			new ExecuteSimpleSqlStringMigration(new String[] {"BEGIN;", "INSERT INTO Numbers VALUES (2)",
					"INSERT INTO Missing VALUES (3)", "END;"}, "second").call();
			fail();
		} catch (UnrecovarableMigrationException e) {
			assertEquals("second", e.getMessage());
		}
		// The count is still 1: the insert of 2 was rolled back together with the failed statement
		// because both ran in one transaction.
		assertEquals(1L, mHelper.getPlaceListDao().queryRawValue("SELECT COUNT(*) FROM Numbers"));
	}

	@Test
	public void oldTripsBecomePlaceListsOfTheUserAndDatesInMillisecondsBecomeSecondsOnce() throws Exception {
		SQLiteDatabase database = mHelper.getWritableDatabase();
		database.execSQL("CREATE TABLE Trip (tripId INTEGER, guideId INTEGER, language TEXT, name TEXT, color INTEGER, created INTEGER)");
		database.execSQL("CREATE TABLE TripItem (tripId INTEGER, seqOrder INTEGER, locationId INTEGER, latitude REAL, longitude REAL, name TEXT)");
		// created is 1400000000123, a value in milliseconds.
		database.execSQL("INSERT INTO Trip VALUES (7, 2001, 'en', 'Old trip', 1, 1400000000123)");
		// The items are inserted out of order: seqOrder 2 is a pin with locationId 0, and seqOrder
		// 1 is location 3101.
		database.execSQL("INSERT INTO TripItem VALUES (7, 2, 0, 38.7, -9.1, 'Pin'), (7, 1, 3101, 38.71, -9.13, 'Castle')");
		PlaceList inSeconds = new PlaceList(PlaceListType.STANDARD_LIST, "New trip", 2, 2001, 0L, Language.ENGLISH);
		// A list already dated in seconds, which the date migration must leave unchanged.
		inSeconds.setCreated(1500000000L);
		mHelper.getPlaceListDao().create(inSeconds);

		new TripPlannerToPlaceListMigrationHandler().migrate(mApplication);
		new UserModelMigrationHandler().migrate(mApplication);
		// Run twice to show the conversion happens only once: 1400000000123 becomes 1400000000,
		// not 1400000.
		for (int run = 0; run < 2; run++) {
			new DatabaseDateMillisecondsToSecondsMigrationHandler().migrate(mApplication);
		}

		// After both handlers, the old trip is found under user id 0L for guide 2001.
		List<PlaceList> lists = TripPlannerDataHelper.getAllPlaceLists(2001, 0L);
		assertEquals("Old trip", lists.get(0).getName());
		assertEquals(1400000000L, mHelper.getPlaceListDao().queryRawValue("SELECT created FROM PlaceList WHERE name = ?", "Old trip"));
		assertEquals(1500000000L, mHelper.getPlaceListDao().queryRawValue("SELECT created FROM PlaceList WHERE name = ?", "New trip"));
		List<PlaceListItem> items = mHelper.getPlaceListToPlaceListItemDao().getPlaceListItemsOrdered(lists.get(0));
		// Items come back ordered by seqOrder, so location 3101 is first and the pin second.
		assertEquals(Integer.valueOf(3101), items.get(0).getIntData(PlaceListItemDataType.LOCATION_ID));
		assertTrue(items.get(1).isCustomPin());
	}

	private List<Integer> performed() {
		List<Integer> ids = new ArrayList<>();
		// Ids above 18 are checked as well, so a record for an unexpected id would show up.
		for (int id = 1; id <= 30; id++) {
			if (DataController.getInstance().getUserSharedPreferences().isMigrationPerformed(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	private static int logsWith(String text) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Counts log items from every tag whose message contains the text.
			count += item.msg.contains(text) ? 1 : 0;
		}
		return count;
	}
}
