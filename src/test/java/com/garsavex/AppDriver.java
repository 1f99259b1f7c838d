/*
 * Drives Robolectric activities for tests. A launch or explicit intent builds and sets up its
 * activity, then settle() runs the main looper and moves its clock forward until no near task is
 * due and no AsyncTask pool thread is busy. After each round, settle() opens any activity the app
 * started and pops finishing ones, handing each one's result to the activity below, so a driver's
 * stack follows the app's back stack. Taps, typing and text reads walk only shown views,
 * depth-first. A static list keeps every activity set up and not yet popped, so the first driver
 * of a new test destroys the ones left by the previous test.
 */
package com.garsavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Drives the app as a user does: starts the launcher activity, taps views by their text,
 * follows the activities they start and reads what shows. Used by AppStart and the tests.
 */
public class AppDriver {

	/** The activities still alive, and the application of the test that started them. */
	private static final List<ActivityController<? extends Activity>> sAlive = new ArrayList<>();
	/**
	 * The application the activities in sAlive belong to. Robolectric gives each test its own
	 * application, so a different one here marks the start of a new test.
	 */
	private static Application sApplication;

	/**
	 * Activities this driver opened, with the top one last. mIntents holds, at the same index, the
	 * intent that started each one, and the two lists grow and shrink together.
	 */
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
	private final List<Intent> mIntents = new ArrayList<>();

	/**
	 * The launch intent must name a component, since open() loads the activity class by that name.
	 */
	public static AppDriver launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	public static AppDriver start(Intent intent) {
		closeEarlierTests();
		return new AppDriver().open(intent);
	}

	/** Destroys what earlier tests left running, so that their EventBus subscribers are gone. */
	private static void closeEarlierTests() {
		if (sApplication != RuntimeEnvironment.getApplication()) {
			for (ActivityController<? extends Activity> controller : sAlive) {
				// A controller whose activity was already torn down may throw on pause; it is
				// skipped, and the list is cleared either way.
				try {
					controller.pause().stop().destroy();
				} catch (RuntimeException e) {
					// already gone with its test
				}
			}
			sAlive.clear();
			sApplication = RuntimeEnvironment.getApplication();
		}
	}

