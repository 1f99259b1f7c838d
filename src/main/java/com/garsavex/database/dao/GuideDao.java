/*
 * Reads and writes guide data in the local database through ORMLite and Android's SQLite API.
 * Lookups build an ORMLite where clause on the aliased columns of a joined SELECT (guidelanguage
 * with location, locationlanguage and guidemetadata) and map the rows to Guide objects. Imports
 * write a downloaded SQLite file to storage, check that it opens, attach it to the main database,
 * then purge old rows and copy the columns both sides share, table by table, inside one
 * transaction callable. The attached file is detached and deleted afterwards. Removal deletes
 * guide-specific rows in a transaction while sending progress messages, and a successful guide
 * import posts a sticky GuideUpdatedEvent.
 */
package com.garsavex.database.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.api.ApiManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.services.download.GalleryImagePrefetcher;
import com.garsavex.services.download.Mode;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Rows come from the joined SELECT in getRawQuery rather than from one table, so the COLUMN_
 * constants below name aliases of that SELECT, not table columns.
 */
public class GuideDao extends BaseRawQueryDao<Guide, Void> {

  /**
   * Alias of gl.partnerId; a null value marks a guide that is not tied to a partner.
   */
  public static final String COLUMN_PARTNER_ID = "partnerId";

  /**
   * Alias of l.locationId. Because of the LEFT JOIN it is null when the guide has no matching
   * location row.
   */
  public static final String COLUMN_LOCATION_ID = "locationId";

  /**
   * Alias of ll.language, not gl.language. A guide language with no locationlanguage row therefore
   * has a null language and is not matched by language filters.
   */
  public static final String COLUMN_LANGUAGE = "language";

  /**
   * Alias of gmd.tripId, taken from the guide_name metadata row.
   */
  public static final String COLUMN_TRIP_ID = "tripId";

  /**
   * Separator for the shared column list built in importTable; for example, the columns b and c
   * join to "b, c".
   */
  private static final String COLUMN_NAME_DELIMITER = ", ";

  /**
   * Separates several SQL statements kept in one string resource, so each piece can be passed to
   * executeRaw on its own.
   */
  private static final String STMT_DELIMITER = "===STMT_DELIMITER===";

  private static final String SQL_VACUUM_COMMAND = "VACUUM";

  @Override
  protected boolean isWrapQueryNeeded() {
    return true;
  }

  /**
   * The query starts from guidelanguage, so each guide and language pair yields a row even without
   * location data. The location join requires locationId = guideId, which picks the guide's own
   * top location. coalesce prefers the guide_name metadata value over the location's localized
   * name. DISTINCT collapses identical rows that the joins can repeat.
   */
  @Override
  protected String getRawQuery() {
    return "SELECT DISTINCT \n" +
    "l.locationId as locationId, gl.guideId as guideId, gl.productType as productType, gmd.tripId as tripId, l.parentId as parentId, l.categoryId as categoryId, l.votes as votes, " +
    " \n" +
    "l.added_to_trip_count as added_to_trip_count, l.hasImage as hasImage,  l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType, " +
    " \n" +
    "l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,  l.categorySubId as categorySubId, l.elevation as elevation,\n" +
    "coalesce(gmd.value,ll.name) as name, \n" +
    "ll.language as language, gl.partnerId as partnerId FROM guidelanguage gl\n" +
    "LEFT JOIN location l ON l.locationId = gl.guideId AND l.guideId = gl.guideId \n" +
    "LEFT JOIN locationlanguage ll ON ll.locationId = gl.guideId and ll.language=gl.language\n" +
    "LEFT JOIN guidemetadata gmd ON gmd.guideId = gl.guideId AND gmd.language = ll.language and  gmd.key='guide_name'\n";
  }

  public GuideDao(ConnectionSource connectionSource) throws SQLException {
    super(connectionSource, Guide.class);
  }

  public GuideDao(ConnectionSource connectionSource, DatabaseTableConfig<Guide> tableConfig) throws SQLException {
    super(connectionSource, tableConfig);
  }

