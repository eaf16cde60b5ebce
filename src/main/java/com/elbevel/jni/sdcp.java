/*
 * Wraps a native serial-device library that is loaded once, when the class is first initialized.
 * Each public method forwards straight to one private native call and returns its int result
 * unchanged. The class has no Java fields, so any device state is kept on the native side. The
 * public methods cover opening a device by file name, reading and changing settings selected by
 * the MODE_ constants, reading and writing bytes, toggling debug messages, and closing.
 */
package com.elbevel.jni;

/**
 * SDCP Device Control Class. SDCP_20130702.so 이용.
 */
public class sdcp {
	static { 
	    // This runs once per class load; if the library cannot be found, System.loadLibrary throws
	    // UnsatisfiedLinkError and the class cannot be used.
	    System.loadLibrary("SDCP_20130702"); 
	}

	/* ***************************************************************** */
	/* Constant Value Define */
	/* ***************************************************************** */
	public static final int MAX_BUF = 0x200;

	/* ---------- API ReturnValue Define ------------ */
	public static final byte RET_SUCCESS = 0x00;
	/**
	 * As a byte, -1 widens to int -1 when it is compared with the int results returned below.
	 */
	public static final byte RET_ERROR = -1;

	/* --------- Baudrate Modes Define --------- */
	public static final byte DEVICE_BAUD_19200 = 0x01;
	/**
	 * These are codes for the baud setting, not the rates themselves.
	 */
	public static final byte DEVICE_BAUD_115200 = 0x02;

	/* --------- Control Modes Define --------- */
	public static final byte MODE_BAUD = 0x01;
	public static final byte MODE_WAIT_TIME = 0x02;
	public static final byte MODE_PWR = 0x03;
	public static final byte MODE_AMP = 0x04;
	public static final byte MODE_SLEEP = 0x05;
	public static final byte MODE_GPIO1 = 0x06;
	public static final byte MODE_GPIO2 = 0x07;

	/* ---------  Inner Function Define ------------ */
	private native int uSDOpen(String sFileName);

	private native int uSDClose();

	private native int uSDRead(byte[] szRxBuf);

	private native int uSDWrite(byte[] szTxBuf, int nTxSize);

	private native int uSDSetControl(byte bMode, int dwValue);

	private native int uSDGetControl(byte bMode);

	private native int messageEnable();

	private native int messageDisable();

	private native int messageState();

	private native int getBaudrate();

	private native int getWaitTime();

	private native int getPwr();

	private native int getAmp();

	private native int getSleepMode();

	private native int getGpio_1();

	private native int getGpio_2();

	private native int getVersion();

	/**
	 * The initial 0 is always overwritten by one of the two native toggles.
	 */
	public int DebugEnable(boolean enable) {
		int ret = 0;
		if(enable)
			ret = messageEnable();
		else
			ret = messageDisable();
		return ret;		
	}

	public int Open(String sFileName) {
		return uSDOpen(sFileName);
	}

	public int Close() {
		return uSDClose();
	}

	public int SetControl(byte bMode, int dwValue) {
		return uSDSetControl(bMode, dwValue);
	}

	public int GetControl(byte bMode) {
		return uSDGetControl(bMode);
	}

	public int Read(byte[] szRxBuf) {
		return uSDRead(szRxBuf);
	}

	public int Write(byte[] szTxBuf, int nTxSize) {
		return uSDWrite(szTxBuf, nTxSize);
	}
}
