/*
 * Reads bytes and big-endian integers from an RTMP client through a 64 KiB buffer, which is
 * refilled only when it is used up.
 */
package com.braravel.stream;

import com.braravel.RTMPClient;

public class FlvInputStream {
	RTMPClient client;
	byte[] bytes = new byte[64 << 10];
	int position;
	int count;
	/**
	 * Bytes the last read from the client gave, 0 once the stream has ended.
	 */
	public int available;

	public FlvInputStream(RTMPClient client) {
		this.client = client;
	}

	private boolean fill() {
		if (position < count) {
			return true;
		}
		int n = client.read(bytes, 0, bytes.length);
		// A negative read counts as 0, so the stream reports its end and readByte returns 0.
		available = Math.max(n, 0);
		position = 0;
		count = available;
		return count > 0;
	}

	public byte readByte() {
		return fill() ? bytes[position++] : 0;
	}

	public int readInt24() {
		return ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 8) | (readByte() & 0xff);
	}

	public int readInt() {
		return ((readByte() & 0xff) << 24) | readInt24();
	}

	public int read(byte[] buffer, int offset, int length) {
		int done = 0;
		// Stops short of length when the client has no more bytes; the return value says how many
		// bytes arrived.
		while (done < length && fill()) {
			int n = Math.min(length - done, count - position);
			System.arraycopy(bytes, position, buffer, offset + done, n);
			position += n;
			done += n;
		}
		return done;
	}
}
