package com.garsavex.activities.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;

import com.garsavex.R;

/**
 * Base of the app's dialogs: a DialogFragment that can be handed on as the DialogInterface its
 * listeners get, sized to getDesiredWidth and telling an extra dismiss listener.
 */
public abstract class AbstractDialogFragment extends DialogFragment implements DialogInterface {

	/**
	 * A host (activity or target fragment) that gives the click listener of a dialog by its tag,
	 * for dialogs shown without a listener of their own.
	 */
	public interface Callbacks {
		DialogInterface.OnClickListener getOnClickListener(String tag);
	}

	private DialogInterface.OnDismissListener mOnDismissListener;

	public AbstractDialogFragment setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mOnDismissListener = listener;
		return this;
	}

	/** The target fragment or else the activity, if it gives listeners by tag; else null. */
	protected Callbacks getCallbacks() {
		if (getTargetFragment() instanceof Callbacks) {
			return (Callbacks) getTargetFragment();
		}
		return getActivity() instanceof Callbacks ? (Callbacks) getActivity() : null;
	}

	/** The width of the dialog's window in pixels. */
	protected int getDesiredWidth() {
		return getResources().getDimensionPixelSize(R.dimen.width_dialog);
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null) {
			dialog.getWindow().setLayout(getDesiredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/** Cancels the dialog: the fragment hears onCancel, then it is dismissed. */
	@Override
	public void cancel() {
		if (getDialog() != null) {
			getDialog().cancel();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(this);
		}
	}
}
