package com.garsavex.map.provider;

import android.support.annotation.ColorRes;

import com.garsavex.R;

/**
 * The markers of search results, each in its own colour.
 */
public enum MapIcon {
	WHAT3WORDS_PIN(R.color.pin_what3words),
	CUSTOM_PIN_5(R.color.pin_default_unsaved_address_pin);

	@ColorRes
	public final int colorResId;

	MapIcon(@ColorRes int colorResId) {
		this.colorResId = colorResId;
	}
}
