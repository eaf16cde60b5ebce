/*
 * Holds one shared frame buffer that is used both to build outgoing RCP frames and to check
 * incoming ones. To build a frame, startEncodePacket sizes the buffer and writes the header and
 * end mark, the caller writes payload bytes from PAYLOAD_INDEX, and endEncodePacket appends the
 * CRC. To check a received frame, packet and payload_len must already hold it. checkValidPacket
 * then tests framing, CRC and the payload shape for the code. checkExpectedResponse or
 * checkExpectedNotification then turns failure codes and mismatches into RcpException. Because
 * only INSTANCE exists, all callers share one buffer and its lengths, so only one frame can be in
 * progress at a time.
 */
package com.talvivan.rcp;

public class RcpPacket {
	protected byte[] packet;
	protected int packet_len;
	protected int payload_len;
	/**
	 * Payload capacity of the buffer. It starts at 256 and is raised by checkPacketSize, never
	 * lowered.
	 */
	private int max_payload_len = 256;
	
	public final static int PAYLOAD_INDEX = 5;
	
	private final static int PACKET_LEN_EXCLUDING_PAYLOAD = 8; // preamble(1) + type(1) + code(1) + length(2) + end_mask(1) + crc(2)

	//constructor
	private RcpPacket() {
		// 8 bytes of framing plus 256 bytes of payload, so 264 bytes at start.
		packet = new byte[PACKET_LEN_EXCLUDING_PAYLOAD+max_payload_len];
	}
	
	//singleton
	public static final RcpPacket INSTANCE = new RcpPacket();
	/**
	 * The constructor is private, so every caller gets this same object and the same mutable
	 * buffer.
	 */
	public static RcpPacket getInstance(){
		return INSTANCE;
	}
	
	//get field values
	private byte getPreamble(){return packet[0];}
	private byte getType(){return packet[1];}
	private byte getCode(){return packet[2];}
	/**
	 * The end mark sits right after the payload. With payload_len 3 it is at index 5 + 3 = 8, so
	 * payload_len must match the frame before this is read.
	 */
	private byte getEndMask() {return packet[PAYLOAD_INDEX+payload_len];}	
	/**
	 * The two CRC bytes follow the end mark. With payload_len 3 they are at indexes 9 and 10.
	 */
	private int getUCRC16() throws RcpException{return RcpLib.convertByteArrayToInt(packet, PAYLOAD_INDEX+payload_len+1, 2);}

	
	/**
	 * Grows the buffer when needed and records the payload length and total frame length.
	 * packet_len counts 5 header bytes, the payload, the end mark and, when crc is set, 2 CRC
	 * bytes. Payload 2 with CRC gives 5 + 2 + 3 = 10; without CRC it gives 5 + 2 + 1 = 8.
	 */
	public void checkPacketSize(int payload_len, boolean crc){
		if (payload_len > max_payload_len){
			// A new array replaces the old one, so any bytes already in the buffer are lost. A
			// larger payload must therefore be sized before anything is written.
			max_payload_len = payload_len;
			packet = new byte[PACKET_LEN_EXCLUDING_PAYLOAD+max_payload_len];
		}
		this.payload_len = payload_len;		
		if(crc)
			packet_len = PAYLOAD_INDEX + payload_len + 3;
		else
			packet_len = PAYLOAD_INDEX + payload_len + 1;		
	}
	
	//encode
	public void startEncodePacket(byte type, byte code, int payload_len, boolean crc) throws RcpException{
		// Must come first, because it may replace the array that the following writes go into.
		checkPacketSize(payload_len, crc);
		packet[0] = RcpConst.PREAMBLE;
		packet[1] = type;
		packet[2] = code;
		// The payload length goes into the two bytes at indexes 3 and 4, between the code and the
		// payload.
		RcpLib.convertIntToByteArray(payload_len, packet, 3, 2);
		// The end mark is written now, so only the payload bytes and the CRC remain to be filled.
		packet[PAYLOAD_INDEX+payload_len] = RcpConst.ENDMARK;
	}
	
