/*
 * Builds RCP command packets for one reader model. Each encoding method calls startEncodePacket on
 * the caller's RcpPacket with message type, command code and payload length, writes the payload
 * into rcpPacket.packet starting at offset 5, then calls endEncodePacket. Range checks run before
 * encoding and throw RcpException with INVALID_ARGUMENT. Any exception inside a method's try block
 * is caught, printed and turned into a false return, so true means a finished packet is waiting in
 * rcpPacket.
 */
package com.talvivan.rcp;

public class Rcp9000 implements iRcp
{
	@Override
	public boolean setReaderPowerManagement(RcpPacket rcpPacket, int sleepmode)
	{
		return false;
	}

	@Override
	public boolean getReaderInfo(RcpPacket rcpPacket, int type) 
	{
		int payload_len = 1;
		
		try
		{
			// The single payload byte carries the requested info type at offset 5.
			rcpPacket.startEncodePacket( RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_RD_INFO, payload_len, false);
			
			RcpLib.convertIntToByteArray( type, rcpPacket.packet, 5, 1 );
			rcpPacket.endEncodePacket();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean getRegion(RcpPacket rcpPacket)
	{
		int payload_len = 0;
		
		try
		{
			// No payload, so endEncodePacket follows the header directly.
			rcpPacket.startEncodePacket( RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_REGION, payload_len, false);
			
			rcpPacket.endEncodePacket();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean setRegion(RcpPacket rcpPacket, int region)
	{
		int payload_len = 1;
		
		try
		{
			// Only the six listed region codes are encoded; any other value throws before
			// startEncodePacket, and the catch turns that into false with the packet left
			// untouched.
			if(region == RcpConst.REGION_KOREA || 
			   region == RcpConst.REGION_US ||	
			   region == RcpConst.REGION_EU ||
			   region == RcpConst.REGION_JAPAN ||	
			   region == RcpConst.REGION_CHINA1 ||		
			   region == RcpConst.REGION_CHINA2)
			{
				rcpPacket.startEncodePacket( RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_SET_REGION, payload_len, false);
				
				RcpLib.convertIntToByteArray( region, rcpPacket.packet, 5, 1 );
				rcpPacket.endEncodePacket();
				return true;
			}
			else
			{
				RcpException exception = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw exception;
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean resetReader(RcpPacket rcpPacket) 
	{		
		return false;
	}

	@Override
	public boolean getTypeCSelectParam(RcpPacket rcpPacket) 
	{
		int payload_len = 0;
		
		try
		{
			// Read-back counterpart of setTypeCSelectParam, sent as a header with no payload.
			rcpPacket.startEncodePacket( RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_C_SEL_PARAM, payload_len, false);
			rcpPacket.endEncodePacket();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean setTypeCSelectParam(RcpPacket rcpPacket, RcpTypeCSelect param)
	{
		// Payload is 7 fixed bytes plus the mask: packed byte at 5, 4-byte pointer at 6-9, mask
		// length at 10, truncate byte at 11, mask from 12, so a 4-byte mask gives 11. This line
		// runs before the try, so a null param throws NullPointerException to the caller instead
		// of returning false.
		int payload_len = 7 + param.length;
		
		try
		{
			// Target must be 0 to 4, memory bank 0 to 3 and truncate 0 or 1, and length must equal
			// the mask array's length, so the copy at offset 12 takes exactly the whole mask.
			if(	(param.target != 0 && param.target != 1 && param.target != 2 && param.target != 3 && param.target != 4)
					||	(param.memoryBank != 1 && param.memoryBank != 0 && param.memoryBank != 2 && param.memoryBank != 3)
					||	(param.truncate != 1 && param.truncate != 0)
					||	(param.length != param.mask.length))
			{
				RcpException exception = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw exception;
			}
			
			rcpPacket.startEncodePacket( RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_SET_C_SEL_PARAM, payload_len, false);
			
			// Packs target into bits 7-5, action into bits 4-2 and memory bank into bits 1-0;
			// target 1, action 2, bank 3 gives (1<<3 + 2)<<2 + 3 = 0x2B.
			int number = param.target<< 3;
			       number +=param.action;
			       number = number << 2;
			       number += param.memoryBank;
			
			RcpLib.convertIntToByteArray( number, rcpPacket.packet, 5, 1 );
			RcpLib.convertLongToByteArray( param.pointer, rcpPacket.packet, 6, 4 );
			RcpLib.convertIntToByteArray( param.length, rcpPacket.packet, 10, 1 );
			// Truncate goes alone into the top bit: 1 becomes 0x80 and 0 stays 0x00.
			RcpLib.convertIntToByteArray( (param.truncate<<7), rcpPacket.packet, 11, 1 );
			
			RcpLib.copyByteArray(param.mask, 0, rcpPacket.packet, 12, param.length);
			rcpPacket.endEncodePacket();
			
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean getTypeCQueryParam(RcpPacket rcpPacket)
	{
		int payload_len = 0;
		
		try
		{
			// Read-back counterpart of setTypeCQueryParam, sent as a header with no payload.
			rcpPacket.startEncodePacket( RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_C_QRY_PARAM, payload_len, false);
			rcpPacket.endEncodePacket();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean setTypeCQueryParam(RcpPacket rcpPacket, RcpTypeCQuery param)
	{
		int payload_len = 2;
		
		try
		{
			// queryDR, trext and target get one bit each, queryM, sel and session two bits, and
			// slot_num four bits; a wider value would spill into a neighbouring field, so it is
			// rejected here.
			if(	(param.queryDR != 0 && param.queryDR != 1) 
					||	(param.queryM < 0 || param.queryM > 3)
					||	(param.trext  != 0 && param.trext != 1)
					||	(param.sel <  0 || param.sel > 3)
					||	(param.session < 0 || param.session > 3)
					||	(param.target != 0 && param.target != 1) 
					||	(param.slot_num < 0 || param.slot_num > 0x0F))
			{
				RcpException exception = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw exception;
			}
			
			rcpPacket.startEncodePacket( RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_SET_C_QRY_PARAM, payload_len, false);
			
			// The first byte packs DR in bit 7, M in bits 6-5, TRext in bit 4, Sel in bits 3-2 and
			// Session in bits 1-0; DR 1, M 2, TRext 1, Sel 0, Session 1 gives 0x80 + 0x40 + 0x10 +
			// 0x01 = 0xD1.
			int number = param.queryDR<< 7;
			number += param.queryM<<5;
			number += (param.trext<<4);
		    number += (param.sel <<2);
		    number += (param.session);

			RcpLib.convertIntToByteArray(number, rcpPacket.packet, 5, 1 );
			// The second byte holds target in bit 7 and slot_num in bits 6-3, with bits 2-0 left
			// zero; target 1 with slot_num 4 gives 0x80 + 0x20 = 0xA0.
			number = ( param.target << 7 );
			number += ( param.slot_num << 3 );
			RcpLib.convertIntToByteArray(number, rcpPacket.packet, 6, 1 );
			
			rcpPacket.endEncodePacket();
			
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean getCurrChannel(RcpPacket rcpPacket) 
	{
		int payload_len = 0;
		
		try
		{
			// Uses the same channel command family as setCurrChannel, with no payload.
			rcpPacket.startEncodePacket( RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_CH_OBSOLETE, payload_len, false);
			rcpPacket.endEncodePacket();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean setCurrChannel(RcpPacket rcpPacket, RcpChannelInfo param)
	{
		int payload_len = 2;
		
		try
		{
			// Both values must fit one unsigned byte, 0 to 255, because each is written as a
			// single payload byte.
			if(	(param.channel_num < 0 || param.channel_num > 0xFF) ||(param.channel_offset < 0 || param.channel_offset > 0xFF))
			{
				RcpException exception = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw exception;
			}
			
			rcpPacket.startEncodePacket( RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_SET_CH_OBSOLETE, payload_len, false);
			// Channel number goes to offset 5 and channel offset to offset 6, which fills the
			// two-byte payload.
			RcpLib.convertIntToByteArray(param.channel_num, rcpPacket.packet, 5, 1 );
			RcpLib.convertIntToByteArray(param.channel_offset, rcpPacket.packet, 6, 1 );
			rcpPacket.endEncodePacket();
			
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean getFhLbtParam(RcpPacket rcpPacket)
	{
		return false;
	}

	@Override
	public boolean setFhLbtParam(RcpPacket rcpPacket, RcpFhLbtParam param)
	{
		return false;
	}

	@Override
	public boolean getOutputPowerLevel(RcpPacket rcpPacket)
	{
		return false;
	}

	@Override
	public boolean setOutputPowerLevel(RcpPacket rcpPacket, byte power_level) 
	{
		return false;
	}

	@Override
	public boolean setRfCw(RcpPacket rcpPacket, int control)
	{
		int payload_len = 1;
		
		try
		{
			// Only the two CW constants are accepted, and the chosen one becomes the single
			// payload byte.
			if(control == RcpConst.CW_SIG_ON || control == RcpConst.CW_SIG_OFF)
			{
				rcpPacket.startEncodePacket( RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_CTL_CW_OBSOLETE, payload_len, false);
				
				RcpLib.convertIntToByteArray( control, rcpPacket.packet, 5, 1 );
				rcpPacket.endEncodePacket();
				return true;
			}
			else
			{
				RcpException exception = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw exception;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean ReadTypeCUserData(RcpPacket rcpPacket, RcpTypeCTag param) 
	{ //not yet implemented.
		return false;
	}

	@Override
	public boolean readFromTagMemory(RcpPacket rcpPacket, RcpTypeCTag param)
	{
		return false;
	}

	@Override
	public boolean getFreqHoppingTable(RcpPacket rcpPacket)
	{
		return false;
	}

	@Override
	public boolean startReadTags(RcpPacket rcpPacket, int max_tags, int max_time, int repeat_cycle) 
	{
		int payload_len = 0;
		try
		{
	    	// BluetoothIo.TransmitData switches its transceiver into auto-read mode when byte 2 of
	    	// an outgoing packet equals this command code, and then still sends the packet.
	    	rcpPacket.startEncodePacket( RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_READ_C_UII, payload_len, false);
	    	rcpPacket.endEncodePacket();
	    	
	    	return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean startReadTagsWithTid(RcpPacket rcpPacket, int max_tags, int max_time, int repeat_cycle)
	{
		return false;
	}

	@Override
	public boolean stopReadTags(RcpPacket rcpPacket) {
		int payload_len = 0;
		try
		{
	    	// When BluetoothIo.TransmitData sees this command code at byte 2, it stops auto-read
	    	// in the transceiver and returns without writing the packet.
	    	rcpPacket.startEncodePacket( RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_STOP_AUTO_READ, payload_len, false);
	    	rcpPacket.endEncodePacket();

			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean writeToTagMemory(RcpPacket rcpPacket, RcpTypeCTag param) {
		return false;
	}

	@Override
	public boolean blockwriteToTagMemory(RcpPacket rcpPacket, RcpTypeCTag param)
	{
		return false;
	}

	@Override
	public boolean blockeraseTagMemory(RcpPacket rcpPacket, RcpTypeCTag param)
	{
		return false;
	}

	@Override
	public boolean killTag(RcpPacket rcpPacket, RcpTypeCTag param) {
		return false;
	}

	@Override
	public boolean lockTagMemory(RcpPacket rcpPacket, RcpTypeCTag param) {
		return false;
	}

	@Override
	public boolean getTemperature(RcpPacket rcpPacket) {
		return false;
	}

	@Override
	public boolean getRssi(RcpPacket rcpPacket)
	{
		return false;
	}

	@Override
	public boolean scanRssi(RcpPacket rcpPacket)
	{
		return false;
	}

	@Override
	public boolean updateRegistry(RcpPacket rcpPacket, int action)
	{
		return false;
	}

	@Override
	public boolean eraseRegistry(RcpPacket rcpPacket, int action)
	{
		return false;
	}

	@Override
	public boolean getRegistry(RcpPacket rcpPacket, int item)
	{
		return false;
	}

	@Override
	public boolean getOutputPowerTable(RcpPacket rcpPacket)
	{
		return false;
	}

	@Override
	public boolean nativeRcp(RcpPacket rcpPacket, byte[] packet)
	{
		return false;
	}

	@Override
	public boolean authentication(RcpPacket rcpPacket, boolean itemLevel,
			byte[] ich, byte[] tag)
	{
		return false;
	}

	@Override
	public boolean untraceable(RcpPacket rcpPacket, byte[] password,
			byte[] tag, byte uflag, byte epc, byte tid, byte user, byte range) 
	{
		return false;
	}

	@Override
	public boolean getBeep(RcpPacket rcpPacket) 
	{
		return false;
	}

	@Override
	public boolean setBeep(RcpPacket rcpPacket, boolean state)
	{
		return false;
	}

	@Override
	public boolean FERtest(RcpPacket rcpPacket) 
	{
		return false;
	}

	@Override
	public boolean loopBackTest(RcpPacket rcpPacket) 
	{
		return false;
	}

	@Override
	public boolean waveTest(RcpPacket rcpPacket, int data)
	{
		return false;
	}
	
	@Override
	public boolean readLongTag(RcpPacket rcpPacket, RcpTypeCTag param) 
	{
		return false;
	}

	@Override
	public boolean startReadTagsWithRssi(RcpPacket rcpPacket, int max_tags,
			int max_time, int repeat_cycle) 
	{
		return false;
	}
	
	@Override
	public boolean genericTransport(RcpPacket rcpPacket, RcpTypeCTag param) 
	{	
		return false;
	}

	@Override
	public boolean testReader(RcpPacket rcpPacket, int type) 
	{
		return false;
	}

	@Override
	public boolean calGpAdc(RcpPacket rcpPacket, int min, int max) 
	{
		return false;
	}

	@Override
	public boolean getSession(RcpPacket rcpPacket) 
	{
		return false;
	}

	@Override
	public boolean setSession(RcpPacket rcpPacket, int session) 
	{
		return false;
	}

	@Override
	public boolean readSignature(RcpPacket rcpPacket, byte[] password,
			byte[] tag, byte ptr, byte cnt) 
	{
		return false;
	}

	@Override
	public boolean startReadTagsEx2(RcpPacket rcpPacket, int cmd,
			int rssi, int ant, int max_tags, int max_time,
			int repeat_cycle) 
	{
		return false;
	}

	@Override
	public boolean authenticationEx(RcpPacket rcpPacket, boolean itemLevel,
			byte[] ich, byte[] tag) 
	{
		return false;
	}

	@Override
	public boolean untraceableEx(RcpPacket rcpPacket, byte[] password,
			byte[] tag, byte uflag, byte target, byte tid, byte user,
			byte range) 
	{
		return false;
	}

}
