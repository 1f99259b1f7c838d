/*
 * Builds the overlay's views in the constructor and attaches itself at once to the activity's
 * android.R.id.content, over the whole screen. It places the message box from the anchor's
 * position within that content. dismiss detaches it and runs the callback.
 */
package com.garsavex.tutorial;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain overlay over the activity's content: a dimmed backdrop with the tutorial's message and
 * dismiss button below the anchor (above it when the anchor is in the lower half).
 */
public class TutorialOverlay extends FrameLayout {

	private final Runnable mOnDismissed;

	public TutorialOverlay(Activity activity, Tutorial tutorial, View anchor, Runnable onDismissed) {
		super(activity);
		mOnDismissed = onDismissed;
		// ARGB colour: black at alpha 0xB3, about 70 % opaque.
		setBackgroundColor(0xB3000000);
		// Clickable, so that the screen below gets no touches while the overlay shows.
		setClickable(true);
		if (tutorial.isDismissOnTapAnywhere()) {
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss(true);
				}
			});
		}

		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		// 16 dp converted to pixels, e.g. 32 px at density 2.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		box.setPadding(padding, padding, padding, padding);
		TextView message = new TextView(activity);
		message.setText(tutorial.getMessageResId());
		message.setTextColor(Color.WHITE);
		message.setTextSize(18);
		message.setGravity(Gravity.CENTER);
		box.addView(message);
		Button dismiss = new Button(activity);
		dismiss.setText(tutorial.getDismissButtonLabelResId());
		dismiss.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss(true);
			}
		});
		box.addView(dismiss, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		int[] anchorLocation = new int[2];
		int[] contentLocation = new int[2];
		anchor.getLocationInWindow(anchorLocation);
		content.getLocationInWindow(contentLocation);
		// Anchor top measured from the top of the content view rather than the window, so the
		// margins below are in the frame's coordinates.
		int anchorTop = anchorLocation[1] - contentLocation[1];
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Example with content height 1000: an anchor at top 100 with height 50 has its centre at
		// 125 < 500, so the box goes below it with a top margin of 150. An anchor at top 800 with
		// height 100 centres at 850, so the box ends at its top with a bottom margin of 200. Both
		// views must already be laid out, or their heights read 0.
		if (anchorTop + anchor.getHeight() / 2 < content.getHeight() / 2) {
			params.gravity = Gravity.TOP;
			params.topMargin = anchorTop + anchor.getHeight();
		} else {
			params.gravity = Gravity.BOTTOM;
			params.bottomMargin = content.getHeight() - anchorTop;
		}
		addView(box, params);
		content.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Removes the overlay, fading it out when animated. */
	public void dismiss(boolean animate) {
		final ViewGroup parent = (ViewGroup) getParent();
		if (parent == null) {
			return;
		}
		if (animate) {
			// When animated, the view is removed only when the fade ends, so it stays attached
			// while it fades.
			animate().alpha(0f).withEndAction(new Runnable() {
				@Override
				public void run() {
					parent.removeView(TutorialOverlay.this);
				}
			});
		} else {
			parent.removeView(this);
		}
		// Runs at once, before an animated fade has finished.
		if (mOnDismissed != null) {
			mOnDismissed.run();
		}
	}
}
