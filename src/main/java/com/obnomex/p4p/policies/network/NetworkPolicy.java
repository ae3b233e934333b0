/*
 * Maps the active network's capabilities to one of four connection types and keeps the latest in a
 * volatile field. The constructor takes the starting type without posting anything. Each later
 * connectivity broadcast works out the type again and posts the event only when it differs from
 * the stored one. The four availability checks all give the same answer.
 */
package com.obnomex.p4p.policies.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

/**
 * The device's connection state. Registered for connectivity changes while a session runs (see
 * SessionTracker), it posts "evNetworkMonitorStatusUpdate" with the new ConnectionType whenever
 * the type changes.
 */
public class NetworkPolicy extends BroadcastReceiver {

	public enum ConnectionType {
		NONE, WIFI, MOBILE, OTHER
	}

	/**
	 * Written by the constructor and onReceive and read by the getters; volatile makes each new
	 * value visible to reads on other threads.
	 */
	private volatile ConnectionType connectionType;

	public NetworkPolicy() {
		ConnectivityManager cm = connectivityManager();
		connectionType = typeOf(cm, cm.getActiveNetwork());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = connectivityManager();
		update(typeOf(cm, cm.getActiveNetwork()));
	}

	private static ConnectivityManager connectivityManager() {
		return (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static ConnectionType typeOf(ConnectivityManager cm, Network network) {
		// No active network counts as NONE, and so does a network whose capabilities come back
		// null.
		return network == null ? ConnectionType.NONE : typeOf(cm.getNetworkCapabilities(network));
	}

	private static ConnectionType typeOf(NetworkCapabilities caps) {
		if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
			return ConnectionType.NONE;
		}
		// Ethernet is reported as WIFI; a network with internet but no wifi, ethernet or cellular
		// transport is OTHER.
		if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
			return ConnectionType.WIFI;
		}
		if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
			return ConnectionType.MOBILE;
		}
		return ConnectionType.OTHER;
	}

	private void update(ConnectionType type) {
		// Comparing with the stored type keeps a repeated broadcast for the same state, such as
		// WIFI to WIFI, from posting the event again.
		if (type != connectionType) {
			connectionType = type;
			EventPoster.post("evNetworkMonitorStatusUpdate", type);
		}
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public boolean isNetworkAvailable() {
		return connectionType != ConnectionType.NONE;
	}

	public boolean hasActiveNetwork() {
		return isNetworkAvailable();
	}

	public boolean isConnected() {
		return isNetworkAvailable();
	}

	public boolean isOnline() {
		return isNetworkAvailable();
	}

	public static String getName(ConnectionType type) {
		// The lower-case enum name, so MOBILE gives "mobile"; null gives the text "null".
		return type == null ? "null" : type.name().toLowerCase();
	}
}