  /**
   * ORMLite combines the chain from left to right, so the filter reads (partnerId equals the API
   * partner id OR partnerId is null) AND language equals the given language. The query is then
   * ordered on added_to_trip_count, and its timing and result are logged.
   */
  public List<Guide> getGuides(Language language) throws SQLException {
    checkForInitialized();

    long startTime = System.currentTimeMillis();
    Where<Guide, Void> where = queryBuilder().where()
      .eq(COLUMN_PARTNER_ID, ApiManager.getInstance().getApiPartnerId()).or().isNull(COLUMN_PARTNER_ID).and().eq(COLUMN_LANGUAGE, language);
    String query = prepareQuery(where);
    query = addOrderBy(query, "added_to_trip_count", false);
    List<Guide> guides = executeRawSelectQuery(query);

    TwLog.i(getClass(), "getGuidesQuery time: " + (System.currentTimeMillis() - startTime));
    TwLog.i(getClass(), "getGuidesQuery guides: " + guides);

    return guides;
  }

  /**
   * Returns every guide row for the location, across all languages and trips.
   */
  public List<Guide> getGuides(int locationId) throws SQLException {
    checkForInitialized();
    Where<Guide, Void> where = queryBuilder().where().eq(COLUMN_LOCATION_ID, locationId);
    String query = prepareQuery(where);
    return executeRawSelectQuery(query);
  }

  public Guide getGuide(Guide guide) throws SQLException {
    return getGuide(guide.getLocationId(), guide.getTripId(), guide.getLanguage());
  }

  /**
   * All three keys must match. The single-row variant returns the one Guide that the combined
   * query selects.
   */
  public Guide getGuide(int locationId, int tripId, Language language) throws SQLException {
    checkForInitialized();
    Where<Guide, Void> where = queryBuilder().where().eq(COLUMN_LOCATION_ID, locationId).and()
      .eq(COLUMN_TRIP_ID, tripId).and().eq(COLUMN_LANGUAGE, language);
    String query = prepareQuery(where);
    return executeRawSelectQuerySingle(query);
  }

