/*
 * Reads AMF0 values and raw big-endian integers from a ByteBuffer, in call order. The constructor
 * switches the given buffer to big-endian, which also affects any other user of that buffer.
 */
package com.braravel.stream;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class AmfReader {
	ByteBuffer buffer;

	public AmfReader(ByteBuffer buffer) {
		this.buffer = buffer;
		buffer.order(ByteOrder.BIG_ENDIAN);
	}

	public String readKey() {
		return readString((byte) 2);
	}

	public byte readByte() {
		return buffer.get();
	}

	public boolean readBoolean() {
		return buffer.get() != 0;
	}

	public String readString(byte type) {
		// Type 12, the AMF0 long string, has a 4-byte length. Any other type has a 2-byte length
		// read unsigned, up to 65535.
		int length = (type == 12) ? buffer.getInt() : (buffer.getShort() & 0xffff);
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return new String(bytes, Charset.forName("UTF-8"));
	}

	public double readDouble() {
		return buffer.getDouble();
	}

	public int readInt() {
		return buffer.getInt();
	}

	public int readInt24() {
		return ((buffer.get() & 0xff) << 16) | ((buffer.get() & 0xff) << 8) | (buffer.get() & 0xff);
	}

	public boolean isEnd() {
		return !buffer.hasRemaining();
	}
}
