/*
 * Converts the per-language rows of GuidePurchaseStates into one CloudGuide per guide ID plus one
 * CloudGuideLanguage per accepted row. All reads, inserts and deletions run inside the callable
 * given to doInTransactionIfSupported. Rows are first grouped in two maps and their free flags,
 * photo dates and fallback names are merged; only after the loop are the models created through
 * the DAOs and the three old purchase tables emptied. Rows with no purchase state, location type
 * or name are logged and left out, though their preview alarm is still cancelled.
 */
package com.garsavex.migration;

import android.content.Context;

import com.garsavex.alarm.AlarmScheduler;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.garsavex.database.dao.LocationDao;
import com.garsavex.database.dao.TextsDao;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.PreviewRestrictionMode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class GuideSyncModelMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(final Context context) throws SQLException {
        final DatabaseHelper helper = DBHelperFactory.getHelper();
        final GuidePurchaseStateDao purchaseStateDao = helper.getGuidePurchaseStateDao();
        final LocationDao locationDao = helper.getLocationDao();
        final TextsDao textsDao = helper.getTextsDao();
        final CloudGuideDao guideDao = helper.getCloudGuideDao();
        final CloudGuideLanguageDao guideLanguageDao = helper.getCloudGuideLanguageDao();
        helper.doInTransactionIfSupported(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                List<GuidePurchaseState> guidePurchaseStateList = purchaseStateDao.queryForAll();
                // A null list counts as empty, which skips the whole migration, including the
                // table deletions at the end.
                int size = guidePurchaseStateList != null ? guidePurchaseStateList.size() : 0;
                if (size == 0) {
                    TwLog.i(this.getClass(), "The user has no guides, skipping migration.");
                } else {
                    // guideIdToGuideMap holds one CloudGuide per guide ID. guideToGuideLanguageMap
                    // is keyed by that same CloudGuide instance, so later rows reach their
                    // language list through it.
                    HashMap<Integer, CloudGuide> guideIdToGuideMap = new HashMap<>(size);
                    HashMap<CloudGuide, List<CloudGuideLanguage>> guideToGuideLanguageMap = new HashMap<>(size);
                    for (int i = 0; i < size; ++i) {
                        GuidePurchaseState guidePurchaseState = guidePurchaseStateList.get(i);
                        Integer guideId = guidePurchaseState.getGuideId();
                        Language language = guidePurchaseState.getLanguage();
                        // The alarm ID is the hash code of the guide ID, the digit 0 and the
                        // language's string form joined together; for example, guide 42 gives the
                        // hash of "420" followed by the language. This runs for every row, before
                        // the skip checks below.
                        AlarmScheduler.cancelAlarm(context, (String.valueOf(guideId) + 0 + language).hashCode(), new String[]{PreviewRestrictionManager.class.getName()}, PreviewRestrictionMode.BY_HOURS_SINCE_GUIDE_DOWNLOAD.name());
                        LocationTypeLabel locationTypeLabel = locationDao.getLocationType(guideId);
                        GuidePurchaseState.PurchaseState purchaseState = guidePurchaseState.getState();
                        if (purchaseState == null) {
                            TwLog.w(this.getClass(),  "Inconsistent state, GuidePurchaseStates exists, but no PurchaseState is set for it! Skipping row with guide ID " + guideId + " and language " + language + ".");
                        } else if (locationTypeLabel == null) {
                            TwLog.w(this.getClass(), "Inconsistent state, GuidePurchaseStates exists, but no LocationTypeLabel could be found for it in Location! Skipping row with guide ID " + guideId + " and language " + language + ".");
                        } else {
                            String name = textsDao.getName(guideId, guideId, 0, language);
                            if (name == null || name.trim().isEmpty()) {
                                TwLog.w(this.getClass(), "Inconsistent state, GuidePurchaseStates exists, but no name could be found for it in LocationLanguage! Skipping row with guide ID " + guideId + " and language " + language + ".");
                            } else {
                                Date lastDownloadedPhotos = guidePurchaseState.getTimestampPhotos();
                                List<CloudGuideLanguage> guideLanguageList;
                                // The first accepted row for a guide builds the CloudGuide from
                                // that row's values. Later rows for the same guide only merge into
                                // it.
                                CloudGuide cloudGuide = guideIdToGuideMap.get(guideId);
                                if (cloudGuide == null) {
                                    cloudGuide = new CloudGuide();
                                    cloudGuide.setGuideId(guideId);
                                    cloudGuide.setLocationTypeLabel(locationTypeLabel);
                                    cloudGuide.setLinkedUserId(0L);
                                    cloudGuide.setLinkedUserEmail(null);
                                    // Later rows OR this flag with their own paid state, so it
                                    // ends up true if any accepted row for the guide is not free.
                                    cloudGuide.setIsValue(!guidePurchaseState.isFree());
                                    cloudGuide.setIsDeleted(false);
                                    cloudGuide.setLastDownloadedPhotos(lastDownloadedPhotos);
                                    cloudGuide.setFallbackName(name);
                                    guideIdToGuideMap.put(guideId, cloudGuide);
                                    guideLanguageList = new ArrayList<>(Language.values().length);
                                    guideToGuideLanguageMap.put(cloudGuide, guideLanguageList);
                                } else {
                                    Date oldLastDownloadedPhotos = cloudGuide.getLastDownloadedPhotos();
                                    // Keeps the earliest photo date, since Date.compareTo returns
                                    // -1 when this date is earlier. For example, a stored 10:00
                                    // and a new 09:00 give 09:00, and a stored null is always
                                    // replaced by a non-null date.
                                    if (lastDownloadedPhotos != null && (oldLastDownloadedPhotos == null || lastDownloadedPhotos.compareTo(oldLastDownloadedPhotos) == -1)) {
                                        cloudGuide.setLastDownloadedPhotos(lastDownloadedPhotos);
                                    }
                                    boolean isFree = guidePurchaseState.isFree();
                                    cloudGuide.setIsValue(cloudGuide.isValue() || !isFree);
                                    guideLanguageList = guideToGuideLanguageMap.get(cloudGuide);
                                }
                                Date lastDownloadedGuide = guidePurchaseState.getTimestampGuide();
                                // A missing guide date becomes the current time, so the row is
                                // still stored and can be compared in the fallback-name step
                                // below.
                                if (lastDownloadedGuide == null) {
                                    TwLog.w(this.getClass(), "Found inconsistency in GuidePurchaseStates for row with guide ID " + guideId + " and language " + language + ", last guide download date is not set! Setting to current time in order to complete the migration...");
                                    lastDownloadedGuide = new Date();
                                }
                                CloudGuideLanguage cloudGuideLanguage = new CloudGuideLanguage();
                                cloudGuideLanguage.setGuideId(guideId);
                                cloudGuideLanguage.setLanguage(language);
                                cloudGuideLanguage.setName(name);
                                cloudGuideLanguage.setProductType(guidePurchaseState.getProductType());
                                cloudGuideLanguage.setLastDownloadedGuide(lastDownloadedGuide);
                                guideLanguageList.add(cloudGuideLanguage);
                                // languageIndex is the list size after adding. From the second
                                // language on, the new date is compared only with the previous
                                // entry's date, and an earlier date makes this row's name the
                                // fallback. For example, dates 5 then 3 give the second name,
                                // while dates 3 then 5 keep the first.
                                int languageIndex = guideLanguageList.size();
                                if (languageIndex != 1) {
                                    Date latestLanguageDate = guideLanguageList.get(languageIndex - 2).getLastDownloadedGuide();
                                    if (lastDownloadedGuide.compareTo(latestLanguageDate) == -1) {
                                        cloudGuide.setFallbackName(name);
                                    }
                                }
                            }
                        }
                    }
                    // Models are written only after grouping ends, so each guide is created once
                    // with its merged values. HashMap gives no fixed order over guides.
                    List<CloudGuide> models = new ArrayList<>(guideIdToGuideMap.values());
                    size = models.size();
                    for (int i = 0; i < size; i++) {
                        CloudGuide cloudGuide = models.get(i);
                        // The key is computed from the fully merged CloudGuide, just before it is
                        // created.
                        cloudGuide.setKey(GuideManager.getInstance().calculateGuideKey(cloudGuide));
                        guideDao.create(cloudGuide);
                        // The lookup uses the same instance that was stored as the key during
                        // grouping.
                        List<CloudGuideLanguage> guideLanguages = guideToGuideLanguageMap.get(cloudGuide);
                        int languagesSize = guideLanguages.size();
                        for (int j = 0; j < languagesSize; ++j) {
                            CloudGuideLanguage guideLanguage = guideLanguages.get(j);
                            guideLanguageDao.create(guideLanguage);
                        }
                        TwLog.i(this.getClass(), "Successfully migrated guide:\n" + cloudGuide + "\n, with languages:\n" + guideLanguages);
                    }
                    // The deletions run only after every model was created, so an exception thrown
                    // earlier never reaches them.
                    guideDao.executeRaw("DELETE FROM GuidePurchaseStates;");
                    guideDao.executeRaw("DELETE FROM GuidePurchaseMapping;");
                    guideDao.executeRaw("DELETE FROM BoughtItems;");
                }
                return null;
            }
        });
    }
}
