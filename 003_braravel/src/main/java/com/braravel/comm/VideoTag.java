package com.braravel.comm;

import java.nio.ByteBuffer;

/**
 * FLV video tag. For AVC (codec 7) the header is 5 bytes: frame type and codec, packet type and
 * composition time; packet type 0 carries the decoder configuration, 1 the NAL units.
 */
public class VideoTag extends MediaTag {
	public int codecId;
	public int avcPacketType;
	public AvcConfig avcConfig;

	@Override
	public void parse() {
		codecId = array[0] & 0x0f;
		if (codecId == 7) {
			avcPacketType = array[1];
			readPos = 5;
			count = size - readPos;
			if (avcPacketType == 0) {
				ByteBuffer buffer = getByteBuffer();
				buffer.position(readPos);
				avcConfig = new AvcConfig();
				avcConfig.read(buffer);
			}
		}
	}
}
