/*
 * Static helpers for a packet protocol. They turn hex text into bytes and back, read signed bytes
 * and shorts as unsigned values, pack and unpack big-endian integers in byte buffers, pull out bit
 * fields and compute a table-driven CRC-16 over packets. Every method is stateless. The only
 * shared state is crc16tab, which the three CRC routines read: calculateCRC (both overloads) and
 * Cal_CRC16, which Chk_CRC calls.
 */
package com.talvivan.rcp;

import android.annotation.SuppressLint;

public class RcpLib {

	/**
	 * Reads two hex digits per byte, so "0aFF" gives {0x0A, 0xFF}. An odd-length string makes the
	 * last substring call throw, and a non-hex character makes parseInt throw
	 * NumberFormatException.
	 */
	public static byte[] convertStringToByteArray(String sbuf)
	{
		int hexLen = sbuf.length();

		byte[] ret = new byte[hexLen / 2];

		for (int i = 0; i < hexLen; i=i+2)
		{
			int byte1 = Integer.parseInt(sbuf.substring(i, i+1), 16);
			int byte2 = Integer.parseInt(sbuf.substring(i+1, i+2), 16);
			// The high digit is shifted into the top nibble, so 'a','3' gives (10<<4)+3 = 0xA3.
			ret[i / 2] = (byte) (((byte1 << 4) + byte2)&0xff);
		}

		return ret;
	}

	/**
	 * Expects "XX XX XX" with one separator between pairs and none at the end. The separator is
	 * skipped, not checked. For "0A FF 12" the length is 8, so (8+1)/3 = 3 bytes, read at i = 0,
	 * 3, 6.
	 */
	public static byte[] convertSpaceStringToByteArray(String sbuf)
	{

		int hexLen = sbuf.length();

		byte[] ret = new byte[(hexLen+1) / 3];

		for (int i = 0; i < hexLen; i=i+3)
		{
			int byte1 = Integer.parseInt(sbuf.substring(i, i+1), 16);
			int byte2 = Integer.parseInt(sbuf.substring(i+1, i+2), 16);
			ret[i / 3] = (byte) (((byte1 << 4) + byte2)&0xff);
		}

		return ret;
	}


	public static short covertUbytetoShort(byte ubyte)
	{
		short retValue = ubyte;
		// Adding 256 moves negative bytes into 0..255, so -1 (0xFF) becomes 255.
		if (retValue < 0) retValue += 256;
		return retValue;
	}
	public static int covertUbytetoInt(byte ubyte)
	{
		int retValue = ubyte;
		if (retValue < 0) retValue += 256;
		return retValue;
	}

	public static int covertUShorttoInt(short ubyte)
	{
		int retValue = ubyte;
		// Adding 65536 does the same for shorts, so -1 becomes 65535.
		if (retValue < 0) retValue += 65536;
		return retValue;
	}
	public static byte covertShorttoByte(short ubyte)
	{
		return (byte) (ubyte&0xff);
	}

	/**
	 * Writes two lowercase hex digits per byte and pads values below 0x10 with a zero, so {0x05,
	 * 0xAB} gives "05ab".
	 */
	public static String convertByteArrayToString(byte[] dest, int pos, int length)
	{
		String buffer = "";
		for(int i = pos; i< pos+length; i++)
		{
			int hex = RcpLib.covertUbytetoInt(dest[i]);
			String str = Integer.toHexString(hex);
			if(hex<=0x0f) buffer += "0"+str;
			else          buffer += str;
		}
		return buffer;
	}


	public static String convertByteArrayToSpaceString(byte[] dest, int pos, int length)
	{
		String buffer = "";
		for(int i = pos; i< pos+length; i++)
		{
			int hex = covertUbytetoInt(dest[i]);
			String str = Integer.toHexString(hex);
			if(hex<=0x0f) buffer += "0"+str;
			else          buffer += str;
			// Puts a space only between bytes, never after the last one, so the result can be read
			// back by convertSpaceStringToByteArray.
			if(i<pos+length-1) {
				buffer += " ";
			}
		}
		return buffer;
	}

