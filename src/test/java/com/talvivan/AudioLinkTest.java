/*
 * Robolectric tests of the audio link through RcpApi2. openLink makes the shadow recorder hand out
 * samples from the reply field, so a test makes the reader answer by setting reply to a wave built
 * by squareWave. Commands are checked through the frame log file and replies through the event
 * strings Events records; closeLink stops the log and closes the link after each test. A second
 * shadow makes the recorder fail to initialize, to test open against a busy microphone, and one
 * test checks the CSV file that wave capture writes.
 */
package com.talvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.Environment;
import android.os.Parcel;

import com.talvivan.rcp.AudioIo;
import com.talvivan.rcp.RcpApi2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioLinkTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private final Events events = new Events();
	private final RcpApi2 api = RcpApi2.getInstance();
	/**
	 * Samples the fake recorder hands out next; a test replaces the whole array, and volatile lets
	 * a source running on another thread see the new array.
	 */
	private volatile short[] reply = new short[0];
	/**
	 * Index of the next reply sample; once past the end, the source returns zeros.
	 */
	private int replyPos = 0;

	/** The reply's audio: a preamble of short intervals closed by a long one, then each bit, LSB first. */
	static short[] squareWave(int... frame) {
		List<Integer> intervals = new ArrayList<>();
		// Preamble: forty 10-sample runs, then one 20-sample run that marks its end.
		for (int i = 0; i < 40; i++) intervals.add(10);
		intervals.add(20);
		for (int b : frame)
			for (int bit = 0; bit < 8; bit++) {
				// A 1 bit is two short runs and a 0 bit one long run, so every bit lasts 20
				// samples, bit 0 first; for 0x01, bit 0 gives 10, 10 and bits 1 to 7 give seven
				// 20s.
				if (((b >> bit) & 1) == 1) { intervals.add(10); intervals.add(10); }
				else intervals.add(20);
			}
		intervals.add(20);
		List<Short> samples = new ArrayList<>();
		short level = 8000;
		// The level holds for each run, then flips sign, so every run boundary is a zero crossing
		// of a square wave of amplitude 8000.
		for (int n : intervals) {
			for (int i = 0; i < n; i++) samples.add(level);
			level = (short) -level;
		}
		short[] wave = new short[samples.size()];
		for (int i = 0; i < wave.length; i++) wave[i] = samples.get(i);
		return wave;
	}

	@Before
	public void openLink() {
		// a phone-like size: Robolectric's default holds less than one byte's 720 frames
		ShadowAudioTrack.setMinBufferSize(8192);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				// Each read waits 5 ms, so the fake microphone delivers samples at a pace instead
				// of all at once.
				try { Thread.sleep(5); } catch (InterruptedException e) { }
				for (int i = 0; i < size; i++)
					buf[offset + i] = replyPos < reply.length ? reply[replyPos++] : 0;
				// Always reports the whole request as read, silence included, so the link never
				// sees a short or failed read.
				return size;
			}
		});
		api.setOnRcpEventListener(events.rcp2());
		assertTrue(api.open(RcpApi2.ioType.AUDIO));
	}

	@After
	public void closeLink() throws Exception {
		api.stopLog();
		assertTrue(api.close());
	}

	private void playRegionReply() {
		// Region reply frame: its one payload byte, 0x11, is the 17 in the expected event.
		reply = squareWave(0xBB, 0x01, 0x06, 0x00, 0x01, 0x11, 0x7E, 0x1E, 0x1E);
	}

	@Test
	public void regionCommandGoesOutAndTheAudioReplyComesBackAsAnEvent() throws Exception {
		File log = tmp.newFile("frames.log");
		assertTrue(api.startLog(log.getPath()));

		assertTrue(api.getRegion());
		// A CMD line holds the hex of one frame sent, here the region request followed by its two
		// bytes after the end marker.
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("CMD: BB000600007EA9CC"));

		playRegionReply();
		assertEquals("onRegionReceived(17)", events.await("onRegionReceived"));
	}

	/** A microphone that another app holds while inUse: the recorder fails to initialize. */
	@Implements(AudioRecord.class)
	public static class SharedMicrophone {
		static boolean inUse = false;

		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
			// Reports a fixed 4096-byte minimum, whatever the parameters, so recorder creation is
			// not stopped by the size query.
			return 4096;
		}

		@Implementation
		protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
				int channelIndexMask, int audioFormat, int bufferSize, int[] sessionId, Parcel attributionSource,
				long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags) {
			// A nonzero setup status leaves the recorder uninitialized, and the test expects open
			// to return false then.
			return inUse ? -1 : 0;
		}
	}

	@Test
	@Config(shadows = SharedMicrophone.class)
	public void aMicrophoneInUseFailsTheOpenUntilItIsFree() {
		// The link opened by openLink is closed first, so the next open starts from a closed link
		// under this shadow.
		assertTrue(api.close());
		SharedMicrophone.inUse = true;
		assertFalse(api.open(RcpApi2.ioType.AUDIO));
		// The same open succeeds once the microphone is free; closeLink then closes it.
		SharedMicrophone.inUse = false;
		assertTrue(api.open(RcpApi2.ioType.AUDIO));
	}

	@Test
	public void waveCaptureWritesTheSamplesToACsvUnderAudioTest() throws Exception {
		AudioIo io = (AudioIo) api.getIo();
		io.startCaptureWave("capture");
		playRegionReply();
		assertEquals("onRegionReceived(17)", events.await("onRegionReceived"));
		io.stopCaptureWave();

		// Capture files land in an AudioTest folder on external storage, named with the given
		// prefix, an underscore and a .csv ending.
		File[] files = new File(Environment.getExternalStorageDirectory(), "AudioTest").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().startsWith("capture_") && files[0].getName().endsWith(".csv"));
		assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("\r\n1,"));
	}
}
