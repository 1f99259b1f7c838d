/*
 * Fills the LocationType and LocationTypeGroup tables from a raw resource holding one SQL
 * statement per line.
 */
package com.garsavex.migration;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.helpers.StorageHelper;

class PreFillLocationTypeAndLocationTypeGroupMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(Context context) throws Exception {
        DatabaseHelper helper = DBHelperFactory.getHelper();
        // An empty LocationType table is the only trigger; LocationTypeGroup is not checked.
        if (helper.getLocationTypeDao().countOf() == 0) {
            // The text is split on newlines, so each line must hold one whole statement.
            new ExecuteSimpleSqlStringMigration(StorageHelper.inputStreamToString(context.getResources().openRawResource(R.raw.location_type_and_location_type_group_prefill)).split("\n"), "Could not pre-fill the LocationType and LocationTypeGroup tables!").call();
        }
    }
}
