/*
 * Collects the byte and int constants of the RCP reader protocol in one holder class: packet
 * framing bytes, message type codes, command codes, command parameter values, tag state numbers
 * and response error codes. The class has no state and no methods, and every member is public
 * static final, so the compiler inlines each value where it is used. Byte constants above 0x7F are
 * cast and so are held as negative numbers, while int constants keep their unsigned value; the two
 * kinds therefore compare differently against the same raw byte.
 */
package com.talvivan.rcp;

public class RcpConst{

	/**
     * Preamble of the packet which depends on packet format. Refer to the firmware specification.
     */

	// Preamble Format
	public static final byte PREAMBLE			= (byte) 0xBB;
	/**
     * Mark for the end of the packet.
     */
	public static final byte ENDMARK			= 0x7E;

	/**
	 * HEADER_CMD and RCP_MSG_CMD both hold 0x00, so a zero byte matches either name.
	 */
	public static final byte HEADER_CMD			= 0x00;

	// Message Code
	public static final byte RCP_MSG_CMD		= 0x00;	//!< Command.
	public static final byte RCP_MSG_RSP		= 0x01;	//!< Response.
	public static final byte RCP_MSG_NOTI		= 0x02;	//!< Notification.
	public static final byte RCP_MSG_TEST		= 0x03;	//!< Test.
	public static final byte RCP_MSG_CAP		= 0x04;	//!< Capability.

	// 	Command Format of RCP
	public static final byte RCP_CMD_INVALID              = 0x00;

	/**
	 * Command codes are bytes, so a code read from a stream as an int, e.g. 0x82 = 130, equals
	 * RCP_CMD_LOCK_C (-126) only after a cast to byte or after masking the constant with & 0xFF.
	 */
	public static final byte RCP_CMD_CTL_RD_PWR           = 0x01;
	public static final byte RCP_CMD_CTL_RD_CON           = 0x02;
	public static final byte RCP_CMD_GET_RD_INFO          = 0x03;
	public static final byte RCP_CMD_GET_REGION           = 0x06;
	public static final byte RCP_CMD_SET_REGION           = 0x07;
	public static final byte RCP_CMD_CTL_RESET			  = 0x08;
	/**
	 * RCP_CMD_CTL_RESET_OBSOLETE shares 0x01 with RCP_CMD_CTL_RD_PWR, so a received 0x01 can't by
	 * itself tell these two apart, and one switch statement can't list both as case labels.
	 */
	public static final byte RCP_CMD_CTL_RESET_OBSOLETE	  = 0x01;

	//Phy Layer

	public static final byte RCP_CMD_GET_C_SEL_PARAM      = 0x0B;
	public static final byte RCP_CMD_SET_C_SEL_PARAM      = 0x0C;
	public static final byte RCP_CMD_GET_C_QRY_PARAM      = 0x0D;
	public static final byte RCP_CMD_SET_C_QRY_PARAM      = 0x0E;
	public static final byte RCP_CMD_GET_CH				  = 0x11;
	/**
	 * 0xAA here is also RCP_CMD_GET_BEEP, and 0xAB below is also RCP_CMD_SET_BEEP, so the same
	 * duplicate-case-label rule holds for these pairs.
	 */
	public static final byte RCP_CMD_GET_CH_OBSOLETE	  = (byte) 0xAA;
	public static final byte RCP_CMD_SET_CH				  = 0x12;
	public static final byte RCP_CMD_SET_CH_OBSOLETE	  = (byte) 0xAB;
	public static final byte RCP_CMD_GET_FH_LBT           = 0x13;
	public static final byte RCP_CMD_SET_FH_LBT           = 0x14;
	/**
	 * Transmit power codes break the ascending order: the getter is 0xB3 and the setter is 0xB2.
	 */
	public static final byte RCP_CMD_GET_TX_PWR			  = (byte) 0xB3;
	public static final byte RCP_CMD_SET_TX_PWR			  = (byte) 0xB2;
	public static final byte RCP_CMD_CTL_CW               = 0x17;
	/**
	 * 0xB0 is also the value of PDR_STATUS.
	 */
	public static final byte RCP_CMD_CTL_CW_OBSOLETE      = (byte)0xB0;

