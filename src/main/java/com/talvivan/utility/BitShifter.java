package com.talvivan.utility;

public class BitShifter {

	/**
	 * Masks source_byte to its low bit_length bits and moves them by lsb_offset: positive shifts
	 * left, zero or negative shifts right. Result is clipped to 8 bits.
	 */
	private static int bit_align(int source_byte, int bit_length, int lsb_offset) {
		if (lsb_offset > 0) {
			// Left shift
			int lEmask = (1 << bit_length) - 1;
			return (((source_byte & lEmask) << lsb_offset) & (255));
		} else {
			// Right shift
			int zEMask = (1 << bit_length) - 1;
			return (((source_byte >> (0 - lsb_offset)) & zEMask) & (255));
		}
	}

	/**
	 * @description  shift a bit array stored in 8-bit elements to the left.
	 * 		 the low bits of each element are filled from the
	 * 		 following element.
	 * @param src bit array to shift left
	 * @param BitLength bit array bit length. 
	 * @param BitOffset : left shift bits.
	 * @return left shifted array, or src itself if BitOffset is 0 or
	 * 		 greater than 7.
	 */
	public static int[] bit_array_shift_l(int[] src, int BitLength,
			int BitOffset) {
		if ((BitOffset >= 8) || (BitOffset == 0))
			return src;
		// Output keeps BitLength minus BitOffset bits, rounded up to whole bytes: 20 bits shifted
		// by 3 gives 17 bits, 3 elements.
		int[] lTarget = new int[(BitLength - BitOffset + 7) >> 3];

		for (int lI = 0; lI < lTarget.length; lI++) {
			lTarget[lI] = bit_align(src[lI], (8 - BitOffset), BitOffset);
			// Borrows from the next element only while the original array still has a following
			// byte.
			if (((BitLength + 7) >> 3) - lI > 1)
				lTarget[lI] |= bit_align(src[lI + 1], BitOffset,
						(BitOffset - 8));
		}
		return lTarget;
	}
}
