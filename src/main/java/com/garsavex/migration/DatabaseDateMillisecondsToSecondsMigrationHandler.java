package com.garsavex.migration;

import android.content.Context;

import com.garsavex.database.DBHelperFactory;

/**
 * Dates are kept in seconds since 1970: rewrites the place lists' creation dates still kept in
 * milliseconds. Only values above 10^11 are touched (as seconds they would lie past the year 5000),
 * so a second run changes nothing.
 */
class DatabaseDateMillisecondsToSecondsMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(Context context) throws Exception {
        DBHelperFactory.getHelper().getPlaceListDao().executeRaw("UPDATE PlaceList SET created = created / 1000 WHERE created > ?", "100000000000");
    }
}
