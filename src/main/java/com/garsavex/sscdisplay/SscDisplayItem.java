package com.garsavex.sscdisplay;

import android.support.annotation.ColorInt;
import android.text.TextUtils;

import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Fact;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;
import java.util.List;

/**
 * What a grid cell shows of a chapter or place: its title, a line of details (its type and facts,
 * e.g. "Restaurant · Av. 24 de Julho 49") and, for a chapter, the colour of its cell.
 */
public class SscDisplayItem {

	private final ServerSideChapter mChapter;
	private final String mDetails;
	@ColorInt
	private final int mColor;

	private SscDisplayItem(ServerSideChapter chapter, String details, @ColorInt int color) {
		mChapter = chapter;
		mDetails = details;
		mColor = color;
	}

	public static SscDisplayItem newItem(ServerSideChapter chapter, List<Fact> facts, @ColorInt int color) {
		List<CharSequence> details = new ArrayList<>();
		if (!TextUtils.isEmpty(chapter.getCategorySubName())) {
			details.add(chapter.getCategorySubName());
		}
		for (Fact fact : facts) {
			details.add(fact.getValue());
		}
		return new SscDisplayItem(chapter, StringUtils.join(details, " · "), color);
	}

	public ServerSideChapter getChapter() {
		return mChapter;
	}

	public String getTitle() {
		return mChapter.getTitle();
	}

	public String getDetails() {
		return mDetails;
	}

	@ColorInt
	public int getColor() {
		return mColor;
	}
}
