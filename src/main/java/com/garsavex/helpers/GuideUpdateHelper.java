package com.garsavex.helpers;

import android.content.DialogInterface;

import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MapDownloadActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.models.Guide;

import java.util.concurrent.Callable;

/**
 * Stands in front of an action that an outdated guide cannot serve (e.g. filtering and search need
 * the guide's location paths): asks the user to update the guide instead. Updating opens the guide's
 * downloads, where its data is updated.
 */
public class GuideUpdateHelper {

	private final Guide mGuide;
	private final AbstractFragmentActivity mActivity;
	private final Callable<Boolean> mIsOutdated;
	private final String mMessage;
	private final String mUpdateLabel;
	private final String mDeclineLabel;
	private final Runnable mOnUpdate;
	private final Runnable mOnDecline;
	private final boolean mAskOnce;
	private final boolean mCancelable;
	private boolean mDeclined;

	/**
	 * @param onUpdate  run after the update was chosen; may be null
	 * @param onDecline run after the update was declined; may be null
	 * @param askOnce   once declined, the prompt no longer stands in front of the action
	 */
	public GuideUpdateHelper(Guide guide, AbstractFragmentActivity activity, Callable<Boolean> isOutdated, String message,
			String updateLabel, String declineLabel, Runnable onUpdate, Runnable onDecline, boolean askOnce,
			boolean cancelable) {
		mGuide = guide;
		mActivity = activity;
		mIsOutdated = isOutdated;
		mMessage = message;
		mUpdateLabel = updateLabel;
		mDeclineLabel = declineLabel;
		mOnUpdate = onUpdate;
		mOnDecline = onDecline;
		mAskOnce = askOnce;
		mCancelable = cancelable;
	}

	/**
	 * Shows the update prompt when the guide is outdated.
	 *
	 * @return true when the prompt shows, so the caller's action does not run
	 */
	public boolean tryUpdate() {
		try {
			if (mAskOnce && mDeclined || !mIsOutdated.call()) {
				return false;
			}
		} catch (Exception e) {
			TwLog.e(getClass(), "Could not tell whether " + mGuide + " is outdated", e);
			return false;
		}
		AlertDialogFragment dialog = mActivity.getDialogManager().showQuestion(null, mMessage, mUpdateLabel, mDeclineLabel);
		dialog.setCancelable(mCancelable);
		dialog.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					MapDownloadActivity.start(mActivity, mGuide);
					run(mOnUpdate);
				} else {
					mDeclined = true;
					run(mOnDecline);
				}
			}
		});
		return true;
	}

	private static void run(Runnable runnable) {
		if (runnable != null) {
			runnable.run();
		}
	}
}
