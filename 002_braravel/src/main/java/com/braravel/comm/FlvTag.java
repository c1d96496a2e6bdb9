/*
 * Base FLV tag with type, size and offset; subclasses override the empty parse.
 */
package com.braravel.comm;

import com.braravel.stream.MediaPacket;

import java.io.IOException;

public class FlvTag extends MediaPacket{
	public byte tagType;
	public int dataSize;
	public int offset;
	
	public void parse() throws IOException {
		
	}
}
