package com.garsavex.models;

import java.io.Serializable;

/**
 * A chapter or place of a guide as the screens show it: its location with the title and type
 * name in the shown language.
 */
public class ServerSideChapter extends Location implements Serializable {

	private String mTitle;

	private String mCategorySubName;

	private Language mLanguage;

	public ServerSideChapter() {
	}

	public ServerSideChapter(GuideLocation location) {
		super(location);
		mTitle = location.getName();
		mCategorySubName = location.getCategorySubName();
		mLanguage = location.getLanguage();
	}

	/**
	 * Places have location ids below 1000000000; chapters and other content have higher ones.
	 */
	public boolean isPoi() {
		return getLocationId() < 1000000000;
	}

	public String getTitle() {
		return mTitle;
	}

	public CharSequence getCategorySubName() {
		return mCategorySubName;
	}

	public Language getLanguage() {
		return mLanguage;
	}
}
