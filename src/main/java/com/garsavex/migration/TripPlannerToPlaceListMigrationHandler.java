package com.garsavex.migration;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.TwLog;

/**
 * Turns the trips of the old Trip Planner (tables Trip and TripItem, only in databases of earlier
 * versions) into place lists holding their items in order, then drops the old tables. The lists
 * get their user from UserModelMigrationHandler, which runs next.
 */
class TripPlannerToPlaceListMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(Context context) throws Exception {
        if (DBHelperFactory.getHelper().getPlaceListDao().queryRawValue("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", "Trip") == 0) {
            TwLog.i(getClass(), "No Trip Planner tables, nothing to convert.");
            return;
        }
        new ExecuteSimpleSqlStringMigration(R.string.trip_planner_to_place_list_migration, "Could not convert the Trip Planner trips to place lists!", context).call();
    }
}
