/*
 * Exercises the dialog manager's four dialog kinds on a freshly launched activity at a fixed phone
 * size, using native graphics so the screenshots are real renders. Each test builds a dialog,
 * calls settle so that it is on screen, reads the visible texts and taps buttons. A shared
 * listener appends each button code to mClicks. JUnit creates a new instance for each test method,
 * so every test gets its own app, dialog manager and click list.
 */
package com.garsavex.activities.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garsavex.AppDriver;
import com.garsavex.activities.AbstractFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The four dialogs, opened through the dialog manager of the running launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DialogManagerTest {

	/**
	 * Field initialisers run once per test, because JUnit makes a new instance of the class for
	 * each test method.
	 */
	private final AppDriver mApp = AppDriver.launch();
	private final IDialogManager mDialogs = mApp.current(AbstractFragmentActivity.class).getDialogManager();
	/**
	 * Button codes in the order they were clicked. It is compared as a whole list, so a missing or
	 * extra click fails.
	 */
	private final List<Integer> mClicks = new ArrayList<>();
	private final DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mClicks.add(which);
		}
	};

	/**
	 * Fills the three arguments that the alert-style fragments read. The HTML test and the
	 * custom-view test share it.
	 */
	private static Bundle args(String title, String message, String positive) {
		Bundle args = new Bundle();
		args.putString(AlertDialogFragment.ARG_TITLE, title);
		args.putString(AlertDialogFragment.ARG_MSG, message);
		args.putString(AlertDialogFragment.ARG_POSITIVE_BUTTON_TITLE, positive);
		return args;
	}

	/**
	 * Looks only at the most recent dialog Robolectric recorded; the result is false when no
	 * dialog has been shown.
	 */
	private boolean dialogShows() {
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	@Test
	public void questionShowsItsTextsAndButtonsAndTellsTheListener() throws Exception {
		mDialogs.showQuestion("Leave the map?", "Your pin is not saved.", "Leave", "Stay").setOnClickListener(mListener);
		// Without settle, the question would not be on screen yet and its texts would be missing.
		mApp.settle();
		assertTrue(mApp.texts().toString(), mApp.texts().containsAll(Arrays.asList("Leave the map?", "Your pin is not saved.", "Leave", "Stay")));
		mApp.screenshot(new File("target/dialog-question.png"));

		mApp.tap("Leave");
		// Leave is the positive button. The second question's Stay then appends the negative code
		// after it.
		assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE), mClicks);
		assertFalse(dialogShows());

		// A one-element array lets the anonymous listener set a flag that the test can read
		// afterwards.
		final boolean[] dismissed = new boolean[1];
		mDialogs.showQuestion("Leave the map?", "Your pin is not saved.", "Leave", "Stay").setOnClickListener(mListener)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dismissed[0] = true;
				}
			});
		mApp.settle().tap("Stay");
		assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), mClicks);
		assertFalse(dialogShows());
		assertTrue(dismissed[0]);
	}

	@Test
	public void progressDialogShowsItsProgressUntilDismissed() throws Exception {
		// Maximum 100. The progress is set to 40 only after the dialog is shown, so the bar must
		// reflect updates made while it is open.
		ProgressDialogFragment progress = mDialogs.buildProgress("Downloading maps", "Lisbon", 100, "Cancel");
		mDialogs.show(progress, "progress");
		mApp.settle();
		progress.setProgress(40);
		// The dialog's custom view is the progress bar itself.
		ProgressBar bar = (ProgressBar) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
		assertTrue(mApp.texts().toString(), mApp.texts().containsAll(Arrays.asList("Downloading maps", "Cancel")));
		assertEquals(40, bar.getProgress());
		assertEquals(100, bar.getMax());
		mApp.screenshot(new File("target/dialog-progress.png"));

		// Called without a tag; settle lets the dismissal take effect before the check.
		mDialogs.dismissDialog();
		mApp.settle();
		assertFalse(dialogShows());
	}

	@Test
	public void htmlTextDialogRendersItsMessage() {
		mDialogs.show(HtmlTextDialogFragment.newInstance(args("Opening hours", "<b>Daily</b><br>9-18", "OK")), "html");
		mApp.settle();
		assertTrue(mApp.texts().containsAll(Arrays.asList("Opening hours", "OK")));
		// The br tag becomes a newline and the bold tags leave only their text, so the shown
		// string is Daily, a newline, then 9-18.
		assertTrue(mApp.texts().toString(), mApp.texts().contains("Daily\n9-18"));
	}

	@Test
	public void customViewDialogShowsTheViewAndTellsTheListener() {
		TextView view = new TextView(mApp.current());
		view.setText("Custom content");
		// A message is passed but must not appear, because the custom view takes its place.
		mDialogs.show(CustomViewDialogFragment.newInstance(args("Pick one", "unused", "Done"), view).setOnClickListener(mListener), "custom");
		mApp.settle();
		assertTrue(mApp.texts().toString(), mApp.texts().containsAll(Arrays.asList("Pick one", "Custom content", "Done")));
		assertFalse(mApp.texts().contains("unused"));

		mApp.tap("Done");
		assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE), mClicks);
		assertFalse(dialogShows());
	}
}
