/*
 * Reads guide-location rows for one guide and language, using ORMLite builders for fixed lookups
 * and hand-built raw SQL for text search, distance ranking, path filtering, sorting and paging.
 * The fixed lookups prepare their query on first use and reuse it. They bind values through
 * SelectArg fields that several methods share, so each call sets every argument it uses before it
 * runs. The raw queries write ids, language and coordinates into the SQL text and pass only LIKE
 * patterns and paths as ? parameters. The order of those parameters in the args list must match
 * their order in the SQL. Raw rows become GuideLocation objects through the mapper from
 * getRawRowMapper, which is given the computed column names.
 */
package com.garsavex.database.dao;

import android.location.Location;
import android.os.Build;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.filtering.PlaceSortCriterion;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GuideLocationDao extends BaseDaoImpl<GuideLocation, Void>
{
    /**
     * Columns computed in raw queries that have no mapped field; the raw row mapper skips them.
     */
    private final Set<String> UNMAPPED_COLUMNS = new HashSet<>(Arrays.asList("scoreByDistance", "distance"));

    /**
     * Both getNumberOfLocationsWithImage and getGuideLocationWithId read mGuideIdArg and
     * mLanguageArg, so the values held are whatever the most recent call set.
     */
    private final SelectArg mGuideIdArg = new SelectArg();
    private final SelectArg mLanguageArg = new SelectArg();
    private final SelectArg mLocationIdArg = new SelectArg();

    /**
     * Each query is built on its first use and then reused; only the SelectArg values change
     * between calls.
     */
    private PreparedQuery<GuideLocation> mQueryLocationsWithImageByGuideId;
    private PreparedQuery<GuideLocation> mQueryLocationWithId;

    public GuideLocationDao(ConnectionSource connectionSource)
            throws SQLException
    {
        super(connectionSource, GuideLocation.class);
    }

    public GuideLocationDao(ConnectionSource connectionSource, DatabaseTableConfig<GuideLocation> tableConfig)
            throws SQLException
    {
        super(connectionSource, tableConfig);
    }

    /**
     * Counts the rows for this guide and language whose hasImage is true; for example, three such
     * rows give 3.
     */
    public long getNumberOfLocationsWithImage(int guideId, Language language) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);
        if (mQueryLocationsWithImageByGuideId == null) {
            QueryBuilder<GuideLocation, Void> queryBuilder = queryBuilder();
            mQueryLocationsWithImageByGuideId = queryBuilder.setCountOf(true).selectColumns("guideId", "language", "hasImage").where().
                eq("guideId", mGuideIdArg).and().
                eq("language", mLanguageArg).and().eq("hasImage", true).prepare();
        }
        return countOf(mQueryLocationsWithImageByGuideId);
    }

    public List<GuideLocation> getRankedGuideLocationsForTypes(Guide guide, Collection<Integer> types, long maxLocationCount, BoundingBox boundingBox) throws SQLException {
        // Grouping by locationId returns a location with several rows only once, highest score
        // first, with at most maxLocationCount rows.
        QueryBuilder<GuideLocation, Void> qb = queryBuilder().groupBy("locationId").limit(maxLocationCount).orderBy("score", false);
        // The guide's location id is used both to select the guide's rows and to drop the guide's
        // own location from them; only rows whose categorySubId is in types pass.
        Where<GuideLocation, Void> where = qb.where().eq("guideId", guide.getLocationId()).and().eq("language", guide.getLanguage()).and()
            .ne("locationId", guide.getLocationId()).and() // our current location is part of this select but it should be excluded from the result set
            .in("categorySubId", types);

        // BETWEEN includes both ends, so a location lying exactly on the box's edge is kept; a
        // null box sets no spatial limit.
        if (boundingBox != null) {
            where.and().between("latitude", boundingBox.getMinimumLatitude(), boundingBox.getMaximumLatitude()).and()
                    .between("longitude", boundingBox.getMinimumLongitude(), boundingBox.getMaximumLongitude());
        }

        return qb.query();
    }

    public List<GuideLocation> getGuideLocationsForIds(Guide guide, Collection<Integer> locationIds, Collection<Integer> locationTypeIds, long maxLocationCount, BoundingBox boundingBox) throws SQLException {
        // No order is set, so rows come back in database order, one per locationId, with at most
        // maxLocationCount of them.
        QueryBuilder<GuideLocation, Void> qb = queryBuilder().groupBy("locationId").limit(maxLocationCount);
        Where<GuideLocation, Void> where = qb.where().
            in("locationId", locationIds).and().
            in("categorySubId", locationTypeIds).and().
            eq("guideId", guide.getLocationId()).and().
            eq("language", guide.getLanguage());

        if (boundingBox != null) {
            where.and().between("latitude", boundingBox.getMinimumLatitude(), boundingBox.getMaximumLatitude()).and()
                    .between("longitude", boundingBox.getMinimumLongitude(), boundingBox.getMaximumLongitude());
        }

        return qb.query();
    }

    /**
     * Returns the first row matching guide id, language and location id, or null when none
     * matches.
     */
    public GuideLocation getGuideLocationWithId(Guide guide, int locationId) throws SQLException {
        mGuideIdArg.setValue(guide.getGuideId());
        mLanguageArg.setValue(guide.getLanguage());
        mLocationIdArg.setValue(locationId);
        if (mQueryLocationWithId == null) {
            mQueryLocationWithId = queryBuilder().where().
                    eq("guideId", mGuideIdArg).and().
                    eq("language", mLanguageArg).and().
                    eq("locationId", mLocationIdArg).prepare();
        }
        return queryForFirst(mQueryLocationWithId);
    }

    /**
     * Finds this guide's locations whose name, or one of the fact values joined below, contains
     * filter. It ranks them by score divided by distance, so high-scoring and nearby places come
     * first.
     */
    public List<GuideLocation> getFilteredRankedGuideLocationsByDistance(Guide guide, android.location.Location currentLocation, String filter, long limit) throws SQLException
    {
        int guideId = guide.getGuideId();
        Language language = guide.getLanguage();
        List<Integer> factTypes = new ArrayList<>();
        // Wildcards on both sides make LIKE a substring match; for example, "park" becomes
        // "%park%" and matches "Central Park Zoo".
        String filterPattern = "%" + filter + "%";
        List<String> args = new ArrayList<>();

        // Facts are only matched against the filter above API level 20
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            factTypes.add(FactType.OTHER_NAMES.id);
            factTypes.add(FactType.NATIVE_NAME.id);
            factTypes.add(FactType.ADDRESS.id);
        }

        // scoreByDistance divides score by the sum of absolute latitude and longitude differences
        // in degrees. For example, score 10 at 48.2, 11.3 seen from 48.0, 11.0 gives 10 / (0.2 +
        // 0.3) = 20. Name, category name and language come from this guide's LocationLanguage row.
        String query = "SELECT l.*, " +
                "ll.name as name, " +
                "ll.categorySubName as categorySubName, " +
                "ll.language as language" +
                ", l.score / (abs(" + currentLocation.getLatitude() + " - latitude) + abs(" + currentLocation.getLongitude() + " - longitude)) as scoreByDistance" +
                " FROM Location l" +
                " JOIN LocationLanguage ll ON ll.locationId = l.locationId" +
                " AND ll.guideId = " + guideId +
                " AND ll.language = '" + language + "' ";

        // The LEFT JOIN keeps locations that have none of these facts, so they can still match by
        // name. When factTypes is empty, both the join and the lf.value test are left out, so the
        // query never refers to lf.
        if (!factTypes.isEmpty()) {
            query +=
                    "LEFT JOIN LocationFacts lf ON lf.locationId = l.locationId " +
                            "AND lf.guideId = " + guideId + " " +
                            "AND lf.language = '" + language + "' " +
                            "AND lf.typeId IN (" + StringUtils.join(factTypes, ',') + ") ";
        }

        // Each LIKE placeholder adds one filterPattern to args, in the same order it appears in
        // the SQL.
        query +=
                "WHERE l.guideId = " + guide.getGuideId() + " " +
                "AND ll.language = '" + language + "' " +
                "AND l.locationId > 0 AND l.locationId < 1000000000 " +
                "AND (name LIKE ? ";
        args.add(filterPattern);

        if (!factTypes.isEmpty()) {
            query += "OR lf.value LIKE ? ";
            args.add(filterPattern);
        }

        // GROUP BY collapses the extra rows the fact join yields when a location has several
        // matching facts, so each location counts once for ordering and LIMIT.
        query +=
                ") GROUP BY l.locationId " +
                        "ORDER BY scoreByDistance DESC " +
                        "LIMIT " + limit + ";";

        // The args become a String array with one entry for each ? in the query.
        return queryRaw(query, getRawRowMapper(), CollectionUtils.toArray(args, String.class)).getResults();
    }

    /**
     * Builds one page of the guide's locations, optionally narrowed by path, location types and a
     * text filter. It sorts them by name, distance or score in the requested direction, with
     * optional LIMIT and OFFSET.
     */
    public List<GuideLocation> getFilteredAndOrderedLocations(Guide guide, android.location.Location currentLocation,
                                                              PlaceSortCriterion sortBy, boolean sortAscending, List<Integer> locationTypeIds,
                                                              String path, boolean includeChildPaths, String filterString, long limit, long offset) throws SQLException {
        int guideId = guide.getGuideId();
        Language language = guide.getLanguage();
        StringBuilder sb = new StringBuilder();
        List<Integer> factTypes = new ArrayList<>();
        List<Integer> filterTextFactTypes = new ArrayList<>();
        FactType sortByFactType = sortBy.factType;

        // filterPattern is built even for a null or empty filter, but it goes into args only when
        // hasFilterString is true.
        final boolean hasFilterString = filterString != null && !filterString.isEmpty();
        String filterPattern = "%" + filterString + "%";
        List<String> args = new ArrayList<>();

        sb.append("SELECT l.*,\n")
            .append("ll.name as name,\n")
            .append("ll.categorySubName as categorySubName,\n")
            .append("'").append(language).append("' as language\n");


        // When the sort criterion has a fact type, that type is added to the facts joined below.
        if (sortByFactType != FactType.UNKNOWN) {
            factTypes.add(sortByFactType.id);
        }

        // Distance-specific columns
        if (sortBy == PlaceSortCriterion.DISTANCE && currentLocation != null) {
            // distance is the sum of absolute degree differences; for example, from 48.0, 11.0 a
            // place at 48.2, 11.3 has distance 0.5. Smaller means nearer, so ascending order lists
            // nearby places first.
            sb.append(",abs(").append(currentLocation.getLatitude())
                    .append(" - latitude) + abs(").append(currentLocation.getLongitude())
                    .append(" - longitude) as distance\n");
        }

        // Filter string -specific columns
        if (hasFilterString && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These types are kept in their own list so the WHERE clause can limit the fact-value
            // match to them even when the sort fact type is joined too.
            filterTextFactTypes.add(FactType.OTHER_NAMES.id);
            filterTextFactTypes.add(FactType.NATIVE_NAME.id);
            factTypes.addAll(filterTextFactTypes);
        }

        // Main table columns
        sb.append("FROM Location l\n")
            .append("JOIN LocationLanguage ll\n")
            .append("ON ll.locationId = l.locationId\n")
            .append("AND ll.guideId = ").append(guideId).append("\n")
            .append("AND ll.language = '").append(language).append("'\n");

        // A path equal to the guide root, for example "/5/" for guide 5, adds no path restriction.
        if (!path.equals("/" + guideId + "/")) {
            if (includeChildPaths) {
                // Every path from path up to path + ":" matches, and digits and '/' sort before
                // ':'. So "/5/7/" matches "/5/7/" and "/5/7/9/" but not "/5/8/".
                sb.append("JOIN LocationPath lp\n")
                    .append("ON l.locationId = lp.locationId\n")
                    .append("AND l.guideId = ").append(guideId).append("\n")
                    .append("AND lp.path COLLATE NOCASE BETWEEN ? AND ?\n");
                // The path values go into args before any filter pattern because their
                // placeholders come first in the SQL.
                args.add(path);
                args.add(path + ":");
            }
            else {
                // Only locations listed under exactly this path pass; the subquery is appended to
                // the LocationLanguage join condition.
                sb.append("AND l.locationId IN (")
                    .append("SELECT locationId\n")
                    .append("FROM LocationPath\n")
                    .append("WHERE guideId = ").append(guideId).append(" AND path = ?)\n");
                args.add(path);
            }
        }

        // Facts column
        if(!factTypes.isEmpty()) {
            sb.append("LEFT JOIN LocationFacts lf\n")
                .append("ON lf.locationId = l.locationId\n")
                .append("AND lf.guideId = ").append(guideId).append("\n")
                .append("AND lf.language = '").append(language).append("'\n")
                .append("AND lf.typeId IN (").append(StringUtils.join(factTypes, ',')).append(")\n");
        }

        // Where
        sb.append("WHERE l.guideId =\n").append(guideId).append("\n")
                .append("AND l.locationId <> ").append(guideId).append("\n");

        // -Filter string
        if (hasFilterString) {
            // The name test and the fact test sit inside one parenthesised OR, so together they
            // form a single AND condition with the rest.
            sb.append("AND (ll.name LIKE ?\n");
            args.add(filterPattern);
            if (!filterTextFactTypes.isEmpty()) {
                // Checking lf.typeId again stops a fact joined only for sorting from making a
                // location match the filter.
                sb.append("OR (lf.typeId IN (").append(StringUtils.join(filterTextFactTypes, ',')).append(") ")
                        .append("AND lf.value LIKE ?)\n");
                args.add(filterPattern);
            }
            sb.append(")\n");
        }

        // -LocationType
        if (!locationTypeIds.isEmpty()) {
            // Type ids are written straight into the SQL; an empty list adds no type restriction.
            sb.append("AND l.categorySubId IN (").append(StringUtils.join(locationTypeIds, ",")).append(")\n");
        }

        // Group by
        sb.append("GROUP BY l.locationId\n");

        // Sort criterion
        sb.append("ORDER BY ");
        // Only ALPHABET, DISTANCE and POPULARITY choose a column; ALPHABET compares names without
        // regard to case.
        switch (sortBy) {
            case ALPHABET:
                sb.append("ll.name COLLATE NOCASE ");
                break;
            case DISTANCE:
                // Without a current location there is no distance column; popularity stands in.
                sb.append(currentLocation != null ? "distance " : "l.score ");
                break;
            case POPULARITY:
                sb.append("l.score ");
                break;
            default:
                break;
        }
        // The direction applies to the chosen column; for example, POPULARITY with sortAscending
        // false lists the highest scores first.
        sb.append(sortAscending ? "ASC\n" : "DESC\n");

        // Limit
        if (limit != 0) {
            // A limit of 0 leaves out LIMIT, so all matches are returned.
            sb.append("LIMIT ").append(limit).append("\n");
        }

        // Offset
        if (offset != 0) {
            // An offset of 0 leaves out OFFSET, so the page starts at the first row.
            sb.append("OFFSET ").append(offset);
        }

        sb.append(";");

        return queryRaw(sb.toString(), getRawRowMapper(), CollectionUtils.toArray(args, String.class)).getResults();
    }

    /**
     * Counts distinct locations for the guide and language under the path and types. It uses the
     * same joins and conditions as getFilteredAndOrderedLocations, minus filter text and facts.
     */
    public long getPathAndTypeLocationCount(String path, boolean includeChildPaths, List<Integer> locationTypeIds, int guideId, Language language) throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        List<String> args = new ArrayList<>();

        // COUNT(distinct) counts each location once, even when the path join yields several rows
        // for it.
        sb.append("SELECT COUNT(distinct l.locationId)\n");

        // Main table columns
        sb.append("FROM Location l\n")
                .append("JOIN LocationLanguage ll\n")
                .append("ON ll.locationId = l.locationId\n")
                .append("AND ll.guideId = ").append(guideId).append("\n")
                .append("AND ll.language = '").append(language).append("'\n");

        if (!path.equals("/" + guideId + "/")) {
            if (includeChildPaths) {
                sb.append("JOIN LocationPath lp\n")
                    .append("ON l.locationId = lp.locationId\n")
                    .append("AND l.guideId = ").append(guideId).append("\n")
                    .append("AND lp.path COLLATE NOCASE BETWEEN ? AND ?\n");
                args.add(path);
                args.add(path + ":");
            }
            else {
                sb.append("AND l.locationId IN (")
                    .append("SELECT locationId\n")
                    .append("FROM LocationPath\n")
                    .append("WHERE guideId = ").append(guideId).append(" AND path = ?)\n");
                args.add(path);
            }
        }

        // Where
        sb.append("WHERE l.guideId =\n").append(guideId).append("\n")
                .append("AND l.locationId <> ").append(guideId).append("\n");

        // -LocationType
        if (!locationTypeIds.isEmpty()) {
            sb.append("AND l.categorySubId IN (").append(StringUtils.join(locationTypeIds, ",")).append(")\n");
        }

        sb.append(";");

        // queryRawValue reads the first column of the single result row as a long.
        return queryRawValue(sb.toString(), CollectionUtils.toArray(args, String.class));
    }

    @Override
    public RawRowMapper<GuideLocation> getRawRowMapper() {
        // Each call creates a new mapper from this DAO's table info and the computed-column set.
        return new BaseRawQueryDao.NullSkipRawRowMapper<>(tableInfo, UNMAPPED_COLUMNS);
    }
}