	public void endEncodePacket() throws RcpException{
		// RcpLib computes the CRC from this instance in its current state and writes it into the
		// two bytes after the end mark. Call this only once the payload bytes are in place.
		RcpLib.convertIntToByteArray(RcpLib.calculateCRC(this), packet, PAYLOAD_INDEX+payload_len+1, 2);
	}
	
	//payload format test
	private void checkValidPayloadFormat0(int exptected_payload_len) throws RcpException{
		// Format 0 checks only that the payload has exactly the given length.
		if(payload_len!=exptected_payload_len){
			RcpException exception = new RcpException("invalid packet format", RcpConst.INVALID_PACKET);			
			throw exception;
		}			
	}
	
	private void checkValidPayloadFormat1() throws RcpException{
		// Format 1 is a one-byte payload equal to 0x00.
		if(payload_len!=1 || packet[PAYLOAD_INDEX]!=0x00){
			RcpException exception = new RcpException("invalid packet format", RcpConst.INVALID_PACKET);			
			throw exception;
		}
	}
	
	private void checkValidPayloadFormat2() throws RcpException{
		// Format 2 reads the byte at payload offset 6 as unsigned; its low 7 bits must be zero,
		// and 7 plus its value must equal payload_len. A byte of 0x00 requires payload_len 7. A
		// byte of 0x80 requires 7 + 128 = 135.
		if (7 + RcpLib.covertUbytetoInt(packet[PAYLOAD_INDEX+6]) != payload_len || (packet[PAYLOAD_INDEX+6]&0x7F)!=0x00){
			RcpException exception = new RcpException("invalid packet format", RcpConst.INVALID_PACKET);			
			throw exception;
		}
	}
	
	private void checkValidPayloadFormat3() throws RcpException{
		// Format 3 is a two-byte payload whose second byte has its low three bits clear.
		if(payload_len!=2 || (packet[PAYLOAD_INDEX+1]&0x07)!=0x00){
			RcpException exception = new RcpException("invalid packet format", RcpConst.INVALID_PACKET);
			throw exception;
		}
	}
	
	private void checkValidPayloadFormat4() throws RcpException{
		// Format 4 treats the first payload byte as a count of the bytes after it. A first byte of
		// 4 requires payload_len 5.
		if(payload_len != 1 + RcpLib.covertUbytetoInt(packet[PAYLOAD_INDEX])){
			RcpException exception = new RcpException("invalid packet format", RcpConst.INVALID_PACKET);
			throw exception;
		}
	}
	
	private void checkValidPayloadFormat5() throws RcpException{
		// Format 5 is a one-byte payload equal to 0x1F.
		if(payload_len!=1 || packet[PAYLOAD_INDEX]!= 0x1F){
			RcpException exception = new RcpException("invalid packet format", RcpConst.INVALID_PACKET);
			throw exception;
		}
	}
	
