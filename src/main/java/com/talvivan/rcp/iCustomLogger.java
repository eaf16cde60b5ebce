/*
 * Receives raw protocol byte frames, with separate methods for transmitted and received traffic.
 */
package com.talvivan.rcp;

public interface iCustomLogger {
	public void onRcpTxReceived(byte[] rcp);
	public void onRcpRxReceived(byte[] rcp);
}
