/*
 * ORMLite DAO for GuidePurchaseState rows, whose Void id type means they are matched by column
 * values, never queried or updated by id.
 */
package com.garsavex.database.dao;

import com.garsavex.models.GuidePurchaseState;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class GuidePurchaseStateDao extends BaseDaoImpl<GuidePurchaseState, Void> {

    public GuidePurchaseStateDao(ConnectionSource connectionSource, Class<GuidePurchaseState> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
