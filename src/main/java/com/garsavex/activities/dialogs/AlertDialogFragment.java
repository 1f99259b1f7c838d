package com.garsavex.activities.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garsavex.R;

/**
 * A dialog that contains a title, a message, and up to three buttons for the user to dismiss the dialog.
 */
public class AlertDialogFragment extends AbstractDialogFragment implements MaterialDialog.SingleButtonCallback {

	/**
	 * The message text that should be displayed. Expects a string value.
	 */
	public static final String ARG_MSG = "message";

	/**
	 * The title text that should be displayed. Expects a string value.
	 */
	public static final String ARG_TITLE = "title";

	/**
	 * The title of positive button. Expects a string value. If you do not provide this, no positive button will be displayed.
	 */
	public static final String ARG_POSITIVE_BUTTON_TITLE = "positive_button";

	/**
	 * The title of negative button. Expects a string value. If you do not provide this, no negative button will be displayed.
	 */
	public static final String ARG_NEGATIVE_BUTTON_TITLE = "negative_button";

	/**
	 * The title of neutral button. Expects a string value. If you do not provide this, no neutral button will be displayed.
	 */
	public static final String ARG_NEUTRAL_BUTTON_TITLE = "neutral_button";

	/**
	 * The resID of the icon. Expects an int value.
	 */
	public static final String ARG_ICON_RESID = "icon_resid";

	protected TextView tvTitle;
	protected TextView tvMessage;

	private DialogInterface.OnClickListener onClickListener;

	protected String messageText;
	protected String titleText;

	private int mWindowSoftInputMode = 0;


	/**
	 * Sets an OnClickListener to get informed when a button has been clicked.
	 * @param listener The listener to be informed
	 * @return Returns the dialog fragment for call chaining
	 */
	public AlertDialogFragment setOnClickListener(DialogInterface.OnClickListener listener) {
		// Retaining the instance keeps this listener field across configuration changes. A
		// recreated fragment would otherwise lose it.
		setRetainInstance(true);
		this.onClickListener = listener;

		return this;
	}

	/**
	 * Before the views exist, only the field changes. onCreateDialog later overwrites messageText
	 * with the ARG_MSG argument.
	 */
	public void setMessage(String message) {
		if (tvMessage != null) {
			tvMessage.setText(Html.fromHtml(message));
		}

		messageText = message;
	}

	public void setTitle(String title) {
		if (tvTitle != null) {
			tvTitle.setText(Html.fromHtml(title));
		}
		titleText = title;
	}

	/**
	 * Order of preference: the displayed text, then a non-empty stored message, then ARG_MSG. The
	 * result may be null.
	 */
	public String getMessageText() {
		String message = null;
		if (tvMessage != null) {
			message = tvMessage.getText().toString();
		}
		else if (!TextUtils.isEmpty(messageText)) {
			message = messageText;
		}
		else {
			message = getStringFromBundle(getArguments(), ARG_MSG);
		}

		return message;
	}

	/**
	 * Creates a new AlertDialogFragment with a specified title, message and button labels
	 *
	 * @param args Use the {@link AlertDialogFragment#ARG_TITLE},
	 * {@link AlertDialogFragment#ARG_MSG},
	 * {@link AlertDialogFragment#ARG_POSITIVE_BUTTON_TITLE},
	 * {@link AlertDialogFragment#ARG_NEGATIVE_BUTTON_TITLE}, and
	 * {@link AlertDialogFragment#ARG_NEUTRAL_BUTTON_TITLE} constants to guarantee a correct construction of
	 * your arguments bundle.
	 */
	public static AlertDialogFragment newInstance(Bundle args) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int buttonColor = ContextCompat.getColor(getActivity(), R.color.color_accent);

		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

		Bundle bundle = getArguments();

		// A button is added only when its title argument resolves. A missing key or a resource ID
		// of zero or less gives no button.
		String positiveButtonText = getStringFromBundle(bundle, ARG_POSITIVE_BUTTON_TITLE);
		if (positiveButtonText != null) {
			builder.positiveText(positiveButtonText)
				.positiveColor(buttonColor)
				.onPositive(this);
		}

		String negativeButtonText = getStringFromBundle(bundle, ARG_NEGATIVE_BUTTON_TITLE);
		if (negativeButtonText != null) {
			builder.negativeText(negativeButtonText)
				.negativeColor(buttonColor)
				.onNegative(this);
		}

		String neutralButtonText = getStringFromBundle(bundle, ARG_NEUTRAL_BUTTON_TITLE);
		if (neutralButtonText != null) {
			builder.neutralText(neutralButtonText)
				.neutralColor(buttonColor)
				.onNeutral(this);
		}

		// Replaces any title passed to setTitle before the dialog was created.
		titleText = getStringFromBundle(bundle, ARG_TITLE);
		if (titleText != null) {
			builder.title(titleText);
		}

		messageText = getStringFromBundle(bundle, ARG_MSG);
		// An empty message adds no content, so the dialog shows only its title and buttons.
		if (messageText != null && !messageText.isEmpty()) {
				builder.content(messageText);
		}

		// Subclasses can replace the content with a custom view in buildUpon before the dialog is
		// shown.
		Dialog dialog = buildUpon(builder).show();
		Window window = dialog.getWindow();
		if (window != null) {
			// Applies a mode that setWindowSoftInputMode stored before the dialog existed.
			window.setSoftInputMode(mWindowSoftInputMode);
		}
		return dialog;
	}

	protected MaterialDialog.Builder buildUpon(MaterialDialog.Builder builder) {
		return builder;
	}

	/**
	 * Accepts a String or an Integer string resource ID. Other types, missing keys and IDs of zero
	 * or less give null. The bundle must be non-null.
	 */
	protected String getStringFromBundle(Bundle bundle, String argName) {
		String string = null;
		Object object = bundle.get(argName);
		if (object instanceof String) {
			string = (String) object;
		}
		else if (object instanceof Integer) {
			Integer resId = (Integer) object;
			if (resId > 0) {
				string = getString(resId);
			}
		}

		return string;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After the views are gone, the setters only update the text fields.
		this.tvMessage = null;
		this.tvTitle = null;
	}

	public void setWindowSoftInputMode(int mode) {
		mWindowSoftInputMode = mode;
		if (getDialog() != null) {
			getDialog().getWindow().setSoftInputMode(mode);
		}
	}

	@Override
	public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
		// The negative button goes through cancel(); the other buttons go through dismiss().
		if (which == DialogAction.NEGATIVE) {
			cancel();
		}
		else {
			dismiss();
		}

		// A directly set listener wins. Otherwise the callbacks are asked for a listener by this
		// fragment's tag.
		DialogInterface.OnClickListener listener = onClickListener;

		if (getCallbacks() != null && listener == null) {
			listener = getCallbacks().getOnClickListener(getTag());
		}

		if (listener != null) {
			listener.onClick(this, getWhich(which));
		}
	}

	/**
	 * Any action other than positive or neutral maps to BUTTON_NEGATIVE.
	 */
	private static int getWhich(DialogAction action) {
		switch (action) {
			case POSITIVE:
				return DialogInterface.BUTTON_POSITIVE;
			case NEUTRAL:
				return DialogInterface.BUTTON_NEUTRAL;
			default:
				return DialogInterface.BUTTON_NEGATIVE;
		}
	}
}
