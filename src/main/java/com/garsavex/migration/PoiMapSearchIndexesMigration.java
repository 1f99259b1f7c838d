/*
 * Applies the POI map search index SQL script from a string resource, split on the default
 * delimiter; failures abort later migrations.
 */
package com.garsavex.migration;

import android.content.Context;

import com.garsavex.R;

public class PoiMapSearchIndexesMigration implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(Context context) throws Exception {
        new ExecuteSimpleSqlStringMigration(R.string.poi_map_search_indexes_migration, "Could not migrate POI map search indexes!", context).call();
    }
}
