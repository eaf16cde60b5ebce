/*
 * Checks that, while a frame log is open, the command RcpApi2 sends and a reply fed to a PR9200
 * RcpResponse are each written to the log file as a hex line and reported to the log listener. The
 * finally block clears the listener, stops the log and closes the link even when an assertion
 * fails.
 */
package com.talvivan.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvivan.Events;
import com.talvivan.common.ReaderIo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FrameLogTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void commandsAndRepliesGoToTheFileAndTheListener() throws Exception {
		Events events = new Events();
		RcpApi2 api = RcpApi2.getInstance();
		File log = tmp.newFile("frames.log");
		// The same enlarged track buffer the audio tests use, so the audio open can succeed.
		ShadowAudioTrack.setMinBufferSize(8192);
		assertTrue(api.open(RcpApi2.ioType.AUDIO));
		assertTrue(api.startLog(log.getPath()));
		ReaderIo.setOnRcpLogListner(events.logger());
		try {
			assertTrue(api.getRegion());
			// The reply goes straight to a new response parser, not through the audio link, yet it
			// still reaches the same log and listener.
			new RcpResponse(RcpResponse.targetType.PR9200).getOnBytesAvailableListener()
					.onBytesAvailable(RcpLib.convertStringToByteArray("BB01060001117E1E1E"));
		} finally {
			ReaderIo.setOnRcpLogListner(null);
			assertTrue(api.stopLog());
			api.close();
		}
		assertEquals(Arrays.asList("CMD: BB000600007EA9CC", "RSP: BB01060001117E1E1E"), Files.readAllLines(log.toPath()));
		// The listener saw the command as TX and then the reply as RX, with the two bytes after
		// the end marker in both.
		assertEquals("onRcpTxReceived(BB000600007EA9CC)", events.queue.poll());
		assertEquals("onRcpRxReceived(BB01060001117E1E1E)", events.queue.poll());
	}
}
