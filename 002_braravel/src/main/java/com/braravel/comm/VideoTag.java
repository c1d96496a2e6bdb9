/*
 * Parses an FLV video tag body from its buffer: the first byte gives codec id and frame type, and
 * for AVC (codec id 7) a packet type and 24-bit composition time follow.
 */
package com.braravel.comm;

import com.braravel.stream.AmfReader;

import java.nio.ByteOrder;

public class VideoTag extends FlvTag {

	public byte frameType;
	public byte codecId;
	public byte packetType;
	public byte header;
	public int compositionTime;
	
	public AvcConfig avcConfig;
	
	public void parse() {
		buffer.position(0);
		
		buffer.order(ByteOrder.BIG_ENDIAN);
		int offset = 0;
		header = this.buffer.get();
		offset += 1;
		codecId = (byte)(header & 0xf);
		frameType = (byte)((header >> 4) & 0xf);
		if (codecId == 7) {
			packetType = this.buffer.get();
			offset += 1;
			compositionTime = new AmfReader(this.buffer).readInt24();
			offset += 3;
			// Packet type 0 carries the decoder configuration, parsed into avcConfig with no media
			// data; other types leave data after the 5 header bytes.
			if (packetType == 0) {
				AvcConfig config = new AvcConfig();
				config.read(buffer);
				avcConfig = config;
				dataLength = 0;
			} else {
				dataOffset = offset;
				dataLength = dataSize - offset;
			}
		} else {
			// For other codecs dataOffset is not set here and dataLength counts what follows the
			// header byte.
			dataLength = buffer.limit() - buffer.position(); 
		}
	}
}
