package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A DAO whose rows come from a raw query (getRawQuery) rather than from its own table. Query
 * builder conditions are turned into SQL and applied to that query.
 */
public abstract class BaseRawQueryDao<T, ID> extends BaseDaoImpl<T, ID> {

    protected BaseRawQueryDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    protected BaseRawQueryDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * True when the raw query is used as a sub-select, so the conditions can name its result
     * columns; false appends them to the raw query as its WHERE clause.
     */
    protected boolean isWrapQueryNeeded() {
        return false;
    }

    protected abstract String getRawQuery();

    /**
     * The raw query restricted by the where conditions, with their values written into the SQL.
     */
    public String prepareQuery(Where<T, ID> where) throws SQLException {
        if (isWrapQueryNeeded()) {
            return "SELECT * FROM (" + getRawQuery() + ") WHERE " + where.getStatement();
        }
        return getRawQuery() + " WHERE " + where.getStatement();
    }

    public String addOrderBy(String query, String column, boolean ascending) {
        return query + " ORDER BY " + column + (ascending ? " ASC" : " DESC");
    }

    public List<T> executeRawSelectQuery(String query) throws SQLException {
        return queryRaw(query, getRawRowMapper()).getResults();
    }

    /**
     * The first row of the query, or null when it has none.
     */
    public T executeRawSelectQuerySingle(String query) throws SQLException {
        List<T> results = executeRawSelectQuery(query);
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Deletes the rows of the table that match the where clause with its ? arguments, and returns
     * how many were deleted.
     */
    public int deleteRaw(String table, String whereClause, String[] whereArgs) throws SQLException {
        return updateRaw("DELETE FROM " + table + " WHERE " + whereClause, whereArgs);
    }

    @Override
    public RawRowMapper<T> getRawRowMapper() {
        return new NullSkipRawRowMapper<>(tableInfo, Collections.<String>emptySet());
    }

    /**
     * Maps a raw result row by column name, leaving out NULL values (e.g. of LEFT JOINs) and the
     * given computed columns that have no field.
     */
    public static class NullSkipRawRowMapper<T, ID> implements RawRowMapper<T> {

        private final TableInfo<T, ID> mTableInfo;

        private final Set<String> mUnmappedColumns;

        public NullSkipRawRowMapper(TableInfo<T, ID> tableInfo, Set<String> unmappedColumns) {
            mTableInfo = tableInfo;
            mUnmappedColumns = unmappedColumns;
        }

        @Override
        public T mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
            T row = mTableInfo.createObject();
            for (int i = 0; i < columnNames.length; i++) {
                if (resultColumns[i] == null || mUnmappedColumns.contains(columnNames[i])) {
                    continue;
                }
                FieldType fieldType = mTableInfo.getFieldTypeByColumnName(columnNames[i]);
                fieldType.assignField(row, fieldType.convertStringToJavaField(resultColumns[i], i), false, null);
            }
            return row;
        }
    }
}
