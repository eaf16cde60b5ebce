/*
 * Negative byte error codes that the transports' open and TransmitData methods attach to the
 * RcpException they throw.
 */
package com.talvivan.common;

public class ReaderIoConst {
	
	public static final byte SERIAL_OPEN_FAIL = -14;
	public static final byte SERIAL_READ_FAIL = -13;
	public static final byte SERIAL_WRITE_FAIL = -12;
	public static final byte LOG_FAIL = -10;
	
	
	public static final byte BLUETOOTH_NOT_AVAILABLE = -80;
	public static final byte BLUETOOTH_NOT_ENABLE = -79;
}
