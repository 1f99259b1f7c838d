/*
 * Fetches locations by location id, guide id and trip id, and reads only a location's category to
 * give its type label. Lookups use queries prepared on first use and reused, with SelectArg values
 * set on every call; both lookups read mLocationIdArg. With no id type declared, updates go
 * through a CompoundKeyTableUpdater built on the first update.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.util.CompoundKeyTableUpdater;
import com.garsavex.models.Location;
import com.garsavex.models.LocationTypeLabel;

import java.sql.SQLException;

public class LocationDao extends BaseDaoImpl<Location, Void> {

    private final SelectArg mLocationIdArg = new SelectArg();
    private final SelectArg mGuideIdArg = new SelectArg();
    private final SelectArg mTripIdArg = new SelectArg();

    private CompoundKeyTableUpdater<Location> mUpdater;
    private PreparedQuery<Location> mQueryLocationByLocationIdAndGuideId;
    private PreparedQuery<Location> mQueryLocationTypeByLocationId;

    public LocationDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Location.class);
    }

    public LocationDao(ConnectionSource connectionSource, DatabaseTableConfig<Location> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Returns the first row that matches all three ids, or null when none does.
     */
    public Location findLocation(int locationId, int guideId, int tripId) throws SQLException {
        mLocationIdArg.setValue(locationId);
        mGuideIdArg.setValue(guideId);
        mTripIdArg.setValue(tripId);
        if (mQueryLocationByLocationIdAndGuideId == null) {
            mQueryLocationByLocationIdAndGuideId = queryBuilder().where().eq("locationId", mLocationIdArg).and().eq("guideId", mGuideIdArg).and().eq("tripId", mTripIdArg).prepare();
        }
        return queryForFirst(mQueryLocationByLocationIdAndGuideId);
    }

    @Override
    public int update(Location data) throws SQLException {
        if (mUpdater == null) {
            mUpdater = new CompoundKeyTableUpdater<Location>(this);
        }
        return mUpdater.update(data);
    }

    public LocationTypeLabel getLocationType(int locationId) throws SQLException {
        mLocationIdArg.setValue(locationId);
        if (mQueryLocationTypeByLocationId == null) {

            // Only categorySubId is selected, so the Location read here carries just that column
            // and is used only for its type label.
            mQueryLocationTypeByLocationId = queryBuilder().selectColumns("categorySubId").where().eq("locationId", mLocationIdArg).prepare();
        }

        Location result = queryForFirst(mQueryLocationTypeByLocationId);

        // A location id with no row gives null rather than a label.
        return result != null ? result.getLocationTypeLabel() : null;
    }

}
