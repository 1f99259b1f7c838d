package com.garsavex.location;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.garsavex.R;

/**
 * Makes sure the user's location is known before an action that needs it: runs the action at
 * once if it is, else tells the user, who may open the location settings, try again or give up
 * (then the fail action runs).
 */
public class LocationRequiredDialog {

	private final LocationManager mLocationManager;
	private final Activity mActivity;
	private final Runnable mOnFail;

	public LocationRequiredDialog(LocationManager locationManager, Activity activity, Runnable onFail) {
		mLocationManager = locationManager;
		mActivity = activity;
		mOnFail = onFail;
	}

	/**
	 * @param offerSettings whether the dialog offers to open the location settings
	 * @param offerRetry    whether the dialog offers to check again
	 */
	public void checkLocationAvailability(final boolean offerSettings, final boolean offerRetry, final Runnable onAvailable) {
		if (mLocationManager.getLastKnownLocation() != null) {
			onAvailable.run();
			return;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setMessage(R.string.location_required_message)
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mOnFail != null) {
							mOnFail.run();
						}
					}
				});
		if (offerSettings) {
			builder.setNeutralButton(R.string.location_settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
		}
		if (offerRetry) {
			builder.setPositiveButton(R.string.location_try_again, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					checkLocationAvailability(offerSettings, offerRetry, onAvailable);
				}
			});
		}
		builder.show();
	}
}
