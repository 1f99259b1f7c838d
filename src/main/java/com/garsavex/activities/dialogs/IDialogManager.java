package com.garsavex.activities.dialogs;

import android.support.v4.app.DialogFragment;

/**
 * Builds and shows a screen's dialogs. Each returned dialog is shown already; a click listener set
 * on it right away still hears its buttons.
 */
public interface IDialogManager {

	/** An info dialog under the default info title, with an OK button. */
	AlertDialogFragment showInfo(String message);

	AlertDialogFragment showInfo(String title, String message);

	/** An error dialog under the default error title, with an OK button. */
	AlertDialogFragment showError(String message);

	AlertDialogFragment showQuestion(String title, String message, String positiveButton, String negativeButton);

	/** A prompt with up to three buttons; a null button title leaves that button out. */
	AlertDialogFragment showPromptUser(String title, String message, Integer iconResId, String positiveButton,
			String negativeButton, String neutralButton);

	/**
	 * A progress dialog, not yet shown, running from 0 to max (indeterminate when max is -1), with a
	 * cancel button if cancelTitle is given.
	 */
	ProgressDialogFragment buildProgress(String title, String message, int max, String cancelTitle);

	/** Shows the dialog; it becomes the one that dismissDialog closes. */
	void show(DialogFragment dialog, String tag);

	/** Closes the dialog shown last through this manager. */
	void dismissDialog();
}
