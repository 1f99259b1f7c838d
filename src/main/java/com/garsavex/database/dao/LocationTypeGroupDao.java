/*
 * Reads location type groups, one row per group and language, for a given set of group ids.
 */
package com.garsavex.database.dao;

import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeGroup;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class LocationTypeGroupDao extends BaseDaoImpl<LocationTypeGroup, Integer> {

    public LocationTypeGroupDao(ConnectionSource connectionSource, Class<LocationTypeGroup> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The groups with these ids in the language, by seqOrder.
     */
    public List<LocationTypeGroup> getTypeGroupsForIds(List<Integer> groupIds, Language language) throws SQLException {
        // Only listed ids in the one language pass, sorted ascending by seqOrder; ids with no row
        // in that language are simply absent from the result.
        return queryBuilder().orderBy("seqOrder", true).where().in("locationTypeGroupId", groupIds).and().eq("language", language).query();
    }
}
