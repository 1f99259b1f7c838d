/*
 * Reads and updates the facts stored per location, guide, trip, language and fact type. Most
 * methods write their filter values into shared SelectArg fields and then run a statement that is
 * prepared the first time it is needed and kept. Because each kept statement stays bound to those
 * same SelectArg objects, later calls only change the values. The two findFacts overloads instead
 * build a new query on every call, and the list form groups its results by location id.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.KeySelector;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Language;
import com.garsavex.models.Location;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Void id type means the table has no id column, so rows are picked out only through where
 * clauses like the ones below.
 */
public class FactDao extends BaseDaoImpl<Fact, Void> {
    public FactDao(ConnectionSource connectionSource, DatabaseTableConfig<Fact> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public FactDao(ConnectionSource connectionSource, Class<Fact> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * These arguments are shared by every prepared statement below, so a value set by one call
     * stays until the next call sets it again. Every method sets each argument its statement reads
     * before running it.
     */
    private final SelectArg mFactValueArg = new SelectArg();
    private final SelectArg mFactTypeIdArg = new SelectArg();
    private SelectArg mLocationIdArg = new SelectArg();
    private SelectArg mGuideIdArg = new SelectArg();
    private SelectArg mLanguageArg = new SelectArg();
    private SelectArg mTripIdArg = new SelectArg();

    /**
     * Each of these is null until its method first runs and then keeps the statement bound to the
     * shared arguments.
     */
    private PreparedQuery<Fact> mFactValueExistsQuery;
    private PreparedQuery<Fact> mExtractFactValueQuery;
    private PreparedQuery<Fact> mQueryFactValuesOrderedByValue;
    private PreparedUpdate<Fact> mUpdateFactValueByType;

    /**
     * Fetches at most one row, with only the guideId column, and reports whether any row came
     * back. tripId is fixed at 0 here rather than taken from an argument, so the trip-specific
     * facts are never checked.
     */
    public boolean factExists(final int locId, final int guideId, final Language currentLanguage, final int factTypeId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLocationIdArg.setValue(locId);
        mFactTypeIdArg.setValue(factTypeId);
        mLanguageArg.setValue(currentLanguage);
        if (mFactValueExistsQuery == null) {
            mFactValueExistsQuery = queryBuilder().limit(1L).selectColumns("guideId").where().eq("guideId", mGuideIdArg)
                    .and().eq("tripId", 0)
                    .and().eq("language", mLanguageArg)
                    .and().eq("locationId", mLocationIdArg)
                    .and().eq("typeId", mFactTypeIdArg)
                    .prepare();
        }
        return !(query(mFactValueExistsQuery).isEmpty());
    }

    /**
     * Takes the guide, trip and location ids from location, so it can match trip-specific facts.
     * queryForFirst returns only the first matching row, or null when none matches.
     */
    public Fact findFact(final Location location, final Language currentLanguage, final FactType factType) throws SQLException {
        mGuideIdArg.setValue(location.getGuideId());
        mTripIdArg.setValue(location.getTripId());
        mLocationIdArg.setValue(location.getLocationId());
        mFactTypeIdArg.setValue(factType.id);
        mLanguageArg.setValue(currentLanguage);
        if (mExtractFactValueQuery == null) {
            mExtractFactValueQuery = queryBuilder().where().eq("guideId", mGuideIdArg)
                    .and().eq("tripId", mTripIdArg)
                    .and().eq("language", mLanguageArg)
                    .and().eq("locationId", mLocationIdArg)
                    .and().eq("typeId", mFactTypeIdArg)
                    .prepare();
        }
        return queryForFirst(mExtractFactValueQuery);
    }

    /**
     * Unlike findFact, this builds a fresh query each call and can match several fact types at
     * once through the IN list on typeId.
     */
    public List<Fact> findFacts(final Location location, final Language currentLanguage, final List<Integer> factTypeIds) throws SQLException {
        return queryBuilder().where()
                .eq("locationId", location.getLocationId())
                .and().eq("guideId", location.getGuideId())
                .and().eq("tripId", location.getTripId())
                .and().eq("language", currentLanguage)
                .and().in("typeId", factTypeIds)
                .query();
    }

    /**
     * Fetches the facts for many locations in a single query: one guideId for all of them, tripId
     * fixed at 0, and the location ids gathered into an IN list. The key selector gives each
     * fact's location id, which is the key used to group the returned rows.
     */
    public Map<Integer, List<Fact>> findFacts(final List<? extends Location> pendingLocations, final int guideId, final Language currentLanguage, final List<Integer> factTypeIds) throws SQLException {

        int size = pendingLocations.size();
        List<Integer> locationIds = new ArrayList<>(size);
        for (Location loc : pendingLocations) {
            locationIds.add(loc.getLocationId());
        }
        return CollectionUtils.groupBy(
                queryBuilder()
                        .where()
                        .in("locationId", locationIds)
                        .and().eq("guideId", guideId)
                        .and().eq("tripId", 0)
                        .and().eq("language", currentLanguage)
                        .and().in("typeId", factTypeIds)
                        .query(),
                new KeySelector<Fact, Integer>() {
                    @Override
                    public Integer apply(Fact fact) {
                        return fact.getLocationId();
                    }
                });
    }

    /**
     * Returns every matching fact sorted by the value column in ascending order, instead of only
     * the first one as findFact does.
     */
    public List<Fact> getFactsOrderedByValue(Location location, Language currentLanguage, FactType factType) throws SQLException {
        mGuideIdArg.setValue(location.getGuideId());
        mTripIdArg.setValue(location.getTripId());
        mLocationIdArg.setValue(location.getLocationId());
        mFactTypeIdArg.setValue(factType.id);
        mLanguageArg.setValue(currentLanguage);
        if (mQueryFactValuesOrderedByValue == null) {
            mQueryFactValuesOrderedByValue = queryBuilder().orderBy("value", true)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and().eq("tripId", mTripIdArg)
                    .and().eq("language", mLanguageArg)
                    .and().eq("locationId", mLocationIdArg)
                    .and().eq("typeId", mFactTypeIdArg)
                    .prepare();
        }
        return query(mQueryFactValuesOrderedByValue);
    }

    /**
     * Sets value on every row matching the location's guide, trip and location ids, the language
     * and the fact type, and returns the number of rows changed. When that number is 0, no fact
     * with those keys existed and no row is inserted.
     */
    public int updateFactValue(Location location, Language currentLanguage, String value, FactType factType) throws SQLException {
        mGuideIdArg.setValue(location.getGuideId());
        mTripIdArg.setValue(location.getTripId());
        mLocationIdArg.setValue(location.getLocationId());
        mFactTypeIdArg.setValue(factType.id);
        mLanguageArg.setValue(currentLanguage);
        mFactValueArg.setValue(value);
        if (mUpdateFactValueByType == null) {
            UpdateBuilder<Fact, Void> upBuilder = updateBuilder();
            upBuilder.where()
                    .eq("guideId", mGuideIdArg)
                    .and().eq("tripId", mTripIdArg)
                    .and().eq("language", mLanguageArg)
                    .and().eq("locationId", mLocationIdArg)
                    .and().eq("typeId", mFactTypeIdArg);
            // value is bound through its own SelectArg, so the kept update statement can write a
            // new value on each call.
            upBuilder.updateColumnValue("value", mFactValueArg);
            mUpdateFactValueByType = upBuilder.prepare();
        }
        return update(mUpdateFactValueByType);
    }

}
