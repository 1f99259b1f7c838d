package com.garsavex.network;

/**
 * Hears about changes of the device's network status.
 */
public interface NetworkStatusListener {

	void onStatusChanged(NetworkManagerInterface.Status newStatus);
}