	/**
	 * Decimal values are joined with no padding or separator, so {1, 23} and {12, 3} both give
	 * "123".
	 */
	public static String convertByteArrayToDecString(byte[] dest, int pos, int length)
	{
		String buffer = "";
		for(int i = pos; i< pos+length; i++)
		{
			int hex = covertUbytetoInt(dest[i]);
			String str = Integer.toString(hex);
			buffer += str;
		}
		return buffer;
	}
	/**
	 * Builds a mask of numBits ones, shifts it to start, masks the value and shifts it back down.
	 * For source 0xB4, start 2 and numBits 3, the mask is 0x1C, 0xB4&0x1C = 0x14, and the result
	 * is 5. A numBits outside 1..31 or a start outside 0..31 throws.
	 */
	public static int getPartialBits(int source, int start, int numBits) throws RcpException
	{
		int mask=1;
		int dest = source;
		if(numBits>0&&numBits<32&&start>=0&&start<32)
		{
			for(int i=0; i< numBits-1; i++)
			{
				mask = mask<<1;
				mask++;
			}
			mask = mask << (start);
			dest = dest&mask;
			dest = dest >> start;
		}
		else{
			throw new RcpException("invalid argument",RcpConst.INVALID_ARGUMENT);
		}
		return dest;
	}

	/**
	 * Big-endian: each unsigned byte is added and then shifted left 8, except the last. For {0x01,
	 * 0x02} with length 2 this gives 258. The length must be 1..8 and the range must fit in the
	 * buffer.
	 */
	public static long convertByteArrayToLong(byte[] buffer, int offset, int length) throws RcpException
	{
		long buf = 0;
		if(length <=0 ||length > 8 || offset < 0 || (buffer.length < offset+length) )
		{
			throw new RcpException("invalid argument",RcpConst.INVALID_ARGUMENT);
		}
		int i;
		for( i=0; i<length-1; i++)
		{
			buf += covertUbytetoInt(buffer[offset+i]);
			buf = buf<<8;
		}
		buf += covertUbytetoInt(buffer[offset+i]);
		return buf;
	}

	/**
	 * Same as the long version but limited to 4 bytes. With length 4 and a first byte of 0x80 or
	 * more, the int result is negative.
	 */
	public static int convertByteArrayToInt(byte[] buffer, int offset, int length) throws RcpException
	{
		int buf = 0;
		if(length <=0 ||length > 4 || offset < 0 || (buffer.length < offset+length) )
		{
			throw new RcpException("invalid argument",RcpConst.INVALID_ARGUMENT);
		}
		int i;
		for( i=0; i<length-1; i++)
		{
			buf += covertUbytetoInt(buffer[offset+i]);
			buf = buf<<8;
		}
		buf += covertUbytetoInt(buffer[offset+i]);
		return buf;
	}

	/**
	 * Fills the buffer from the last position backward with the low byte each time, big-endian.
	 * For 258 with length 2 it writes {0x01, 0x02}. Higher bytes that do not fit are dropped
	 * without error, and negative values are rejected.
	 */
	public static void convertLongToByteArray(long buf, byte[] destination, int offset, int length) throws RcpException
	{


		if(length <=0 ||length > 8 || buf <0 || offset < 0 || (destination.length < offset+length) )
		{
			throw new RcpException("invalid argument",RcpConst.INVALID_ARGUMENT);
		}
		int i;
		for( i=length-1; i>=0; i--)
		{
			destination[offset+i] = (byte) (buf&0xff);
			buf = buf>>8;
		}
	}


	/**
	 * Same layout as convertLongToByteArray but with no argument checks, so a bad offset or length
	 * surfaces as ArrayIndexOutOfBoundsException.
	 */
	public static void convertIntToByteArray(int buf, byte[] destination, int offset, int length) throws RcpException
	{
		int i;
		for( i=length-1; i>=0; i--)
		{
			byte bMask = (byte) (buf&0xff);
			destination[offset+i] = bMask;
			buf = buf>>8;
		}
	}


	/**
	 * Copies one element at a time. A zero length returns before either array is touched.
	 */
	public static void copyByteArray(byte[] source, int source_offset, byte[] destination, int des_offset, int length) throws RcpException
	{
		int i;
		if(length ==0)
		{
			return;
		}
		for( i=0; i<length; i++)
		{
			destination[des_offset+i] = source[source_offset+i];
		}
	}