	//ISO18000-6C

	public static final byte RCP_CMD_READ_C_UII           = 0x22;
	public static final byte RCP_CMD_READ_C_UII_RSSI      = 0x23;
	public static final byte RCP_CMD_READ_C_USER_DT		   = 0x24;
	public static final byte RCP_CMD_READ_C_UII_TID       = 0x25;
	public static final byte RCP_CMD_READ_C_EX2           = 0x26;
	/**
	 * Each start code here is followed by its stop code one higher: 0x27/0x28, 0x36/0x37 and
	 * 0x38/0x39.
	 */
	public static final byte RCP_CMD_STRT_AUTO_READ       = 0x27;
	public static final byte RCP_CMD_STOP_AUTO_READ       = 0x28;
	public static final byte RCP_CMD_READ_C_DT            = 0x29;
	public static final byte RCP_CMD_READ_C_DT_EX         = 0x2A;
	public static final byte RCP_CMD_GET_SESSION          = 0x2E;
	public static final byte RCP_CMD_SET_SESSION          = 0x2F;
	public static final byte RCP_CMD_GET_HOPPING_TBL      = 0x30;
	public static final byte RCP_CMD_SET_HOPPING_TBL      = 0x31;
	public static final byte RCP_CMD_GET_MODULATION       = 0x32;
	public static final byte RCP_CMD_SET_MODULATION       = 0x33;
	public static final byte RCP_CMD_GET_ANTICOL_MODE     = 0x34;
	public static final byte RCP_CMD_SET_ANTICOL_MODE     = 0x35;
	public static final byte RCP_CMD_STRT_AUTO_READ_EX    = 0x36;
	public static final byte RCP_CMD_STOP_AUTO_READ_EX    = 0x37;
	public static final byte RCP_CMD_START_AUTO_READ_RSSI = 0x38;
	public static final byte RCP_CMD_STOP_AUTO_READ_RSSI  = 0x39;
	public static final byte RCP_CMD_STRT_AUTO_READ_EX2   = 0x3A;

	public static final byte RCP_CMD_WRITE_C_DT           = 0x46;
	public static final byte RCP_CMD_BLOCKWRITE_C_DT      = 0x47;
	public static final byte RCP_CMD_BLOCKERASE_C_DT      = 0x48;
	public static final byte RCP_CMD_TRANSPORT            = 0x4D;
	public static final byte RCP_CMD_READSIGNATURE        = 0x58;
	public static final byte RCP_CMD_KILL_RECOM_C         = 0x65;
	/**
	 * From here on the (byte) cast is required, because 0x82 and above exceed Byte.MAX_VALUE (127)
	 * and an int literal that large won't compile as a byte initializer.
	 */
	public static final byte RCP_CMD_LOCK_C               = (byte)0x82;
	public static final byte RCP_CMD_AUTHENTICATE         = (byte)0x84;
	public static final byte RCP_CMD_UNTRACEABLE          = (byte)0x85;
	public static final byte RCP_CMD_AUTHENTICATE_EX      = (byte)0x86;
	public static final byte RCP_CMD_UNTRACEABLE_EX       = (byte)0x87;

	//Debugging
	public static final byte RCP_CMD_GET_BEEP             = (byte)0xAA;
	public static final byte RCP_CMD_SET_BEEP             = (byte)0xAB;
	public static final byte RCP_CMD_PACKET_TEST          = (byte)0xAC;
	public static final byte RCP_CMD_FER_TEST		       = (byte)0xAD;
	public static final byte RCP_CMD_CAL_GPADC			   = (byte)0xAF;
	public static final byte RCP_CMD_GET_TEMPERATURE      = (byte)0xB7;

