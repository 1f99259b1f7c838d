/*
 * Keeps one process-wide instance, made by initialize, that caches the connectivity status. The
 * constructor reads the status once and then registers for connectivity broadcasts. Each broadcast
 * re-reads the status and notifies the listeners only when it differs from the cached one.
 */
package com.garsavex.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garsavex.helpers.TwLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The network status over the device's connectivity: listens to connectivity broadcasts and
 * tells its listeners when the status changes.
 */
public class NetworkManager extends BroadcastReceiver implements NetworkManagerInterface {

	private static NetworkManager sInstance;

	private final ConnectivityManager mConnectivityManager;
	/**
	 * Copy-on-write, so listeners may add or remove themselves inside onStatusChanged without
	 * breaking the loop in onReceive.
	 */
	private final List<NetworkStatusListener> mListeners = new CopyOnWriteArrayList<>();
	private Status mStatus;

	private NetworkManager(Context context) {
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Read before registering, so getStatus has a value from the start rather than waiting for
		// the first broadcast.
		mStatus = readStatus();
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Called by the application at start. */
	public static void initialize(Context context) {
		// Uses the application context so that the receiver registration lives with the process,
		// not with one activity; getInstance returns null until this runs.
		sInstance = new NetworkManager(context.getApplicationContext());
	}

	public static NetworkManager getInstance() {
		return sInstance;
	}

	private Status readStatus() {
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected() ? Status.CONNECTED : Status.DISCONNECTED;
	}

	@Override
	public Status getStatus() {
		return mStatus;
	}

	@Override
	public void addStatusListener(NetworkStatusListener listener) {
		// Duplicate registrations are ignored, so each listener gets one call per change.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	@Override
	public void removeStatusListener(NetworkStatusListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Status status = readStatus();
		// Repeated broadcasts that leave the status unchanged notify no one.
		if (status != mStatus) {
			TwLog.i(NetworkManager.class, "Network status " + mStatus + " -> " + status);
			mStatus = status;
			for (NetworkStatusListener listener : mListeners) {
				listener.onStatusChanged(status);
			}
		}
	}
}
