/*
 * Checked exception carrying a one-byte RCP error code with its message, returned unchanged by
 * getError.
 */
package com.talvivan.rcp;

public class RcpException extends Exception{
	private static final long serialVersionUID = 3410467223017227934L;

	private byte errorCode;

	public RcpException(String msg, byte error){
		super(msg);
		this.errorCode = error;
	}

	public byte getError() {
		return this.errorCode;
	}
}
