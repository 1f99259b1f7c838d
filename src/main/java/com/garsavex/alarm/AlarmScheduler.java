package com.garsavex.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The app's alarms: a broadcast to each target class, with the tag as the intent's action and a
 * request code telling the alarms of one target apart.
 */
public final class AlarmScheduler {

	private AlarmScheduler() {
	}

	/**
	 * Cancels the alarm of the request code and tag at each target class; one never set is left be.
	 */
	public static void cancelAlarm(Context context, int requestCode, String[] targetClassNames, String tag) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (String targetClassName : targetClassNames) {
			Intent intent = new Intent(tag).setClassName(context, targetClassName);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
					PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
			if (pendingIntent != null) {
				alarmManager.cancel(pendingIntent);
				pendingIntent.cancel();
			}
		}
	}
}
