/*
 * Lists the facility types of one language that at least one facility of a given guide actually
 * uses. It builds a subquery on the facility DAO, which it gets from DBHelperFactory's helper, and
 * feeds that subquery into a query on this DAO's own table.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.List;

public class FacilityTypeDao extends BaseDaoImpl<FacilityType, Integer> {
    public FacilityTypeDao(Class<FacilityType> dataClass) throws SQLException {
        super(dataClass);
    }

    public FacilityTypeDao(ConnectionSource connectionSource, Class<FacilityType> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public FacilityTypeDao(ConnectionSource connectionSource, DatabaseTableConfig<FacilityType> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * The subquery yields each distinct facilityTypeId among facilities with this guideId and
     * tripId 0. The outer query keeps only the types in lang whose id appears in it, sorted by
     * seqOrder ascending. A type with no facilities, or with facilities only under a nonzero
     * tripId, is therefore left out.
     */
    public List<FacilityType> getNonEmptyTypesForGuide(int guideId, Language lang) throws SQLException {
        QueryBuilder<Facility, Integer> qb = DBHelperFactory.getHelper().getFacilityDao()
                .queryBuilder();
        qb.selectColumns("facilityTypeId").groupBy("facilityTypeId").where().eq("guideId", guideId).and().eq("tripId", 0);
        return this.queryBuilder().orderBy("seqOrder", true).where().eq("language", lang).and().in("facilityTypeId", qb).query();
    }
}