	//check packet valid 
	public void checkValidPacket() throws RcpException{			
		// Framing is checked first: the preamble, a type that is command, response or
		// notification, and the end mark at the position given by payload_len.
		if (getPreamble()!=RcpConst.PREAMBLE || (getType()!= RcpConst.RCP_MSG_CMD && getType()!= RcpConst.RCP_MSG_RSP && getType()!= RcpConst.RCP_MSG_NOTI) || (getEndMask()!=RcpConst.ENDMARK)){
			RcpException exception = new RcpException("invalid packet format", RcpConst.INVALID_PACKET);			
			throw exception;
		}			
		// The stored CRC is compared only after the framing has passed, so a frame with bad
		// framing reports INVALID_PACKET rather than a CRC mismatch.
		if (getUCRC16()!= RcpLib.calculateCRC(this)){
			RcpException exception = new RcpException("invalid packet: CRC mismatch", RcpConst.INVALID_PACKET_CRC);			
			throw exception;
		}
		// command packets carry no payload format to check
		if (getType()==RcpConst.RCP_MSG_CMD){
			return;
		}
		
		//check payload format		
		try{
			// Response and notification frames are checked by code. A code that matches no branch,
			// or a branch with no check, passes with any payload.
			if (getCode() == RcpConst.RCP_CMD_CTL_RD_PWR){
				checkValidPayloadFormat1();	
			} else if (getCode() == RcpConst.RCP_CMD_GET_RD_INFO){
				// payload not checked
			} else if (getCode() == RcpConst.RCP_CMD_GET_REGION){
				checkValidPayloadFormat0(1);
			} else if(getCode() == RcpConst.RCP_CMD_SET_REGION){
				checkValidPayloadFormat1();
			} else if(getCode() == RcpConst.RCP_CMD_CTL_RESET){
				checkValidPayloadFormat1();
			} else if(getCode() == RcpConst.RCP_CMD_GET_C_SEL_PARAM){
				checkValidPayloadFormat2();				
			} else if(getCode() == RcpConst.RCP_CMD_SET_C_SEL_PARAM){
				checkValidPayloadFormat1();
			} else if(getCode() == RcpConst.RCP_CMD_GET_C_QRY_PARAM){
				checkValidPayloadFormat3();
			} else if(getCode() == RcpConst.RCP_CMD_SET_C_QRY_PARAM){
				checkValidPayloadFormat1();				
			} else if(getCode() == RcpConst.RCP_CMD_GET_CH){
				checkValidPayloadFormat0(2);
			} else if(getCode() == RcpConst.RCP_CMD_SET_CH){
				checkValidPayloadFormat1();
			} else if(getCode() == RcpConst.RCP_CMD_GET_FH_LBT){
				checkValidPayloadFormat0(11);
			} else if(getCode() == RcpConst.RCP_CMD_SET_FH_LBT){
				checkValidPayloadFormat1();
			} else if(getCode() == RcpConst.RCP_CMD_GET_TX_PWR){
				checkValidPayloadFormat0(2);
			} else if(getCode() == RcpConst.RCP_CMD_SET_TX_PWR){
				checkValidPayloadFormat1();
			} else if(getCode() == RcpConst.RCP_CMD_CTL_CW){
				checkValidPayloadFormat1();
			} else if(getCode() == RcpConst.RCP_CMD_READ_C_UII || getCode() == RcpConst.RCP_CMD_READ_C_USER_DT){
				// payload not checked
			} else if(getCode() == RcpConst.RCP_CMD_STRT_AUTO_READ){
				// For this code the expected format depends on the type: a response must be format
				// 1 and a notification must be format 5.
				if(getType()==RcpConst.RCP_MSG_RSP)
					checkValidPayloadFormat1();
				else if (getType()==RcpConst.RCP_MSG_NOTI)
					checkValidPayloadFormat5();
			} else if (getCode() == RcpConst.RCP_CMD_STOP_AUTO_READ){
				checkValidPayloadFormat1();
			} else if (getCode() == RcpConst.RCP_CMD_READ_C_DT){
				// payload not checked
			} else if (getCode() == RcpConst.RCP_CMD_GET_HOPPING_TBL){
				checkValidPayloadFormat4();
			} else if (getCode() == RcpConst.RCP_CMD_SET_HOPPING_TBL){
				checkValidPayloadFormat1();
			} else if (getCode() == RcpConst.RCP_CMD_GET_MODULATION){
				checkValidPayloadFormat0(4);
			} else if (getCode() == RcpConst.RCP_CMD_SET_MODULATION){
				checkValidPayloadFormat1();
			} else if (getCode() == RcpConst.RCP_CMD_GET_ANTICOL_MODE){
				checkValidPayloadFormat0(1);
			} else if (getCode() == RcpConst.RCP_CMD_SET_ANTICOL_MODE){
				checkValidPayloadFormat1();
			} else if (getCode() == RcpConst.RCP_CMD_STRT_AUTO_READ_EX){
				// Uses the same split as the plain auto-read code: format 1 for a response, format
				// 5 for a notification.
				if(getType()==RcpConst.RCP_MSG_RSP)
					checkValidPayloadFormat1();
				else if (getType()==RcpConst.RCP_MSG_NOTI)
					checkValidPayloadFormat5();
			} else if (getCode() == RcpConst.RCP_CMD_READ_C_UII_TID){
				// Uses the same response and notification split as the auto-read codes.
				if(getType()==RcpConst.RCP_MSG_RSP)
					checkValidPayloadFormat1();
				else if (getType()==RcpConst.RCP_MSG_NOTI)
					checkValidPayloadFormat5();
			} else if (getCode() == RcpConst.RCP_CMD_STOP_AUTO_READ_EX){
				checkValidPayloadFormat1();
			} else if (getCode() == RcpConst.RCP_CMD_WRITE_C_DT){
				checkValidPayloadFormat1();
			} else if (getCode() == RcpConst.RCP_CMD_BLOCKWRITE_C_DT){
				checkValidPayloadFormat1();
			} else if (getCode() == RcpConst.RCP_CMD_BLOCKERASE_C_DT){
				checkValidPayloadFormat1();
			} else if (getCode() == RcpConst.RCP_CMD_KILL_RECOM_C){
				checkValidPayloadFormat1();
			} else if (getCode() == RcpConst.RCP_CMD_LOCK_C){
				checkValidPayloadFormat1();
			} else if (getCode() == RcpConst.RCP_CMD_GET_TEMPERATURE){
				checkValidPayloadFormat0(1);
			} else if (getCode() == RcpConst.RCP_CMD_GET_RSSI){
				checkValidPayloadFormat0(2);
			} else if(getCode() == RcpConst.RCP_UPDATE_REGISTRY){
				checkValidPayloadFormat1();
			} else if (getCode() == RcpConst.RCP_ERASE_REGISTRY){
				checkValidPayloadFormat1();
			} else if (getCode() == RcpConst.RCP_GET_REGISTRY_ITEM || getCode() == RcpConst.GET_POWER_TABLE){
				// payload not checked
			} else if (getCode() == RcpConst.SET_POWER_TABLE){
				checkValidPayloadFormat1();
			} else if (getCode() == RcpConst.COMMAND_FAIL){
				// A COMMAND_FAIL frame must carry exactly one byte, which the checkExpected
				// methods read as the failure reason.
				checkValidPayloadFormat0(1);
			}
		} catch (RcpException exception){
			throw(exception);
		}
	}	
	
