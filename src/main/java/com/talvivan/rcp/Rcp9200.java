/*
 * Encodes reader control commands into a caller-supplied RcpPacket, one method per command, and
 * reports the outcome as a boolean instead of throwing. Most methods check their arguments, call
 * startEncodePacket with the command message type, a command code and the payload length, write
 * payload fields into rcpPacket.packet from offset 5 or RcpPacket.PAYLOAD_INDEX, and then call
 * endEncodePacket. An RcpException from a failed check is caught by the same catch block as any
 * other exception inside the try, so the caller sees false. nativeRcp copies a frame the caller
 * has already built. The authentication, untraceable and signature methods assemble their payload
 * as text through RcpLib helpers before encoding it.
 */
package com.talvivan.rcp;

/**
 * Declares no fields, so each call depends only on its arguments and on the RcpPacket it is given.
 */
public class Rcp9200 implements iRcp {

	@Override
	public boolean setReaderPowerManagement(RcpPacket rcpPacket, int sleepmode) {
		// payload_len goes to startEncodePacket before any payload byte is written, so it has to
		// count exactly the bytes written after it, starting at offset 5.
		final int header_len = 5;
		final int payload_len = 1;

		try {
			// Only the two sleep constants pass. The thrown RcpException is caught below, so no
			// packet is started and the caller gets false.
			if (sleepmode != RcpConst.SLEEP && sleepmode != RcpConst.DEEPSLEEP){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}

			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_CTL_RD_PWR, payload_len, true);

			RcpLib.convertIntToByteArray(sleepmode, rcpPacket.packet, header_len, 1);			

			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			// Any failure in the try block, including a rejected argument, is printed to standard
			// error and reported to the caller only as false.
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean getReaderInfo(RcpPacket rcpPacket, int type) {
		final int header_len = 5;
		final int payload_len = 1;

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_RD_INFO, payload_len, true);

			// type is not checked; it goes out as the single payload byte at offset 5.
			RcpLib.convertIntToByteArray(type, rcpPacket.packet, header_len, 1);
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean getRegion(RcpPacket rcpPacket) {
		// Query commands such as this one carry no payload, so only the header is encoded between
		// startEncodePacket and endEncodePacket.
		final int payload_len = 0;

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_REGION, payload_len, true);
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean setRegion(RcpPacket rcpPacket, int region) {
		final int header_len = 5;
		final int payload_len = 1;

		try {
			// Only the six region constants listed are accepted; the region code is then sent as
			// one payload byte.
			if(region != RcpConst.REGION_KOREA 
					&& region != RcpConst.REGION_US 
					&& region != RcpConst.REGION_EU 
					&& region != RcpConst.REGION_JAPAN 
					&& region != RcpConst.REGION_CHINA1 
					&& region != RcpConst.REGION_CHINA2){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}			
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_SET_REGION, payload_len, true);

			RcpLib.convertIntToByteArray(region, rcpPacket.packet, header_len, 1);
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean resetReader(RcpPacket rcpPacket) {
		// Uses the same zero-payload pattern as getRegion; only the command code differs.
		final int payload_len = 0;

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_CTL_RESET, payload_len, true);
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean getTypeCSelectParam(RcpPacket rcpPacket) {
		final int payload_len = 0;

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_C_SEL_PARAM, payload_len, true);
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean setTypeCSelectParam(RcpPacket rcpPacket,RcpTypeCSelect param) {
		final int header_len = 5;
		// Seven fixed bytes (the packed target/action/bank byte, a 4-byte pointer, a length byte
		// and a truncate byte) are followed by the mask bytes, so a 4-byte mask gives 11. This
		// runs before the try block, so a null param throws to the caller instead of returning
		// false.
		final int payload_len = 7 + param.length;
		try {
			// Accepts target 0-4, memoryBank 0-3 and truncate 0 or 1, and requires length to equal
			// the mask array's length, so the copied mask is exactly the size declared in
			// payload_len.
			if((param.target != 0 && param.target != 1 && param.target != 2 
					&& param.target != 3 && param.target != 4) 
					|| (param.memoryBank != 1 && param.memoryBank != 0 
					&& param.memoryBank != 2 && param.memoryBank != 3)
					|| ( param.truncate != 1 && param.truncate != 0)
					|| ( param.length != param.mask.length)){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}
			// offset walks through the payload as each field is written: the post-increments step
			// past one-byte fields and the += 4 steps past the pointer.
			int offset = header_len;
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_SET_C_SEL_PARAM, payload_len, true);

			// First byte packs target into bits 7-5, action into bits 4-2 and memoryBank into bits
			// 1-0. Example: target 1, action 0, memoryBank 1 gives ((1 << 3) + 0) << 2 + 1 = 0x21.
			// action is not range-checked, so a value above 7 would spill into the target bits.
			int number = (((param.target << 3) + param.action) << 2) + param.memoryBank;
			RcpLib.convertIntToByteArray(number, rcpPacket.packet, offset++, 1);
			// The packed byte sits at offset 5, so the pointer fills offsets 6-9, length lands at
			// 10 and the truncate byte at 11.
			RcpLib.convertLongToByteArray(param.pointer, rcpPacket.packet, offset, 4);
			offset +=4;
			RcpLib.convertIntToByteArray(param.length, rcpPacket.packet, offset++, 1);
			// truncate occupies only bit 7 of its byte, so 1 becomes 0x80 and 0 stays 0x00; the
			// low seven bits are always zero.
			number = param.truncate << 7;

			RcpLib.convertIntToByteArray(number, rcpPacket.packet, offset++, 1);
			// The mask starts at offset 12 and is copied in full. Its size equals param.length,
			// which is already counted in payload_len.
			RcpLib.copyByteArray(param.mask, 0, rcpPacket.packet, offset, param.mask.length);
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean getTypeCQueryParam(RcpPacket rcpPacket) {
		final int payload_len = 0;

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_C_QRY_PARAM, payload_len, true);			
			rcpPacket.endEncodePacket();

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean setTypeCQueryParam(RcpPacket rcpPacket,RcpTypeCQuery param) {
		final int header_len  = 5;
		final int payload_len = 2;
		try {
			// Each field is checked against the width of its bit slot below: one bit for queryDR,
			// trext and target, two bits for queryM, sel and session, and four bits for slot_num.
			if(( param.queryDR != 0 && param.queryDR != 1) 
					|| param.queryM < 0 || param.queryM > 3
					|| (param.trext != 0 && param.trext != 1)
					|| param.sel < 0 || param.sel > 3
					|| param.session < 0 || param.session > 3
					|| (param.target != 0 && param.target != 1)
					|| param.slot_num < 0 || param.slot_num > 15){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}

			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_SET_C_QRY_PARAM, payload_len, true);
			// From high to low bits: queryDR in bit 7, queryM in 6-5, trext in 4, sel in 3-2 and
			// session in 1-0. Because | binds looser than <<, each shift applies only to its own
			// field. Example: queryDR 0, queryM 1, trext 1, sel 0, session 1 gives 0x20 | 0x10 |
			// 0x01 = 0x31.
			int number  = param.queryDR << 7 | param.queryM << 5 | param.trext << 4 | param.sel << 2 | param.session;

			RcpLib.convertIntToByteArray(number, rcpPacket.packet, header_len, 1);
			// target goes in bit 7 and slot_num in bits 6-3, with bits 2-0 left zero. Example:
			// target 1 and slot_num 4 give 0x80 | 0x20 = 0xA0.
			number = param.target << 7 | param.slot_num << 3;
			RcpLib.convertIntToByteArray(number, rcpPacket.packet, header_len+1, 1);
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}	

		return true;
	}

	@Override
	public boolean getCurrChannel(RcpPacket rcpPacket) {
		final int payload_len = 0;

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_CH, payload_len, true);
			rcpPacket.endEncodePacket();		
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}	

		return true;
	}

