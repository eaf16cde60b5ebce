/*
 * Checks that RcpApi2's gated commands return false until the right password is given, and that a
 * gated command goes out once it is. The log listener records each frame sent, so an empty queue
 * shows that nothing left. closeLink clears the listener, submits an empty password and closes the
 * link.
 */
package com.talvivan.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvivan.Events;
import com.talvivan.common.ReaderIo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PasswordGateTest {
	private final Events events = new Events();
	private final RcpApi2 api = RcpApi2.getInstance();

	@After
	public void closeLink() {
		ReaderIo.setOnRcpLogListner(null);
		api.submitPassword("");
		api.close();
	}

	@Test
	public void gatedCommandsAreSentOnlyAfterTheRightPassword() throws Exception {
		ShadowAudioTrack.setMinBufferSize(8192);
		assertTrue(api.open(RcpApi2.ioType.AUDIO));
		ReaderIo.setOnRcpLogListner(events.logger());

		assertFalse(api.setRegion(0x11));
		// A wrong password is refused, and every gated command after it still returns false.
		assertFalse(api.submitPassword("1234"));
		assertFalse(api.setRegion(0x11));
		assertFalse(api.setChannel(1, 0));
		assertFalse(api.setRfCw(0xFF));
		assertFalse(api.updateRegistry(1));
		assertFalse(api.eraseRegistry(0xFF));
		// None of the refused commands sent a frame.
		assertTrue(events.queue.isEmpty());

		assertTrue(api.submitPassword("0925"));
		assertTrue(api.setRegion(0x11));
		// Code 0x07 with the one-byte payload 0x11, then two bytes after the end marker.
		assertEquals("onRcpTxReceived(BB00070001117EF1EF)", events.queue.poll());
	}
}
