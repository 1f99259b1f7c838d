package com.garsavex.map.provider;

/**
 * The map engine behind the map screen; the factory gives the one of the selected provider.
 */
public interface MapProvider {

	/**
	 * Hears when the engine is ready.
	 */
	interface MapProviderInitializationListener {

		void onMapProviderInitialized();
	}

	/** Starts the engine; the listener hears when it is ready. */
	void initialize(MapProviderInitializationListener listener);

	/** Releases the engine's resources. */
	void destroy();
}
