/*
 * Bluetooth transport built on one BluetoothTransceiver that all instances share through static
 * fields. getBluetoothApi lazily creates that transceiver from the default adapter, and
 * setBluetoothEvent and setOnBytesAvailableListener go through it, so either may create it before
 * open runs. open checks that an adapter exists and is enabled, then starts device discovery;
 * close stops discovery and disconnects. TransmitData looks at the command byte of each packet to
 * switch the transceiver's auto-read mode before writing and logging the packet.
 */
package com.talvivan.rcp;

import android.bluetooth.BluetoothAdapter;

import com.talvivan.bluetooth.BluetoothTransceiver;
import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.common.ReaderIo;
import com.talvivan.common.ReaderIoConst;

public class BluetoothIo extends ReaderIo {
		
	private static iBluetoothEvent mBluetoothEvent = null;
	private static BluetoothAdapter m_Adapter;
	private static BluetoothTransceiver mBluetoothTransceiver = null;
	
	public void setBluetoothEvent(iBluetoothEvent e)
	{
		mBluetoothEvent = e;
		getBluetoothApi().setBluetoothEvent(mBluetoothEvent);
	}
	
	/**
	 * Synchronized so concurrent first calls create a single transceiver; if construction throws,
	 * the error is printed and the current field value, possibly null, is returned.
	 */
	public synchronized BluetoothTransceiver getBluetoothApi()
	{	
		try
		{
			if (mBluetoothTransceiver == null)
			{
				if (m_Adapter == null)
					m_Adapter = BluetoothAdapter.getDefaultAdapter();
				
				mBluetoothTransceiver = new BluetoothTransceiver(m_Adapter);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return mBluetoothTransceiver;
	}
	
	@Override
	public void setOnBytesAvailableListener(OnBytesAvailableListener listener)
	{
		getBluetoothApi().registerBytesAvailableListener(listener);
	}
	
	// RCP command attribute control 
	public static final byte CMD_CONNECT          = (byte)0xE9;
	public static final byte CMD_DISCONNECT       = (byte)0xEA;
	public static final byte CMD_TIMEOUT          = (byte)0xEB;
	public static final byte CMD_BATTERY_LOW      = (byte)0xEC;
	public static final byte CMD_UART_ERR      	  = (byte)0xED;
		
	// bt connector
	private static boolean opened = false;
	
	@Override
	public synchronized void open() throws RcpException
	{
		String destAddr = null;
		
		if(opened)
		{
			RcpException exception = new RcpException("Fail: already opened",ReaderIoConst.SERIAL_OPEN_FAIL);
			throw exception;
		}
  		
		// The default adapter is fetched only if no earlier call cached one; the two checks below
		// report absent and disabled Bluetooth with distinct codes.
		if(m_Adapter==null)
			m_Adapter = BluetoothAdapter.getDefaultAdapter();
  		
  		if (m_Adapter == null) {
  			// Device does not support Bluetooth
  			RcpException exception = new RcpException("Fail: Bluetooth is not available.",ReaderIoConst.BLUETOOTH_NOT_AVAILABLE);
  			throw exception;
  		}
  		else
  		{
  			if (!m_Adapter.isEnabled()) {
  				// Bluetooth is disabled.
    			RcpException exception = new RcpException("Fail: Bluetooth is disabled.",ReaderIoConst.BLUETOOTH_NOT_ENABLE);
    			throw exception;
  			}
  		}	
  					
  		// Reuses any transceiver getBluetoothApi already created, so listener and event
  		// registrations made on it before open apply to this same object.
  		if(mBluetoothTransceiver == null)
  		{
  			mBluetoothTransceiver = new BluetoothTransceiver(m_Adapter);
  		}
  		
  		if(destAddr == null)
  		{
  			mBluetoothTransceiver.startDiscovery();
  		}
	}
	
	@Override
	public void close() throws RcpException
	{
		// Without a transceiver close does nothing; otherwise discovery is stopped before the link
		// is disconnected.
		if(mBluetoothTransceiver != null)
		{
			mBluetoothTransceiver.stopDiscovery();
			mBluetoothTransceiver.disconnect();
		}
	}
	
	@Override
	public void TransmitData(byte[] data, int length) throws RcpException {
		
		
        // The copy trims the caller's buffer to length bytes, so a larger buffer can be passed; a
        // length above data.length makes arraycopy throw.
        byte[] temp = new byte[length];
        System.arraycopy(data, 0, temp, 0, temp.length);
        
        // start-read commands switch the transceiver into auto-read mode
        if(data[2] == RcpConst.RCP_CMD_READ_C_UII || data[2] == RcpConst.RCP_CMD_STRT_AUTO_READ)
        {
             mBluetoothTransceiver.AutoreadStart();
        }
        
        // the stop-read command is handled by the transceiver and not sent
        if (data[2] == RcpConst.RCP_CMD_STOP_AUTO_READ){
        	mBluetoothTransceiver.AutoreadStop();
        	return;
        }
        
        // Only the trimmed copy is written and logged.
        mBluetoothTransceiver.write(temp);
        System.out.println();
        for(int i=0;i<temp.length;i++)
		{
			// Each byte prints as two uppercase hex digits and a space, so 0x0A appears as "0A ",
			// giving a console trace beside the file log.
			System.out.printf("%02X ",temp[i]);
		}
		System.out.println();	
        log_write(logType.CMD, temp); // log
	}
	
}
