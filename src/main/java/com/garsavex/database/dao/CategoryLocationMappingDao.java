/*
 * Reads CategoryLocationMapping rows, which have no id column, to test whether a location belongs
 * to any of a guide's categories.
 */
package com.garsavex.database.dao;

import com.garsavex.models.CategoryLocationMapping;
import com.garsavex.models.Language;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class CategoryLocationMappingDao extends BaseDaoImpl<CategoryLocationMapping, Void> {

    public CategoryLocationMappingDao(ConnectionSource connectionSource, Class<CategoryLocationMapping> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Whether the location is in any category of the guide in the language.
     */
    public boolean locationMappingExists(int locationId, int guideId, int tripId, Language language) throws SQLException {
        // All four columns must match; queryForFirst returns null when no row does, so any match
        // gives true.
        return queryBuilder().where().eq("locationId", locationId).and().eq("guideId", guideId).and()
                .eq("tripId", tripId).and().eq("language", language).queryForFirst() != null;
    }
}
