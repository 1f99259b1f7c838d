/*
 * Looks up guide metadata rows by guide id and language, or by guide id, language and key. Each
 * lookup uses a query prepared on first use and reused, with SelectArg values set on every call.
 * Because the DAO declares no id type, updates go to a CompoundKeyTableUpdater that is created on
 * the first update and kept for later ones.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.util.CompoundKeyTableUpdater;
import com.garsavex.models.GuideMetaData;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.List;

public class GuideMetaDataDao extends BaseDaoImpl<GuideMetaData, Void> {

    private CompoundKeyTableUpdater<GuideMetaData> mUpdater;
    /**
     * Both lookups share these arguments, so each call sets every value its query reads before
     * running it.
     */
    private SelectArg mGuideIdArg = new SelectArg();
    private SelectArg mLanguageArg = new SelectArg();
    private SelectArg mKeyArg = new SelectArg();
    private PreparedQuery<GuideMetaData> mGetForGuideAndLanguage;
    private PreparedQuery<GuideMetaData> mGetForGuideLanguageAndKey;

    public GuideMetaDataDao(ConnectionSource connectionSource, DatabaseTableConfig<GuideMetaData> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }

    public GuideMetaDataDao(ConnectionSource connectionSource, Class<GuideMetaData> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * This leaves the connection source unset; ORMLite needs it set and the DAO initialised before
     * any query here.
     */
    public GuideMetaDataDao(Class<GuideMetaData> dataClass) throws SQLException {
        super(dataClass);
    }

    public List<GuideMetaData> getForGuideAndLanguage(int guideId, Language language) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);
        if (mGetForGuideAndLanguage == null) {
            mGetForGuideAndLanguage = queryBuilder().where().eq("guideId", mGuideIdArg).and().eq("language", mLanguageArg).prepare();
        }
        return query(mGetForGuideAndLanguage);
    }

    public GuideMetaData getForGuideLanguageAndKey(int guideId, Language language, String key) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);
        mKeyArg.setValue(key);
        if (mGetForGuideLanguageAndKey == null) {
            mGetForGuideLanguageAndKey = queryBuilder().where().eq("guideId", mGuideIdArg).and().eq("language", mLanguageArg).and().eq("key", mKeyArg).prepare();
        }
        // Returns the first matching row, or null when the guide and language have no metadata
        // with that key.
        return queryForFirst(mGetForGuideLanguageAndKey);
    }

    /**
     * The update count comes from the compound-key updater, not from ORMLite's id-based update.
     */
    @Override
    public int update(GuideMetaData data) throws SQLException {
        if (mUpdater == null) {
            mUpdater = new CompoundKeyTableUpdater<GuideMetaData>(this);
        }
        return mUpdater.update(data);
    }

}
