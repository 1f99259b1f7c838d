package com.garsavex.database.dao;

import com.garsavex.models.LocationPathEntry;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class LocationPathDao extends BaseDaoImpl<LocationPathEntry, Void> {

    public LocationPathDao(ConnectionSource connectionSource, Class<LocationPathEntry> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Whether the guide has any paths; guides installed before paths existed have none.
     */
    public boolean hasRecords(int guideId) throws SQLException {
        return queryBuilder().where().eq("guideId", guideId).queryForFirst() != null;
    }
}
