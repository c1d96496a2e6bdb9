/*
 * Appends AMF0 markers, strings and numbers at the position of a caller's ByteBuffer.
 */
package com.braravel.stream;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Writes AMF0 values into a big-endian ByteBuffer.
 */
public class AmfWriter {
	ByteBuffer buffer;
	
	public AmfWriter(ByteBuffer buffer) {
		this.buffer = buffer;
	}
	
	public void writeString(String value) throws UnsupportedEncodingException {
		// Marker 2 is the AMF0 string type.
		buffer.put((byte) 2);
		writeKey(value);
	}
	
	/**
	 * The length is the UTF-8 byte count in two bytes, with no type marker, which is how object
	 * keys are written.
	 */
	public void writeKey(String key) throws UnsupportedEncodingException {
		byte[] bytes = key.getBytes("UTF-8");
		buffer.putShort((short) bytes.length);
		buffer.put(bytes);
	}
	
	public void writeNumber(double value) {
		buffer.put((byte) 0);
		buffer.putDouble(value);
	}
	
	public void writeByte(byte value) {
		buffer.put(value);
	}
	
	public void writeInt(int value) {
		buffer.putInt(value);
	}
	
	/**
	 * Example: 5 gives {0, 0, 0, 5}.
	 */
	public static byte[] lengthPrefix(int length) {
		return ByteBuffer.allocate(4).putInt(length).array();
	}
}
