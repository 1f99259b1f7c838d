/*
 * Runs the SQL script from a string resource, split on the default delimiter, to remove invalid
 * categorySubIds from Location; failures are unrecoverable.
 */
package com.garsavex.migration;

import android.content.Context;

import com.garsavex.R;

class InvalidCategorySubIdMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(Context context) throws Exception {
        new ExecuteSimpleSqlStringMigration(R.string.invalid_category_sub_id_migration, "Could not remove invalid categorySubIds from the Location table!", context).call();
    }
}
