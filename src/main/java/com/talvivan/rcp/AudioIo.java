/*
 * Audio transport. open starts a shared receiver and transmitter, TransmitData modulates outgoing
 * packets through the transmitter and logs them, and received bytes reach the listener registered
 * with the receiver. Receiver, transmitter and the opened flag are static, so every AudioIo
 * instance drives the same audio pair and open state. Each new instance replaces the shared event
 * callback.
 */
package com.talvivan.rcp;

import com.talvivan.audio.audioReceiver;
import com.talvivan.audio.audioTransmitter;
import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.common.ReaderIo;
import com.talvivan.common.ReaderIoConst;

public class AudioIo extends ReaderIo
{
	private static iAudioEvent mAudioEvent = null;
	
	public static audioTransmitter mTx = new audioTransmitter();
	private static audioReceiver mRx = new audioReceiver();
	private static boolean opened = false;
	
	public AudioIo(iAudioEvent e)
	{
		mAudioEvent = e;
	}

	@Override
	public void open() throws RcpException
	{
		if(opened)
		{
			// A second open without close fails with SERIAL_OPEN_FAIL instead of restarting the
			// audio streams.
			RcpException exception = new RcpException("fail: already opened",ReaderIoConst.SERIAL_OPEN_FAIL);
			throw exception;
		}
		else
		{
			mRx.start();
			mTx.start();
			
			if(mAudioEvent != null)
				mAudioEvent.onAudioInitialized();
			
			opened = true;
		}
	}
	
	@Override
	public void close() throws RcpException
	{
		// Closing a port that is not open does nothing and throws nothing.
		if(opened)
		{
			mRx.stop();
		    mTx.stop();
		    opened = false;
		}
	}
	
	@Override
	public void TransmitData(byte[] data, int length) throws RcpException 
	{
	    if(opened)
	    {
	    	// Only the first length bytes are modulated and logged; a length beyond data.length
	    	// makes arraycopy throw IndexOutOfBoundsException.
	    	byte[] temp = new byte[length];
	        System.arraycopy(data, 0, temp, 0, temp.length);
	        
            mTx.modulator(temp);
	        log_write(logType.CMD,temp); // log
	    }
	    else
	    {
	    	RcpException exception = new RcpException("fail: serial port is not open",ReaderIoConst.SERIAL_WRITE_FAIL);
			throw exception;			
	    }
	}

	@Override
	public void setOnBytesAvailableListener(OnBytesAvailableListener listener)
	{
		mRx.registerBytesAvailableListener(listener);
	}
	
	public void setThreshold(int val)
	{
		if(mRx == null)
			return;
		
		mRx.setThresholdPreamble(val);
	}
	
	public void setFilter(boolean enable)
	{
		if(mRx == null)
			return;
		
		mRx.setDoFirFiltering(enable);
	}
	
	public void startCaptureWave(String fileName)
	{
		if(mRx == null)
			return;
		
		mRx.startCapture(fileName);
	}
	
	public void stopCaptureWave()
	{
		if(mRx == null)
			return;
		
		mRx.stopCapture();
	}
}