	public static final byte RCP_CMD_GET_RSSI             = (byte)0xC5;
	public static final byte RCP_CMD_SCAN_RSSI            = (byte)0xC6;
	public static final byte RCP_CMD_GET_LEAKAGE_RSSI     = (byte)0xCE;

	public static final byte RCP_UPDATE_REGISTRY		  = (byte)0xD2;
	public static final byte RCP_ERASE_REGISTRY			  = (byte)0xD3;
	public static final byte RCP_GET_REGISTRY_ITEM        = (byte)0xD4;

	public static final byte GET_POWER_TABLE			  = (byte)0xD8;
	public static final byte SET_POWER_TABLE			  = (byte)0xD9;

	/**
	 * COMMAND_FAIL holds the same byte as CRC_ERROR, 0xFF, stored as -1.
	 */
	public static final byte COMMAND_FAIL                 = (byte)0xFF;

	public static final byte PDR_STATUS                   = (byte)0xB0;
	public static final byte PDR_INFO_SET                 = (byte)0xB1;

	public static final byte RCP_BATTERY_RES			  = (byte)0xDD;

	// Command Parameters of RCP
	public static final int SLEEP                = 0;
	public static final int DEEPSLEEP            = 1;
	/**
	 * Several groups reuse the same small numbers (SLEEP and MODEL are both 0, INVENTORY_S1 and
	 * SESSION_S1 are both 1), so the name, not the number, tells which group a value belongs to.
	 */
	public static final int MODEL                = 0;
	public static final int SERIAL_NUM           = 1;
	public static final int MANUFACTURER         = 2;
	public static final int FREQUENCY			 = 3;
	public static final int TAG_TYPE			 = 4;
	public static final int REGION_KOREA         = 0x11;
	public static final int REGION_US            = 0x21;
	public static final int REGION_EU            = 0x31;
	public static final int REGION_JAPAN         = 0x41;
	public static final int REGION_CHINA1        = 0x51;
	public static final int REGION_CHINA2        = 0x52;
	/**
	 * INVENTORY_S0 to INVENTORY_S3 equal SESSION_S0 to SESSION_S3, and INVENTORY_SL adds a fifth
	 * value, 4.
	 */
	public static final int INVENTORY_S0         = 0;
	public static final int INVENTORY_S1         = 1;
	public static final int INVENTORY_S2         = 2;
	public static final int INVENTORY_S3         = 3;
	public static final int INVENTORY_SL         = 4;
	public static final int MB_RFU               = 0;
	public static final int MB_EPC               = 1;
	public static final int MB_TID               = 2;
	public static final int MB_USER              = 3;
	public static final int TRUC_DISABLE         = 0;
	public static final int TRUC_ENABLE          = 1;
	public static final int DR81                 = 0;
	public static final int DR643                = 1;
	public static final int NO_PILOT             = 0;
	public static final int PILOT                = 1;
	public static final int SEL_ALL1             = 0;
	public static final int SEL_ALL2             = 1;
	public static final int SEL_NOT_SL           = 2;
	public static final int SEL_SL               = 3;
	public static final int SESSION_S0           = 0;
	public static final int SESSION_S1           = 1;
	public static final int SESSION_S2           = 2;
	public static final int SESSION_S3           = 3;
	public static final int TARGET_A			 = 0x00;
	public static final int TARGET_B             = 0x01;
	/**
	 * MIN_SLOT and MAX_SLOT give the inclusive range 0 to 15, which is sixteen values.
	 */
	public static final int MIN_SLOT             = 0;
	public static final int MAX_SLOT             = 15;
	public static final int FH_DISABLE           = 0;
	public static final int FH_ENABLE            = 1;
	public static final int LBT_DISABLE          = 0;
	public static final int LBT_ENABLE           = 1;
	public static final int CW_DISABLE           = 0;
	public static final int CW_ENABLE            = 1;
	public static final int CW_SIG_OFF           = 0;
	public static final int CW_SIG_ON            = 0xFF;
	public static final int HIGH_SENSITIVE       = 0;
	public static final int HIGH_SPEED           = 1;

