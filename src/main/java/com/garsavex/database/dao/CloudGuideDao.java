/*
 * ORMLite DAO for CloudGuide rows with Integer ids; GuideManager loads guides with queryForId and
 * saves them with createOrUpdate.
 */
package com.garsavex.database.dao;

import com.garsavex.models.CloudGuide;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class CloudGuideDao extends BaseDaoImpl<CloudGuide, Integer> {

    public CloudGuideDao(ConnectionSource connectionSource, Class<CloudGuide> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
