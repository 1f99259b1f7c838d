package com.garsavex.map.provider;

/**
 * The map engine on the Skobbler map SDK (its stand-in in stubs/ needs no start-up, so it is
 * ready at once).
 */
class SkobblerMapProvider implements MapProvider {

	@Override
	public void initialize(MapProviderInitializationListener listener) {
		listener.onMapProviderInitialized();
	}

	@Override
	public void destroy() {
	}
}
