/*
 * Callbacks for the stages of a Bluetooth link, from discovery through connection to
 * disconnection.
 */
package com.talvivan.rcp;

public interface iBluetoothEvent {
	void onDiscovering();
	void onDiscoveredAndNotFound();
	void onDiscoveredAndConnecting();
	void onFairing();
	void onNotFaired();
	void onConnected();
	void onDisconnected();
}
