/*
 * Opens a device file named SDCP.SYS under the given directory through the sdcp wrapper, drives
 * its PWR and AMP controls low and then high, and starts a thread that polls Read every 200 ms.
 * That thread builds frames: it waits for 0xBB and reads the length at byte 4. Once 8 plus that
 * length bytes have arrived, it checks for 0x7E at index 5 plus the length. Good frames go to the
 * registered listener and bad ones are dropped. Send writes only while running; onStop clears the
 * flag, joins the thread, drives both controls low and closes.
 */
package com.talvivan.sd;

import com.talvivan.common.OnBytesAvailableListener;
import com.elbevel.jni.sdcp;

import java.util.ArrayList;
import java.util.List;

public class SdTransceiver {
	/**
	 * Holds the bytes of the frame being assembled; it stays empty until a 0xBB arrives and is
	 * cleared after each delivered or rejected frame.
	 */
	private List<Byte> m_incoming = new ArrayList<Byte>();

	private Thread inputThread;
	private int m_SleepTime = 200;
	/**
	 * Set by onStartRFID and onStop; it keeps the reader loop running and gates Send.
	 */
	private boolean m_Runflag = false;
	
	private sdcp m_sdcp = new sdcp();
	
	public boolean onStartRFID(String path)
	{
		int ret = 0;
		
		m_sdcp.DebugEnable(false);
		// A result above zero is success; otherwise no thread is started and Send keeps returning
		// false.
		ret = m_sdcp.Open(path + "/SDCP.SYS");
		if( ret > 0 )
		{
			m_Runflag = true;
			
			//main mcu c-level power.
			m_sdcp.SetControl(sdcp.MODE_PWR, 0);
			//main mcu boot mode : high ---> normal mode, low--> bootloader mode
			m_sdcp.SetControl(sdcp.MODE_AMP, 0);
			
			try { Thread.sleep(100); } catch(Exception e) { e.printStackTrace(); }
			
			//main mcu c-level high.
			m_sdcp.SetControl(sdcp.MODE_PWR, 65535);
			//high
			m_sdcp.SetControl(sdcp.MODE_AMP, 65535);
			try { Thread.sleep(100); } catch(Exception e) { e.printStackTrace(); }
			
			inputThread = new Thread(inputProcessor);
			inputThread.start();
			
			return true;
		}
		
		return false;
	}
	
	public boolean Send(byte[] buf, int size) 
	{
		int ret = 0;

		if ( m_Runflag) 
		{
			ret = m_sdcp.Write(buf, size);
			if( ret > 0)
				return true;
		}
		return false;
	}
	
	
	private byte RCP_PKT_PRAMBL   = (byte)0xBB;
	private byte RCP_PKT_ENDMRK   = (byte)0x7E;
	private byte RCP_PRAMBL_LEN   = (byte)1;
	private byte RCP_HEADER_LEN   = (byte)4;
	private byte RCP_ENDMRK_LEN   = (byte)1;
	private byte RCP_HEADEND_LEN   = (byte) (RCP_PRAMBL_LEN+RCP_HEADER_LEN+RCP_ENDMRK_LEN);
	private byte RCP_CRC_LEN = (byte)2;
	/**
	 * Framing takes 6 bytes (1 preamble, 4 header, 1 end marker); adding the 2 CRC bytes gives 8,
	 * the smallest complete frame.
	 */
	private byte RCP_HEADEND_CRC_LEN  	= (byte) (RCP_HEADEND_LEN + RCP_CRC_LEN);

	private Runnable inputProcessor = new Runnable() {
		public void run() {
			int recvlen = 0;
			int i = 0;
			byte[] rbuf = new byte[512];

			while (m_Runflag)
			{
				try {
					
					recvlen = m_sdcp.Read(rbuf);
					if (recvlen > 0) 
					{
						for ( i = 0; i < recvlen; i++) 
						{
							// 최초 수신패킷에 프레임길이를 저장해야 하므로 StartByte 0xBB가 들어올때까지 대기한다.
							if (m_incoming.size() != 0 || rbuf[i] == RCP_PKT_PRAMBL) 
							{
								synchronized (this) 
								{
									m_incoming.add(rbuf[i]);

									// 최소 패킷 길이만큼 들어왔으면 길이 필드를 확인한다.
									if (m_incoming.size() >= RCP_HEADEND_CRC_LEN)
									{
										if( m_incoming.get(4) > 255)
										{
											System.out.println(" 2. processInputBuffer: clear");
											m_incoming.clear();
											break;
										}
										
										// Byte index 4 holds the payload length, masked to 0..255.
										// For example, length 3 completes the frame at 8+3 = 11
										// bytes, with the end marker expected at index 1+3+4 = 8
										// and CRC bytes at 9 and 10.
										if (m_incoming.size() == RCP_HEADEND_CRC_LEN + (m_incoming.get(4) & 0xFF)) 
										{
											if (m_incoming.get(RCP_PRAMBL_LEN+ (m_incoming.get(4)&0xFF) + RCP_HEADER_LEN) == RCP_PKT_ENDMRK )
											{
												System.out.println(" ");	
												
											    byte[] ba = new byte[m_incoming.size()];
												
											    int baIndex = 0;
											    for (Byte b: m_incoming.toArray(new Byte[0])) 
											    {
											        ba[baIndex++] = b;	// Auto-unboxing
											    }
												// The listener runs on this reader thread while the
												// lock is held.
												notifyBytesAvailable(ba);
												
												m_incoming.clear();

												continue;
											} 
											else 
											{
												System.out.println(" 3. processInputBuffer: clear");
												System.out.print(" ");
												// A wrong end marker drops every buffered byte, so
												// the next frame starts only at a later 0xBB.
												m_incoming.clear();

												continue;
											}
										}
									}

								}
							}

						}
					}

					Thread.sleep(m_SleepTime);

				} catch (Exception e) {
					// Errors are printed and the loop carries on while the flag stays true.
					e.printStackTrace();
				}
			}
		}
	};
	

	public void onStop() 
	{
		m_Runflag = false;
		
		try { 
			Thread.sleep(100); 
			// join waits until the loop sees the cleared flag, which can take one Read plus the
			// 200 ms sleep; the controls are driven low only after that.
			inputThread.join();
		} catch(Exception e) {
			e.printStackTrace(); 
		}
			
		m_sdcp.SetControl(sdcp.MODE_PWR, 0);
		m_sdcp.SetControl(sdcp.MODE_AMP, 0);
		
		m_sdcp.Close();
	}
	
	private OnBytesAvailableListener bytesAvailableListener = null;
	
	private void notifyBytesAvailable(byte [] rxData) 
	{
		if (bytesAvailableListener != null) 
		{
			bytesAvailableListener.onBytesAvailable(rxData);
		}
	}
	
	public void registerBytesAvailableListener(OnBytesAvailableListener listener) 
	{
		// Only one listener is held; a later call replaces it, and passing null stops delivery.
		bytesAvailableListener = listener;
	}
}
