package com.garsavex.migration;

import android.content.Context;

/**
 * A do nothing {@link MigrationManager.MigrationHandler} implementation.
 */
final class NullMigrationHandler implements MigrationManager.MigrationHandler {

    /**
     * Returning normally lets a retired ID be marked performed.
     */
    @Override
    public void migrate(Context context) throws Exception {
        // do nothing...
    }
}
