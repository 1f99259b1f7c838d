/*
 * Runs the entries of the Migration enum in declaration order, skipping IDs already recorded in
 * the user's shared preferences and recording each one after it succeeds. initialize must be
 * called first to store the application context. migrate then builds a fresh handler by reflection
 * for each pending entry. An UnrecovarableMigrationException aborts the run, while any other
 * exception is logged and leaves that entry pending for the next call.
 */
package com.garsavex.migration;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;

public class MigrationManager {

    private Context mApplicationContext;

    private MigrationManager() {

    }

    /**
     * This is the holder-class idiom: the instance is built on first access, and class
     * initialization makes that creation thread-safe.
     */
    public static MigrationManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static final class LazyHolder {

        private static final MigrationManager INSTANCE = new MigrationManager();
    }

    public void initialize(Context context) {
        // Only the application context is kept, so an activity passed in is not held.
        mApplicationContext = context.getApplicationContext();
    }

    public void migrate() throws UnrecovarableMigrationException {
        if (mApplicationContext == null) {
            throw new IllegalStateException("Must call initialize before migrating!");
        }
        UserSharedPreferences sharedPreferences = DataController.getInstance().getUserSharedPreferences();
        Migration[] migrations = Migration.values();
        Migration migration;
        // Entries run in enum declaration order, not sorted by ID.
        for (int i = 0, migrationsLength = migrations.length; i < migrationsLength; i++) {
            migration = migrations[i];
            int migrationId = migration.getId();
            if (sharedPreferences.isMigrationPerformed(migrationId)) {
                TwLog.i(getClass(), migration + " already performed, skipping...");
            } else {
                try {
                    long start = System.currentTimeMillis();
                    migration.newHandler().migrate(mApplicationContext);
                    // The ID is recorded only after migrate returns normally, so a failing handler
                    // runs again on the next call.
                    sharedPreferences.setMigrationPerformed(migrationId);
                    TwLog.i(getClass(), migration + " successfully performed in " + (System.currentTimeMillis() - start) + " milliseconds.");
                } catch (UnrecovarableMigrationException e) {
                    // This propagates to the caller, and the remaining entries are not attempted
                    // in this run.
                    throw e;
                } catch (Exception e) {
                    TwLog.e(getClass(), "Failed to perform " + migration + ". Continuing execution and will try again on next app start.", e);
                }
            }
        }
    }

    /**
     * The IDs are the persisted markers, so changing one would rerun or skip a migration. Entries
     * may share a handler class, such as 4 and 7, to run it again under a new ID.
     */
    private enum Migration {
        //DON'T EVER CHANGE THE IDS BELOW
        TRIP_PLANNER_TO_PLACE_LIST_MIGRATION(1, TripPlannerToPlaceListMigrationHandler.class),
        USER_MODEL_MIGRATION(2, UserModelMigrationHandler.class),
        GUIDE_SYNC_MODEL_MIGRATION(3, GuideSyncModelMigrationHandler.class),
        DATABASE_DATE_MILLISECONDS_TO_SECONDS_MIGRATION(4, DatabaseDateMillisecondsToSecondsMigrationHandler.class),
        TRIP_PLANNER_TABLE_SCHEMA_TO_FOREIGN_KEY_SUPPORT_MIGRATION(5, TripPlannerTableSchemaToForeignKeySupportMigrationHandler.class),
        /**
         * Entry 6 keeps its ID but does nothing, so it only gets marked as performed.
         */
        INVALID_FOREIGN_KEYS_IN_OSM_TABLES_MIGRATION(6, NullMigrationHandler.class),
        DATABASE_DATE_MILLISECONDS_TO_SECONDS_MIGRATION_2(7, DatabaseDateMillisecondsToSecondsMigrationHandler.class),
        TRIP_PLANNER_REMOVE_DELETION_TRIGGERS_MIGRATION(8, TripPlannerRemoveDeletionTriggersMigrationHandler.class),
        LOCATION_LAZY_LOADING_INDEXES_MIGRATION(9, LocationLazyLoadingIndexesMigrationHandler.class),
        LOCATION_LAZY_LOADING_INDEXES_MIGRATION_FIXED(10, LocationLazyLoadingIndexesMigrationHandler.class),
        LOCATION_LAZY_LOADING_INDEXES_SCORE_MIGRATION(11, LocationLazyLoadingIndexesScoreMigrationHandler.class),
        REMOVE_GUIDE_LOCATION_MAPPING_TABLE_MIGRATION(12, RemoveGuideLocationMappingTableMigrationHandler.class),
        REMOVE_STREET_INDEX_DATA_MIGRATION(13, RemoveStreetIndexDataMigrationHandler.class),
        POI_MAP_SEARCH_INDEXES_MIGRATION(14, PoiMapSearchIndexesMigration.class),
        PRE_FILL_LOCATION_TYPES_AND_LOCATION_TYPE_GROUPS_MIGRATION(15, PreFillLocationTypeAndLocationTypeGroupMigrationHandler.class),
        INVALID_CATEGORY_SUB_ID_MIGRATION(16, InvalidCategorySubIdMigrationHandler.class),
        INVALID_GUIDE_LOCATION_TYPE_COLUMN_NAME_MIGRATION(17, InvalidGuideLocationTypeColumnNameMigrationHandler.class),
        SKOBBLER_2016_TO_2017_MAPS_MISMATCH(18, Skobbler2016To2017MapsMismatchMigrationHandler.class);

        //ONLY CHANGE BY APPENDING AT THE END OF THE LIST

        private Class<? extends MigrationHandler> mHandlerClass;

        private int mId;

        Migration(int id, Class<? extends MigrationHandler> handlerClass) {
            this.mId = id;
            this.mHandlerClass = handlerClass;
        }

        public MigrationHandler newHandler() throws Exception {
            // The handler class needs an accessible no-argument constructor. Class.newInstance
            // passes on anything the constructor throws, and migrate logs that as a retryable
            // failure.
            return mHandlerClass.newInstance();
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Throwing UnrecovarableMigrationException stops the whole run; any other exception leaves the
     * migration to be retried.
     */
    interface MigrationHandler {

        void migrate(Context context) throws Exception;
    }
}