  /**
   * Order matters here. The method sends progress 0, writes the stream to a file, checks the kill
   * switch and reads the index statements. It then checks that the file opens as SQLite, attaches
   * it, runs the import callable, prefetches images and posts the sticky event. Detach and file
   * deletion always run afterwards. A kill after the download throws IllegalStateException, and
   * SQL failures surface as SQLiteException. The same guide object is returned.
   */
  public Guide addGuide(final Context context, final Guide guide, final Mode mode,
      InputStream in, long size, final Handler progressMessageHandler,
      GalleryImagePrefetcher imagePrefetcher,
      StorageHelper.TaskKillSwitch killSwitch) throws IOException,
      SQLiteException {

    // Progress is optional; with a null handler no refresh_action messages are sent.
    final boolean sendProgress = progressMessageHandler != null;

    // Write the downloaded guide to a database file
    final File file = new File(StorageManager.getInstance().getFilesDir(), "guide_id-"
    + guide.getLocationId() + ".sqlite");

    final DatabaseHelper helper = DBHelperFactory.getHelper();
    final String[] tablesToImport = context.getResources()
      .getStringArray(R.array.db_guide_tables_to_import);
    // One step per imported table plus one for completion. With 5 tables, maxProgress is 6, the
    // table loop reports 0 to 4, and the end of the method reports 6 of 6.
    final int maxProgress = tablesToImport.length + 1;

    if (sendProgress) {
      StorageHelper.sendProgressMessage(progressMessageHandler, R.id.refresh_action,
          0, maxProgress, guide);
    }

    long start = System.currentTimeMillis();
    // Download progress uses its own save_guide_action id, separate from the refresh_action import
    // progress.
    StorageHelper.writeInputStreamToFile(in, file, size, progressMessageHandler,
        R.id.save_guide_action, guide, killSwitch);
    TwLog.d("DOWNLOAD_TIMES", "Written guide DB response to file in "
    + (System.currentTimeMillis() - start) + "ms");

    // The file is deleted here because this check runs before the try block, whose finally would
    // otherwise remove it.
    if (null != killSwitch && killSwitch.shouldKill()) {
      TwLog.i(getClass(), "guide add task was killed after download");
      file.delete();
      throw new IllegalStateException(killSwitch.getExceptionMessage());
    }

    // These are read outside the callable so that it can capture them as final arrays; each part
    // is one DROP statement.
    final String[] preGuideImportDropIndexes = context
      .getResources()
      .getString(R.string.pre_guide_import_drop_index)
      .split(STMT_DELIMITER);
    final String[] postGuideImportCreateIndexes = context
      .getResources()
      .getString(R.string.post_guide_import_create_index)
      .split(STMT_DELIMITER);
    // Holds every change to the main database: counting, optional index drop, purge, table copies,
    // index rebuild, destination list, freemium metadata and the downloaded flag. It is handed to
    // doInTransactionIfSupported only after the attach.
    Callable<Void> addGuideTransactionCallable = new Callable<Void>() {
      @Override
      public Void call() throws SQLException {
        long start = System.currentTimeMillis();
        // Both counts fall back to 0 when the query fails, and a 0 remote count keeps the indexes in
        // place. For example, 150000 remote and 200000 local rows drop and rebuild the indexes, but
        // 150000 remote and 300000 local rows import with the indexes kept. They run here, once the
        // import database is attached.
        long rowCountRemote = queryRawValueSafe("SELECT COUNT(*) FROM importdb.LocationPath;", 0L);
        long rowCountLocal = queryRawValueSafe("SELECT COUNT(*) FROM LocationPath;", 0L);
        // Large imports into a small local table are faster without indexes, so they get rebuilt afterwards
        final boolean doIndexBulkApply = ((rowCountRemote > 100000) && (rowCountLocal < 250000));
        TwLog.d("DOWNLOAD_TIMES", "Counted "+rowCountRemote+" remote and "+rowCountLocal+" LocationPath rows in: "
          + (System.currentTimeMillis() - start) + "ms");
        // Indexes are dropped before the purge as well, so the purge deletes also run without
        // them.
        if (doIndexBulkApply) {
          long dropIndexStart = System.currentTimeMillis();
          for (String preGuideImportDropIndex : preGuideImportDropIndexes) {
            executeRaw(preGuideImportDropIndex);
          }
          TwLog.d("DOWNLOAD_TIMES", "Dropped indexes in: "
            + (System.currentTimeMillis() - dropIndexStart) + "ms");
        }
        long purgeStart = System.currentTimeMillis();
        // Old rows for this guide, and language rows for its language, are cleared first so that
        // the copy below does not sit on top of stale data.
        purgeOldData(context, guide);
        TwLog.d("DOWNLOAD_TIMES", "Cleared old data in: "
          + (System.currentTimeMillis() - purgeStart) + "ms");
        // The kill switch is checked before each table. Breaking out ends only this loop; index
        // recreation and the steps after it still run.
        for (int i = 0; i < tablesToImport.length; i++) {
          if (null != killSwitch && killSwitch.shouldKill()) {
            TwLog.i(getClass(), "guide add task was killed on table import: "
                + tablesToImport[i]);
            break;
          }
          long tableStart = System.currentTimeMillis();
          importTable(context, tablesToImport[i]);
          TwLog.d("DOWNLOAD_TIMES", "Imported "+ tablesToImport[i]+" in "
            + (System.currentTimeMillis() - tableStart) + "ms");
          if (sendProgress) {
            // Reports the index i of the table just imported, so the first table reports 0 of
            // maxProgress.
            StorageHelper.sendProgressMessage(progressMessageHandler, R.id.refresh_action,
                i, maxProgress, guide);
          }
        }
        // Indexes are rebuilt only when they were dropped above, using the same doIndexBulkApply
        // decision.
        if (doIndexBulkApply) {
          long createIndexesStart = System.currentTimeMillis();
          for (String postGuideImportCreateIndex : postGuideImportCreateIndexes) {
            executeRaw(postGuideImportCreateIndex);
          }
          TwLog.d("DOWNLOAD_TIMES", "Recreated indexes in: "
            + (System.currentTimeMillis() - createIndexesStart) + "ms");
        }
        TwLog.d("DOWNLOAD_TIMES", "Imported all guide DB tables in "
          + (System.currentTimeMillis() - start) + "ms");

        // make sure the user has My Destination List for a downloaded guide
        if (mode == Mode.download) {
          // The list is created for the user who is signed in at the time of the import, and only
          // when that user has no place list for the guide yet.
          long userId = UserAccountManager.getInstance().getSignedInUserId();
          if (!TripPlannerDataHelper.hasAnyPlaceLists(guide.getGuideId(), userId)) {
            TripPlannerDataHelper.createMyDestinationList(guide.getGuideId(),
                    userId, guide.getName(), guide.getLanguage(), context, false);
          }
        }

        // Overrides three GuideMetaData keys for only this guide and language. For guideId 12 and
        // a language key xx, the condition reads guideId = 12 AND language = 'xx'.
        if (AbTestingConfig.get().isRealFreemiumGuideContent()) {
          String guideWherePart =
              "guideId = " + guide.getGuideId()
                  + " AND language = '" + guide.getLanguage().getKey() + "'";
          GuideDao.this.executeRaw(
              "UPDATE GuideMetaData SET value = 'by_position_in_poi_list' WHERE key = 'pgr_restriction_mode' AND "
                  + guideWherePart
          );
          GuideDao.this.executeRaw(
              "UPDATE GuideMetaData SET value = 'visible' "
                  + "WHERE key = 'pgr_restricted_poi_list_display_mode' AND "
                  + guideWherePart
          );
          GuideDao.this.executeRaw(
              "UPDATE GuideMetaData SET value = 1 WHERE key = 'pgr_is_guide_restricted_remote' AND "
                  + guideWherePart
          );
        }

        // save downloaded guide to my guides
        GuideManager.getInstance().updateGuideDownloaded(guide.getGuideId(),
            UserAccountManager.getInstance().getSignedInUserId(), guide.getLanguage(),
            guide.getName(), guide.getProductType()
        );

        return null;
      }
    };

    try {
      // An unreadable file makes openDatabase throw SQLiteException, and a failed attach or import
      // is rethrown as one. It reaches the caller, but the finally block still detaches and
      // deletes the file.
      String attachStatement;
      //Verify that we are able to open the guide database
      SQLiteDatabase srcDB = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
          SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      try {
        // The query result is only used to prove the file is a readable database; the cursor and
        // the separate handle are closed before the file is attached.
        srcDB.rawQuery(context.getString(R.string.sql_check_database_to_import), null).close();
      } finally {
        srcDB.close();
      }

      // Attach to the new database
      attachStatement = context.getString(R.string.sql_attach_database_to_import,
          file.getAbsolutePath()
      );
      // SQLite cannot ATTACH or DETACH inside an open transaction, so the attach runs before the
      // callable's transaction starts and the detach runs after it ends.
      executeRaw(attachStatement);

      //Copy the guide db over to the main db.
      helper.doInTransactionIfSupported(addGuideTransactionCallable);
      // Images are prefetched only after the import has completed without an exception.
      if (null != imagePrefetcher) {
        imagePrefetcher.fetch(guide);
      }
      // Sticky posting keeps the latest event in EventBus, so subscribers that register later
      // still receive it.
      EventBus.getDefault().postSticky(new GuideUpdatedEvent(guide, new Date()));
    } catch (SQLException e) {
      // Only SQLException is wrapped here; IOException from writing the file and runtime
      // exceptions reach the caller unchanged.
      throw new SQLiteException("Could not add guide " + guide, e);
    } finally {
      //Remove the attached database
      String detachStatement = context.getString(R.string.sql_detach_database_to_import);
      try {
        // A failed detach is only printed, so the file is still deleted and an exception already
        // thrown is not replaced.
        executeRaw(detachStatement);
      } catch (SQLException e) {
        e.printStackTrace();
      }

      //Delete the downloaded guide file.
      file.delete();
    }

    // Reached only when nothing was thrown; it reports maxProgress of maxProgress.
    if (sendProgress) {
      StorageHelper.sendProgressMessage(progressMessageHandler, R.id.refresh_action,
          maxProgress, maxProgress, guide);
    }

    return guide;
  }

