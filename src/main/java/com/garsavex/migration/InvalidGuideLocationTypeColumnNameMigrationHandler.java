/*
 * Probes whether the Guide table still has a locationTypeLabel column. If so, it runs a resource
 * SQL script that renames that column and then removes street index data.
 */
package com.garsavex.migration;

import android.content.Context;
import android.database.SQLException;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;

class InvalidGuideLocationTypeColumnNameMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(Context context) throws Exception {
        DatabaseHelper databaseHelper = DBHelperFactory.getHelper();
        boolean performMigration;
        try {
            databaseHelper.getWritableDatabase().execSQL("SELECT locationTypeLabel FROM Guide LIMIT 1;");
            performMigration = true;
        } catch (SQLException e) {
            String message = e.getMessage();
            // Only a failure whose message names the missing column, or whose message is null,
            // skips the migration; any other SQLException still runs it.
            performMigration = message != null && !message.contains("no such column: locationTypeLabel");
        }
        if (performMigration) {
            new ExecuteSimpleSqlStringMigration(R.string.invalid_guide_location_type_column_name, "===STMT_DELIMITER===", "Could not rename the locationTypeLabel column of the Guide table!", context).call();
            new RemoveStreetIndexDataMigrationHandler().migrate(context);
        }
    }
}
