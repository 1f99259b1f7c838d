/*
 * Alert dialog fragment that renders its message as HTML inside an inflated text layout, with list
 * tags handled by ListTagHandler, instead of the builder's plain content text.
 */
package com.garsavex.activities.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garsavex.R;
import com.garsavex.helpers.ListTagHandler;

public class HtmlTextDialogFragment extends AlertDialogFragment {

	private View mCustomView;

	public static HtmlTextDialogFragment newInstance(Bundle args) {
		HtmlTextDialogFragment fragment = new HtmlTextDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected MaterialDialog.Builder buildUpon(MaterialDialog.Builder builder) {
		// getMessageText falls back to messageText, which the parent's onCreateDialog sets from
		// the arguments before it calls buildUpon, so the HTML comes from ARG_MSG.
		mCustomView = LayoutInflater.from(builder.getContext())
			.inflate(R.layout.dialog_text, null, false);

		TextView textView = (TextView) mCustomView.findViewById(R.id.dialog_text);
		textView.setText(Html.fromHtml(getMessageText(), null, new ListTagHandler()));

		// Clears the plain content so the message is not shown twice alongside the custom view.
		builder.content(null);
		builder.customView(mCustomView, false);

		return super.buildUpon(builder);
	}

	@Override
	public void onDestroyView() {
		// Removes the inflated view from its parent as the fragment's view is destroyed, before
		// the parent class clears its own view fields.
		ViewParent parent = mCustomView != null ? mCustomView.getParent() : null;
		if (mCustomView != null && parent != null && parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(mCustomView);
		}

		super.onDestroyView();
	}
}
