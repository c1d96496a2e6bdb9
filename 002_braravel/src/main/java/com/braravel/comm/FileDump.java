/*
 * Appends bytes to one shared static stream only while enabled is true; close shuts and clears it.
 * While outputStream is null, writes are dropped.
 */
package com.braravel.comm;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileDump {
	public static boolean enabled = false;
	static FileOutputStream outputStream;
	public static void write(byte[] bytes, int offset, int size) throws IOException {
		if (!enabled)
			return;
		if (outputStream != null) {
			outputStream.write(bytes, offset, size);
		}
	}
	
	public static void close() throws IOException {
		if (!enabled)
			return;
		if (outputStream != null) {
			outputStream.close();
			outputStream = null;
		}
	}
}
