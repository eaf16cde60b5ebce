/*
 * Feeds raw reply frames straight into RcpResponse's byte listener, with no link involved, and
 * checks the events it raises. pr9200 builds a new PR9200 parser wired to Events on each call.
 * Each test covers one reply kind: a bad CRC, a tag with RSSI, a tag with TID, battery level, a
 * PR9000 reply and a failure code.
 */
package com.talvivan.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvivan.Events;
import com.talvivan.common.OnBytesAvailableListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplyParsingTest {
	private final Events events = new Events();

	private OnBytesAvailableListener pr9200() {
		RcpResponse response = new RcpResponse(RcpResponse.targetType.PR9200);
		response.setRcpEvent(events.rcp2());
		return response.getOnBytesAvailableListener();
	}

	@Test
	public void aFrameWithAWrongCrcBringsNoEvent() {
		// The region reply used elsewhere, with its last byte changed from 1E to 1F; the frame
		// raises no event.
		pr9200().onBytesAvailable(RcpLib.convertStringToByteArray("BB01060001117E1E1F"));
		assertTrue(events.queue.isEmpty());
	}

	@Test
	public void tagWithRssiLosesItsIqBytesAndGetsTheRssi() throws Exception {
		pr9200().onBytesAvailable(RcpLib.convertStringToByteArray(
				"BB0123001230003074257BF7194E4000001A8564640A0A7E699A"));
		assertEquals("onTagWithRssiReceived([48, 0, 48, 116, 37, 123, -9, 25, 78, 64, 0, 0, 26, -123], -29)",
				events.await("onTagWithRssiReceived"));
	}

	@Test
	public void tagWithTidIsSplitAfterThePcAndEpc() throws Exception {
		pr9200().onBytesAvailable(RcpLib.convertStringToByteArray(
				"BB0125001230003074257BF7194E4000001A85E28011057E1789"));
		assertEquals("onTagWithTidReceived([48, 0, 48, 116, 37, 123, -9, 25, 78, 64, 0, 0, 26, -123], [-30, -128, 17, 5])",
				events.await("onTagWithTidReceived"));
	}

	@Test
	public void batteryIsAveragedWithoutTheLowestAndHighest() throws Exception {
		OnBytesAvailableListener listener = pr9200();
		// The three replies carry 0x64 (100), 0xB4 (180) and 0xB4 again; each brings one event,
		// reporting 100, 100 and then 110.
		for (String frame : new String[] { "BB01DD0001647E32AF", "BB01DD0001B47E2788", "BB01DD0001B47E2788" })
			listener.onBytesAvailable(RcpLib.convertStringToByteArray(frame));
		assertEquals("onBatteryStateReceived([100])", events.await("onBatteryStateReceived"));
		assertEquals("onBatteryStateReceived([100])", events.await("onBatteryStateReceived"));
		assertEquals("onBatteryStateReceived([110])", events.await("onBatteryStateReceived"));
	}

	@Test
	public void aPr9000ReplyWithoutTheFirstListenerIsDropped() {
		RcpResponse response = new RcpResponse(RcpResponse.targetType.PR9000);
		response.setRcpEvent(events.rcp2());
		// A well-formed PR9000 region reply, with no bytes after the end marker, raises no event
		// through the listener set here.
		response.getOnBytesAvailableListener().onBytesAvailable(RcpLib.convertStringToByteArray("BB01060001117E"));
		assertTrue(events.queue.isEmpty());
	}

	@Test
	public void aFailureFrameBringsTheFailureEvent() throws Exception {
		// Code 0xFF with payload 09 is reported as onFailureReceived with 9.
		pr9200().onBytesAvailable(RcpLib.convertStringToByteArray("BB01FF0001097E03EE"));
		assertEquals("onFailureReceived([9])", events.await("onFailureReceived"));
	}
}
