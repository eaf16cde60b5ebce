/*
 * Callback through which transports hand received byte arrays to callers.
 */
package com.talvivan.common;

public interface OnBytesAvailableListener
{
	void onBytesAvailable( byte[] data );
}
