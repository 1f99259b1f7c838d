package com.garsavex.database.util;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

/**
 * Updates a row of a table without an id column: the row is found by its uniqueCombo fields, and
 * every other column is set from the object.
 */
public class CompoundKeyTableUpdater<T> {

    private final BaseDaoImpl<T, ?> mDao;

    public CompoundKeyTableUpdater(BaseDaoImpl<T, ?> dao) {
        mDao = dao;
    }

    /**
     * Returns the number of rows changed, 0 when no row has the object's key.
     */
    public int update(T data) throws SQLException {
        UpdateBuilder<T, ?> updateBuilder = mDao.updateBuilder();
        Where<T, ?> where = updateBuilder.where();
        boolean firstKey = true;
        for (FieldType fieldType : mDao.getTableInfo().getFieldTypes()) {
            SelectArg value = new SelectArg(fieldType.extractJavaFieldValue(data));
            if (fieldType.isUniqueCombo()) {
                if (!firstKey) {
                    where.and();
                }
                where.eq(fieldType.getColumnName(), value);
                firstKey = false;
            } else {
                updateBuilder.updateColumnValue(fieldType.getColumnName(), value);
            }
        }
        return updateBuilder.update();
    }
}
