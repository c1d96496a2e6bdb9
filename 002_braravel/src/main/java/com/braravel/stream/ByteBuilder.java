/*
 * Collects bytes in a heap ByteBuffer that can be cleared, grown, and flipped for reading.
 */
package com.braravel.stream;

import java.nio.ByteBuffer;

public class ByteBuilder {
	ByteBuffer buffer;

	public ByteBuilder(int capacity) {
		buffer = ByteBuffer.allocate(capacity);
	}

	public void clear() {
		buffer.clear();
	}

	public void append(byte[] bytes) {
		buffer.put(bytes);
	}

	public int size() {
		return buffer.position();
	}

	public void flip() {
		buffer.flip();
	}

	public void ensureCapacity(int capacity) {
		if (buffer.capacity() < capacity) {
			ByteBuffer grown = ByteBuffer.allocate(capacity);
			// Flip then put copies only the written bytes, so the grown buffer carries on at the
			// same size.
			buffer.flip();
			grown.put(buffer);
			buffer = grown;
		}
	}

	public byte[] array() {
		return buffer.array();
	}
}
