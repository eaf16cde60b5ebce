/*
 * Manages the RFCOMM link to the reader. connect opens the socket on a background thread,
 * publishes the socket and its output stream under the object's lock, and starts a daemon thread
 * that runs readLoop on the input stream. readLoop splits the byte stream into frames by preamble,
 * big-endian length and end marker, and passes each complete frame to the registered
 * OnBytesAvailableListener. write and disconnect hold the same lock, and write throws
 * SERIAL_WRITE_FAIL while no output stream is set. Between AutoreadStart and AutoreadStop, the
 * first frame written is kept, and readLoop writes it again after each frame it delivers.
 */
package com.talvivan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.common.ReaderIoConst;
import com.talvivan.rcp.RcpException;
import com.talvivan.rcp.iBluetoothEvent;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial-port link to the Bluetooth reader (PR9000): discovery, connecting, writing frames and a
 * read loop that hands each whole frame (BB type code lenH lenL payload 7E, no CRC) to the
 * listener. In auto-read mode the start-read frame is written again after every reply.
 */
public class BluetoothTransceiver {

	/**
	 * Service UUID looked up on the remote device when connect builds the RFCOMM socket.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * First and last byte of every frame: readLoop scans for the preamble and drops a frame whose
	 * last byte is not the end marker.
	 */
	private static final int RCP_PKT_PRAMBL = 0xBB;
	private static final int RCP_PKT_ENDMRK = 0x7E;

	private final BluetoothAdapter mAdapter;
	private iBluetoothEvent mBluetoothEvent = null;
	private OnBytesAvailableListener bytesAvailableListener = null;
	private String mTargetAddress = null;

	private BluetoothSocket mSocket = null;
	private OutputStream mOutput = null;
	/**
	 * Set true once the socket connects and false by disconnect; readLoop tests it at the top of
	 * every pass, so clearing it stops the loop at its next pass.
	 */
	private boolean mRunflag = false;

	private boolean mAutoread = false;
	/**
	 * The kept start-read frame; null while auto-read is off or before the first write after
	 * AutoreadStart.
	 */
	private byte[] mAutoreadFrame = null;

	public BluetoothTransceiver(BluetoothAdapter adapter) {
		mAdapter = adapter;
	}

	public void setBluetoothEvent(iBluetoothEvent e) {
		mBluetoothEvent = e;
	}

	public void registerBytesAvailableListener(OnBytesAvailableListener listener) {
		bytesAvailableListener = listener;
	}

	public void startDiscovery() {
		mAdapter.startDiscovery();
	}

	public void stopDiscovery() {
		mAdapter.cancelDiscovery();
	}

	public String getDiscoveredAddress(Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		return device == null ? null : device.getAddress();
	}

	public void setTargetAddress(String address) {
		mTargetAddress = address;
	}

	public String getTargetAddress() {
		return mTargetAddress;
	}

	/**
	 * Connects on a thread of its own, since it is called from a broadcast receiver.
	 */
	public void connect(final String address) {
		// The socket's connect call blocks until the link is made or fails, so the whole sequence
		// runs off the caller's thread, and its outcome comes back only through iBluetoothEvent.
		new Thread(new Runnable() {
			public void run() {
				BluetoothSocket socket = null;
				try {
					socket = mAdapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					// Socket, stream and run flag are set together under the lock that write and
					// disconnect take, so neither of them sees a half-set link.
					synchronized (BluetoothTransceiver.this) {
						mSocket = socket;
						mOutput = socket.getOutputStream();
						mRunflag = true;
					}
					final InputStream input = socket.getInputStream();
					Thread reader = new Thread(new Runnable() {
						public void run() {
							readLoop(input);
						}
					});
					// A daemon thread, so a reader blocked on the socket does not keep the JVM
					// alive.
					reader.setDaemon(true);
					reader.start();
					if (mBluetoothEvent != null) mBluetoothEvent.onConnected();
				} catch (IOException e) {
					e.printStackTrace();
					// On failure, at either socket creation or connect, the socket is closed, and
					// the listener hears onDisconnected instead of onConnected.
					try {
						if (socket != null) socket.close();
					} catch (IOException ignored) { }
					if (mBluetoothEvent != null) mBluetoothEvent.onDisconnected();
				}
			}
		}).start();
	}

	public synchronized void disconnect() {
		// Returns at once when never connected or already disconnected, so a second call does
		// nothing.
		if (mSocket == null)
			return;

		// Cleared before the close, so readLoop leaves at its next pass even if a read still
		// returns data.
		mRunflag = false;
		try {
			mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mSocket = null;
		mOutput = null;
	}

	public synchronized void write(byte[] data) throws RcpException {
		if (mOutput == null)
			throw new RcpException("fail: bluetooth is not connected", ReaderIoConst.SERIAL_WRITE_FAIL);

		// Only the first frame after AutoreadStart is kept; later writes leave it unchanged until
		// AutoreadStart or AutoreadStop resets it.
		if (mAutoread && mAutoreadFrame == null)
			mAutoreadFrame = data;

		try {
			mOutput.write(data);
			mOutput.flush();
		} catch (IOException e) {
			// A stream error gets the same code as the not-connected case, so callers handle both
			// alike.
			throw new RcpException("fail: " + e.getMessage(), ReaderIoConst.SERIAL_WRITE_FAIL);
		}
	}

	/**
	 * The next frame written is the start-read frame, which is kept and written again after each
	 * reply until AutoreadStop.
	 */
	public synchronized void AutoreadStart() {
		mAutoread = true;
		mAutoreadFrame = null;
	}

	public synchronized void AutoreadStop() {
		// Clearing the frame is what stops the re-sends, since readLoop looks only at
		// mAutoreadFrame and never at mAutoread.
		mAutoread = false;
		mAutoreadFrame = null;
	}

	private void readLoop(InputStream stream) {
		DataInputStream input = new DataInputStream(stream);
		try {
			int b;
			while (mRunflag && (b = input.read()) != -1) {
				// skip to the preamble
				if (b != RCP_PKT_PRAMBL)
					continue;

				// Header: preamble, type, code and a two-byte big-endian payload length; readFully
				// blocks until the four bytes after the preamble arrive, or throws EOFException if
				// the stream ends first.
				byte[] header = new byte[5];
				header[0] = (byte) b;
				input.readFully(header, 1, 4);
				// Example: length bytes 0x00 0x10 give 16, so the frame is 16 + 6 = 22 bytes: 5
				// header bytes, 16 payload bytes and the end marker.
				int length = ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);

				byte[] frame = new byte[length + 6];
				System.arraycopy(header, 0, frame, 0, 5);
				// Reads length + 1 bytes, the payload and the end marker, into the slots after the
				// header.
				input.readFully(frame, 5, length + 1);
				// A frame with a wrong end marker is dropped whole; its bytes are already
				// consumed, so scanning resumes after it, not inside it.
				if ((frame[frame.length - 1] & 0xFF) != RCP_PKT_ENDMRK)
					continue;

				if (bytesAvailableListener != null)
					bytesAvailableListener.onBytesAvailable(frame);

				byte[] again;
				// Read under the lock that AutoreadStart and AutoreadStop hold; the re-send comes
				// after the listener call, so the listener sees each reply before the next
				// start-read frame goes out.
				synchronized (this) {
					again = mAutoreadFrame;
				}
				if (again != null)
					write(again);
			}
		} catch (IOException | RcpException e) {
			// the socket was closed
		}
	}
}
