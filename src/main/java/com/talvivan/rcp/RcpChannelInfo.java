/*
 * Holds a channel number and a channel offset as public ints.
 */
package com.talvivan.rcp;

public class RcpChannelInfo {
	public int channel_num;
	public int channel_offset;
}