	private boolean isResponseFailure(){
		// True only for a COMMAND_FAIL frame that is a response. A COMMAND_FAIL notification is
		// left to isNotificationFailure.
		if(getCode() == RcpConst.COMMAND_FAIL && getType()==RcpConst.RCP_MSG_RSP){
			return true;
		} else{
			return false;
		}
	}
	
	private boolean isNotificationFailure(){
		if(getCode() == RcpConst.COMMAND_FAIL && getType()==RcpConst.RCP_MSG_NOTI){
			return true;
		} else{
			return false;
		}
	}
	
	//exception response
	public void checkExpectedResponse(byte code) throws  RcpException{
		// A failure response is reported by its reason byte, whatever code the caller expected.
		// Other frames must be responses whose code equals code.
		if(isResponseFailure()){
			RcpException exception;
			// The byte is signed, so CRC_ERROR matches 0xFF. Any reason not listed becomes
			// UNKNOWN_FAILURE.
			switch(packet[PAYLOAD_INDEX]){
				case RcpConst.CRC_ERROR:
					exception = new RcpException("CRC error",RcpConst.CRC_ERROR);
					break;
				case RcpConst.READ_MEM_FAILURE:
					exception = new RcpException("fail to read tag memory",RcpConst.READ_MEM_FAILURE);
					break;
				case RcpConst.BUSY_READ_MULTIPLE:
					exception = new RcpException("read type C tag ID multiple in operation",RcpConst.BUSY_READ_MULTIPLE);
					break;
				case RcpConst.NOT_IN_READ_MULTIPLE:
					exception = new RcpException("not in mode - read type C tag ID multiple",RcpConst.NOT_IN_READ_MULTIPLE);
					break;
				case RcpConst.INVALID_COMMAND_PARAM:
					exception = new RcpException("invalid command parameters",RcpConst.INVALID_COMMAND_PARAM);
					break;
				case RcpConst.WRITE_DATA_FAILURE:
					exception = new RcpException("fail to write data",RcpConst.WRITE_DATA_FAILURE);
					break;
				case RcpConst.KILL_TAG_FAILURE:
					exception = new RcpException("fail to kill a tag",RcpConst.KILL_TAG_FAILURE);
					break;
				case RcpConst.LOCK_TAG_FAILURE:
					exception = new RcpException("fail to lock a tag",RcpConst.LOCK_TAG_FAILURE);
					break;
				case RcpConst.READ_TAG_FAILURE:
					exception = new RcpException("fail to read a tag",RcpConst.READ_TAG_FAILURE);
					break;
				case RcpConst.NOT_SUPPORTED_COMMAND:
					exception = new RcpException("not supported command",RcpConst.NOT_SUPPORTED_COMMAND);
					break;
				default:
					exception = new RcpException("unknown failure",RcpConst.UNKNOWN_FAILURE);
					break;				
			}
			throw exception;
		} else{
			// The type is tested before the code, so a notification always reports NOT_RESPONSE,
			// even when its code matches.
			if (getType()!=RcpConst.RCP_MSG_RSP){
				RcpException exception = new RcpException("not response", RcpConst.NOT_RESPONSE);
				throw exception;			
			} else if(getCode()!=code){
				RcpException exception = new RcpException("unexpected response", RcpConst.UNEXPECTED_RESPONSE);
				throw exception;
			}
		}
	}

