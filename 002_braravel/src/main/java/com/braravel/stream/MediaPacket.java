/*
 * Holds one media tag's bytes in a growable ByteBuffer, together with its timing, type and
 * position fields. beginWrite, write and endWrite fill the buffer and flip it for reading.
 */
package com.braravel.stream;

import java.nio.ByteBuffer;

public class MediaPacket {
	public ByteBuffer buffer;
	public int timestamp;
	public int dataOffset;
	public int dataLength;
	public int previousTagSize;
	public byte timestampExtended;
	public int streamId;
	public int type;
	public int offset;
	public int length;

	public void allocate(int size) {
		buffer = ByteBuffer.allocate(size);
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public ByteBuffer getByteBuffer() {
		return buffer;
	}

	public void beginWrite() {
		buffer.clear();
	}

	/**
	 * Grows the buffer when the data does not fit.
	 */
	public void write(byte[] data, int offset, int length) {
		if (buffer.remaining() < length) {
			// Example: with capacity 10 and position 8, writing 5 bytes makes a 13-byte buffer
			// that holds the 8 bytes already written.
			ByteBuffer grown = ByteBuffer.allocate(buffer.position() + length);
			buffer.flip();
			grown.put(buffer);
			buffer = grown;
		}
		buffer.put(data, offset, length);
	}

	public void endWrite() {
		buffer.flip();
	}
}
