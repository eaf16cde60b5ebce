/*
 * Robolectric tests of RcpApi2's SD-card link, which talks to the reader through one channel file:
 * commands are written to it, and replies appended to it are read back. The channel's path depends
 * on the build brand, so each test sets the brand before opening, and removeChannel deletes the
 * file afterwards.
 */
package com.talvivan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvivan.rcp.RcpApi2;
import com.talvivan.rcp.RcpLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SdLinkTest {
	private final Events events = new Events();
	private final RcpApi2 api = RcpApi2.getInstance();
	// PhoneInfo's path for this brand is relative: surefire runs in target/
	private final File channel = new File("mnt/sdcard/external_sd/SDCP.SYS");

	@After
	public void removeChannel() {
		channel.delete();
	}

	@Test
	public void regionCommandIsWrittenToTheCardAndTheReplyComesBack() throws Exception {
		ShadowBuild.setBrand("SKY");
		// The channel file exists before open here; withoutTheCardTheOpenFails opens with no file
		// and expects a failure.
		channel.getParentFile().mkdirs();
		channel.createNewFile();
		api.setOnRcpEventListener(events.rcp2());

		File log = new File("sd-frames.log");
		assertTrue(api.open(RcpApi2.ioType.SD));
		assertTrue(api.startLog(log.getPath()));
		assertTrue(api.getRegion());
		// The file holds just the region command's eight bytes, the two after the end marker
		// included.
		assertArrayEquals(new byte[] { (byte) 0xBB, 0x00, 0x06, 0x00, 0x00, 0x7E, (byte) 0xA9, (byte) 0xCC },
				Files.readAllBytes(channel.toPath()));

		// Opened for append, so the command already in the file stays ahead of the replies.
		try (FileOutputStream reader = new FileOutputStream(channel, true)) {
			// two replies in one read
			reader.write(RcpLib.convertStringToByteArray("BB01060001117E1E1EBB01060001117E1E1E"));
		}
		assertEquals("onRegionReceived(17)", events.await("onRegionReceived"));
		// Each reply in the one write raises its own event.
		assertEquals("onRegionReceived(17)", events.await("onRegionReceived"));
		assertTrue(api.stopLog());
		assertTrue(api.close());
		// The log has one CMD line for the command and one RSP line per reply frame, in order, in
		// upper-case hex.
		assertEquals(Arrays.asList("CMD: BB000600007EA9CC", "RSP: BB01060001117E1E1E", "RSP: BB01060001117E1E1E"),
				Files.readAllLines(log.toPath()));
		log.delete();
	}

	@Test
	public void withoutTheCardTheOpenFails() {
		ShadowBuild.setBrand("SKY");
		assertFalse(api.open(RcpApi2.ioType.SD));
	}
}