	//exception notification
	public void checkExpectedNotification(byte code) throws  RcpException{
		// Maps the reason byte of a failure notification with the same table as
		// checkExpectedResponse.
		if(isNotificationFailure()){
			RcpException exception;
			switch(packet[PAYLOAD_INDEX]){
				case RcpConst.CRC_ERROR:
					exception = new RcpException("CRC error",RcpConst.CRC_ERROR);
					break;
				case RcpConst.READ_MEM_FAILURE:
					exception = new RcpException("fail to read tag memory",RcpConst.READ_MEM_FAILURE);
					break;
				case RcpConst.BUSY_READ_MULTIPLE:
					exception = new RcpException("read type C tag ID multiple in operation",RcpConst.BUSY_READ_MULTIPLE);
					break;
				case RcpConst.NOT_IN_READ_MULTIPLE:
					exception = new RcpException("not in mode - read type C tag ID multiple",RcpConst.NOT_IN_READ_MULTIPLE);
					break;
				case RcpConst.INVALID_COMMAND_PARAM:
					exception = new RcpException("invalid command parameters",RcpConst.INVALID_COMMAND_PARAM);
					break;
				case RcpConst.WRITE_DATA_FAILURE:
					exception = new RcpException("fail to write data",RcpConst.WRITE_DATA_FAILURE);
					break;
				case RcpConst.KILL_TAG_FAILURE:
					exception = new RcpException("fail to kill a tag",RcpConst.KILL_TAG_FAILURE);
					break;
				case RcpConst.LOCK_TAG_FAILURE:
					exception = new RcpException("fail to lock a tag",RcpConst.LOCK_TAG_FAILURE);
					break;
				case RcpConst.READ_TAG_FAILURE:
					exception = new RcpException("fail to read a tag",RcpConst.READ_TAG_FAILURE);
					break;
				case RcpConst.NOT_SUPPORTED_COMMAND:
					exception = new RcpException("not supported command",RcpConst.NOT_SUPPORTED_COMMAND);
					break;
				default:
					exception = new RcpException("unknown failure",RcpConst.UNKNOWN_FAILURE);
					break;				
			}
			throw exception;
		} else{
			// Any frame that is not a notification fails here before its code is looked at.
			if (getType()!=RcpConst.RCP_MSG_NOTI){
				RcpException exception = new RcpException("not notificaiton", RcpConst.NOT_NOTIFICATION);
				throw exception;			
			} else if (getCode()!=RcpConst.RCP_CMD_READ_C_UII){
				if(getCode()==code){
					RcpException exception = new RcpException("multiple read complete", RcpConst.AUTOREAD_COMPLETE);
					throw exception;
				} else {
					RcpException exception = new RcpException("unexpected notification", RcpConst.UNEXPECTED_NOTIFICATION);
					throw exception;
				}
			} 			
		}
	}
}
