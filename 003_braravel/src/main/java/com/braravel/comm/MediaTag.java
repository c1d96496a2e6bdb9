package com.braravel.comm;

import com.braravel.stream.StreamBuffer;

import java.io.IOException;

/**
 * One FLV tag as the player reads it. Subclasses parse their own body header.
 */
public class MediaTag extends StreamBuffer {
	public int prevTagSize;
	public byte type;
	public int size;
	public byte timestampExt;
	public int streamId;

	public void parse() throws IOException {
	}
}
