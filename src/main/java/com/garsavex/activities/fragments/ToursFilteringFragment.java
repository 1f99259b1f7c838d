/*
 * Before the base post-processing runs, each child chapter's expiration-date fact, read as epoch
 * seconds in the current language, is compared with the current time, and chapters whose date has
 * passed are removed from the list in place.
 */
package com.garsavex.activities.fragments;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.FactDao;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/** Removes expired tours from the child chapters. */
public class ToursFilteringFragment extends FilteringSscGridFragment {
    @Override
    protected void onPostProcessChildChapters(ServerSideChapter parentChapter, List<ServerSideChapter> contentChapters) {
        try {
            final FactDao factDao = DBHelperFactory.getHelper().getFactDao();
            // Converted to seconds to match the stored stamps.
            final long timeInSeconds = System.currentTimeMillis() / 1000;
            for (final Iterator<ServerSideChapter> iterator = contentChapters.iterator(); iterator.hasNext(); ) {
                final ServerSideChapter chapter = iterator.next();
                final Fact dateFact = factDao.findFact(chapter, getLanguage(), FactType.EXPIRATION_DATE);
                if (dateFact != null) {
                    try {
                        final long dateStamp = Long.parseLong(dateFact.getValue());
                        // A stamp equal to the current second counts as expired.
                        if (dateStamp > timeInSeconds) {
                            continue;
                        }
                    }
                    catch (NumberFormatException e) {
                        // Unparseable dates, like chapters with no date fact, are kept.
                        continue;
                    }
                    iterator.remove();
                }
            }
        }
        catch (SQLException e) {
            // On a database error the list may be only partly filtered, and base post-processing
            // still runs.
            e.printStackTrace();
        }
        super.onPostProcessChildChapters(parentChapter, contentChapters);
    }

    @Override
    protected boolean showBestSellerTours() {
        return false;
    }
}