	@Override
	public boolean setCurrChannel(RcpPacket rcpPacket, RcpChannelInfo param) {
		final int header_len = 5;
		final int payload_len = 2;

		try {
			// Both values must fit one unsigned byte, matching the two one-byte payload fields at
			// offsets 5 and 6.
			if (param.channel_num < 0 || param.channel_num > 255 || param.channel_offset < 0 || param.channel_offset > 255){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}

			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_SET_CH, payload_len, true);
			RcpLib.convertIntToByteArray(param.channel_num, rcpPacket.packet, header_len, 1);
			RcpLib.convertIntToByteArray(param.channel_offset, rcpPacket.packet, header_len+1, 1);
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}	

		return true;
	}

	@Override
	public boolean getSession(RcpPacket rcpPacket) {
		final int payload_len = 0;

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_SESSION, payload_len, true);
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}	

		return true;
	}

	@Override
	public boolean setSession(RcpPacket rcpPacket, int session) {

		final int header_len = 5;
		final int payload_len = 1;

		try {
			// Five session values, 0 through 4, pass the check; the chosen one is sent as a single
			// byte.
			if (session < 0 || session > 4){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}

			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_SET_SESSION, payload_len, true);
			RcpLib.convertIntToByteArray(session, rcpPacket.packet, header_len, 1);
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}	

		return true;
	}

	@Override
	public boolean getFhLbtParam(RcpPacket rcpPacket) {
		final int payload_len = 0;

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_FH_LBT, payload_len, true);
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}	

		return true;
	}

	@Override
	public boolean setFhLbtParam(RcpPacket rcpPacket, RcpFhLbtParam param) {
		final int header_len = 5;
		// readtime, idletime, sensetime and powerlevel take 2 bytes each at offsets 5-12. fhmode,
		// lbtmode and cwmode follow as one byte each at 13, 14 and 15, for 11 bytes in total.
		final int payload_len = 11;

		try {
			// The 0-65535 limits keep each timing and power value inside its 2-byte field; the
			// three mode flags must be 0 or 1.
			if(param.readtime < 0 || param.readtime > 65535
					|| param.idletime < 0 || param.idletime > 65535 
					|| param.sensetime < 0 || param.sensetime > 65535 
					|| param.powerlevel < 0 || param.powerlevel > 65535
					|| (param.fhmode != 1 && param.fhmode != 0) 
					|| (param.lbtmode != 1 && param.lbtmode != 0) 
					|| (param.cwmode != 1 && param.cwmode != 0)) {	

				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}

			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_SET_FH_LBT, payload_len, true);
			RcpLib.convertIntToByteArray(param.readtime, rcpPacket.packet, header_len, 2);
			RcpLib.convertIntToByteArray(param.idletime, rcpPacket.packet, header_len + 2, 2);
			RcpLib.convertIntToByteArray(param.sensetime, rcpPacket.packet, header_len + 4, 2);
			RcpLib.convertIntToByteArray(param.powerlevel, rcpPacket.packet, header_len + 6, 2);
			RcpLib.convertIntToByteArray(param.fhmode, rcpPacket.packet, header_len + 8, 1);
			RcpLib.convertIntToByteArray(param.lbtmode, rcpPacket.packet, header_len + 9, 1);
			RcpLib.convertIntToByteArray(param.cwmode, rcpPacket.packet, header_len + 10, 1);
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}	

		return true;
	}

	@Override
	public boolean getOutputPowerLevel(RcpPacket rcpPacket) {
		final int payload_len = 0;

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_TX_PWR, payload_len, true);
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}	

		return true;
	}

	@Override
	public boolean setOutputPowerLevel(RcpPacket rcpPacket, byte power_level) {
		// setup rcp packet for transmission
		final int header_len = 5;
		final int payload_len = 2;
		// The 2-byte payload is a zero byte followed by power_level. No range check is made, so
		// any byte value is sent as it is.
		byte[] source = new byte[]{0,power_level}; 

		try {
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_SET_TX_PWR, payload_len, true);
			RcpLib.copyByteArray(source, 0, rcpPacket.packet, header_len, source.length);
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}	

		return true;
	}	

	@Override
	public boolean setRfCw(RcpPacket rcpPacket, int control) {
		final int header_len = 5;
		final int payload_len = 1;
		try {
			// Only CW_SIG_OFF and CW_SIG_ON pass; the choice is sent as one byte.
			if (control != RcpConst.CW_SIG_OFF && control != RcpConst.CW_SIG_ON){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_CTL_CW, payload_len, true);
			RcpLib.convertIntToByteArray(control, rcpPacket.packet, header_len, 1);			
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean ReadTypeCUserData(RcpPacket rcpPacket, RcpTypeCTag param) {
		try {
			// epc_length must fit its 2-byte field and cannot exceed the epc array, so the copy
			// below reads only inside param.epc.
			if ((param.epc_length < 0 || param.epc_length > 65535) || param.epc_length > param.epc.length){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}
			// Six fixed bytes (epc_length 2, start_address 2, data_length 2) plus the EPC bytes; a
			// 12-byte EPC gives 18.
			final int payload_len = param.epc_length + 6;

			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_READ_C_USER_DT, payload_len, true);

			// epc_length fills offsets 5-6 and the EPC starts at 7. Because offset advances after
			// every field, a longer EPC pushes start_address and data_length further along.
			int offset = 5;
			RcpLib.convertIntToByteArray(param.epc_length, rcpPacket.packet, offset, 2);
			offset += 2;
			RcpLib.copyByteArray(param.epc, 0, rcpPacket.packet, offset, param.epc_length);
			offset += param.epc_length;
			RcpLib.convertIntToByteArray(param.start_address, rcpPacket.packet, offset, 2);
			offset += 2;
			RcpLib.convertIntToByteArray(param.data_length, rcpPacket.packet, offset, 2);
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean readFromTagMemory(RcpPacket rcpPacket, RcpTypeCTag param) {
		try {
			// The password limit is the largest unsigned 32-bit value, matching the 4 bytes
			// written by convertLongToByteArray. The other limits match the 2-byte and 1-byte
			// fields written below, and epc_length may not exceed the epc array.
			if ((param.password < 0 || param.password > 4294967295l) 
					|| (param.epc_length < 0 || param.epc_length > 65535) 
					|| (param.memory_bank != 1 
					&& param.memory_bank != 0 
					&& param.memory_bank != 2 
					&& param.memory_bank != 3)  
					|| (param.start_address < 0 || param.start_address > 65535) 
					|| (param.data_length < 0 || param.data_length > 65535)
					|| param.epc_length > param.epc.length){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}
			// Eleven fixed bytes: password 4, epc_length 2, memory_bank 1, start_address 2 and
			// data_length 2. Example: a 12-byte EPC gives 23, putting the password at 5-8,
			// epc_length at 9-10, the EPC at 11-22, the bank at 23, start_address at 24-25 and
			// data_length at 26-27.
			final int payload_len = param.epc_length + 11;

			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_READ_C_DT, payload_len, true);
			int offset =  5;

			RcpLib.convertLongToByteArray(param.password, rcpPacket.packet, offset, 4);
			offset += 4;
			RcpLib.convertIntToByteArray(param.epc_length, rcpPacket.packet, offset, 2);
			offset += 2;
			RcpLib.copyByteArray(param.epc, 0, rcpPacket.packet, offset, param.epc_length);
			offset += param.epc_length;
			RcpLib.convertIntToByteArray(param.memory_bank, rcpPacket.packet, offset, 1);
			offset += 1;
			RcpLib.convertIntToByteArray(param.start_address, rcpPacket.packet, offset, 2);
			offset += 2;
			RcpLib.convertIntToByteArray(param.data_length, rcpPacket.packet, offset, 2);

			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean getFreqHoppingTable(RcpPacket rcpPacket) {
		final int payload_len = 0;

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_HOPPING_TBL, payload_len, true);
			rcpPacket.endEncodePacket();

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean startReadTags(RcpPacket rcpPacket, int max_tags, int max_time, int repeat_cycle) {

		// RCP_CMD_STRT_AUTO_READ_EX is one of the codes nativeRcp rejects, so this method is the
		// way that command is sent.
		final int header_len = 5;
		// readmode sits at offset 5, max_tags at 6 and max_time at 7, one byte each, and
		// repeat_cycle fills 8-9. None of the three arguments is range-checked before writing.
		final int payload_len = 5;
		// The read mode is fixed here; callers cannot choose it.
		final int readmode = 0x02;

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_STRT_AUTO_READ_EX, payload_len, true); 

			RcpLib.convertIntToByteArray(readmode, rcpPacket.packet, header_len, 1);
			RcpLib.convertIntToByteArray(max_tags, rcpPacket.packet, header_len+1, 1);
			RcpLib.convertIntToByteArray(max_time, rcpPacket.packet, header_len+2, 1);
			RcpLib.convertIntToByteArray(repeat_cycle, rcpPacket.packet, header_len+3, 2);

			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean startReadTagsWithRssi(RcpPacket rcpPacket, int max_tags, int max_time,int repeat_cycle) {
		final int header_len = 5;
		// Uses the same payload layout and fixed read mode as startReadTags; only the command code
		// differs.
		final int payload_len = 5;
		final int readmode = 0x02;

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_START_AUTO_READ_RSSI, payload_len, true); 

			RcpLib.convertIntToByteArray(readmode, rcpPacket.packet, header_len, 1);
			RcpLib.convertIntToByteArray(max_tags, rcpPacket.packet, header_len+1, 1);
			RcpLib.convertIntToByteArray(max_time, rcpPacket.packet, header_len+2, 1);
			RcpLib.convertIntToByteArray(repeat_cycle, rcpPacket.packet, header_len+3, 2);

			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean startReadTagsWithTid(RcpPacket rcpPacket, int max_tags,int max_time, int repeat_cycle) {
		final int header_len = 5;
		// Uses the same payload layout and fixed read mode as startReadTags, sent under
		// RCP_CMD_READ_C_UII_TID.
		final int payload_len = 5;
		final int readmode = 0x02;

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_READ_C_UII_TID, payload_len, true); 

			RcpLib.convertIntToByteArray(readmode, rcpPacket.packet, header_len, 1);
			RcpLib.convertIntToByteArray(max_tags, rcpPacket.packet, header_len+1, 1);
			RcpLib.convertIntToByteArray(max_time, rcpPacket.packet, header_len+2, 1);
			RcpLib.convertIntToByteArray(repeat_cycle, rcpPacket.packet, header_len+3, 2);

			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean startReadTagsEx2(RcpPacket rcpPacket, int cmd, int rssi,int ant, int max_tags, int max_time, int repeat_cycle) {
		final int header_len = 5;
		// cmd, rssi, ant, max_tags and max_time take one byte each at offsets 5-9, and
		// repeat_cycle fills 10-11. Unlike the other start methods, the first byte comes from the
		// caller rather than from a fixed read mode.
		final int payload_len = 7;

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_STRT_AUTO_READ_EX2, payload_len, true); 

			RcpLib.convertIntToByteArray(cmd, rcpPacket.packet, header_len, 1);//cmd
			RcpLib.convertIntToByteArray(rssi, rcpPacket.packet, header_len+1, 1);//rssi
			RcpLib.convertIntToByteArray(ant, rcpPacket.packet, header_len+2, 1);//ant
			RcpLib.convertIntToByteArray(max_tags, rcpPacket.packet, header_len+3, 1);//max_tags
			RcpLib.convertIntToByteArray(max_time, rcpPacket.packet, header_len+4, 1);//max_time
			RcpLib.convertIntToByteArray(repeat_cycle, rcpPacket.packet, header_len+5, 2);//repeat_cycle

			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean stopReadTags(RcpPacket rcpPacket) {
		// nativeRcp rejects RCP_CMD_STOP_AUTO_READ_EX, so this method is the way that command is
		// sent.
		final int payload_len = 0;

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_STOP_AUTO_READ_EX, payload_len, true); 	
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean writeToTagMemory(RcpPacket rcpPacket, RcpTypeCTag param) {
		try {
			// Applies the same checks as readFromTagMemory and also bounds data_length against the
			// data array.
			if ((param.password < 0 || param.password > 4294967295l) 
					|| (param.epc_length < 0 || param.epc_length > 65535) 
					|| (param.memory_bank != 1 
					&& param.memory_bank != 0 
					&& param.memory_bank != 2 
					&& param.memory_bank != 3)  
					|| (param.start_address < 0 || param.start_address > 65535) 
					|| (param.data_length < 0 || param.data_length > 65535)
					|| param.epc_length > param.epc.length || param.data_length > param.data.length){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}
			// The data is counted in 2-byte units, so data_length * 2 bytes follow the 11 fixed
			// bytes. Example: a 12-byte EPC with data_length 2 gives 12 + 4 + 11 = 27.
			final int payload_len =  param.epc_length + param.data_length*2  + 11;

			int offset =  5;

			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_WRITE_C_DT, payload_len, true);

			RcpLib.convertLongToByteArray(param.password, rcpPacket.packet, offset, 4);
			offset += 4;
			RcpLib.convertIntToByteArray(param.epc_length, rcpPacket.packet, offset, 2);
			offset += 2;
			RcpLib.copyByteArray(param.epc, 0, rcpPacket.packet, offset, param.epc_length);//epc
			offset += param.epc_length;
			RcpLib.convertIntToByteArray(param.memory_bank, rcpPacket.packet, offset, 1);//membank
			offset += 1;
			RcpLib.convertIntToByteArray(param.start_address, rcpPacket.packet, offset, 2);//sadd
			offset += 2;
			RcpLib.convertIntToByteArray(param.data_length, rcpPacket.packet, offset, 2);//length
			offset += 2;
			// The data starts right after the data_length field; with a 12-byte EPC that is offset
			// 28.
			RcpLib.copyByteArray(param.data, 0, rcpPacket.packet, offset, param.data_length*2);//data

			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean blockwriteToTagMemory(RcpPacket rcpPacket, RcpTypeCTag param) {

		try {
			if ((param.password < 0 || param.password > 4294967295l) 
					|| (param.epc_length < 0 || param.epc_length > 65535) 
					|| (param.memory_bank != 1 
					&& param.memory_bank != 0 
					&& param.memory_bank != 2 
					&& param.memory_bank != 3)  
					|| (param.start_address < 0 || param.start_address > 65535) 
					|| (param.data_length < 0 || param.data_length > 65535)
					|| param.epc_length > param.epc.length || param.data_length > param.data.length){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}
			// Uses the same checks, payload length and layout as writeToTagMemory; only the
			// command code RCP_CMD_BLOCKWRITE_C_DT differs.
			final int payload_len =  param.epc_length + param.data_length*2  + 11;

			int offset =  5;

			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_BLOCKWRITE_C_DT, payload_len, true);

			RcpLib.convertLongToByteArray(param.password, rcpPacket.packet, offset, 4);
			offset += 4;
			RcpLib.convertIntToByteArray(param.epc_length, rcpPacket.packet, offset, 2);
			offset += 2;
			RcpLib.copyByteArray(param.epc, 0, rcpPacket.packet, offset, param.epc_length);//epc
			offset += param.epc_length;
			RcpLib.convertIntToByteArray(param.memory_bank, rcpPacket.packet, offset, 1);//membank
			offset += 1;
			RcpLib.convertIntToByteArray(param.start_address, rcpPacket.packet, offset, 2);//sadd
			offset += 2;
			RcpLib.convertIntToByteArray(param.data_length, rcpPacket.packet, offset, 2);//length
			offset += 2;
			RcpLib.copyByteArray(param.data, 0, rcpPacket.packet, offset, param.data_length*2);//data

			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean blockeraseTagMemory(RcpPacket rcpPacket, RcpTypeCTag param) {
		try {
			if ((param.password < 0 || param.password > 4294967295l) 
					|| (param.epc_length < 0 || param.epc_length > 65535) 
					|| (param.memory_bank != 1 
					&& param.memory_bank != 0 
					&& param.memory_bank != 2 
					&& param.memory_bank != 3)  
					|| (param.start_address < 0 || param.start_address > 65535) 
					|| param.epc_length > param.epc.length){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}
			// No data bytes follow data_length, so the payload is the same 11 fixed bytes plus the
			// EPC as in readFromTagMemory.
			final int payload_len =  param.epc_length  + 11;

			int offset =  5;

			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_BLOCKERASE_C_DT, payload_len, true);

			RcpLib.convertLongToByteArray(param.password, rcpPacket.packet, offset, 4);
			offset += 4;
			RcpLib.convertIntToByteArray(param.epc_length, rcpPacket.packet, offset, 2);
			offset += 2;
			RcpLib.copyByteArray(param.epc, 0, rcpPacket.packet, offset, param.epc_length);//epc
			offset += param.epc_length;
			RcpLib.convertIntToByteArray(param.memory_bank, rcpPacket.packet, offset, 1);//membank
			offset += 1;
			RcpLib.convertIntToByteArray(param.start_address, rcpPacket.packet, offset, 2);//sadd
			offset += 2;
			RcpLib.convertIntToByteArray(param.data_length, rcpPacket.packet, offset, 2);//length
			
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean killTag(RcpPacket rcpPacket, RcpTypeCTag param) {
		try {
			if ((param.password < 0 || param.password > 4294967295l) 
					|| (param.epc_length < 0 || param.epc_length > 65535) 
					|| (param.recom < 0 || param.recom > 255) 
					|| param.epc_length > param.epc.length){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}
			// 7 fixed bytes are password 4, epc_length 2 and recom 1.
			final int payload_len =  param.epc_length  + 7;

			int offset =  5;

			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_KILL_RECOM_C, payload_len, true);

			RcpLib.convertLongToByteArray(param.password, rcpPacket.packet, offset, 4);
			offset += 4;
			RcpLib.convertIntToByteArray(param.epc_length, rcpPacket.packet, offset, 2);
			offset += 2;
			RcpLib.copyByteArray(param.epc, 0, rcpPacket.packet, offset, param.epc_length);//epc
			offset += param.epc_length;
			RcpLib.convertIntToByteArray(param.recom, rcpPacket.packet, offset, 1);//recom
			
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean lockTagMemory(RcpPacket rcpPacket, RcpTypeCTag param) {
		try {
			if ((param.password < 0 || param.password > 4294967295l) 
					|| (param.epc_length < 0 || param.epc_length > 65535) 
					|| (param.lock_mask < 0 || param.lock_mask > 0xFFFFF) 
					|| param.epc_length > param.epc.length){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}
			// Nine fixed bytes: password 4, epc_length 2 and lock_mask 3; a 12-byte EPC gives 21.
			final int payload_len =  param.epc_length  + 9;

			int offset =  5;

			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_LOCK_C, payload_len, true);

			RcpLib.convertLongToByteArray(param.password, rcpPacket.packet, offset, 4);
			offset += 4;
			RcpLib.convertIntToByteArray(param.epc_length, rcpPacket.packet, offset, 2);
			offset += 2;
			RcpLib.copyByteArray(param.epc, 0, rcpPacket.packet, offset, param.epc_length);//epc
			offset += param.epc_length;
			RcpLib.convertIntToByteArray(param.lock_mask, rcpPacket.packet, offset, 3);//lock mask
			
			rcpPacket.endEncodePacket();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean getTemperature(RcpPacket rcpPacket) {
		// Like the other zero-payload queries, this sends only the command code.
		final int payload_len = 0;
		try{
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_TEMPERATURE, payload_len, true);
			rcpPacket.endEncodePacket();
		}catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean getRssi(RcpPacket rcpPacket) {
		final int payload_len = 0;
		try{
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_RSSI, payload_len, true);
			rcpPacket.endEncodePacket();
		}catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean scanRssi(RcpPacket rcpPacket) {
		final int payload_len = 0;
		try{
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_SCAN_RSSI, payload_len, true);
			rcpPacket.endEncodePacket();
		}catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean testReader(RcpPacket rcpPacket, int type) {
		final int payload_len = 1;
		try{
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_LEAKAGE_RSSI, payload_len, true);
			// type goes out as one unchecked byte at RcpPacket.PAYLOAD_INDEX under the
			// RCP_CMD_GET_LEAKAGE_RSSI code.
			RcpLib.convertIntToByteArray(type, rcpPacket.packet, RcpPacket.PAYLOAD_INDEX, 1);
			rcpPacket.endEncodePacket();
		}catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean updateRegistry(RcpPacket rcpPacket, int action) {
		final int payload_len = 1;
		try{
			// Only RcpConst.STORE is accepted as the action; any other value returns false before
			// startEncodePacket runs.
			if(action != RcpConst.STORE){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_UPDATE_REGISTRY, payload_len, true);
			RcpLib.convertIntToByteArray(action, rcpPacket.packet, RcpPacket.PAYLOAD_INDEX, 1);
			rcpPacket.endEncodePacket();
		}catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean eraseRegistry(RcpPacket rcpPacket, int action) {
		final int payload_len = 1;
		try{
			// Only RcpConst.ERASE is accepted; the action byte itself is also the payload.
			if(action != RcpConst.ERASE){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_ERASE_REGISTRY, payload_len, true);
			RcpLib.convertIntToByteArray(action, rcpPacket.packet, RcpPacket.PAYLOAD_INDEX, 1);
			rcpPacket.endEncodePacket();
		}catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean getRegistry(RcpPacket rcpPacket, int item) {
		final int payload_len = 2;
		try{
			// item must be 0-9. It is written as a 2-byte field, so even a small item number fills
			// both payload bytes.
			if(item < 0 || item > 9){
				RcpException e = new RcpException("invalid argument", RcpConst.INVALID_ARGUMENT);
				throw e;
			}
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_GET_REGISTRY_ITEM, payload_len, true);
			RcpLib.convertIntToByteArray(item, rcpPacket.packet, RcpPacket.PAYLOAD_INDEX, 2);
			rcpPacket.endEncodePacket();
		}catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean getOutputPowerTable(RcpPacket rcpPacket) {
		final int payload_len = 0;
		try{
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.GET_POWER_TABLE, payload_len, true);
			rcpPacket.endEncodePacket();
		}catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	//--------------------------------------------------------------------------------------------
	// Native RCP function
	//--------------------------------------------------------------------------------------------

	@Override
	public boolean nativeRcp(RcpPacket rcpPacket, byte[] data) {
		try {
			// data must be a whole frame: the payload length is read from bytes 3-4 and the
			// command code from byte 2. An array too short for these reads fails inside the try
			// and returns false.
			int payload_len = RcpLib.convertByteArrayToInt(data, 3, 2);

			// auto read commands are rejected in the native API
			byte cmd = data[2];		
			// The four auto-read start and stop codes are refused with NATIVE_NOT_SUPPORT, which
			// is caught below and becomes false. startReadTags and stopReadTags send the two
			// extended codes.
			if ((cmd == RcpConst.RCP_CMD_STRT_AUTO_READ || cmd == RcpConst.RCP_CMD_STRT_AUTO_READ_EX) 
					|| (cmd == RcpConst.RCP_CMD_STOP_AUTO_READ || cmd == RcpConst.RCP_CMD_STOP_AUTO_READ_EX)) {

				throw new RcpException("auto read is not supported in native API", RcpConst.NATIVE_NOT_SUPPORT);
			}

			// check buffer for native API function
			rcpPacket.checkPacketSize(payload_len, true);

			// checkPacketSize is called with the length read from the frame before anything is
			// copied. The whole data array, header included, is then copied to index 0 of the
			// packet.
			RcpLib.copyByteArray(data, 0, rcpPacket.packet, 0, data.length);
			rcpPacket.endEncodePacket();
			// After endEncodePacket completes the frame, checkValidPacket checks the result; a
			// failure there also returns false.
			rcpPacket.checkValidPacket();
		}
		catch (Exception ex) {
			ex.printStackTrace();	

			return false;
		}

		return true;
	}

	@Override
	public boolean authentication(RcpPacket rcpPacket,	boolean itemLevel, byte[] ich, byte[] tag) {

		// The payload is first built as text, with RcpLib.byte2string for single bytes and
		// RcpLib.byte2str for arrays. convertStringToByteArray then turns it into the bytes that
		// are sent, and its length becomes the payload length.
		StringBuffer sb = new StringBuffer();

		// tag.length is split high byte first, so a 12-byte tag gives TagH 0x00 and TagL 0x0C.
		// This runs before the try block, so a null tag throws to the caller instead of returning
		// false.
		byte TagH = (byte) ((tag.length >> 8) & 0xFF);
		byte TagL = (byte) (tag.length & 0xFF);

		byte SendRep   = 0x01;
		byte IncRepLen = 0x01;
		byte csi       = 0x00;
		byte LenH      = 0x00;
		// LenH and LenL together form the value 0x0078, which the item-level branch changes to
		// 0x0060.
		byte LenL      = 0x78;
		byte AuthMeth  = 0x00;
		byte CusData   = 0x01;
		byte RFU       = 0x00;
		byte keyID     = 0x01;
		byte profile   = 0x00;
		int offset     = 0x00;
		byte BlockCount  = 0x01;
		byte ProtMode    = 0x01;

		// Item level sends only the common fields and clears CusData and keyID. The other branch
		// sends the same fields with CusData 1 and keyID 1, then appends three more bytes.
		if (itemLevel) {
			LenL = 0x60; // item level 96bit 
			CusData = 0x00;
			keyID = 0x00;

			sb.append(RcpLib.byte2string(TagH));
			sb.append(RcpLib.byte2string(TagL));
			sb.append(RcpLib.byte2str(tag));

			sb.append(RcpLib.byte2string(SendRep));
			sb.append(RcpLib.byte2string(IncRepLen));
			sb.append(RcpLib.byte2string(csi));
			sb.append(RcpLib.byte2string(LenH));
			sb.append(RcpLib.byte2string(LenL));

			// AuthMeth goes into bits 7-6, CusData into bit 5 and RFU into the rest. The
			// item-level values 0, 0, 0 give 0x00.
			sb.append(RcpLib.byte2string((byte)(( AuthMeth << 6) | (CusData  << 5) | RFU )));
			sb.append(RcpLib.byte2string(keyID));

			sb.append(RcpLib.byte2str(ich));
		}else{
			sb.append(RcpLib.byte2string(TagH));
			sb.append(RcpLib.byte2string(TagL));
			sb.append(RcpLib.byte2str(tag));

			sb.append(RcpLib.byte2string(SendRep));
			sb.append(RcpLib.byte2string(IncRepLen));
			sb.append(RcpLib.byte2string(csi));
			sb.append(RcpLib.byte2string(LenH));
			sb.append(RcpLib.byte2string(LenL));

			// Here CusData 1 makes the packed byte 0x20.
			sb.append(RcpLib.byte2string((byte)(( AuthMeth << 6) | (CusData  << 5) | RFU )));
			sb.append(RcpLib.byte2string(keyID));

			sb.append(RcpLib.byte2str(ich));

			// profile 0x00 ,offset 0x0000, RFU, BlockCount, ProtMode
			sb.append(RcpLib.byte2string((byte)(( profile  << 4) | (offset >> 8) )));
			// The previous byte and this one hold profile in the high nibble and a 12-bit offset
			// across the remaining bits; with both zero they are 0x00 and 0x00.
			sb.append(RcpLib.byte2string((byte)( offset & 0xFF )));
			// BlockCount 1 in the high nibble and ProtMode 1 in the low nibble give 0x11.
			sb.append(RcpLib.byte2string((byte)(( BlockCount  << 4) | (ProtMode & 0x0F) )));
		}

		byte [] code = RcpLib.convertStringToByteArray(sb.toString());


		try {
			// code.length is known only after the text conversion, so it is passed as the payload
			// length and the whole array is copied at RcpPacket.PAYLOAD_INDEX.
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_AUTHENTICATE, code.length, true);

			// copy payload
			RcpLib.copyByteArray(code, 0, rcpPacket.packet, RcpPacket.PAYLOAD_INDEX, code.length);

			// make package
			rcpPacket.endEncodePacket();
		}
		catch (Exception ex) {
			ex.printStackTrace();	

			return false;
		}

		return true;
	}

	@Override
	public boolean authenticationEx(RcpPacket rcpPacket,	boolean itemLevel, byte[] ich, byte[] tag) {

		StringBuffer sb = new StringBuffer();

		// Uses the same branches and field values as authentication, with this MB byte placed
		// before the tag length and the RCP_CMD_AUTHENTICATE_EX command code.
		byte MB = 0x02;
		byte TagH = (byte) ((tag.length >> 8) & 0xFF);
		byte TagL = (byte) (tag.length & 0xFF);

		byte SendRep   = 0x01;
		byte IncRepLen = 0x01;
		byte csi       = 0x00;
		byte LenH      = 0x00;
		byte LenL      = 0x78;
		byte AuthMeth  = 0x00;
		byte CusData   = 0x01;
		byte RFU       = 0x00;
		byte keyID     = 0x01;
		byte profile   = 0x00;
		int offset     = 0x00;
		byte BlockCount  = 0x01;
		byte ProtMode    = 0x01;

		if (itemLevel) {
			LenL = 0x60; // item level 96bit 
			CusData = 0x00;
			keyID = 0x00;
			sb.append(RcpLib.byte2string(MB));
			sb.append(RcpLib.byte2string(TagH));
			sb.append(RcpLib.byte2string(TagL));
			sb.append(RcpLib.byte2str(tag));

			sb.append(RcpLib.byte2string(SendRep));
			sb.append(RcpLib.byte2string(IncRepLen));
			sb.append(RcpLib.byte2string(csi));
			sb.append(RcpLib.byte2string(LenH));
			sb.append(RcpLib.byte2string(LenL));

			sb.append(RcpLib.byte2string((byte)(( AuthMeth << 6) | (CusData  << 5) | RFU )));
			sb.append(RcpLib.byte2string(keyID));

			sb.append(RcpLib.byte2str(ich));
		}else{
			sb.append(RcpLib.byte2string(MB));
			sb.append(RcpLib.byte2string(TagH));
			sb.append(RcpLib.byte2string(TagL));
			sb.append(RcpLib.byte2str(tag));

			sb.append(RcpLib.byte2string(SendRep));
			sb.append(RcpLib.byte2string(IncRepLen));
			sb.append(RcpLib.byte2string(csi));
			sb.append(RcpLib.byte2string(LenH));
			sb.append(RcpLib.byte2string(LenL));

			sb.append(RcpLib.byte2string((byte)(( AuthMeth << 6) | (CusData  << 5) | RFU )));
			sb.append(RcpLib.byte2string(keyID));

			sb.append(RcpLib.byte2str(ich));

			// profile 0x00 ,offset 0x0000, RFU, BlockCount, ProtMode
			sb.append(RcpLib.byte2string((byte)(( profile  << 4) | (offset >> 8) )));
			sb.append(RcpLib.byte2string((byte)( offset & 0xFF )));
			sb.append(RcpLib.byte2string((byte)(( BlockCount  << 4) | (ProtMode & 0x0F) )));
		}
		byte [] code = RcpLib.convertStringToByteArray(sb.toString());


		try {
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_AUTHENTICATE_EX, code.length, true);

			// copy payload
			RcpLib.copyByteArray(code, 0, rcpPacket.packet, RcpPacket.PAYLOAD_INDEX, code.length);

			// make package
			rcpPacket.endEncodePacket();
		}
		catch (Exception ex) {
			ex.printStackTrace();	

			return false;
		}

		return true;
	}

	@Override
	public boolean untraceable(RcpPacket rcpPacket, byte[] password,	byte[] tag, byte uflag, byte epc, byte tid, byte user, byte range) {

		// The payload order is password bytes, a 2-byte tag length (high byte first), the tag
		// bytes, then uflag, epc, tid, user and range as one byte each. As in authentication,
		// tag.length is read outside the try block.
		StringBuffer sb = new StringBuffer();

		byte TagH = (byte) ((tag.length >> 8) & 0xFF);
		byte TagL = (byte) (tag.length & 0xFF);

		sb.append(RcpLib.byte2str(password));

		sb.append(RcpLib.byte2string(TagH));
		sb.append(RcpLib.byte2string(TagL));
		sb.append(RcpLib.byte2str(tag));

		sb.append(RcpLib.byte2string(uflag));
		sb.append(RcpLib.byte2string(epc));
		sb.append(RcpLib.byte2string(tid));
		sb.append(RcpLib.byte2string(user));
		sb.append(RcpLib.byte2string(range));

		byte [] code = RcpLib.convertStringToByteArray(sb.toString());

		try {
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_UNTRACEABLE, code.length, true);

			// copy payload
			RcpLib.copyByteArray(code, 0, rcpPacket.packet, RcpPacket.PAYLOAD_INDEX, code.length);

			// make package
			rcpPacket.endEncodePacket();
		}
		catch (Exception ex) {
			ex.printStackTrace();	

			return false;
		}

		return true;
	}

	@Override
	public boolean untraceableEx(RcpPacket rcpPacket, byte[] password,	byte[] tag, byte uflag, byte epc, byte tid, byte user, byte range) {

		StringBuffer sb = new StringBuffer();

		// Identical to untraceable except that this MB byte is inserted between the password and
		// the tag length, and the RCP_CMD_UNTRACEABLE_EX code is used.
		byte MB = 0x02;
		byte TagH = (byte) ((tag.length >> 8) & 0xFF);
		byte TagL = (byte) (tag.length & 0xFF);

		sb.append(RcpLib.byte2str(password));
		sb.append(RcpLib.byte2string(MB));
		sb.append(RcpLib.byte2string(TagH));
		sb.append(RcpLib.byte2string(TagL));
		sb.append(RcpLib.byte2str(tag));

		sb.append(RcpLib.byte2string(uflag));
		sb.append(RcpLib.byte2string(epc));
		sb.append(RcpLib.byte2string(tid));
		sb.append(RcpLib.byte2string(user));
		sb.append(RcpLib.byte2string(range));

		byte [] code = RcpLib.convertStringToByteArray(sb.toString());

		try {
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_UNTRACEABLE_EX, code.length, true);

			// copy payload
			RcpLib.copyByteArray(code, 0, rcpPacket.packet, RcpPacket.PAYLOAD_INDEX, code.length);

			// make package
			rcpPacket.endEncodePacket();
		}
		catch (Exception ex) {
			ex.printStackTrace();	

			return false;
		}

		return true;
	}


	@Override
	public boolean getBeep(RcpPacket rcpPacket) {

		final int payload_len = 0;	

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_GET_BEEP, payload_len, true); 

			// make package
			rcpPacket.endEncodePacket();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}


	@Override
	public boolean setBeep(RcpPacket rcpPacket, boolean state) {

		final int payload_len = 1;	
		byte[] data = new byte[payload_len];

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_SET_BEEP, payload_len, true); 

			// true sends 0x01 and false sends 0x00 as the single payload byte.
			if (state) {
				data[0] = 0x01;
			}
			else {
				data[0] = 0x00;
			}
			// copy beep state
			RcpLib.copyByteArray(data, 0, rcpPacket.packet, RcpPacket.PAYLOAD_INDEX, payload_len);

			// make package
			rcpPacket.endEncodePacket();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}


	@Override
	public boolean calGpAdc(RcpPacket rcpPacket, int min, int max) {

		final int payload_len = 2;	
		// Two payload bytes, min first and max second.
		byte[] data = new byte[payload_len];

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_CAL_GPADC, payload_len, true); 

			// Only the low byte of min and of max is sent.
			data[0] = (byte) (min & 0xFF);
			data[1] = (byte) (max & 0xFF);

			// copy payload
			RcpLib.copyByteArray(data, 0, rcpPacket.packet, RcpPacket.PAYLOAD_INDEX, payload_len);

			// make package
			rcpPacket.endEncodePacket();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}


	@Override
	public boolean FERtest(RcpPacket rcpPacket) {


		// The zero payload length is passed as a literal to startEncodePacket, so nothing is
		// copied before endEncodePacket.
		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_FER_TEST, 0, true); 

			// make package
			rcpPacket.endEncodePacket();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}


	@Override
	public boolean loopBackTest(RcpPacket rcpPacket) {


		byte loopbackPayload = (byte) 0xAA;

		// temp.length is both the declared payload length and the copy length, so changing the
		// array size keeps the two in step; each of the 20 bytes holds loopbackPayload.
		byte[] temp = new byte[20];

		// initialize payload
		for(int i = 0; i < temp.length; i++) {
			temp[i] = loopbackPayload;
		}

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_PACKET_TEST, temp.length, true);

			// copy payload
			RcpLib.copyByteArray(temp, 0, rcpPacket.packet, RcpPacket.PAYLOAD_INDEX, temp.length);

			// make package
			rcpPacket.endEncodePacket();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}


	@Override
	public boolean waveTest(RcpPacket rcpPacket, int data) {


		byte[] temp = new byte[2]; 

		// The payload is 0xFF followed by the low byte of data; for example, data 0x1234 sends
		// 0xFF, 0x34.
		temp[0] = (byte) 0xFF;

		// low byte of data
		temp[1] = (byte) (data & 0xFF);	

		try {
			// setup rcp packet for transmission
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, (byte) 0xAE, temp.length, true);

			// copy temp data
			RcpLib.copyByteArray(temp, 0, rcpPacket.packet, RcpPacket.PAYLOAD_INDEX, temp.length);

			// make package
			rcpPacket.endEncodePacket();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}


	@Override
	public boolean readLongTag(RcpPacket rcpPacket, RcpTypeCTag param) {


		try {
			// Uses the same 11-fixed-byte layout as readFromTagMemory under the
			// RCP_CMD_READ_C_DT_EX code, without that method's argument checks.
			final int payload_len = param.epc_length + 11;

			// setup rcp packet for transmission
			rcpPacket = RcpPacket.getInstance();
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_READ_C_DT_EX, payload_len, true);

			int offset = 5;

			// copy payload
			RcpLib.convertLongToByteArray(param.password, rcpPacket.packet, offset, 4);
			offset += 4;
			RcpLib.convertIntToByteArray(param.epc_length, rcpPacket.packet, offset, 2);
			offset += 2;
			RcpLib.copyByteArray(param.epc, 0, rcpPacket.packet, offset, param.epc_length);
			offset += param.epc_length;
			RcpLib.convertIntToByteArray(param.memory_bank, rcpPacket.packet, offset, 1);
			offset += 1;
			RcpLib.convertIntToByteArray(param.start_address, rcpPacket.packet, offset, 2);
			offset += 2;
			RcpLib.convertIntToByteArray(param.data_length, rcpPacket.packet, offset, 2);

			// make package
			rcpPacket.endEncodePacket();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean genericTransport(RcpPacket rcpPacket, RcpTypeCTag param) {

		try {
			// + binds tighter than >>, so this is (data_length + 7) >> 3: data_length is treated
			// as a bit count and rounded up to whole bytes, so 20 bits give 27 >> 3 = 3. The 10
			// fixed bytes are ts 1, password 4, rm 1, epc_length 2 and data_length 2.
			final int payload_len = param.epc_length + (param.data_length + 7 >> 3) + 10;

			// setup rcp packet for transmission
			rcpPacket = RcpPacket.getInstance();
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_TRANSPORT, payload_len, true);

			// The fields follow in order: ts, password, rm, epc_length, the EPC, data_length, then
			// the rounded-up data bytes. With a 12-byte EPC the data starts at 5 + 1 + 4 + 1 + 2 +
			// 12 + 2 = 27.
			int offset = 5;

			RcpLib.convertIntToByteArray(param.ts, rcpPacket.packet, offset, 1);
			offset += 1;
			RcpLib.convertLongToByteArray(param.password, rcpPacket.packet, offset, 4);
			offset += 4;
			RcpLib.convertIntToByteArray(param.rm, rcpPacket.packet, offset, 1);
			offset += 1;
			RcpLib.convertIntToByteArray(param.epc_length, rcpPacket.packet, offset, 2);
			offset += 2;			
			RcpLib.copyByteArray(param.epc, 0, rcpPacket.packet, offset, param.epc_length);
			offset += param.epc_length;
			RcpLib.convertIntToByteArray(param.data_length, rcpPacket.packet, offset, 2);
			offset += 2;
			RcpLib.copyByteArray(param.data, 0, rcpPacket.packet, offset, param.data_length + 7 >> 3);

			// make package
			rcpPacket.endEncodePacket();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}


	@Override
	public boolean readSignature(RcpPacket rcpPacket, byte[] password, byte[] tag, byte ptr, byte cnt) {

		StringBuffer sb = new StringBuffer();

		// The payload order is password bytes, a 2-byte tag length (high byte first), the tag
		// bytes, then ptr and cnt as one byte each. It is assembled as text and converted the same
		// way as in authentication.
		byte TagH = (byte) ((tag.length >> 8) & 0xFF);
		byte TagL = (byte) (tag.length & 0xFF);

		sb.append(RcpLib.byte2str(password));

		sb.append(RcpLib.byte2string(TagH));
		sb.append(RcpLib.byte2string(TagL));
		sb.append(RcpLib.byte2str(tag));

		sb.append(RcpLib.byte2string(ptr));
		sb.append(RcpLib.byte2string(cnt));

		byte [] code = RcpLib.convertStringToByteArray(sb.toString());

		try {
			rcpPacket.startEncodePacket(RcpConst.RCP_MSG_CMD, RcpConst.RCP_CMD_READSIGNATURE, code.length, true);

			// copy payload
			RcpLib.copyByteArray(code, 0, rcpPacket.packet, RcpPacket.PAYLOAD_INDEX, code.length);

			// make package
			rcpPacket.endEncodePacket();
		}
		catch (Exception ex) {
			ex.printStackTrace();	

			return false;
		}

		return true;
	}

}
