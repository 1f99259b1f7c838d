/*
 * DAO for the user's trips, PlaceList rows with UUID ids, listing one user's trips within one
 * guide.
 */
package com.garsavex.database.dao;

import com.garsavex.models.PlaceList;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class PlaceListDao extends BaseDaoImpl<PlaceList, UUID> {

    public PlaceListDao(ConnectionSource connectionSource, Class<PlaceList> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The user's trips in the guide, oldest first.
     */
    public List<PlaceList> getAllOrdered(int guideId, long userId) throws SQLException {
        // Both guide and user must match, and created sorts ascending.
        return queryBuilder().orderBy("created", true).where().eq("guideId", guideId).and().eq("userId", userId).query();
    }
}
