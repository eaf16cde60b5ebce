package com.talvivan.utility;

import java.io.EOFException;

/**
 * Fixed-size FIFO of bytes shared by two threads: one puts while the other gets. A put on a full
 * buffer drops the oldest byte.
 */
public class CircularByteBuffer {

	private final byte[] buffer;
	private int head = 0;	// index of the oldest byte
	private int count = 0;	// bytes held

	/**
	 * Capacity must be positive; with 0, put throws ArithmeticException from the modulo.
	 */
	public CircularByteBuffer(int capacity) {
		buffer = new byte[capacity];
	}

	public synchronized void put(byte value) {
		if (count == buffer.length) {
			// When full, the oldest byte is dropped so the new byte takes its slot, and count
			// stays at capacity.
			head = (head + 1) % buffer.length;
			count--;
		}
		buffer[(head + count) % buffer.length] = value;
		count++;
	}

	/**
	 * Returns the oldest byte as an unsigned value, 0 to 255.
	 */
	public synchronized int get() throws EOFException {
		if (count == 0) {
			throw new EOFException("buffer is empty");
		}
		int value = buffer[head] & 0xFF;
		head = (head + 1) % buffer.length;
		count--;
		return value;
	}

	public synchronized int length() {
		return count;
	}

	public synchronized void clear() {
		// Stored bytes are left in place; only the indices reset.
		head = 0;
		count = 0;
	}
}
