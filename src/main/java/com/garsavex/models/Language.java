package com.garsavex.models;

import java.util.Locale;

/**
 * A content language. It is stored in the database, and printed, as its key.
 */
public enum Language {

	ENGLISH("en"),
	GERMAN("de"),
	FRENCH("fr"),
	SPANISH("es"),
	ITALIAN("it");

	private final String mKey;

	Language(String key) {
		mKey = key;
	}

	public String getKey() {
		return mKey;
	}

	public Locale getLocale() {
		return new Locale(mKey);
	}

	/**
	 * The language of the given locale, or English when the app has none for it.
	 */
	public static Language fromLocale(Locale locale) {
		for (Language language : values()) {
			if (language.mKey.equals(locale.getLanguage())) {
				return language;
			}
		}
		return ENGLISH;
	}

	@Override
	public String toString() {
		return mKey;
	}
}
