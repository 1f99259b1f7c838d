/*
 * Alert dialog fragment that shows a caller-supplied view in place of the text message, plugged in
 * through the parent's buildUpon hook, and detaches that view from its parent when the fragment's
 * view is destroyed.
 */
package com.garsavex.activities.dialogs;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.afollestad.materialdialogs.MaterialDialog;

public class CustomViewDialogFragment extends AlertDialogFragment {

	private View mCustomView;


	public View getCustomView() {
		return mCustomView;
	}

	public static CustomViewDialogFragment newInstance(Bundle args, View customView) {
		CustomViewDialogFragment fragment = new CustomViewDialogFragment();
		fragment.setArguments(args);
		fragment.mCustomView = customView;
		return fragment;
	}

	@Override
	protected MaterialDialog.Builder buildUpon(MaterialDialog.Builder builder) {
		if (mCustomView != null) {
			// Clears any message content so only the custom view is shown below the title.
			builder.content(null);
			builder.customView(mCustomView, false);
		}
		return super.buildUpon(builder);
	}

	@Override
	public void onDestroyView() {
		// Detaching lets the same view instance be added to a dialog again, since a view can have
		// only one parent.
		ViewParent parent = mCustomView != null ? mCustomView.getParent() : null;
		if (mCustomView != null && parent != null && parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(mCustomView);
		}

		super.onDestroyView();
	}
}
