/*
 * Abstract base for reader transports: subclasses supply open, close, TransmitData and a
 * received-bytes listener, while static logging shared by all subclasses records traffic.
 * log_start opens a text file that log_write fills with one hex line per array, tagged CMD or RSP,
 * until log_stop. A registered iCustomLogger hears of each array whether or not file logging is
 * on.
 */
package com.talvivan.common;

import android.annotation.SuppressLint;

import com.talvivan.rcp.RcpException;
import com.talvivan.rcp.iCustomLogger;

import java.io.BufferedWriter;
import java.io.FileWriter;

public abstract class ReaderIo 
{
	public enum logType
	{
		CMD, RSP
	}
	
	public abstract void open() throws RcpException;
	public abstract void close() throws RcpException;
	public abstract void TransmitData(byte[] data, int length) throws RcpException;
	public abstract void setOnBytesAvailableListener( OnBytesAvailableListener listener );
	
	// log /////////////////////////////////////////////////////////////////////////
	private static boolean logmode = false;
	private static BufferedWriter log = null;
	
	private static iCustomLogger customLogger;
	public static void setOnRcpLogListner(iCustomLogger l)
	{
		customLogger = l;
	}
	
	/**
	 * Closes any earlier writer first; FileWriter without append mode empties an existing file of
	 * that name.
	 */
	public static void log_start(String log_name) throws Exception
	{
		logmode = true;
		
		if(log != null)
			log.close();
		
		log = new BufferedWriter(new FileWriter(log_name));
	}
	
	public static void log_stop() throws Exception
	{
		logmode = false;
		
		if(log != null)
			log.close();
		
		log = null;
	}
		
	@SuppressLint("DefaultLocale")
	public static void log_write(logType cmd_rsp, byte[] data)
	{
		if(logmode == true)
		{
			try{
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < data.length; i++) 
				{
					// Adding 0x100 forces three hex digits so the substring keeps a leading zero:
					// 0x05 becomes "105" then "05", and 0xA5 becomes "1a5" then "A5".
					sb.append(Integer.toHexString((data[i] & 0xFF)+0x100).substring(1).toUpperCase());
				}
				
				if(cmd_rsp == logType.CMD)
				{
					log.write("CMD: "+sb.toString());
				}
				else
				{
					log.write("RSP: "+sb.toString());
				}
				
				log.newLine();
				log.flush();
			}
			catch(Exception e)
			{
				// A failed write turns file logging off for later calls, but the custom logger
				// below is still notified.
				logmode = false;
				e.printStackTrace();
			}
		}
		
		if(customLogger != null)
		{
			if(cmd_rsp == logType.CMD)
				customLogger.onRcpTxReceived(data);
			else
				customLogger.onRcpRxReceived(data);
		}
	}
	
}
