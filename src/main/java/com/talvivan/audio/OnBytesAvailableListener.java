package com.talvivan.audio;

/**
 * Implementations are called on the receiver's input thread, once for each complete packet ending
 * in the end marker.
 */
public interface OnBytesAvailableListener {
	
	/**
	 * Called with a received packet.
	 * @param rxData - received bytes as Byte objects.
	 */
	void onBytesAvailable(Object[] rxData);
}
