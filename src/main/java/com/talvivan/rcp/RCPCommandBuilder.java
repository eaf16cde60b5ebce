/*
 * Builds framed command packets as byte arrays. Each public method packs its arguments into a
 * payload and passes it to RCPCommand, which fills a fresh buffer and then appends a CRC. Every
 * call replaces RCPCmdPacket with a new array, so arrays returned earlier are not overwritten.
 */
package com.talvivan.rcp;

public class RCPCommandBuilder {
	/** RCP command packet */
	private byte[] RCPCmdPacket;

	public RCPCommandBuilder() {

	}
	
	/**
	 * Payload must be non-null here, because its length is read directly.
	 */
	public byte[] RCPCommand(final byte Code, final byte [] payload) {
		return RCPCommand(Code, payload, payload.length);
	}
	
	/**
	 * Layout is preamble, header, code, two length bytes, payload, end mark, then two CRC bytes,
	 * so the size is payload_length + 8; a one-byte payload gives a 9-byte packet.
	 */
	public byte[] RCPCommand(final byte Code, final byte [] payload, int payload_length) {
		RCPCmdPacket = new byte[payload_length + 8];

		UserCommandBuild(Code, payload, payload_length);
		AppendCRC();
		return RCPCmdPacket;
	}
	
	private void UserCommandBuild(final byte Code, final byte [] payload, int payload_length) {
		RCPCmdPacket[0] = RcpConst.PREAMBLE;
		RCPCmdPacket[1] = RcpConst.HEADER_CMD;
		RCPCmdPacket[2] = Code;
		// Length is stored high byte first: 3 becomes 0x00, 0x03, and only the low 16 bits are
		// kept.
		RCPCmdPacket[3] = (byte) (0xFF & (payload_length >>> 8));
		RCPCmdPacket[4] = (byte) (0xFF & (payload_length >>> 0));
		
		// A null payload skips the copy and leaves those bytes zero; callers pass it with length
		// 0.
		if (payload != null) {
			System.arraycopy(payload, 0, RCPCmdPacket, 5, payload_length);
		}
		RCPCmdPacket[5 + payload_length] = RcpConst.ENDMARK;
	}

	private void AppendCRC() {
		// The CRC covers every byte before the last two and is written high byte first.
		int CRC = CRCCalculator.Cal_CRC16(RCPCmdPacket, RCPCmdPacket.length - 2);
		RCPCmdPacket[RCPCmdPacket.length - 2] = (byte) ((CRC >>> 8) & 0xff);
		RCPCmdPacket[RCPCmdPacket.length - 1] = (byte) ((CRC >>> 0) & 0xff);
	}

	public byte[] ReaderInformationCmd(byte type) {
		byte [] temp = new byte[1];
		
		temp[0] = type;
		return RCPCommand(RcpConst.RCP_CMD_GET_RD_INFO, temp, temp.length);
	}

	public byte[] RegionCmd() {
		return RCPCommand(RcpConst.RCP_CMD_GET_REGION, null, 0);
	}
	public byte[] RegionCmd(byte region) {
		byte [] temp = new byte[1];
		
		temp[0] = region;
		return RCPCommand(RcpConst.RCP_CMD_SET_REGION, temp, temp.length);
	}

	public byte[] StartAutoRead(int repeat) {
		byte [] temp = new byte[3];
		
		temp[0] = 2;
		// Repeat is big-endian: 300 becomes 0x01, 0x2C.
		temp[1] = (byte) (0xFF & (repeat >>> 8));
		temp[2] = (byte) (0xFF & (repeat >>> 0));
		
		return RCPCommand(RcpConst.RCP_CMD_STRT_AUTO_READ, temp, temp.length);
	}

	public byte[] StopAutoRead() {
		return RCPCommand(RcpConst.RCP_CMD_STOP_AUTO_READ, null, 0);
	}

	public byte[] StartAutoRead2(byte NofTag, byte elapsed_time, int repeat) {
		byte [] temp = new byte[5];
		
		temp[0] = 2;
		temp[1] = NofTag;
		temp[2] = elapsed_time;
		temp[3] = (byte) (0xFF & (repeat >>> 8));
		temp[4] = (byte) (0xFF & (repeat >>> 0));
		
		return RCPCommand(RcpConst.RCP_CMD_STRT_AUTO_READ_EX, temp, temp.length);
	}

	public byte[] StopAutoRead2() {
		byte [] temp = new byte[1];
		// Length 0 means the one-byte array is never copied, so the packet is 8 bytes.
		return RCPCommand(RcpConst.RCP_CMD_STOP_AUTO_READ_EX, temp, 0);
	}

	public byte[] Loopback() {
		byte loopbackPayload = (byte) 0xAA;
		
		byte [] temp = new byte[20];
		for(int i = 0; i < temp.length; i++)
			temp[i] = loopbackPayload;
		
		return RCPCommand(RcpConst.RCP_CMD_PACKET_TEST, temp, temp.length);
	}
	
	public byte [] AudioTone(int data) {
		byte [] temp = new byte[2];
		temp[0] = (byte)0xFF;
		// Only the low 8 bits of data are sent: 0x1234 sends 0x34.
		temp[1] = (byte) (0xFF & (data >>> 0));
		
		return RCPCommand((byte) 0xAE, temp, temp.length);
	}

	public byte[] Fer() {
		return RCPCommand(RcpConst.RCP_CMD_FER_TEST, null, 0);
	}

}
