/*
 * ORMLite DAO for CloudGuideLanguage rows with Integer ids, which GuideManager finds by guide and
 * language and deletes by guide id.
 */
package com.garsavex.database.dao;

import com.garsavex.models.CloudGuideLanguage;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class CloudGuideLanguageDao extends BaseDaoImpl<CloudGuideLanguage, Integer> {

    public CloudGuideLanguageDao(ConnectionSource connectionSource, Class<CloudGuideLanguage> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
