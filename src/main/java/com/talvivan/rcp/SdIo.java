/*
 * Sends reader commands through one SdTransceiver that every SdIo instance shares, and logs each
 * sent frame. open looks up the external card path and starts the transceiver there, setting the
 * static opened flag only on success. A second open then fails until close stops the transceiver
 * and clears the flag. Incoming bytes go to whatever listener is registered with the transceiver.
 */
package com.talvivan.rcp;

import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.common.ReaderIo;
import com.talvivan.common.ReaderIoConst;
import com.talvivan.sd.PhoneInfo;
import com.talvivan.sd.SdTransceiver;

public class SdIo extends ReaderIo 
{    
    static SdTransceiver mSd = new SdTransceiver();
    private static boolean opened = false;
    
	@Override
	public void TransmitData(byte[] tx, int len) throws RcpException {
        mSd.Send(tx, len);
        // Logs a copy of just the first len bytes, after the send.
        byte[] temp = new byte[len];
        System.arraycopy(tx, 0, temp, 0, temp.length);
        log_write(logType.CMD, temp); // log
	}
	
    @Override
	public void setOnBytesAvailableListener(OnBytesAvailableListener l) {
        mSd.registerBytesAvailableListener(l);
    }
    
    @Override
	public void open() throws RcpException {    	
        if(opened)
        {
        	RcpException e =
   			new RcpException("fail: already opened", ReaderIoConst.SERIAL_OPEN_FAIL);
        	throw e;
        }
        
		PhoneInfo phoneInfo = new PhoneInfo();
        String path = phoneInfo.getuSDPath();	//get external sd card path
        if(path != null)
        {
        	// A false start result and a missing path both raise SERIAL_OPEN_FAIL, each with its
        	// own message.
        	boolean result = mSd.onStartRFID(path);
        	if(result == true){
        		opened = true;
        	}
        	else{
        		RcpException e =
    			new RcpException("Fail: No SD card(1). Reboot your phone.", ReaderIoConst.SERIAL_OPEN_FAIL);
        		throw e;           	
        	}
        } else {
        	RcpException e =
			new RcpException("Fail: No SD card(2). Reboot your phone.", ReaderIoConst.SERIAL_OPEN_FAIL);
    		throw e;
        }
	}

	@Override
	public void close() throws RcpException {		
		mSd.onStop();
		opened = false;
	}

	public void setThreshold(int threshold) {
	}
	
    public void setFilter(boolean b) {
    }

	public void startCaptureWave(String fileName) {
	}
	
	public void stopCaptureWave() {
	}
}
