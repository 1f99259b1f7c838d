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
	private static MapProviderName sConfiguredName = MapProviderName.SKOBBLER;

	private MapProviderFactory() {
	}

	/** The provider the app runs on: Skobbler, the only one it has. */
	public static MapProviderName getSelectedMapProviderName(Context context) {
		return MapProviderName.SKOBBLER;
	}

	/** Makes the named provider the one getMapProvider gives; a change destroys the former one. */
	public static synchronized void setConfiguredMapProviderName(Context context, MapProviderName name) {
		if (name != sConfiguredName && sMapProvider != null) {
			sMapProvider.destroy();
			sMapProvider = null;
		}
		sConfiguredName = name;
	}

	public static synchronized MapProvider getMapProvider(Context context) {
		if (sMapProvider == null) {
			// Skobbler is the only provider.
			sMapProvider = new SkobblerMapProvider();
		}
		return sMapProvider;
	}
}
