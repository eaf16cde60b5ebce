/*
 * Holds a PC value and an EPC byte array sized by the constructor.
 */
package com.talvivan.rcp;

public class RcpEpcBlock {
	public int pc;
	public int epc_length;
	public byte [] epc;
	public RcpEpcBlock(int length) {
		epc_length = length;
		epc = new byte[length];
	}
}
