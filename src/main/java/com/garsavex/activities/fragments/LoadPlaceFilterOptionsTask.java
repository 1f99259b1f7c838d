package com.garsavex.activities.fragments;

import android.os.AsyncTask;

import com.garsavex.helpers.filtering.PlaceFilterActivity;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.models.Language;

import de.greenrobot.event.EventBus;

/**
 * Loads the default place filter options of a config and, unless only the defaults are wanted,
 * the options saved for its guide when the config persists them; then always posts a
 * PlaceFilterOptionsLoadedEvent for the requester.
 */
public class LoadPlaceFilterOptionsTask extends AsyncTask<Void, Void, Void> {

	private final Object mRequester;
	private final Language mLanguage;
	private final PlaceFilterConfig mConfig;
	private final boolean mDefaultsOnly;

	public LoadPlaceFilterOptionsTask(Object requester, Language language, PlaceFilterConfig config) {
		this(requester, language, config, false);
	}

	public LoadPlaceFilterOptionsTask(Object requester, Language language, PlaceFilterConfig config, boolean defaultsOnly) {
		mRequester = requester;
		mLanguage = language;
		mConfig = config;
		mDefaultsOnly = defaultsOnly;
	}

	@Override
	protected Void doInBackground(Void... params) {
		EventBus.getDefault().post(new PlaceFilterOptionsLoadedEvent(mRequester,
				PlaceFilterActivity.loadDefaultOptions(mConfig, mLanguage),
				!mDefaultsOnly && mConfig.persistChanges ? PlaceFilterActivity.loadSavedOptions(mConfig.guideId) : null));
		return null;
	}
}
