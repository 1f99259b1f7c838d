/*
 * Removes street index data through a resource SQL script; the Guide column rename migration also
 * calls it.
 */
package com.garsavex.migration;

import android.content.Context;

import com.garsavex.R;

class RemoveStreetIndexDataMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(Context context) throws Exception {
        new ExecuteSimpleSqlStringMigration(R.string.remove_street_index_data_migration, "Could not remove street index data from database!", context).call();
    }
}
