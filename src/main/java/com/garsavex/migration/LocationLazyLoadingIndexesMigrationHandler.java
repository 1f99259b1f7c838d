/*
 * Creates the indexes for lazy loading of locations through a resource SQL script. Migrations 9
 * and 10 both use it, and failures are unrecoverable.
 */
package com.garsavex.migration;

import android.content.Context;

import com.garsavex.R;

class LocationLazyLoadingIndexesMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(Context context) throws Exception {
        new ExecuteSimpleSqlStringMigration(R.string.add_location_lazy_loading_indexes_migration, "Could not create indexes for location lazy loading!", context).call();
    }
}
