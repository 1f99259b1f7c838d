/*
 * Reads facility type groups for a set of group ids in one language, ordered by their seqOrder.
 * Beyond the ORMLite base DAO, the one query method is all it adds.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.FacilityTypeGroup;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class FacilityTypeGroupDao extends BaseDaoImpl<FacilityTypeGroup, Integer> {

    public FacilityTypeGroupDao(Class<FacilityTypeGroup> dataClass) throws SQLException {
        super(dataClass);
    }

    public FacilityTypeGroupDao(ConnectionSource connectionSource, Class<FacilityTypeGroup> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public FacilityTypeGroupDao(ConnectionSource connectionSource, DatabaseTableConfig<FacilityTypeGroup> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }


    /**
     * Returns every group whose facilityGroupId is in groupIds and whose language equals lang,
     * sorted by seqOrder ascending. Ids with no matching row simply produce nothing in the result.
     */
    public List<FacilityTypeGroup> getGroupsForIds(Collection<Integer> groupIds, Language lang) throws SQLException {
        return this.queryBuilder().orderBy("seqOrder", true).where().in("facilityGroupId", groupIds).and().eq("language", lang).query();
    }

}
