/*
 * Reads map entries linked to a guide through the LocationMapGuideMapping table, either to test
 * whether any exist or to list them all. Both queries inner-join that table on locationId, filter
 * it by guide id, and are prepared on the first call and then reused. The guide id comes in
 * through one SelectArg that both joined filters read, so each call sets it before querying.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;

import java.sql.SQLException;
import java.util.List;

public class LocationMapEntryDao extends BaseDaoImpl<LocationMapEntry, Integer> {

    private PreparedQuery<LocationMapEntry> mQueryAreAnyDownloadedForGuideId;
    private PreparedQuery<LocationMapEntry> mQueryGetDownloadedForGuideId;
    private final SelectArg mGuideIdArg = new SelectArg();

    public LocationMapEntryDao(ConnectionSource connectionSource, DatabaseTableConfig<LocationMapEntry> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public LocationMapEntryDao(ConnectionSource connectionSource, Class<LocationMapEntry> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LocationMapEntryDao(Class<LocationMapEntry> dataClass) throws SQLException {
        super(dataClass);
    }

    public boolean hasAnyDownloaded(int guideId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        if (mQueryAreAnyDownloadedForGuideId == null) {
            // The helper from DBHelperFactory is reached only while this query is prepared for the
            // first time.
            QueryBuilder<LocationMapGuideMapping, Void> secondaryQueryBuilder = DBHelperFactory.getHelper().getLocationMapGuideMappingDao().queryBuilder();
            secondaryQueryBuilder.where().eq("guideId", mGuideIdArg);
            // Selecting only locationId and limiting to one row makes the existence check read at
            // most one joined entry.
            mQueryAreAnyDownloadedForGuideId = queryBuilder().selectColumns("locationId").limit(1l).join(
                "locationId",
                "locationId",
                secondaryQueryBuilder).prepare();
        }

        // Returns true when at least one joined row exists for the guide.
        return !query(mQueryAreAnyDownloadedForGuideId).isEmpty();
    }

    public List<LocationMapEntry> getDownloaded(int guideId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        if (mQueryGetDownloadedForGuideId == null) {
            QueryBuilder<LocationMapGuideMapping, Void> secondaryQueryBuilder = DBHelperFactory.getHelper().getLocationMapGuideMappingDao().queryBuilder();
            secondaryQueryBuilder.where().eq("guideId", mGuideIdArg);
            // Returns full entries, one for each row the join yields for the guide.
            mQueryGetDownloadedForGuideId = queryBuilder().join("locationId", "locationId", secondaryQueryBuilder).prepare();
        }

        return query(mQueryGetDownloadedForGuideId);
    }
}