  /**
   * Returns the queried value, or defaultValue when the query throws. For example, a missing
   * importdb.LocationPath table logs a warning and yields 0.
   */
  private long queryRawValueSafe(String queryString, long defaultValue) {
    long value = defaultValue;
    try {
      value = queryRawValue(queryString);
    } catch (SQLException e) {
      TwLog.w(getClass(), "Could not query for the value!", e);
    }
    return value;
  }

  /**
   * Copies one table from the attached database into the main one, using only the columns present
   * in both. Each queryRaw is used only to read column names. A table missing on either side is
   * logged and skipped without an error. With source columns a, b, c and target columns b, c, d,
   * the import statement receives "b, c".
   */
  protected void importTable(Context context, String table) throws SQLException {
    TwLog.i(getClass(), "Importing table "+table);
    String queryColsSrc = context.getString(R.string.sql_template_get_import_columns, table);
    String queryColsDst = context.getString(R.string.sql_template_get_existing_columns, table);

    GenericRawResults<String[]> srcColumns, destColumns;
    try {
      srcColumns = queryRaw(queryColsSrc);
    } catch (SQLException e) {
      TwLog.e(getClass(), "Table " + table + " doesn't exist in the import database!", e);
      return;
    }

    try {
      destColumns = queryRaw(queryColsDst);
    } catch (SQLException e) {
      TwLog.e(getClass(), "Table " + table + " doesn't exist in the main database!", e);
      try {
        // The source results are already open at this point, so they are closed before returning.
        srcColumns.close();
      } catch (IOException closeException) {
        throw new SQLException(closeException);
      }
      return;
    }

    // Column names are read from both results before they are closed just below.
    List<String> srcColumnsList = Arrays.asList(srcColumns.getColumnNames());
    List<String> columnNames = new ArrayList<>();
    List<String> destColumnsNames = Arrays.asList(destColumns.getColumnNames());

    try {
      srcColumns.close();
      destColumns.close();
    } catch (IOException e) {
      throw new SQLException(e);
    }

    // Only copy the columns that exist in both databases
    for (String columnInSrc : srcColumnsList) {
      // The list keeps the source's column order; a column that only one side has is left out.
      if (destColumnsNames.contains(columnInSrc)) {
        columnNames.add(columnInSrc);
      }
    }

    String columns = StringUtils.join(columnNames, COLUMN_NAME_DELIMITER);
    String statement = context.getString(R.string.sql_template_import_table, table, columns);
    // updateRaw returns the affected row count, which is logged as the number of imported rows.
    TwLog.i(getClass(), "Imported " + updateRaw(statement) + " rows into " + table);
  }

