/*
 * Builds small SQLite files the way a downloaded guide arrives, installs them with
 * GuideDao.addGuide, and checks what the app database then holds through the other DAOs of the
 * shared DatabaseHelper. Every case writes the same cache file, download.sqlite, and deletes it
 * first, so no table from an earlier case is left in it. The cases cover four things: a second
 * install must replace the first rather than duplicate it, removal must clear the guide's
 * locations and facts, a broken file must fail with SQLiteException and install nothing, and a
 * large path import must drop its indexes while loading and have them again afterwards.
 */
package com.garsavex.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.services.download.Mode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;

/**
 * Installing, updating and removing a downloaded guide database through GuideDao.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideDaoTest {

	/**
	 * Robolectric's application context, which addGuide, removeGuide and the cache directory all
	 * use.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void installsAGuideDatabaseReadsItBackAndRemovesIt() throws Exception {
		DatabaseHelper helper = DBHelperFactory.getHelper();
		GuideDao guideDao = helper.getGuideDao();
		// Guide id 77 matches the guideId column of every row the helper writes, which ties the
		// imported rows to this guide.
		Guide download = new Guide(77, Language.ENGLISH, "Porto", "guide");

		install(guideDao, download, "Porto");
		// An update replaces the guide's rows instead of adding a second copy.
		install(guideDao, download, "Porto and the Douro");

		// After two installs, the guide's name comes from the guide_name metadata row of the
		// second file.
		Guide guide = guideDao.getGuides(Language.ENGLISH).get(0);
		assertEquals("Porto and the Douro", guide.getName());
		// The guide is looked up by id 77 and trip id 0, the tripId the rows carry.
		assertEquals(guide, guideDao.getGuide(77, 0, Language.ENGLISH));
		assertEquals(1, guideDao.getGuides(Language.ENGLISH).size());
		assertEquals("Ribeira", helper.getGuideLocationDao().getGuideLocationWithId(guide, 5).getName());
		assertTrue(helper.getGuideLocationDao().getGuideLocationWithId(guide, 5).hasImage());
		assertEquals("1200", helper.getFactDao().findFact(helper.getLocationDao().findLocation(5, 77, 0), Language.ENGLISH, FactType.ADDRESS).getValue());
		// The download holds two Location rows, 77 and 5, so a count of 2 after two installs shows
		// the second install did not add another pair.
		assertEquals(2, helper.getLocationDao().queryForAll().size());
		// The first download of a guide gets a trip named after it.
		assertEquals("Porto", helper.getPlaceListDao().getAllOrdered(77, 0L).get(0).getName());

		// After removal, the guide list, the guide's locations and every fact row must be gone,
		// which the next three checks read back.
		guideDao.removeGuide(mContext, guide, null, 0, null);
		assertTrue(guideDao.getGuides(Language.ENGLISH).isEmpty());
		assertNull(helper.getGuideLocationDao().getGuideLocationWithId(guide, 5));
		assertTrue(helper.getFactDao().queryForAll().isEmpty());
	}

	@Test
	public void aGuideDatabaseThatFailsToImportIsReportedAndLeavesNothingInstalled() throws Exception {
		GuideDao guideDao = DBHelperFactory.getHelper().getGuideDao();
		File file = new File(mContext.getCacheDir(), "download.sqlite");
		// The file is deleted first because openOrCreateDatabase would otherwise reopen an earlier
		// file, and CREATE TABLE would then fail on a table that already exists.
		file.delete();
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
		// A broken download: the same place twice.
		database.execSQL("CREATE TABLE Location (locationId, guideId, tripId)");
		// The two identical Location rows (77, 77, 0) are what the import is expected to reject
		// with SQLiteException.
		database.execSQL("INSERT INTO Location VALUES (77, 77, 0), (77, 77, 0)");
		database.close();
		try {
			guideDao.addGuide(mContext, new Guide(77, Language.ENGLISH, "Porto", "guide"), Mode.download,
					new FileInputStream(file), file.length(), null, null, null);
			// fail throws AssertionError, which the SQLiteException catch does not swallow, so an
			// import that returns normally fails the case.
			fail("the failed import was reported as installed");
		} catch (SQLiteException expected) {
		}
		// Nothing of the broken download may remain installed.
		assertTrue(guideDao.getGuides(Language.ENGLISH).isEmpty());
	}

	@Test
	public void aLargeImportOfPathsIntoASmallTableRebuildsTheirIndexes() throws Exception {
		File file = new File(mContext.getCacheDir(), "download.sqlite");
		file.delete();
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
		database.execSQL("CREATE TABLE Location (locationId, guideId, tripId)");
		database.execSQL("CREATE TABLE LocationPath (locationId, guideId, path)");
		// The recursive CTE starts at 1 and adds a row while i <= 100000, so it yields i = 1
		// through 100001: that is 100001 path rows such as '/77/1/', against an empty Location
		// table.
		database.execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i <= 100000) "
				+ "INSERT INTO LocationPath SELECT i, 77, '/77/' || i || '/' FROM n");
		database.close();
		DBHelperFactory.getHelper().getGuideDao().addGuide(mContext, new Guide(77, Language.ENGLISH, "Porto", "guide"),
				Mode.download, new FileInputStream(file), file.length(), null, null, null);
		boolean dropped = false;
		// addGuide logs its timings under the DOWNLOAD_TIMES tag and ShadowLog records them; one
		// line starting "Dropped indexes" is enough.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DOWNLOAD_TIMES")) {
			dropped |= item.msg.startsWith("Dropped indexes");
		}
		assertTrue("the indexes were kept during the import", dropped);
		// Two indexes on LocationPath in the app database after the import show they were built
		// again once loading finished.
		assertEquals(2, DatabaseUtils.longForQuery(DBHelperFactory.getHelper().getReadableDatabase(),
				"SELECT COUNT(*) FROM sqlite_master WHERE type = 'index' AND tbl_name = 'LocationPath'", null));
	}

	/** Builds a guide database as the server sends it (with a column the app does not know) and installs it. */
	private void install(GuideDao guideDao, Guide guide, String name) throws Exception {
		File file = new File(mContext.getCacheDir(), "download.sqlite");
		file.delete();
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
		// unknownColumn exists only in the download, and the install is expected to succeed with
		// it present.
		database.execSQL("CREATE TABLE Location (locationId, guideId, tripId, parentId, categorySubId, hasImage, latitude, longitude, score, unknownColumn)");
		// Location 77 is the guide's own row with parentId 0; location 5 has parentId 77, so it
		// sits under the guide, and both rows have tripId 0.
		database.execSQL("INSERT INTO Location VALUES (77, 77, 0, 0, 5, 1, 41.15, -8.61, 0, 'x'), (5, 77, 0, 77, 10, 1, 41.14, -8.61, 50, 'y')");
		database.execSQL("CREATE TABLE LocationLanguage (locationId, guideId, tripId, language, name)");
		database.execSQL("INSERT INTO LocationLanguage VALUES (77, 77, 0, 'en', 'Porto'), (5, 77, 0, 'en', 'Ribeira')");
		database.execSQL("CREATE TABLE LocationFacts (guideId, tripId, language, locationId, typeId, value)");
		// FactType.ADDRESS.id is spliced in so the row carries whatever id that type uses;
		// findFact reads the value '1200' back through the same type.
		database.execSQL("INSERT INTO LocationFacts VALUES (77, 0, 'en', 5, " + FactType.ADDRESS.id + ", '1200')");
		database.execSQL("CREATE TABLE GuideMetaData (guideId, tripId, language, key, value)");
		// The name is bound as a parameter, so each install can give the guide a different name,
		// such as "Porto and the Douro".
		database.execSQL("INSERT INTO GuideMetaData VALUES (77, 0, 'en', 'guide_name', ?)", new Object[] {name});
		database.close();
		guideDao.addGuide(mContext, guide, Mode.download, new FileInputStream(file), file.length(), null, null, null);
	}
}
