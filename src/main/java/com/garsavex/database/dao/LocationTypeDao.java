/*
 * Lists the location types offered as filters for a guide's places, taken from the locations of
 * the whole guide or of one path, through nested ORMLite sub-queries over Location and
 * LocationPathEntry.
 */
package com.garsavex.database.dao;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.LocationPathEntry;
import com.garsavex.models.LocationType;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class LocationTypeDao extends BaseDaoImpl<LocationType, Integer> {

    public LocationTypeDao(ConnectionSource connectionSource, Class<LocationType> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The types, in the language and by seqOrder, of the guide's locations at the path (with
     * descend, also below it). The root path "/<guideId>/" stands for the whole guide.
     */
    public List<LocationType> getTypesInPathForFiltering(String path, boolean descend, int guideId, Language language) throws SQLException {
        // The sub-query returns categorySubId, which the final query compares with locationTypeId.
        QueryBuilder<Location, Void> locations = DBHelperFactory.getHelper().getLocationDao().queryBuilder().selectColumns("categorySubId");
        Where<Location, Void> where = locations.where().eq("guideId", guideId);
        // For the root path, e.g. "/7/" for guide 7, no path condition is added and every location
        // of the guide counts.
        if (!path.equals("/" + guideId + "/")) {
            QueryBuilder<LocationPathEntry, Void> paths = DBHelperFactory.getHelper().getLocationPathDao().queryBuilder().selectColumns("locationId");
            Where<LocationPathEntry, Void> pathWhere = paths.where().eq("guideId", guideId).and();
            if (descend) {
                // ':' sorts right after '/', so for "/7/12/" the range takes "/7/12/" and
                // "/7/12/30/" but not "/7/13/".
                pathWhere.between("path", path, path + ":");
            } else {
                pathWhere.eq("path", path);
            }
            where.and().in("locationId", paths);
        }
        // A type is kept when at least one chosen location has it as categorySubId, in the given
        // language only, sorted ascending by seqOrder.
        return queryBuilder().orderBy("seqOrder", true).where().eq("language", language).and().in("locationTypeId", locations).query();
    }
}
