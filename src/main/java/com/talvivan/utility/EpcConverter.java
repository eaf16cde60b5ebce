/*
 * Turns a tag memory dump, given as an int array of byte values, into text: hex, printable ASCII,
 * SGTIN-96 dotted fields or a 13-digit EAN code. The ASCII and binary paths first skip the
 * protocol-control words through getEpcStartDigit. toBinString then checks for the 0x30 header and
 * renders the following bytes as a bit string. The field getters cut that string at fixed or
 * partition-dependent offsets. toEAN13 reuses the prefix and item-reference digits and appends a
 * weighted check digit, while toString falls back to hex for unknown types.
 */
package com.talvivan.utility;

import android.annotation.SuppressLint;

// 1. EPC Tag의 Binary EPC 데이터를 SGTIN-96 형식으로 변환
// 2. EPC Tag의 Binary EPC 데이터를 EAN13 형식으로 변환
public class EpcConverter {
	public static final int HEX_STRING = 0;
	public static final int ASCII = 1;
	public static final int SGTIN96 = 2;
	public static final int EAN13 = 3;

	/**
	 * Unknown codes give null here, whereas toString falls back to hex.
	 */
	public static String toTypeString(int type) {
		switch (type) {
		case HEX_STRING:
			return "HEX";
		case ASCII:
			return "ASCII";
		case SGTIN96:
			return "SGTIN96";
		case EAN13:
			return "EAN13";
		default:
			return null;
		}
	}

	/**
	 * Bytes 1..126 become characters and all others, including 0, become spaces. An empty array
	 * throws because getEpcStartDigit reads data[0].
	 */
	public static String toAscii(int[] data) {
		StringBuilder sb = new StringBuilder(data.length);
		for (int i = getEpcStartDigit(data); i < data.length; i++) {
			if ((data[i] > 0) && (data[i] < 127))
				sb.append(Character.toString((char) (data[i] & 0xFF)));
			else
				sb.append(" ");
		}
		return sb.toString();
	}

	@SuppressLint("DefaultLocale")
	public static String toHexString(int[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// Masking keeps only the low byte, so -1 prints as FF, and single digits gain a
			// leading zero, so 0x0A prints as 0A.
			String hex = Integer.toHexString(data[i] & 0xFF).toUpperCase();
			if (hex.length() < 2)
				sb.append('0');
			sb.append(hex);
		}
		return sb.toString();
	}

	private static String toBinString(int[] data) {
		// At least 2 PC bytes plus 12 EPC bytes (96 bits) are required.
		if (data.length < (12 + 2))
			return "";
		// Get EPC Code
		final int startDigit = getEpcStartDigit(data);
		// An empty result is the not-SGTIN-96 signal to both callers.
		if (data.length < (startDigit + 12))
			return "";
		if (data[startDigit] != ID_SGTIN96)
			return "";
		// Make String
		StringBuffer sb = new StringBuffer();
		// The header byte is skipped, so the string starts with 3 filter bits and 3 partition
		// bits. Each byte is padded to 8 bits, so 5 becomes 00000101.
		for (int i = (startDigit + 1); i < data.length; i++) {
			String bin = Integer.toBinaryString(data[i] & 0xFF);
			if (bin.length() < 8) {
				for (int j = 0; j < (8 - bin.length()); j++)
					sb.append('0');
			}
			sb.append(bin);
		}
		return sb.toString();
	}

	private static int getPartition(String bin) {
		final String binPartition = bin.substring(3, 3 + 3);
		return Integer.parseInt(binPartition, 2);
	}

	private static String getCompanyPrefix(String bin) {
		final int nPartition = getPartition(bin);
		final int nCompanyPrefixLen = getCompanyPrefixBitLen(nPartition);
		final String binCompanyPrefix = bin.substring(6,
				(6 + nCompanyPrefixLen));
		long nCompanyPrefix = Long.parseLong(binCompanyPrefix, 2);
		// Partition p gives 12-p prefix digits and 1+p item digits, 13 in total; for partition 5
		// that is 24 bits and 7 digits, plus 6 item digits.
		final int digitCompanyPrefixLen = 12 - nPartition;
		return padLeft(Long.toString(nCompanyPrefix), digitCompanyPrefixLen,
				"0");
	}

