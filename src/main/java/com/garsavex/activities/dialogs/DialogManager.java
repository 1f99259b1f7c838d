/*
 * Builds alert and progress dialog fragments for an activity and shows them on its support
 * fragment manager. The info, error and question methods all pass through showPromptUser, which
 * packs titles and button labels into the fragment's arguments Bundle. show records the dialog it
 * displays, so dismissDialog closes only the most recent one. buildProgress returns its dialog
 * unshown; hand it to show so that dismissDialog can reach it.
 */
package com.garsavex.activities.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.garsavex.R;

/**
 * The IDialogManager of an activity: shows the dialogs on its fragment manager.
 */
public class DialogManager implements IDialogManager {

	/**
	 * Every dialog shown through showPromptUser uses this one fragment tag.
	 */
	private static final String TAG_DIALOG = "DialogManager_Dialog";

	private final FragmentActivity mActivity;
	/**
	 * Replaced on each show, so an earlier dialog stays open and dismissDialog cannot close it.
	 */
	private DialogFragment mShownDialog;

	public DialogManager(FragmentActivity activity) {
		mActivity = activity;
	}

	private static Bundle newArguments(String title, String message) {
		Bundle args = new Bundle();
		args.putString(AlertDialogFragment.ARG_TITLE, title);
		args.putString(AlertDialogFragment.ARG_MSG, message);
		return args;
	}

	@Override
	public AlertDialogFragment showInfo(String message) {
		return showInfo(mActivity.getString(R.string.dialog_info_title), message);
	}

	@Override
	public AlertDialogFragment showInfo(String title, String message) {
		// Only the positive label is set, which gives a one-button OK dialog.
		return showPromptUser(title, message, null, mActivity.getString(R.string.dialog_ok), null, null);
	}

	@Override
	public AlertDialogFragment showError(String message) {
		return showPromptUser(mActivity.getString(R.string.dialog_error_title), message, null,
			mActivity.getString(R.string.dialog_ok), null, null);
	}

	@Override
	public AlertDialogFragment showQuestion(String title, String message, String positiveButton, String negativeButton) {
		return showPromptUser(title, message, null, positiveButton, negativeButton, null);
	}

	@Override
	public AlertDialogFragment showPromptUser(String title, String message, Integer iconResId, String positiveButton,
			String negativeButton, String neutralButton) {
		Bundle args = newArguments(title, message);
		// Checked first because putInt takes a primitive int: unboxing a null Integer would throw
		// NullPointerException.
		if (iconResId != null) {
			args.putInt(AlertDialogFragment.ARG_ICON_RESID, iconResId);
		}
		args.putString(AlertDialogFragment.ARG_POSITIVE_BUTTON_TITLE, positiveButton);
		args.putString(AlertDialogFragment.ARG_NEGATIVE_BUTTON_TITLE, negativeButton);
		args.putString(AlertDialogFragment.ARG_NEUTRAL_BUTTON_TITLE, neutralButton);
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
		show(dialog, TAG_DIALOG);
		return dialog;
	}

	@Override
	public ProgressDialogFragment buildProgress(String title, String message, int max, String cancelTitle) {
		Bundle args = newArguments(title, message);
		args.putInt(ProgressDialogFragment.ARG_MAX_PROGRESS, max);
		// The cancel label goes under the alert's negative-button key.
		args.putString(AlertDialogFragment.ARG_NEGATIVE_BUTTON_TITLE, cancelTitle);
		return ProgressDialogFragment.newInstance(args);
	}

	@Override
	public void show(DialogFragment dialog, String tag) {
		mShownDialog = dialog;
		dialog.show(mActivity.getSupportFragmentManager(), tag);
	}

	@Override
	public void dismissDialog() {
		if (mShownDialog != null) {
			// Allowed even after the activity has saved its state, where a plain dismiss would
			// throw.
			mShownDialog.dismissAllowingStateLoss();
			// Cleared so a second call does nothing.
			mShownDialog = null;
		}
	}
}
