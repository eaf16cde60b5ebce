/*
 * Receives decoded reader replies from RcpResponse. The callbacks get int arrays, usually the
 * reply payload with one sign-extended byte per element. onTagWithRssiReceived also gets a level
 * computed from the trailing RSSI and gain bytes.
 */
package com.talvivan.rcp;

public interface iRcpEvent {
    public void onTagReceived(int[] data);
    public void onTagWithRssiReceived(int[] data, int rssiValue);
    public void onReaderInfoReceived(int[] data);
    public void onRegionReceived(int[] data);
    public void onSelectParamReceived(int[] data);
    public void onQueryParamReceived(int[] data);
    public void onChannelReceived(int[] data);
    public void onFhLbtReceived(int[] data);
    public void onTxPowerLevelReceived(int[] data);
    public void onTagMemoryReceived(int[] data);
    public void onHoppingTableReceived(int[] data);
    public void onModulationParamReceived(int[] data);
    public void onAnticolParamReceived(int[] data);
    public void onTempReceived(int[] data);
    public void onRssiReceived(int[] data);
    public void onRegistryItemReceived(int[] data);
    public void onResetReceived(int[] data);
    /**
     * Called for acknowledgements without the command code, so the implementation cannot tell
     * which command succeeded.
     */
    public void onSuccessReceived(int[] data);
    public void onFailureReceived(int[] data);
    public void onAuthenticate(int[] data);
    public void onBeepStateReceived(int[] data);
    /**
     * Besides real readings, the PR9000 handling sends fixed three-element arrays here.
     */
    public void onAdcReceived(int[] data);
    public void onTestFerPacketReceived(int[] data);
    public void onTagMemoryLongReceived(int[] data);
}