  /**
   * Deletes every row of this guide from the guide-specific tables. It then deletes every row
   * whose language equals the guide's language key from the language-dependent tables, across all
   * guides. Table names come from resources and are concatenated, while values are bound.
   */
  private void purgeOldData(Context context, Guide guide) throws SQLException {
    String[] guideSpecificTables =
      context.getResources().getStringArray(R.array.guide_specific_tables);
    String[] guideSpecificArgs = {String.valueOf(guide.getGuideId())};
    for (String tableName : guideSpecificTables) {
      updateRaw("DELETE FROM " + tableName + " WHERE guideId = ?", guideSpecificArgs);
    }

    String[] purgeArgsNonLocationDependentLanguageDependent = {
      guide.getLanguage().getKey()
    };
    String[] nonLocationDependentLanguageDependentPurgeTables =
      context.getResources().getStringArray(R.array.db_guide_tables_to_purge_non_location_dependent_language_dependent);
    for (String tableName : nonLocationDependentLanguageDependentPurgeTables) {
      updateRaw("DELETE FROM " + tableName + " WHERE language = ?",
          purgeArgsNonLocationDependentLanguageDependent);
    }

  }

  /**
   * Runs all deletions in one callable passed to doInTransactionIfSupported. Each table sends
   * progress ++done of max, and the finally block sends one more message even on failure. With 3
   * tables, max is 4 and the messages are 1, 2, 3, then 4. If the second table fails, the messages
   * are 1, then 2.
   */
  public void removeGuide(final Context context, final Guide guide, final Handler progressHandler,
      final int progressMsgId, final Object msgPayload) throws SQLException {

    DatabaseHelper helper = DBHelperFactory.getHelper();
    final String deleteWhereGuide = context.getString(R.string.sql_delete_where_guide);
    final String[] guideSpecificTables =
      context.getResources().getStringArray(R.array.guide_specific_tables);
    // The extra step is the final message, so a full bar means the whole removal has finished.
    final int max = guideSpecificTables.length + 1;
    final int guideId = guide.getGuideId();

    helper.doInTransactionIfSupported(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        int done = 0;
        try {
          String[] bindGuide = {String.valueOf(guideId)};
          for (String table : guideSpecificTables) {
            TwLog.i(getClass(), "Deleting from " + table + " for guideId: " + guideId);
            // Deletes with the shared where-clause resource and the guide id bound as its
            // argument, returning the number of deleted rows.
            int deleted = deleteRaw(table, deleteWhereGuide, bindGuide);
            TwLog.d(getClass(), "Deleted "+deleted+" rows.");
            StorageHelper.sendProgressMessage(progressHandler, progressMsgId, ++done, max, msgPayload);
          }

          // The guide is marked deleted only after every table deletion has succeeded.
          GuideManager.getInstance()
            .updateGuideDeleted(guideId, UserAccountManager.getInstance().getSignedInUserId());
        } finally {
          StorageHelper.sendProgressMessage(progressHandler, progressMsgId, ++done, max, msgPayload);
        }
        return null;
      }
    });
  }

  /**
   * Delegates to the LocationMapEntry DAO of the shared helper for the downloaded entries of the
   * guide.
   */
  public List<LocationMapEntry> getGuideMapEntries(Context context, int guideId) throws SQLException {
    DatabaseHelper helper = DBHelperFactory.getHelper();
    return helper.getLocationMapEntryDao().getDownloaded(guideId);
  }

  /**
   * Follows the addGuide steps for a facilities database, but with no kill switch and no index
   * handling. Any exception during the check, attach or import is only logged and not thrown, and
   * the detach, file deletion and final progress message still follow.
   */
  public void addFacilitiesDb(final Context context, final Guide guide, InputStream in,
      long uncompressedSize, final Handler progressHandler)
      throws SQLiteException, IOException {
    final boolean sendProgress = progressHandler != null;

    // Write the downloaded facilities to a database file
    final File file = new File(StorageManager.getInstance().getFilesDir(),
        "facility_db_id-" + guide.getLocationId() + ".sqlite"
    );

    final String[] tablesToImport =
      context.getResources().getStringArray(R.array.db_facility_tables_to_import);
    // One step per facility table plus one for completion, reported under
    // download_facilities_data_table.
    final int maxProgress = tablesToImport.length + 1;

    long start = System.currentTimeMillis();
    StorageHelper.writeInputStreamToFile(in, file, uncompressedSize, progressHandler,
        R.id.save_facilities_action, guide, null);
    TwLog.d("DOWNLOAD_TIMES", "Written facility DB response to file in "
        + (System.currentTimeMillis() - start) + "ms");

    // Purges the old facility data, copies each listed table with importTable, and marks
    // facilities as downloaded only when every table import returned.
    Callable<Void> transactionCallable = new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        purgeFacilitiesDb(context, guide);

        long start = System.currentTimeMillis();
        for (int i = 0; i < tablesToImport.length; i++) {
          long tableStart = System.currentTimeMillis();
          importTable(context, tablesToImport[i]);
          TwLog.d("DOWNLOAD_TIMES", "Imported "+ tablesToImport[i]+" in "
            + (System.currentTimeMillis() - tableStart) + "ms");

          if (sendProgress) {
            StorageHelper.sendProgressMessage(progressHandler, R.id.download_facilities_data_table,
                i, maxProgress, guide);
          }
        }
        TwLog.d("DOWNLOAD_TIMES", "Imported all facility DB tables in "
          + (System.currentTimeMillis() - start) + "ms");

        GuideManager.getInstance().updateFacilitiesDownloaded(guide.getGuideId());
        return null;
      }
    };

    try {
      String attachStatement;
      //Verify that we are able to open the new database
      SQLiteDatabase srcDB = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
          SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      try {
        srcDB.rawQuery(
          context.getString(R.string.sql_check_facility_database_to_import), null
        ).close();
      } finally {
        srcDB.close();
      }

      // Attach to the new database
      attachStatement = context.getString(R.string.sql_attach_database_to_import,
          file.getAbsolutePath()
      );
      executeRaw(attachStatement);

      //Copy the facility db information over to the database.
      DBHelperFactory.getHelper().doInTransactionIfSupported(transactionCallable);
    } catch (Exception e) {
      TwLog.e(getClass(), "Import failed: " + e.getMessage());
    } finally {
      //Remove the attached database
      String detachStatement = context.getString(R.string.sql_detach_database_to_import);
      try {
        executeRaw(detachStatement);
      } catch (SQLException e) {
        e.printStackTrace();
      }

      //Delete the downloaded facility file.
      file.delete();
    }

    // Also reached after a failed import, so the bar ends at maxProgress either way.
    if (sendProgress) {
      StorageHelper.sendProgressMessage(progressHandler, R.id.download_facilities_data_table,
          maxProgress, maxProgress, guide);
    }
  }

  /**
   * Deletes rows by guideId from the language-independent facility tables, then deletes every row
   * of the guide's language from the language-dependent ones. Table names come from resources, and
   * values are bound.
   */
  private void purgeFacilitiesDb(Context context, Guide guide) throws SQLException {
    String[] purgeArgsNonLanguageDependent = {String.valueOf(guide.getLocationId())};
    String[] nonLanguageDependentPurgeTables =
      context.getResources().getStringArray(R.array.db_facility_tables_to_purge_non_language_dependent);
    for (String tableName : nonLanguageDependentPurgeTables) {
      updateRaw("DELETE FROM " + tableName + " WHERE guideId = ?", purgeArgsNonLanguageDependent);
    }

    String[] purgeArgsNonLocationDependentLanguageDependent = {
      guide.getLanguage().toString()
    };
    String[] nonLocationDependentLanguageDependentPurgeTables =
      context.getResources().getStringArray(R.array.db_facility_tables_to_purge_non_location_dependent_language_dependent);
    for (String tableName : nonLocationDependentLanguageDependentPurgeTables) {
      updateRaw("DELETE FROM " + tableName + " WHERE language = ?",
          purgeArgsNonLocationDependentLanguageDependent);
    }
  }

  /**
   * Posted as a sticky event after a successful addGuide; it carries the guide id, the language
   * and the time of the update.
   */
  public static final class GuideUpdatedEvent {

    private int mGuideId;

    private Language mLanguage;

    private Date mUpdateTime;

    public GuideUpdatedEvent(int guideId, Language language, Date updateTime) {
      mGuideId = guideId;
      mLanguage = language;
      mUpdateTime = updateTime;
    }

    public GuideUpdatedEvent(Guide guide, Date updateTime) {
      this(guide.getGuideId(), guide.getLanguage(), updateTime);
    }

    public int getGuideId() {
      return mGuideId;
    }

    public Language getLanguage() {
      return mLanguage;
    }

    public Date getUpdateTime() {
      return mUpdateTime;
    }

    /**
     * Returns false for a null guide. The language is compared with ==, so it matches only the
     * same Language instance.
     */
    public boolean isForGuide(Guide guide) {
      return guide != null && guide.getGuideId() == mGuideId && guide.getLanguage() == mLanguage;
    }

  }

}
