/*
 * Removes the GuideLocationMapping table by running a resource SQL script, split on the default
 * delimiter; failures are unrecoverable.
 */
package com.garsavex.migration;

import android.content.Context;

import com.garsavex.R;

public class RemoveGuideLocationMappingTableMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(Context context) throws Exception {
        new ExecuteSimpleSqlStringMigration(R.string.remove_guide_location_mapping_table, "Could not remove GuideLocationMapping table!", context).call();
    }
}
