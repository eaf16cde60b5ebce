/*
 * Robolectric tests of RcpApi2's Bluetooth path, driven through its broadcast handler:
 * ACTION_FOUND and ACTION_DISCOVERY_FINISHED intents play the adapter's discovery, and shadow
 * sockets play the reader. openLink grants the scan and connect permissions, enables the default
 * adapter, opens the link and only then sets the Bluetooth listener; closeLink closes the link.
 * Bytes the link sends are read from the shadow socket's output sink, and reader replies are
 * pushed into its input feeder, while Events records the callbacks.
 */
package com.talvivan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.talvivan.common.ReaderIo;
import com.talvivan.rcp.BluetoothIo;
import com.talvivan.rcp.RcpApi2;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.util.UUID;

/**
 * The link keeps the adapter it was first built with, while Robolectric hands each test a new
 * one: the test that looks at the adapter runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothLinkTest {
	/**
	 * Address put in the found-device intent; the test reads and feeds the link's socket through a
	 * device made with this same address.
	 */
	private static final String READER = "00:11:22:33:44:55";
	private final Events events = new Events();
	private final RcpApi2 api = RcpApi2.getInstance();
	private BluetoothAdapter adapter;

	@Before
	public void openLink() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		api.setOnRcpEventListener(events.rcp());
		assertTrue(api.open(RcpApi2.ioType.BLUETOOTH));
		api.setOnsetBluetoothEventListener(events.bluetooth());
	}

	@After
	public void closeLink() {
		assertTrue(api.close());
	}

	private static byte[] read(InputStream in, int count) throws Exception {
		byte[] data = new byte[count];
		// A read may return fewer bytes than asked, so this loops until count bytes are in,
		// blocking while the link has sent fewer.
		for (int i = 0; i < count; ) i += in.read(data, i, count - i);
		return data;
	}

	@Test
	public void connectsToTheFoundReaderAndReadsTagsUntilStopped() throws Exception {
		// Opening the Bluetooth link has started discovery on this adapter.
		assertTrue(adapter.isDiscovering());
		api.onReceive(RuntimeEnvironment.getApplication(), new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(READER)));
		// Discovery finishing after a reader was found brings onDiscoveredAndConnecting, then
		// onConnected once the socket is up.
		api.onReceive(RuntimeEnvironment.getApplication(), new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals("onDiscoveredAndConnecting()", events.await("onDiscoveredAndConnecting"));
		assertEquals("onConnected()", events.await("onConnected"));

		// Through a socket made for the reader's address, the test reads the bytes the link wrote
		// and feeds it replies.
		BluetoothSocket socket = ShadowBluetoothDevice.newInstance(READER).createRfcommSocketToServiceRecord(UUID.randomUUID());
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		// Start-read frame: preamble, type 0, code 0x22, zero length and end marker, with no CRC
		// bytes.
		byte[] start = { (byte) 0xBB, 0x00, 0x22, 0x00, 0x00, 0x7E };
		// The logger is set only around startReadTags, so the queue gets the log event for that
		// one frame.
		ReaderIo.setOnRcpLogListner(events.logger());
		assertTrue(api.startReadTags(0, 0, 0));
		ReaderIo.setOnRcpLogListner(null);
		assertArrayEquals(start, read(sink, 6));
		assertEquals("onRcpTxReceived(BB002200007E)", events.await("onRcpTxReceived"));

		// Tag reply with length 0x0010: 16 payload bytes, of which the event carries the first 14.
		byte[] tag = { (byte) 0xBB, 0x02, 0x22, 0x00, 0x10, 0x30, 0x00,
				0x30, 0x74, 0x25, 0x7B, (byte) 0xF7, 0x19, 0x4E, 0x40, 0x00, 0x00, 0x1A, (byte) 0x85, 0x55, 0x66, 0x7E };
		byte[] badEnd = tag.clone();
		badEnd[badEnd.length - 1] = 0x7F;
		// The two noise bytes are skipped, and the frame with the wrong end marker is dropped, so
		// the first tag event comes from the good frame.
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 0x00, 0x11 });
		shadowOf(socket).getInputStreamFeeder().write(badEnd);
		shadowOf(socket).getInputStreamFeeder().write(tag);
		assertEquals("onTagReceived([48, 0, 48, 116, 37, 123, -9, 25, 78, 64, 0, 0, 26, -123])", events.await("onTagReceived"));
		// Auto-read wrote the start-read frame again after the reply.
		assertArrayEquals(start, read(sink, 6));

		assertTrue(api.stopReadTags());
		shadowOf(socket).getInputStreamFeeder().write(tag);
		assertTrue(events.await("onTagReceived") != null);
		// After stopReadTags a reply is still delivered, but the sink holds no bytes 200 ms later,
		// so no start-read frame followed it.
		Thread.sleep(200);
		assertEquals(0, sink.available());
	}

	@Test
	public void discoveryWithoutAReaderIsRetriedThreeTimesThenNotFound() throws Exception {
		((BluetoothIo) api.getIo()).getBluetoothApi().setTargetAddress(null);
		// With no target address set, getRegion returns false.
		assertFalse(api.getRegion());
		// The first three discovery-finished broadcasts with no device found bring no event; the
		// fourth reports onDiscoveredAndNotFound.
		for (int i = 0; i < 3; i++)
			api.onReceive(RuntimeEnvironment.getApplication(), new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertTrue(events.queue.isEmpty());
		api.onReceive(RuntimeEnvironment.getApplication(), new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals("onDiscoveredAndNotFound()", events.await("onDiscoveredAndNotFound"));
	}

	@Test
	public void failedConnectionIsReportedAsDisconnected() throws Exception {
		// Robolectric's socket fails to connect once it is closed
		ShadowBluetoothDevice.newInstance(READER).createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		api.onReceive(RuntimeEnvironment.getApplication(), new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(READER)));
		// connect runs on its own thread, so the failure arrives later as onDisconnected and the
		// test waits for that event.
		api.onReceive(RuntimeEnvironment.getApplication(), new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals("onDisconnected()", events.await("onDisconnected"));
	}
}
