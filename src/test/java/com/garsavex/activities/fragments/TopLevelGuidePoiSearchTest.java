package com.garsavex.activities.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsavex.AppDriver;
import com.garsavex.activities.MainActivityTest;
import com.garsavex.activities.TopLevelGuidePoiSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The POI search, opened from a chapter's Search action.
 */
@RunWith(RobolectricTestRunner.class)
public class TopLevelGuidePoiSearchTest {

	@Test
	public void aQueryListsTheChaptersMatchingPlacesAndClosingTheHeaderSearchesTheWholeGuide() {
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
	}

	private static void assertShows(AppDriver app, String... texts) {
		assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList(texts)));
	}

	private static void assertHides(AppDriver app, String... texts) {
		List<String> shown = app.texts();
		for (String text : texts) {
			assertFalse(shown.toString(), shown.contains(text));
		}
	}
}
