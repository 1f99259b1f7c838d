package com.garsavex.network;

/**
 * Tells whether the device is online and who wants to hear when that changes.
 */
public interface NetworkManagerInterface {

	enum Status {
		CONNECTED,
		DISCONNECTED
	}

	Status getStatus();

	void addStatusListener(NetworkStatusListener listener);

	void removeStatusListener(NetworkStatusListener listener);
}
