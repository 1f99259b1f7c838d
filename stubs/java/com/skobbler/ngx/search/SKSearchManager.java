package com.skobbler.ngx.search;

import com.skobbler.ngx.SKCoordinate;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the Skobbler map SDK's address search (com.skobbler.ngx.search), which no registry
 * serves. It searches a small street table of its own: a street matches when each word of the
 * query is the start of a word of the street's name (ignoring case and accents); a number in the
 * query is a house number, placed along the street between the ends of its number range. Online
 * and offline search answer from the same table. Results come nearest to the given point first.
 */
public class SKSearchManager {

	private static final int MAX_RESULT_COUNT = 10;

	/** Street, city, country, lowest and highest house number, coordinates of their ends. */
	private static final Object[][] STREETS = {
		{"Rua Augusta", "Lisboa", "PT", 1, 300, 38.7081, -9.1366, 38.7135, -9.1387},
		{"Rua da Prata", "Lisboa", "PT", 1, 280, 38.7090, -9.1362, 38.7130, -9.1375},
		{"Rua do Ouro", "Lisboa", "PT", 1, 320, 38.7085, -9.1375, 38.7135, -9.1392},
		{"Rua Garrett", "Lisboa", "PT", 1, 120, 38.7109, -9.1425, 38.7111, -9.1398},
		{"Avenida da Liberdade", "Lisboa", "PT", 1, 270, 38.7155, -9.1415, 38.7250, -9.1490},
		{"Avenida 24 de Julho", "Lisboa", "PT", 1, 200, 38.7060, -9.1450, 38.7040, -9.1600},
		{"Rua de Belém", "Lisboa", "PT", 1, 150, 38.6970, -9.2010, 38.6975, -9.1960},
		{"Rua de Santa Catarina", "Porto", "PT", 1, 700, 41.1460, -8.6065, 41.1520, -8.6055},
	};

	private static final SKSearchManager sInstance = new SKSearchManager();

	public static SKSearchManager getInstance() {
		return sInstance;
	}

	/**
	 * The addresses in the country (ISO code; any country when null) that match the query.
	 *
	 * @param online whether the search may go online, else it searches the installed maps
	 */
	public List<SKSearchResult> search(String query, String countryCode, final SKCoordinate near, boolean online) {
		List<String> words = new ArrayList<>();
		int houseNumber = 0;
		for (String word : normalize(query).split("[\\s,]+")) {
			if (word.matches("\\d+")) {
				houseNumber = Integer.parseInt(word);
			} else if (!word.isEmpty()) {
				words.add(word);
			}
		}
		List<SKSearchResult> results = new ArrayList<>();
		for (Object[] street : STREETS) {
			String name = (String) street[0];
			int first = (Integer) street[3];
			int last = (Integer) street[4];
			if (!words.isEmpty() && (countryCode == null || countryCode.equals(street[2])) && matches(normalize(name), words)
					&& houseNumber <= last) {
				double share = houseNumber < first ? 0.5 : (houseNumber - first) / (double) (last - first);
				double latitude = (Double) street[5] + share * ((Double) street[7] - (Double) street[5]);
				double longitude = (Double) street[6] + share * ((Double) street[8] - (Double) street[6]);
				results.add(new SKSearchResult(houseNumber < first ? name : name + " " + houseNumber, (String) street[1],
						new SKCoordinate(latitude, longitude)));
			}
		}
		Collections.sort(results, new Comparator<SKSearchResult>() {
			@Override
			public int compare(SKSearchResult first, SKSearchResult second) {
				return Double.compare(first.getLocation().distanceTo(near), second.getLocation().distanceTo(near));
			}
		});
		return results.subList(0, Math.min(MAX_RESULT_COUNT, results.size()));
	}

	private static boolean matches(String streetName, List<String> queryWords) {
		for (String queryWord : queryWords) {
			if (!(" " + streetName).contains(" " + queryWord)) {
				return false;
			}
		}
		return true;
	}

	private static String normalize(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
	}
}