	/**
	 * MANUAL is 0xFF, well apart from RESERVE_B and RESERVE_C, which are 1 and 2.
	 */
	public static final int MANUAL				 = 0xFF;
	public static final int RESERVE_B			 = 0x01;
	public static final int RESERVE_C			 = 0x02;

	public static final int STORE				 = 0x01;
	public static final int ERASE				 = 0xFF;


	public static final int REGISTRY_VERSION	 = 0x00;
	public static final int TX_POWER_TABLE		 = 0x09;

	/**
	 * The RN16 handle and CRC pairs both use 0 for leaving the item out and 1 for appending it,
	 * matching the disable/enable pairs above.
	 */
	public static final int NO_RN16_HANDLE       = 0x00;
	public static final int APPEND_RN16_HANDLE   = 0x01;

    public static final int NO_CRC               = 0x00;
    public static final int APPEND_CRC           = 0x01;

	// Tag states
	public static final int NO_ACTION_STATE	    = 0;
	public static final int SELECT_STATE		= 1;
	public static final int QUERY_STATE			= 2;
	public static final int REPLY_STATE			= 3;
	public static final int ACKNOWLEDGED_STATE  = 4;
	public static final int OPEN_STATE          = 5;
	public static final int SECURED_STATE       = 6;

	// Response Error Code of RCP

	public static final byte NO_ERROR                   = 0x00;
	public static final byte READER_NOT_READY           = 0x01;
	public static final byte INVALID_ARGUMENT           = 0x02;
	public static final byte INVALID_PACKET             = 0x03;
	public static final byte INVALID_PACKET_CRC         = 0x04;
	public static final byte NOT_RESPONSE               = 0x05;
	public static final byte NOT_NOTIFICATION           = 0x06;
	public static final byte UNEXPECTED_RESPONSE        = 0x07;
	public static final byte INVALID_RESPONSE_ARGUMENT  = 0x08;

	/**
	 * AUTOREAD_COMPLETE is stored as -16, so a test such as code < 0 is true for it and for every
	 * other code from 0x80 up.
	 */
	public static final byte AUTOREAD_COMPLETE          = (byte)(0xF0);
	public static final byte UNEXPECTED_NOTIFICATION    = (byte)(0xF1);


	public static final byte NATIVE_NOT_SUPPORT = (byte)(0xF5);


	/**
	 * These codes are out of numeric order: WRITE_DATA_FAILURE is 0x10 (16), above
	 * BUSY_READ_MULTIPLE 0x0B (11), NOT_IN_READ_MULTIPLE 0x0D (13) and INVALID_COMMAND_PARAM 0x0E
	 * (14).
	 */
	public static final byte READ_MEM_FAILURE      = (byte)(0x09);
	public static final byte WRITE_DATA_FAILURE    = (byte)(0x10);
	public static final byte BUSY_READ_MULTIPLE    = (byte)(0x0B);
	public static final byte NOT_IN_READ_MULTIPLE  = (byte)(0x0D);
	public static final byte INVALID_COMMAND_PARAM = (byte)(0x0E);
	public static final byte KILL_TAG_FAILURE      = (byte)(0x12);
	public static final byte LOCK_TAG_FAILURE      = (byte)(0x13);

	public static final byte READ_TAG_FAILURE      = (byte)(0x15);


	public static final byte NOT_SUPPORTED_COMMAND = (byte)(0x18);

	/**
	 * As bytes, CRC_ERROR is -1 and UNKNOWN_FAILURE is -2, and CRC_ERROR equals COMMAND_FAIL.
	 */
	public static final byte CRC_ERROR             = (byte)(0xFF);
	public static final byte UNKNOWN_FAILURE       = (byte)(0xFE);

}
