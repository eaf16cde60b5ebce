/*
 * Unit checks of frame building and byte helpers. The RCPCommandBuilder region frame is compared
 * with Rcp9200's, RcpApi2.nativeRcp must refuse malformed raw frames and add the CRC to a good
 * one, RcpLib and BitShifter conversions are pinned to worked values, and a select packet built
 * with the values in its test must pass checkValidPacket.
 */
package com.talvivan.rcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvivan.Events;
import com.talvivan.common.ReaderIo;
import com.talvivan.utility.BitShifter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RawFramesTest {

	@Test
	public void theCommandBuilderMakesTheSameFrameAsRcp9200() {
		RcpPacket packet = RcpPacket.getInstance();
		assertTrue(new Rcp9200().getRegion(packet));
		// RcpPacket holds the built frame in packet, with packet_len valid bytes, so only that
		// prefix is compared.
		assertArrayEquals(Arrays.copyOf(packet.packet, packet.packet_len), new RCPCommandBuilder().RegionCmd());
		assertEquals("BB000600007EA9CC", Events.hex(new RCPCommandBuilder().RegionCmd()));
	}

	@Test
	public void nativeFramesAreCheckedAndGetTheirCrc() throws Exception {
		Events events = new Events();
		RcpApi2 api = RcpApi2.getInstance();
		ShadowAudioTrack.setMinBufferSize(8192);
		assertTrue(api.open(RcpApi2.ioType.AUDIO));
		ReaderIo.setOnRcpLogListner(events.logger());
		try {
			// Refused: the first declares 3 payload bytes but has none, the second has code 0x37
			// and the third ends in 0x7F; only the fourth is sent.
			assertFalse(api.nativeRcp(RcpLib.convertStringToByteArray("BB002700037E")));
			assertFalse(api.nativeRcp(RcpLib.convertStringToByteArray("BB003700007E")));
			assertFalse(api.nativeRcp(RcpLib.convertStringToByteArray("BB000600007F")));
			assertTrue(api.nativeRcp(RcpLib.convertStringToByteArray("BB000600007E")));
		} finally {
			ReaderIo.setOnRcpLogListner(null);
			api.close();
		}
		// Only the accepted frame went out, with two bytes added after its end marker.
		assertEquals("onRcpTxReceived(BB000600007EA9CC)", events.queue.poll());
		assertTrue(events.queue.isEmpty());
	}

	@Test
	public void conversions() throws Exception {
		assertArrayEquals(new byte[] { 0x1A, 0x2B }, RcpLib.convertStringToByteArray("1A2b"));
		assertArrayEquals(new byte[] { 0x1A, 0x2B }, RcpLib.convertSpaceStringToByteArray("1A 2B"));
		assertEquals("1a 2b", RcpLib.convertByteArrayToSpaceString(new byte[] { 0x1A, 0x2B }, 0, 2));
		// Takes 8 bits starting 4 bits up from the lowest: 0xABCD >> 4 = 0xABC, whose low 8 bits
		// are 0xBC.
		assertEquals(0xBC, RcpLib.getPartialBits(0xABCD, 4, 8));
		// Big-endian: 0x01 0x02 gives 1 * 256 + 2 = 258.
		assertEquals(258, RcpLib.convertByteArrayToInt(new byte[] { 0x01, 0x02 }, 0, 2));
		// 0xABCDE0 << 3, kept to 24 bits, is 0x5E6F00, and 0xABCD << 3, kept to 16 bits, is
		// 0x5E68.
		assertArrayEquals(new int[] { 0x5E, 0x6F, 0x00 }, BitShifter.bit_array_shift_l(new int[] { 0xAB, 0xCD, 0xE0 }, 20, 3));
		assertArrayEquals(new int[] { 0x5E, 0x68 }, BitShifter.bit_array_shift_l(new int[] { 0xAB, 0xCD }, 16, 3));
		// The bytes come out last first: 1A 2B becomes 2B1A.
		assertEquals("2B1A", RcpLib.reverseByte2str(new byte[] { 0x1A, 0x2B }));
	}

	@Test
	public void aSelectReplyWithTruncateSetIsAValidPacket() throws Exception {
		RcpPacket packet = RcpPacket.getInstance();
		packet.startEncodePacket((byte) 0x01, (byte) 0x0B, 7 + 0x80, true);
		packet.packet[RcpPacket.PAYLOAD_INDEX + 6] = (byte) 0x80;
		packet.endEncodePacket();
		// checkValidPacket must return without throwing for the test to pass.
		packet.checkValidPacket();
	}
}
