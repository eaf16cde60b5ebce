package com.talvivan.rcp;

/**
 * Holds one packet in a reused buffer: preamble at 0, type at 1, code at 2, a 2-byte length at
 * 3-4, payload from PAYLOAD_INDEX, then the end mask and a 2-byte CRC.
 */
public class RcpPacket {
	protected byte[] packet;
	protected int packet_len;
	protected int payload_len;
	private int max_payload_len = 256;
	
	public final static int PAYLOAD_INDEX = 5;
	
	private final static int PACKET_LEN_EXCLUDING_PAYLOAD = 8; // preamble(1) + type(1) + code(1) + length(2) + end_mask(1) + crc(2)

	//constructor
	private RcpPacket() {
		// The starting capacity is 8 + 256 = 264 bytes; checkPacketSize replaces the array when a
		// larger payload is needed.
		packet = new byte[PACKET_LEN_EXCLUDING_PAYLOAD+max_payload_len];
	}
	
	//singleton
	public static final RcpPacket INSTANCE = new RcpPacket();
	public static RcpPacket getInstance(){
		return INSTANCE;
	}
	
	//get field values
	private byte getPreamble(){return packet[0];}
	private byte getType(){return packet[1];}
	private byte getCode(){return packet[2];}
	/**
	 * The end mask and CRC positions come from payload_len as last set by checkPacketSize, not
	 * from the length bytes in the packet.
	 */
	private byte getEndMask() {return packet[PAYLOAD_INDEX+payload_len];}	
	private int getUCRC16() throws RcpException{return RcpLib.convertByteArrayToInt(packet, PAYLOAD_INDEX+payload_len+1, 2);}

	
	/**
	 * Call this before filling the buffer, because a larger payload replaces the array and drops
	 * earlier contents. With CRC, a 4-byte payload gives packet_len 5 + 4 + 3 = 12; without CRC it
	 * gives 10.
	 */
	public void checkPacketSize(int payload_len, boolean crc){
		if (payload_len > max_payload_len){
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
		checkPacketSize(payload_len, crc);
		packet[0] = (byte) 0xBB; // preamble
		packet[1] = type;
		packet[2] = code;
		RcpLib.convertIntToByteArray(payload_len, packet, 3, 2);
		packet[PAYLOAD_INDEX+payload_len] = 0x7E; // end of packet mask
	}
	
	/**
	 * Run this only after the payload is written, since the CRC is calculated from this packet as
	 * it stands.
	 */
	public void endEncodePacket() throws RcpException{
		RcpLib.convertIntToByteArray(RcpLib.calculateCRC(this), packet, PAYLOAD_INDEX+payload_len+1, 2);
	}
	
	//payload format test
	private void checkValidPayloadFormat0(int exptected_payload_len) throws RcpException{
		if(payload_len!=exptected_payload_len){
			RcpException exception = new RcpException("invalid packet format", (byte) 3);			
			throw exception;
		}			
	}
	
	private void checkValidPayloadFormat1() throws RcpException{
		if(payload_len!=1 || packet[PAYLOAD_INDEX]!=0x00){
			RcpException exception = new RcpException("invalid packet format", (byte) 3);			
			throw exception;
		}
	}
	
	private void checkValidPayloadFormat2() throws RcpException{
		// The byte at payload offset 6 may only be 0x00 or 0x80, and payload_len must be 7 plus
		// its converted value; 0x00 requires exactly 7 bytes.
		if (7 + RcpLib.covertUbytetoInt(packet[PAYLOAD_INDEX+6]) != payload_len || (packet[PAYLOAD_INDEX+6]&0x7F)!=0x00){
			RcpException exception = new RcpException("invalid packet format", (byte) 3);			
			throw exception;
		}
	}
	
	private void checkValidPayloadFormat3() throws RcpException{
		// The payload must be exactly 2 bytes, and the low 3 bits of the second byte must be zero.
		if(payload_len!=2 || (packet[PAYLOAD_INDEX+1]&0x07)!=0x00){
			RcpException exception = new RcpException("invalid packet format", (byte) 3);
			throw exception;
		}
	}
	
	private void checkValidPayloadFormat4() throws RcpException{
		// The first payload byte counts the bytes after it; a value of 3 requires a 4-byte
		// payload.
		if(payload_len != 1 + RcpLib.covertUbytetoInt(packet[PAYLOAD_INDEX])){
			RcpException exception = new RcpException("invalid packet format", (byte) 3);
			throw exception;
		}
	}
	
	private void checkValidPayloadFormat5() throws RcpException{
		if(payload_len!=1 || packet[PAYLOAD_INDEX]!= 0x1F){
			RcpException exception = new RcpException("invalid packet format", (byte) 3);
			throw exception;
		}
	}
	
	//check packet valid 
	public void checkValidPacket() throws RcpException{			
		// Header and end mask errors (code 3) are reported before a CRC mismatch (code 4).
		if (getPreamble()!=(byte) 0xBB || (getType()!= 0x00 && getType()!= 0x01 && getType()!= 0x02) || (getEndMask()!=0x7E)){
			RcpException exception = new RcpException("invalid packet format", (byte) 3);			
			throw exception;
		}			
		if (getUCRC16()!= RcpLib.calculateCRC(this)){
			RcpException exception = new RcpException("invalid packet: CRC mismatch", (byte) 4);			
			throw exception;
		}
		// command packets carry no payload format to check
		if (getType()== 0x00){
			return;
		}
		
		//check payload format		
		try{
			// Codes not listed here pass without a payload check.
			if (getCode() == 0x01){
				checkValidPayloadFormat1();	
			} else if (getCode() == 0x03){
				// payload not checked
			} else if (getCode() == 0x06){
				checkValidPayloadFormat0(1);
			} else if(getCode() == 0x07){
				checkValidPayloadFormat1();
			} else if(getCode() == 0x08){
				checkValidPayloadFormat1();
			} else if(getCode() == 0x0B){
				checkValidPayloadFormat2();				
			} else if(getCode() == 0x0C){
				checkValidPayloadFormat1();
			} else if(getCode() == 0x0D){
				checkValidPayloadFormat3();
			} else if(getCode() == 0x0E){
				checkValidPayloadFormat1();				
			} else if(getCode() == 0x11){
				checkValidPayloadFormat0(2);
			} else if(getCode() == 0x12){
				checkValidPayloadFormat1();
			} else if(getCode() == 0x13){
				checkValidPayloadFormat0(11);
			} else if(getCode() == 0x14){
				checkValidPayloadFormat1();
			} else if(getCode() == (byte) 0xB3){
				checkValidPayloadFormat0(2);
			} else if(getCode() == (byte) 0xB2){
				checkValidPayloadFormat1();
			} else if(getCode() == 0x17){
				checkValidPayloadFormat1();
			} else if(getCode() == 0x22 || getCode() == 0x24){
				// payload not checked
			} else if(getCode() == 0x27){
				// A response must carry the single byte 0x00, and a notification the single byte
				// 0x1F.
				if(getType()==0x01)
					checkValidPayloadFormat1();
				else if (getType()==0x02)
					checkValidPayloadFormat5();
			} else if (getCode() == 0x28){
				checkValidPayloadFormat1();
			} else if (getCode() == 0x29){
				// payload not checked
			} else if (getCode() == 0x30){
				checkValidPayloadFormat4();
			} else if (getCode() == 0x31){
				checkValidPayloadFormat1();
			} else if (getCode() == 0x32){
				checkValidPayloadFormat0(4);
			} else if (getCode() == 0x33){
				checkValidPayloadFormat1();
			} else if (getCode() == 0x34){
				checkValidPayloadFormat0(1);
			} else if (getCode() == 0x35){
				checkValidPayloadFormat1();
			} else if (getCode() == 0x36){
				if(getType()==0x01)
					checkValidPayloadFormat1();
				else if (getType()==0x02)
					checkValidPayloadFormat5();
			} else if (getCode() == 0x25){
				if(getType()==0x01)
					checkValidPayloadFormat1();
				else if (getType()==0x02)
					checkValidPayloadFormat5();
			} else if (getCode() == 0x37){
				checkValidPayloadFormat1();
			} else if (getCode() == 0x46){
				checkValidPayloadFormat1();
			} else if (getCode() == 0x47){
				checkValidPayloadFormat1();
			} else if (getCode() == 0x48){
				checkValidPayloadFormat1();
			} else if (getCode() == 0x65){
				checkValidPayloadFormat1();
			} else if (getCode() == (byte) 0x82){
				checkValidPayloadFormat1();
			} else if (getCode() == (byte) 0xB7){
				checkValidPayloadFormat0(1);
			} else if (getCode() == (byte) 0xC5){
				checkValidPayloadFormat0(2);
			} else if(getCode() == (byte) 0xD2){
				checkValidPayloadFormat1();
			} else if (getCode() == (byte) 0xD3){
				checkValidPayloadFormat1();
			} else if (getCode() == (byte) 0xD4 || getCode() == (byte) 0xD8){
				// payload not checked
			} else if (getCode() == (byte) 0xD9){
				checkValidPayloadFormat1();
			} else if (getCode() == (byte) 0xFF){
				// A failure packet carries exactly one byte, the reason that checkExpectedResponse
				// and checkExpectedNotification read.
				checkValidPayloadFormat0(1);
			}
		} catch (RcpException exception){
			throw(exception);
		}
	}	
	
	private boolean isResponseFailure(){
		if(getCode()==(byte) 0xFF && getType()==0x01){
			return true;
		} else{
			return false;
		}
	}
	
	private boolean isNotificationFailure(){
		if(getCode()==(byte) 0xFF && getType()==0x02){
			return true;
		} else{
			return false;
		}
	}
	
	//exception response
	public void checkExpectedResponse(byte code) throws  RcpException{
		if(isResponseFailure()){
			RcpException exception;
			// The byte is signed, so case -1 matches 0xFF. Any reason not listed becomes -2.
			switch(packet[PAYLOAD_INDEX]){
				case -1:
					exception = new RcpException("CRC error",(byte) -1);
					break;
				case 9:
					exception = new RcpException("fail to read tag memory",(byte) 9);
					break;
				case 11:
					exception = new RcpException("read type C tag ID multiple in operation",(byte) 11);
					break;
				case 13:
					exception = new RcpException("not in mode - read type C tag ID multiple",(byte) 13);
					break;
				case 14:
					exception = new RcpException("invalid command parameters",(byte) 14);
					break;
				case 16:
					exception = new RcpException("fail to write data",(byte) 16);
					break;
				case 18:
					exception = new RcpException("fail to kill a tag",(byte) 18);
					break;
				case 19:
					exception = new RcpException("fail to lock a tag",(byte) 19);
					break;
				case 21:
					exception = new RcpException("fail to read a tag",(byte) 21);
					break;
				case 24:
					exception = new RcpException("not supported command",(byte) 24);
					break;
				default:
					exception = new RcpException("unknown failure",(byte) -2);
					break;				
			}
			throw exception;
		} else{
			// Failure packets are handled first, then a wrong type, then a code that does not
			// match the expected one.
			if (getType()!=0x01){
				RcpException exception = new RcpException("not response", (byte) 5);
				throw exception;			
			} else if(getCode()!=code){
				RcpException exception = new RcpException("unexpected response", (byte) 7);
				throw exception;
			}
		}
	}

	//exception notification
	public void checkExpectedNotification(byte code) throws  RcpException{
		if(isNotificationFailure()){
			RcpException exception;
			switch(packet[PAYLOAD_INDEX]){
				case -1:
					exception = new RcpException("CRC error",(byte) -1);
					break;
				case 9:
					exception = new RcpException("fail to read tag memory",(byte) 9);
					break;
				case 11:
					exception = new RcpException("read type C tag ID multiple in operation",(byte) 11);
					break;
				case 13:
					exception = new RcpException("not in mode - read type C tag ID multiple",(byte) 13);
					break;
				case 14:
					exception = new RcpException("invalid command parameters",(byte) 14);
					break;
				case 16:
					exception = new RcpException("fail to write data",(byte) 16);
					break;
				case 18:
					exception = new RcpException("fail to kill a tag",(byte) 18);
					break;
				case 19:
					exception = new RcpException("fail to lock a tag",(byte) 19);
					break;
				case 21:
					exception = new RcpException("fail to read a tag",(byte) 21);
					break;
				case 24:
					exception = new RcpException("not supported command",(byte) 24);
					break;
				default:
					exception = new RcpException("unknown failure",(byte) -2);
					break;				
			}
			throw exception;
		} else{
			if (getType()!=0x02){
				RcpException exception = new RcpException("not notificaiton", (byte) 6);
				throw exception;			
			} else if (getCode()!=0x22){
				if(getCode()==code){
					RcpException exception = new RcpException("multiple read complete", (byte) -16);
					throw exception;
				} else {
					RcpException exception = new RcpException("unexpected notification", (byte) -15);
					throw exception;
				}
			} 			
		}
	}
}