	private static int getCompanyPrefixBitLen(int partition) {
		// Partition 7 yields 0 bits, which leaves an empty substring that makes Long.parseLong
		// throw NumberFormatException.
		if ((partition < 0) || (partition > 6))
			return 0;
		return gCompanyPrefixBitLen[partition];
	}

	private static String getItemReference(String bin) {
		final int nPartition = getPartition(bin);
		final int nCompanyPrefixLen = getCompanyPrefixBitLen(nPartition);
		// The prefix and item reference share 44 bits.
		final int nItemReferenceLen = 44 - nCompanyPrefixLen;
		final String binItemReference = bin.substring((6 + nCompanyPrefixLen),
				(6 + nCompanyPrefixLen + nItemReferenceLen));
		long nItemReference = Long.parseLong(binItemReference, 2);
		final int digitItemReferenceLen = 1 + nPartition;
		return padLeft(Long.toString(nItemReference), digitItemReferenceLen,
				"0");
	}

	private static String getSerial(String bin) {
		final int nPartition = getPartition(bin);
		final int nCompanyPrefixLen = getCompanyPrefixBitLen(nPartition);
		final int nItemReferenceLen = 44 - nCompanyPrefixLen;
		// The serial is the 38 bits ending at bit 88.
		final String binSerial = bin.substring((6 + nCompanyPrefixLen
				+ nItemReferenceLen), (6 + nCompanyPrefixLen
				+ nItemReferenceLen + 38));
		Long nSerial = Long.parseLong(binSerial, 2);
		return Long.toString(nSerial);
	}

	private static String getFilter(String bin) {
		return Integer.toString(Integer.parseInt(bin.substring(0, 3), 2));
	}

	public static String toSGTIN96(int[] data) {
		final String bin = toBinString(data);
		if (bin.length() == 0)
			return "NON-SGTIN96";
		// The output is shaped like 1.0614141.812345.6789.
		return getFilter(bin) + "." + getCompanyPrefix(bin) + "."
				+ getItemReference(bin) + "." + getSerial(bin);
	}

	public static String toEAN13(int[] data) {
		final String bin = toBinString(data);
		if (bin.length() == 0)
			return "NON-SGTIN96";
		final String message = getCompanyPrefix(bin)
				+ getItemReference(bin).substring(1);
		return appendParity(message);
	}

	public static String toString(int type, int[] data) {
		if (type == ASCII)
			return toAscii(data);
		if (type == SGTIN96)
			return toSGTIN96(data);
		if (type == EAN13)
			return toEAN13(data);
		return toHexString(data);
	}

	private static int getEpcStartDigit(int[] data) {
		// PC(2Byte), XPC(2Byte)
		int digit = 2;
		// If bit 0x02 of data[0] is set, two more bytes are skipped, and if bit 0x08 of data[2] is
		// also set, two more; data[0]=0x32 therefore gives at least 4.
		if ((data[0] & 0x02) == 0x02) {
			if ((data[2] & 0x08) == 0x08)
				digit = 6;
			else
				digit = 4;
		}
		return digit;
	}

	private static final int ID_SGTIN96 = 0x30;
	private static final int[] gWeighting = { 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1,
			3 };
	private static final int[] gCompanyPrefixBitLen = { 40, 37, 34, 30, 27, 24,
			20 };

	private static String padLeft(String s, int n, String pad) {
		StringBuilder sb = new StringBuilder();
		// Padding only lengthens the string and never truncates it.
		if (s.length() < n) {
			for (int i = 0; i < (n - s.length()); i++)
				sb.append(pad);
		}
		sb.append(s);
		return sb.toString();
	}

	private static String appendParity(String message) {
		int sum = 0;
		int parity = 0;
		for (int i = 0; i < 12; i++)
			sum += (Integer.parseInt(message.substring(i, i + 1)) * gWeighting[i]);
		// A sum of 89 gives 1, and a sum of 90 gives 10, which becomes 0.
		parity = 10 - (sum % 10);
		if (parity == 10)
			parity = 0;
		return message + Integer.toString(parity);
	}
}
