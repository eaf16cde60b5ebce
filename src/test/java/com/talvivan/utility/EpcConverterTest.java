/*
 * Checks EpcConverter.toString for each format constant, mostly against one fixed 14-value tag.
 */
package com.talvivan.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EpcConverterTest {
	private static final int[] TAG = { 0x30, 0x00, 0x30, 0x74, 0x25, 0x7B, 0xF7, 0x19, 0x4E, 0x40, 0x00, 0x00, 0x1A, 0x85 };

	@Test
	public void sgtin96AndEan13() {
		assertEquals("3.0614141.812345.6789", EpcConverter.toString(EpcConverter.SGTIN96, TAG));
		assertEquals("0614141123452", EpcConverter.toString(EpcConverter.EAN13, TAG));
	}

	@Test
	public void anEpcThatIsNotSgtin96() {
		int[] other = TAG.clone();
		// Altering only the third value makes both SGTIN96 and EAN13 give the NON-SGTIN96 text.
		other[2] = 0x31;
		assertEquals("NON-SGTIN96", EpcConverter.toString(EpcConverter.SGTIN96, other));
		assertEquals("NON-SGTIN96", EpcConverter.toString(EpcConverter.EAN13, other));
	}

	@Test
	public void hexAndAscii() {
		// Each value becomes two uppercase hex digits, so 0x00 gives 00 and 0x0A gives 0A.
		assertEquals("30000A", EpcConverter.toString(EpcConverter.HEX_STRING, new int[] { 0x30, 0x00, 0x0A }));
		assertEquals("A B", EpcConverter.toString(EpcConverter.ASCII, new int[] { 0x30, 0x00, 0x41, 0x00, 0x42 }));
	}
}
