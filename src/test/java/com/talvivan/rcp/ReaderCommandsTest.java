/*
 * Pins the exact frames that Rcp9200 and Rcp9000 build into the shared RcpPacket. frame validates
 * the packet and returns its hex, so each assertion covers the whole frame, with trailing CRC
 * bytes for Rcp9200 and none for Rcp9000. Other tests check that both builders refuse out-of-range
 * arguments, and that RcpApi2 over the audio link sends nothing for a refused command and the
 * expected frame for a good one. openAudioLink sets up that link and logger, and closeLink removes
 * both after every test.
 */
package com.talvivan.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvivan.Events;
import com.talvivan.common.ReaderIo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReaderCommandsTest {
	private final RcpPacket packet = RcpPacket.getInstance();
	private final Events events = new Events();
	private final RcpApi2 api = RcpApi2.getInstance();

	private String frame() throws RcpException {
		// Validation runs first, so a malformed build fails here with RcpException, not in the hex
		// comparison.
		packet.checkValidPacket();
		return Events.hex(Arrays.copyOf(packet.packet, packet.packet_len));
	}

	private void openAudioLink() {
		ShadowAudioTrack.setMinBufferSize(8192);
		assertTrue(api.open(RcpApi2.ioType.AUDIO));
		ReaderIo.setOnRcpLogListner(events.logger());
	}

	@After
	public void closeLink() {
		ReaderIo.setOnRcpLogListner(null);
		api.close();
	}

	@Test
	public void rcp9200FramesCarryTheirPayloadAndCrc() throws Exception {
		Rcp9200 rcp = new Rcp9200();
		RcpFhLbtParam fhLbt = new RcpFhLbtParam();
		fhLbt.readtime = 400; fhLbt.idletime = 100; fhLbt.sensetime = 10; fhLbt.powerlevel = 300;
		fhLbt.fhmode = 1; fhLbt.lbtmode = 0; fhLbt.cwmode = 1;
		assertTrue(rcp.setFhLbtParam(packet, fhLbt));
		// Payload, 11 bytes (length 0x000B): 0190 readtime 400, 0064 idletime 100, 000A sensetime
		// 10, 012C powerlevel 300, then 01 fhmode, 00 lbtmode and 01 cwmode.
		assertEquals("BB0014000B01900064000A012C0100017E2F48", frame());

		RcpTypeCSelect select = new RcpTypeCSelect(2);
		select.target = 1; select.action = 0; select.memoryBank = 1; select.pointer = 0x20;
		select.mask = new byte[] { (byte) 0xAA, (byte) 0xBB };
		assertTrue(rcp.setTypeCSelectParam(packet, select));
		// Payload 21 00000020 02 00 AABB: 0x21 = target << 5 | action << 2 | memoryBank = 0x20 | 0
		// | 1, then the 4-byte pointer 0x20, the 2 given to the constructor, 00 and the mask.
		assertEquals("BB000C000921000000200200AABB7EDD6A", frame());

		RcpTypeCTag tag = new RcpTypeCTag(2, 1);
		tag.password = 0x11223344L; tag.epc = new byte[] { 0x30, 0x00 }; tag.memory_bank = 3;
		tag.data = new byte[] { (byte) 0xAB, (byte) 0xCD };
		assertTrue(rcp.writeToTagMemory(packet, tag));
		// Payload, 15 bytes: password 11223344, 0002, EPC 3000, bank 03, then 00000001 and the
		// data ABCD.
		assertEquals("BB0046000F11223344000230000300000001ABCD7EF5A2", frame());

		tag.recom = 1;
		assertTrue(rcp.killTag(packet, tag));
		// Kill payload, 9 bytes: password, 0002, EPC 3000 and recom 01.
		assertEquals("BB006500091122334400023000017E2812", frame());
		assertTrue(rcp.calGpAdc(packet, 0x10, 0xF0));
		// The two arguments are the two payload bytes, 10 and F0.
		assertEquals("BB00AF000210F07EF776", frame());
	}

	@Test
	public void rcp9000FramesHaveNoCrc() throws Exception {
		RcpTypeCQuery query = new RcpTypeCQuery();
		query.queryDR = 1; query.queryM = 2; query.trext = 1; query.sel = 3; query.session = 2;
		query.target = 1; query.slot_num = 4;
		assertTrue(new Rcp9000().setTypeCQueryParam(packet, query));
		// DEA0 packs the query fields from the top bit down in 1, 2, 1, 2, 2, 1 and 4 bits: 1 | 10
		// | 1 | 11 | 10 | 1 | 0100 | 000 = 1101 1110 1010 0000.
		assertEquals("BB000E0002DEA07E", frame());

		RcpTypeCSelect select = new RcpTypeCSelect(1);
		select.target = 4; select.action = 1; select.memoryBank = 3; select.mask = new byte[] { (byte) 0xAA };
		assertTrue(new Rcp9000().setTypeCSelectParam(packet, select));
		// 0x87 = 4 << 5 | 1 << 2 | 3, then pointer 0, the 1 given to the constructor, 00 and mask
		// AA, with nothing after the end marker.
		assertEquals("BB000C000887000000000100AA7E", frame());
	}

	@Test
	public void badArgumentsAreRefusedByBothBuilders() {
		RcpTypeCQuery query = new RcpTypeCQuery();
		// Out-of-range inputs: region 0x99, slot_num 16 (one past what four bits hold), and a
		// select built with 16 but given a 3-byte mask.
		query.slot_num = 16;
		RcpTypeCSelect select = new RcpTypeCSelect(16);
		select.mask = new byte[3];
		for (iRcp rcp : new iRcp[] { new Rcp9200(), new Rcp9000() }) {
			assertFalse(rcp.setRegion(packet, 0x99));
			assertFalse(rcp.setTypeCQueryParam(packet, query));
			assertFalse(rcp.setTypeCSelectParam(packet, select));
		}
	}

	@Test
	public void aRefusedCommandSendsNothingAndAGoodOneIsSent() throws Exception {
		openAudioLink();
		// The refused call returns false and sends nothing, so the first TX event belongs to the
		// good call.
		assertFalse(api.setQueryParam(0, 2, 1, 0, 1, 0, 16));
		assertTrue(api.setQueryParam(0, 2, 1, 0, 1, 0, 4));
		// Packed as in rcp9000FramesHaveNoCrc: 0 | 10 | 1 | 00 | 01 | 0 | 0100 | 000 = 0x5120.
		assertEquals("onRcpTxReceived(BB000E000251207E6C44)", events.queue.poll());
	}

	@Test
	public void readUserMemorySendsTheEpcAndStartAddress() throws Exception {
		openAudioLink();
		assertTrue(api.readUserMemory(new byte[] { 0x30, 0x00, 0x12, 0x34 }, 0x0102, 4));
		// Payload, 10 bytes: 0004 for the four EPC bytes, EPC 30001234, start address 0102, then
		// 0004 for the count 4.
		assertEquals("onRcpTxReceived(BB0024000A000430001234010200047E00CD)", events.await("onRcpTxReceived"));
	}
}