	/**
	 * Pauses the current top first, as the platform does when another activity comes forward.
	 * setup() takes the new activity through create, start and resume; it is then tracked and the
	 * app settled. A class that can't be found ends the test with IllegalStateException.
	 */
	private AppDriver open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!mStack.isEmpty()) {
				mStack.get(mStack.size() - 1).pause();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			mStack.add(controller);
			sAlive.add(controller);
			mIntents.add(intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return settle();
	}

	public Activity current() {
		return mStack.get(mStack.size() - 1).get();
	}

	/**
	 * The cast is unchecked: a wrong class surfaces as ClassCastException where the result is
	 * assigned.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T current(Class<T> type) {
		return (T) current();
	}

	/** Runs the main looper, delayed posts included, while background work goes on, until all is quiet. */
	public AppDriver settle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Counts rounds in a row with nothing due soon and no busy pool thread. Eight such rounds
		// end the loop, and 400 rounds end it regardless, so a repeating timer cannot hang a test.
		int quiet = 0;
		for (int round = 0; round < 400 && quiet < 8; round++) {
			looper.idle();
			// getNextScheduledTaskTime gives zero when nothing is queued. Tasks more than 2000 ms
			// of clock away are left alone. Example: a post due 500 ms ahead makes idleFor advance
			// the clock 500 ms and run it; one already due still gets 1 ms.
			Duration next = looper.getNextScheduledTaskTime();
			long now = android.os.SystemClock.uptimeMillis();
			if (!next.isZero() && next.toMillis() - now <= 2000) {
				looper.idleFor(Duration.ofMillis(Math.max(1, next.toMillis() - now)));
				quiet = 0;
			} else if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
				quiet = 0;
			} else {
				quiet++;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Runs every round, so an activity started by a task that just ran is opened; opening
			// it nests another settle() inside this loop.
			followStartedActivities();
		}
		return this;
	}

	private void followStartedActivities() {
		// Takes at most one started intent per call. An intent without a component is consumed and
		// dropped.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			open(next);
		}
		// Pops finishing activities but never the root. Each popped activity is torn down, and its
		// result code and data go, with the intent that started it, to the activity below, which
		// then resumes. Example: a screen that calls setResult(RESULT_OK, data) and then finish()
		// lands in its opener's onActivityResult.
		while (mStack.size() > 1 && current().isFinishing()) {
			ActivityController<? extends Activity> done = mStack.remove(mStack.size() - 1);
			Intent started = mIntents.remove(mIntents.size() - 1);
			int code = shadowOf(done.get()).getResultCode();
			Intent data = shadowOf(done.get()).getResultIntent();
			done.pause().stop().destroy();
			sAlive.remove(done);
			shadowOf(current()).receiveResult(started, code, data);
			mStack.get(mStack.size() - 1).resume();
		}
	}

	/**
	 * Taps the shown view whose text or description is the given text (a list row by the list's item
	 * click), else the toolbar's menu item of that title.
	 */
	public AppDriver tap(String text) {
		// Climbs from the matched view to its first clickable ancestor, such as from a label to
		// its row or button. If an AdapterView is reached first, the row directly under it gets an
		// item click with its position and id instead.
		View view = find(text);
		if (view != null) {
			View clickable = view;
			while (!clickable.isClickable() && clickable.getParent() instanceof View) {
				if (clickable.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) clickable.getParent();
					int position = list.getPositionForView(clickable);
					list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
					return settle();
				}
				clickable = (View) clickable.getParent();
			}
			clickable.performClick();
			return settle();
		}
		// Searches only the top-level items of shown toolbars, matched by exact visible title.
		// performIdentifierAction runs the item as a menu selection.
		for (Toolbar toolbar : toolbars(current().getWindow().getDecorView(), new ArrayList<Toolbar>())) {
			MenuItem item = findMenuItem(toolbar.getMenu(), text);
			if (item != null) {
				toolbar.getMenu().performIdentifierAction(item.getItemId(), 0);
				return settle();
			}
		}
		// The message lists the texts on screen, so a failure shows what could have been tapped.
		throw new AssertionError("Nothing to tap named \"" + text + "\" in " + texts());
	}

	/** Types the text into the first shown text field (replacing what it holds). */
	public AppDriver type(String text) {
		// Searches only the activity's window, not a dialog's; the first shown EditText in
		// depth-first order wins. setText replaces the content without key events.
		EditText field = find(current().getWindow().getDecorView(), EditText.class);
		if (field == null) {
			throw new AssertionError("No text field to type \"" + text + "\" into in " + texts());
		}
		field.setText(text);
		return settle();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, Class<T> type) {
		// A hidden view ends the search of its subtree. A shown view of the type is returned
		// before its children are examined.
		if (!view.isShown() || type.isInstance(view)) {
			return view.isShown() ? (T) view : null;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Goes through the activity's own onBackPressed, so overrides see the press. If the activity
	 * then finishes, settle() pops it, unless it is the root.
	 */
	public AppDriver back() {
		current().onBackPressed();
		return settle();
	}

	/**
	 * Searches the latest shown dialog before the activity, so a dialog's text wins over the same
	 * text behind it. Returns null when neither window shows the text.
	 */
	public View find(String text) {
		for (View root : roots()) {
			View found = find(root, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * contentEquals compares the characters of any CharSequence, so styled titles match plain
	 * strings. Submenus are not searched.
	 */
	private static MenuItem findMenuItem(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible() && item.getTitle() != null && title.contentEquals(item.getTitle())) {
				return item;
			}
		}
		return null;
	}

	/** The texts shown: those of the top dialog first, then the activity's. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		for (View root : roots()) {
			collect(root, texts);
		}
		return texts;
	}

	/** Writes a PNG of the activity with the shown dialog drawn over it. */
	public File screenshot(File file) throws Exception {
		View decor = current().getWindow().getDecorView();
		// The bitmap is at least 1x1, because createBitmap rejects a zero size, which an activity
		// not yet laid out would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Views that load what they show when first drawn (the galleries' zoomable image) show it the next time.
		decor.draw(canvas);
		settle();
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			// Centres the dialog over the activity. For example, a 720 px wide activity and a 600
			// px wide dialog shift the dialog 60 px to the right.
			canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		// The file needs a parent path, as target/... has; getParentFile returns null for a bare
		// name.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		// Only the latest dialog counts; an older one still showing behind it is not searched.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			roots.add(dialog.getWindow().getDecorView());
		}
		roots.add(current().getWindow().getDecorView());
		return roots;
	}

	private static View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		// Matches the exact text of a TextView, buttons included, or the content description of
		// any view. The first match in depth-first order wins.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
				|| view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		// Empty texts are skipped, and hidden subtrees are not entered.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	private static List<Toolbar> toolbars(View view, List<Toolbar> found) {
		// isShown also checks every ancestor, so a toolbar inside a hidden group is left out,
		// though the walk still enters that group.
		if (view instanceof Toolbar && view.isShown()) {
			found.add((Toolbar) view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				toolbars(group.getChildAt(i), found);
			}
		}
		return found;
	}
}
