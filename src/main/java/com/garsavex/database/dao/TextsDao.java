/*
 * Reads LocationLanguage rows, a location's texts in each language, to look up a place's name.
 */
package com.garsavex.database.dao;

import com.garsavex.models.Language;
import com.garsavex.models.LocationLanguage;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TextsDao extends BaseDaoImpl<LocationLanguage, Void> {

    public TextsDao(ConnectionSource connectionSource, Class<LocationLanguage> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The location's name in the language, or null when it has none.
     */
    public String getName(int locationId, int guideId, int tripId, Language language) throws SQLException {
        // All four key columns must match; queryForFirst returns null when no row does, which
        // gives a null name.
        LocationLanguage texts = queryBuilder().where().eq("locationId", locationId).and().eq("guideId", guideId).and()
                .eq("tripId", tripId).and().eq("language", language).queryForFirst();
        return texts != null ? texts.getName() : null;
    }
}
