package com.garsavex.migration;

import android.content.Context;

import com.garsavex.R;

/**
 * Rebuilds PlaceListToPlaceListItem with foreign keys to its place list and item, deleted with
 * them (ON DELETE CASCADE). Links whose list or item is gone are dropped.
 */
class TripPlannerTableSchemaToForeignKeySupportMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(Context context) throws Exception {
        new ExecuteSimpleSqlStringMigration(R.string.trip_planner_table_schema_to_foreign_key_support_migration, "Could not add foreign keys to the trip planner tables!", context).call();
    }
}