    // CRC-16 lookup table for polynomial 0x1021
    private static int[] crc16tab   = new int[] {
            0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
            0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef,
            0x1231, 0x0210, 0x3273, 0x2252, 0x52b5, 0x4294, 0x72f7, 0x62d6,
            0x9339, 0x8318, 0xb37b, 0xa35a, 0xd3bd, 0xc39c, 0xf3ff, 0xe3de,
            0x2462, 0x3443, 0x0420, 0x1401, 0x64e6, 0x74c7, 0x44a4, 0x5485,
            0xa56a, 0xb54b, 0x8528, 0x9509, 0xe5ee, 0xf5cf, 0xc5ac, 0xd58d,
            0x3653, 0x2672, 0x1611, 0x0630, 0x76d7, 0x66f6, 0x5695, 0x46b4,
            0xb75b, 0xa77a, 0x9719, 0x8738, 0xf7df, 0xe7fe, 0xd79d, 0xc7bc,
            0x48c4, 0x58e5, 0x6886, 0x78a7, 0x0840, 0x1861, 0x2802, 0x3823,
            0xc9cc, 0xd9ed, 0xe98e, 0xf9af, 0x8948, 0x9969, 0xa90a, 0xb92b,
            0x5af5, 0x4ad4, 0x7ab7, 0x6a96, 0x1a71, 0x0a50, 0x3a33, 0x2a12,
            0xdbfd, 0xcbdc, 0xfbbf, 0xeb9e, 0x9b79, 0x8b58, 0xbb3b, 0xab1a,
            0x6ca6, 0x7c87, 0x4ce4, 0x5cc5, 0x2c22, 0x3c03, 0x0c60, 0x1c41,
            0xedae, 0xfd8f, 0xcdec, 0xddcd, 0xad2a, 0xbd0b, 0x8d68, 0x9d49,
            0x7e97, 0x6eb6, 0x5ed5, 0x4ef4, 0x3e13, 0x2e32, 0x1e51, 0x0e70,
            0xff9f, 0xefbe, 0xdfdd, 0xcffc, 0xbf1b, 0xaf3a, 0x9f59, 0x8f78,
            0x9188, 0x81a9, 0xb1ca, 0xa1eb, 0xd10c, 0xc12d, 0xf14e, 0xe16f,
            0x1080, 0x00a1, 0x30c2, 0x20e3, 0x5004, 0x4025, 0x7046, 0x6067,
            0x83b9, 0x9398, 0xa3fb, 0xb3da, 0xc33d, 0xd31c, 0xe37f, 0xf35e,
            0x02b1, 0x1290, 0x22f3, 0x32d2, 0x4235, 0x5214, 0x6277, 0x7256,
            0xb5ea, 0xa5cb, 0x95a8, 0x8589, 0xf56e, 0xe54f, 0xd52c, 0xc50d,
            0x34e2, 0x24c3, 0x14a0, 0x0481, 0x7466, 0x6447, 0x5424, 0x4405,
            0xa7db, 0xb7fa, 0x8799, 0x97b8, 0xe75f, 0xf77e, 0xc71d, 0xd73c,
            0x26d3, 0x36f2, 0x0691, 0x16b0, 0x6657, 0x7676, 0x4615, 0x5634,
            0xd94c, 0xc96d, 0xf90e, 0xe92f, 0x99c8, 0x89e9, 0xb98a, 0xa9ab,
            0x5844, 0x4865, 0x7806, 0x6827, 0x18c0, 0x08e1, 0x3882, 0x28a3,
            0xcb7d, 0xdb5c, 0xeb3f, 0xfb1e, 0x8bf9, 0x9bd8, 0xabbb, 0xbb9a,
            0x4a75, 0x5a54, 0x6a37, 0x7a16, 0x0af1, 0x1ad0, 0x2ab3, 0x3a92,
            0xfd2e, 0xed0f, 0xdd6c, 0xcd4d, 0xbdaa, 0xad8b, 0x9de8, 0x8dc9,
            0x7c26, 0x6c07, 0x5c64, 0x4c45, 0x3ca2, 0x2c83, 0x1ce0, 0x0cc1,
            0xef1f, 0xff3e, 0xcf5d, 0xdf7c, 0xaf9b, 0xbfba, 0x8fd9, 0x9ff8,
            0x6e17, 0x7e36, 0x4e55, 0x5e74, 0x2e93, 0x3eb2, 0x0ed1, 0x1ef0,
    };


