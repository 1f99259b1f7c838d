package com.garsavex.migration;

import android.content.Context;

import com.garsavex.account.UserAccountManager;
import com.garsavex.database.DBHelperFactory;

/**
 * Gives the place lists kept before there were user accounts (no userId) to the signed-in user,
 * the local user when nobody signed in.
 */
class UserModelMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(Context context) throws Exception {
        DBHelperFactory.getHelper().getPlaceListDao().executeRaw("UPDATE PlaceList SET userId = ? WHERE userId IS NULL",
                String.valueOf(UserAccountManager.getInstance().getSignedInUserId()));
    }
}
