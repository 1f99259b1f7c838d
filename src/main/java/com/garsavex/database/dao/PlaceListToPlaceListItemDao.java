/*
 * Reads a trip's contents from the join table that links PlaceList rows to PlaceListItem rows with
 * a seqOrder.
 */
package com.garsavex.database.dao;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class PlaceListToPlaceListItemDao extends BaseDaoImpl<PlaceListToPlaceListItem, Void> {

    public PlaceListToPlaceListItemDao(ConnectionSource connectionSource, Class<PlaceListToPlaceListItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The items of the trip in their order; the list may be changed.
     */
    public List<PlaceListItem> getPlaceListItemsOrdered(PlaceList placeList) throws SQLException {
        // ORMLite's DaoManager returns the DAO already made for PlaceListItem on this connection
        // source, or makes one.
        Dao<PlaceListItem, ?> itemDao = DaoManager.createDao(getConnectionSource(), PlaceListItem.class);
        // Raw SQL because the order column is on the join table; the trip's UUID is bound as text
        // to the ?, and the item DAO's raw row mapper turns each i.* row into a PlaceListItem by
        // column name.
        return itemDao.queryRaw("SELECT i.* FROM PlaceListItem i JOIN PlaceListToPlaceListItem m"
                + " ON m.placeListItemId = i.placeListItemId WHERE m.placeListId = ? ORDER BY m.seqOrder",
                itemDao.getRawRowMapper(), placeList.getPlaceListId().toString()).getResults();
    }
}
