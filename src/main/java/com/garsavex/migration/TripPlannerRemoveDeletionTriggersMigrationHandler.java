package com.garsavex.migration;

import android.content.Context;

import com.garsavex.database.DBHelperFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Drops the triggers that deleted the links of a deleted place list or item; the foreign keys
 * added by TripPlannerTableSchemaToForeignKeySupportMigrationHandler do that now.
 */
class TripPlannerRemoveDeletionTriggersMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(Context context) throws Exception {
        List<String> statements = new ArrayList<>();
        for (String[] trigger : DBHelperFactory.getHelper().getPlaceListDao().queryRaw("SELECT name FROM sqlite_master WHERE type = 'trigger'"
                + " AND tbl_name IN ('PlaceList', 'PlaceListItem', 'PlaceListToPlaceListItem') AND sql LIKE ?", "% DELETE ON %")) {
            statements.add("DROP TRIGGER IF EXISTS \"" + trigger[0] + "\"");
        }
        new ExecuteSimpleSqlStringMigration(statements.toArray(new String[0]), "Could not remove the trip planner deletion triggers!").call();
    }
}
