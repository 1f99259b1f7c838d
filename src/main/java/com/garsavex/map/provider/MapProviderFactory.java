package com.garsavex.map.provider;

import android.content.Context;

/**
 * Gives the map engine of the selected map provider, one shared instance.
 */
public final class MapProviderFactory {

	/** The map providers the app can run on. */
	public enum MapProviderName {
		SKOBBLER
	}

	private static MapProvider sMapProvider;

	private MapProviderFactory() {
	}

	/** The provider the app runs on: Skobbler, the only one it has. */
	public static MapProviderName getSelectedMapProviderName(Context context) {
		return MapProviderName.SKOBBLER;
	}

	public static synchronized MapProvider getMapProvider(Context context) {
		if (sMapProvider == null) {
			sMapProvider = new SkobblerMapProvider();
		}
		return sMapProvider;
	}
}
