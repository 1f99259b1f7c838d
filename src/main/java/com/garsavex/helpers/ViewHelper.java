package com.garsavex.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * View animations, backgrounds and touch handling shared by the screens.
 */
public final class ViewHelper {

	private ViewHelper() {
	}

	/**
	 * A circular reveal (API 21+) or a fade that shows or hides the view. Showing makes the view
	 * visible at once; hiding makes it invisible at the end.
	 */
	public static Animator createCircularRevealWithFadeFallback(final View view, boolean show, int centerX, int centerY,
			float radius, int durationMillis) {
		Animator animator;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, show ? 0 : radius, show ? radius : 0);
		} else {
			animator = ObjectAnimator.ofFloat(view, "alpha", show ? 0f : 1f, show ? 1f : 0f);
		}
		animator.setDuration(durationMillis);
		if (show) {
			view.setVisibility(View.VISIBLE);
		} else {
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.INVISIBLE);
				}
			});
		}
		return animator;
	}

	/** A background of the colour that darkens while pressed. */
	public static void setSelectorBackgroundColor(View view, @ColorInt int color) {
		StateListDrawable background = new StateListDrawable();
		int pressed = Color.rgb(Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
		background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressed));
		background.addState(new int[0], new ColorDrawable(color));
		ViewCompat.setBackground(view, background);
	}

	/** Consumes every touch, so nothing below the view gets it. */
	public static View.OnTouchListener newBlockingTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		};
	}
}
