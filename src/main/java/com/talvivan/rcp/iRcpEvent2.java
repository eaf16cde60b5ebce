/*
 * Declares the callbacks an implementer receives, one per kind of message: most carry an int[]
 * payload, some a single int, and tag reports come as EPC data alone, EPC with TID, or EPC with an
 * RSSI value.
 */
package com.talvivan.rcp;

public interface iRcpEvent2 {
	void onResetReceived();
	void onSuccessReceived(int[] data, int CmdCode);
	void onFailureReceived(int[] data);
	void onTagReceived(int[] data);
	void onTagWithTidReceived(int[] epc, int[] tid);
	void onTagWithRssiReceived(int[] epc, int rssi);
	void onReaderInfoReceived(int[] data);
	void onRegionReceived(int data);
	void onSelectParamReceived(int[] data);
	void onQueryParamReceived(int[] data);
	void onChannelReceived(int data, int index);
	void onFhLbtReceived(int[] data);
	void onTxPowerLevelReceived(int data);
	void onTagMemoryReceived(int[] data);
	void onTagMemoryLongReceived(int[] data);
	void onBatteryStateReceived(int[] data);
	void onSessionReceived(int data);
}
//end of class
