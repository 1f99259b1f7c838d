package com.garsavex.migration;

import android.content.Context;

import com.garsavex.R;

/**
 * Migration to handle new database indexes which include score for fetching POIs for a location based on the score.
 */
class LocationLazyLoadingIndexesScoreMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(Context context) throws Exception {
        // A failure throws UnrecovarableMigrationException, which stops the remaining migrations
        // instead of retrying them on the next start.
        new ExecuteSimpleSqlStringMigration(R.string.update_lazy_loading_indexes_for_score, "Could not update indexes to use score for location lazy loading!", context).call();
    }
}
