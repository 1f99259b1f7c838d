/*
 * Looks up the facilities of one guide, restricted to a set of facility types and optionally to a
 * bounding box, and returns them nearest first. getOrderedByDistance builds a raw SQL string that
 * adds a computed distance column, sorts on it and caps the row count. The rows are then turned
 * into Facility objects by the mapper from getRawRowMapper, which is told to leave that extra
 * column out. The three constructors only pass their arguments on to the ORMLite base DAO.
 */
package com.garsavex.database.dao;

import android.location.Location;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Guide;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FacilityDao extends BaseDaoImpl<Facility, Integer> {

    public FacilityDao(ConnectionSource connectionSource, DatabaseTableConfig<Facility> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public FacilityDao(ConnectionSource connectionSource, Class<Facility> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public FacilityDao(Class<Facility> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Returns at most limit facilities of the guide whose type is in facilityTypes, sorted by
     * rising distance from referenceLocation and, when boundingBox is non-null, lying inside it.
     * The bounds are inclusive because BETWEEN is used.
     */
    public List<Facility> getOrderedByDistance(List<FacilityType> facilityTypes, Guide guide, Location referenceLocation, BoundingBox boundingBox, long limit) throws SQLException {

        // Joins the type ids with commas and no spaces so they can go in the SQL IN list; for
        // types with ids 3, 7 and 9 this gives "3,7,9".
        StringBuilder typesBuilder = new StringBuilder();
        boolean first = true;
        for (FacilityType type : facilityTypes) {
            if (!first) {
                typesBuilder.append(',');
            } else {
                first = false;
            }
            typesBuilder.append(type.getTypeId());
        }

        String queryString = "SELECT id, guideId, " +
                "\ntripId," +
                "\nfacilityTypeId," +
                "\nlatitude," +
                "\nlongitude," +
                "\nfacilityName," +
                "\nfacilityDescription," +
                "\nabs(" + referenceLocation.getLatitude() + " - latitude) + abs(" + referenceLocation.getLongitude() + " - longitude) as distance" +
                " FROM Facility " +
                "WHERE guideId=" + guide.getGuideId() + " " +
                "AND facilityTypeId IN (" + typesBuilder.toString() + ")\n" +
                ((boundingBox == null) ? "" :
                                "AND latitude BETWEEN " + boundingBox.getMinimumLatitude() + " AND " + boundingBox.getMaximumLatitude() +
                                        " AND longitude BETWEEN " + boundingBox.getMinimumLongitude() + " AND " + boundingBox.getMaximumLongitude() + "\n"
                )
                + "ORDER BY distance ASC " +
                "\nLIMIT " + limit + ";";

        GenericRawResults<Facility> result = this.queryRaw(queryString, getRawRowMapper());
        return result.getResults();
    }


    /**
     * distance is a computed column with no matching field in Facility, so the row mapper is
     * handed this set to keep it out of the mapping.
     */
    private final Set<String> UNMAPPED_COLUMNS = new HashSet<>(Collections.singletonList("distance"));

    /**
     * The override makes every raw query on this DAO, including the one in getOrderedByDistance,
     * map rows through NullSkipRawRowMapper together with the unmapped-column set.
     */
    @Override
    public RawRowMapper<Facility> getRawRowMapper() {
        return new BaseRawQueryDao.NullSkipRawRowMapper<>(tableInfo, UNMAPPED_COLUMNS);
    }
}
