package com.talvivan.audio;

public class audioConst {

	/**
	 * Symbol codes written into the transmit bit arrays; getToneLength and Data2Waveform switch on
	 * these values.
	 */
	public static final byte BIT_LOW_SYMBOL = 0; // Logical Low
	public static final byte BIT_HIGH_SYMBOL = 1; // Logical High
	public static final byte BIT_NONE_SYMBOL = 2; // Dummy

	/**
	 * Compared against DATA_ENDIAN to choose the bit order.
	 */
	public static final boolean BigEndian = true; // Data Big Endian
	public static final boolean LittleEndian = false;
}
