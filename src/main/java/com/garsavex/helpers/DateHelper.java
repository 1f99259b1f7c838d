package com.garsavex.helpers;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Dates as the user's settings show them.
 */
public final class DateHelper {

	private DateHelper() {
	}

	/** The date in the device's short date format. */
	public static String getFormattedDate(Context context, Date date) {
		return DateFormat.getDateFormat(context).format(date);
	}
}