    /**
     * OR-ing 0x100 forces three hex digits so that substring(1) always leaves exactly two. For
     * 0x05 this gives "105", then "05". Only the low 8 bits of each int are used, and the output
     * is uppercase.
     */
    @SuppressLint("DefaultLocale")
	static public String int2str(int buf[])
    {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i < buf.length;++i)
        {
            sb.append(Integer.toHexString((buf[i] &0xFF) | 0x100).substring(1).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Keeps only the low 8 bits of each int.
     */
    static public byte[] int2byteArray(int buf[])
    {
        byte byteBuf[] = new byte[buf.length];
        for (int i=0; i < buf.length;++i)
        {
        	byteBuf[i] = (byte) (buf[i]&0xff);
        }
        return byteBuf;
    }


    @SuppressLint("DefaultLocale")
	public static String byte2string(byte buf)
    {
        return new String(Integer.toHexString((buf &0xFF) | 0x100).substring(1).toUpperCase());
    }

    @SuppressLint("DefaultLocale")
	public static String byte2str(byte buf[])
    {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i < buf.length  ;++i)
        {
            sb.append(Integer.toHexString((buf[i] &0xFF) | 0x100).substring(1).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Writes the bytes last to first, so {0x01, 0x02} gives "0201".
     */
    public static String reverseByte2str(byte buf[])
    {
        StringBuilder sb = new StringBuilder();
        for (int i=buf.length-1; i >= 0  ;--i)
        {
            sb.append(Integer.toHexString((buf[i] &0xFF) | 0x100).substring(1).toUpperCase());
        }
        return sb.toString();
    }


	/**
	 * MSB-first table CRC with seed 0xFFFF. It covers packet[1] through packet[payload_len+5]
	 * inclusive.
	 */
	public static int calculateCRC(RcpPacket rcpPacket)
	{
		int crc = 0xFFFF;


        // the first byte of the packet is not part of the CRC
        for(int i=1; i<=rcpPacket.payload_len+5; i++) {
        	// The packet bytes are signed. Masking with 0xFF after the XOR keeps the table index
        	// in 0..255.
        	int tmp = crc16tab[((crc >>  8) ^ rcpPacket.packet[i]) & 0xFF];
        	// Masking keeps the running CRC to 16 bits after the left shift.
        	crc = ((crc <<  8) ^ tmp) & 0xFFFF;

        }

		return crc;
	}


	/**
	 * Reads payload_len bytes starting at index 5. Each byte is cast straight to one char with no
	 * charset decoding.
	 */
	public static String payloadToString(RcpPacket rcpPacket) {

		char[] tmp = new char[rcpPacket.payload_len];
		for(int i=0;i<rcpPacket.payload_len; i++)
		{
			tmp[i] = (char) rcpPacket.packet[i+5];
		}
		String str = new String(tmp);
		return str;

	}


	/**
	 * Runs the same update over the whole array from index 1 to its end, so the caller passes
	 * exactly the bytes to cover. Byte 0 is still skipped.
	 */
	public static int calculateCRC(byte[] rcpPacket)
	{
		int crc = 0xFFFF;


        for(int i=1; i<rcpPacket.length; i++) {
        	int tmp = crc16tab[((crc >>  8) ^ rcpPacket[i]) & 0xFF];
        	crc = ((crc <<  8) ^ tmp) & 0xFFFF;

        }

		return crc;
	}


	/**
	 * Takes the last two entries as a big-endian CRC and compares it with Cal_CRC16 over the
	 * entries before them. An array shorter than 2 throws.
	 */
	public static boolean Chk_CRC(int[] dest)
	{
		int i;
		int CRC,CRCChk;
		i = dest.length;
		CRC = ((dest[i-2]<<8)&0X00FF00)+(dest[i-1]&0XFF);
		CRCChk = Cal_CRC16(dest,i-2);
		if(CRC==CRCChk) return(true);
		else            return(false);
	}

	/**
	 * Since << binds tighter than ^, this is (CRC<<8) ^ table. Bits above 16 build up during the
	 * loop but never reach the index, which only reads bits 8–15 of CRC. The final mask trims the
	 * result, and only the low 8 bits of each int count.
	 */
	public static int Cal_CRC16( int  byteBuffer[], int bufferSize)
	{
		int	i;
		int CRC = 0xFFFF;

		for ( i = 1 ; i < bufferSize ; i++)
		{
			CRC = CRC << 8 ^ crc16tab[((CRC>> 8) ^ byteBuffer[i]) & 0xFF];
		}
		return( CRC&0xFFFF);
	}


}
