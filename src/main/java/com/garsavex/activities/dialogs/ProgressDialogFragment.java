/*
 * Alert dialog fragment that shows a progress bar as its content. onCreateDialog reads the maximum
 * from ARG_MAX_PROGRESS before the parent builds the dialog, and buildUpon uses it to pick an
 * indeterminate bar for -1 or a horizontal bar otherwise. setProgress and setMax store their
 * values in fields and apply them to the bar once it exists, so progress set before the dialog is
 * built is applied when the bar is created.
 */
package com.garsavex.activities.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garsavex.R;

public class ProgressDialogFragment extends AlertDialogFragment {

	public static final String ARG_MAX_PROGRESS = "max_progress";

	private int mMaxProgress;
	private ProgressBar mProgressBar;

	private int mCurrentProgress;

	public static ProgressDialogFragment newInstance(Bundle args) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// -1 is the default when the argument is missing and means indeterminate progress; it must
		// be read here because the parent's onCreateDialog calls buildUpon.
		mMaxProgress = getArguments().getInt(ARG_MAX_PROGRESS, -1);

		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	protected MaterialDialog.Builder buildUpon(MaterialDialog.Builder builder) {
		if (mMaxProgress == -1) {
			mProgressBar = (ProgressBar) getActivity().
				getLayoutInflater().
				inflate(R.layout.dialog_progress_indeterminate, null);
		}
		else {
			mProgressBar = (ProgressBar) getActivity().
				getLayoutInflater().
				inflate(R.layout.dialog_progress_horizontal, null);
		}

		builder.content(null);
		builder.customView(mProgressBar, false);

		mProgressBar.setMax(mMaxProgress);
		mProgressBar.setProgress(mCurrentProgress);

		// Makes the fragment non-cancelable; onViewCreated additionally blocks closing the dialog
		// by touching outside it.
		setCancelable(false);

		return builder;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.setCanceledOnTouchOutside(false);
		}
	}

	@Override
	protected int getDesiredWidth() {
		// An indeterminate bar uses its own fixed width from resources; a horizontal bar keeps the
		// parent's width.
		if (mMaxProgress == -1) {
			return getResources().getDimensionPixelSize(R.dimen.width_progress_dialog_indeterminate);
		}
		return super.getDesiredWidth();
	}

	public void setProgress(int progress) {
		if (mProgressBar != null) {
			mProgressBar.setProgress(progress);
		}

		mCurrentProgress = progress;
	}

	public int getProgress() {
		return mCurrentProgress;
	}

	public void setMax(int max) {
		mMaxProgress = max;

		if (mProgressBar != null) {
			mProgressBar.setMax(mMaxProgress);
		}
	}

	@Override
	public void onDestroyView() {
		mProgressBar = null;
		super.onDestroyView();
	}
}
