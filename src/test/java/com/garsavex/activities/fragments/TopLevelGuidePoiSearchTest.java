/*
 * Drives the POI search screen through AppDriver: it opens the screen from the Lisbon guide's
 * Sights chapter, types queries and checks which texts are on screen. The last step builds and
 * destroys a second search screen while a database transaction is open, then lets the work queued
 * for the main looper run.
 */
package com.garsavex.activities.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.garsavex.AppDriver;
import com.garsavex.activities.MainActivityTest;
import com.garsavex.activities.TopLevelGuidePoiSearchActivity;
import com.garsavex.database.DBHelperFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The POI search, opened from a chapter's Search action.
 */
@RunWith(RobolectricTestRunner.class)
public class TopLevelGuidePoiSearchTest {

	@Test
	public void aQueryListsTheChaptersMatchingPlacesAndClosingTheHeaderSearchesTheWholeGuide() throws Exception {
		AppDriver app = MainActivityTest.launchUntilTitle("Lisbon").tap("Sights").tap("Search");
		assertTrue(app.current() instanceof TopLevelGuidePoiSearchActivity);

		app.type("bel");
		assertShows(app, "Map", "Only places in Sights (Sights)", "Belém", "Belém Tower");
		assertHides(app, "São Jorge Castle", "Pastéis de Belém");
		// One letter changes nothing.
		app.type("s");
		assertShows(app, "Belém Tower");
		assertHides(app, "São Jorge Castle");

		app.type("bel").tap("Search the whole guide");
		assertShows(app, "Belém", "Belém Tower", "Pastéis de Belém");
		assertHides(app, "Only places in Sights (Sights)", "São Jorge Castle");

		// The same search left before its narrowed load is done (held at the database meanwhile): the
		// load's header update finds no view.
		SQLiteDatabase database = DBHelperFactory.getHelper().getWritableDatabase();
		// The open transaction holds the database, so the load started by the screen built below
		// cannot finish before that screen is destroyed.
		database.beginTransaction();
		Robolectric.buildActivity(TopLevelGuidePoiSearchActivity.class, app.current().getIntent()).setup().pause().stop().destroy();
		database.endTransaction();
		// Waits at most 200 × 10 ms, about 2 s, and stops as soon as the main looper has work
		// posted.
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		// Runs the posted header update against the destroyed screen; with no assertion after it,
		// the test fails only if this throws.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertShows(AppDriver app, String... texts) {
		// On failure the message lists every text on screen.
		assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList(texts)));
	}

	private static void assertHides(AppDriver app, String... texts) {
		// Reads the texts once, so every check looks at the same screen.
		List<String> shown = app.texts();
		for (String text : texts) {
			assertFalse(shown.toString(), shown.contains(text));
		}
	}
}
