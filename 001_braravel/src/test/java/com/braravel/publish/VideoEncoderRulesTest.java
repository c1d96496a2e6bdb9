/*
 * Feeds hand-made Annex B units to the video encoder's parseNalu and reads what it queued. Checks
 * which units are dropped, when the AVC sequence header is built, and how each frame tag is laid
 * out.
 */
package com.braravel.publish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.braravel.stream.MediaPacket;
import com.braravel.testlib.ShortWriteAudioTrack;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortWriteAudioTrack.class)
public class VideoEncoderRulesTest {
	/**
	 * The publisher is only constructed and nothing is started, so the encoder's buffer and
	 * timestamp are set by hand in the test.
	 */
	PublishSession session = new RTMPPublisher(RuntimeEnvironment.getApplication()).publishSession;

	byte[] next(int timestamp) {
		MediaPacket p = session.packetQueue.take();
		assertEquals(9, p.type);
		assertEquals(timestamp, p.timestamp);
		// Copies out just the packet's bytes, from offset to offset plus length.
		return Arrays.copyOfRange(p.getBuffer().array(), p.offset, p.offset + p.length);
	}

	/**
	 * Lets values above 127, such as 0xc0, be written without casts.
	 */
	static byte[] b(int... v) {
		byte[] bytes = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			bytes[i] = (byte) v[i];
		return bytes;
	}

	@Test
	public void parseNaluQueuesTheSequenceHeaderThenEachFrameAsAvcTags() throws Exception {
		VideoEncoder encoder = session.videoEncoder;
		encoder.buffer = ByteBuffer.allocate(100);
		encoder.timestamp = 700;
		// dropped: AUD, SEI, no start code, too short
		encoder.parseNalu(b(0, 0, 0, 1, 9, 0xf0), 6);
		encoder.parseNalu(b(0, 0, 1, 6, 5, 1), 6);
		encoder.parseNalu(b(0, 1, 0, 0, 1, 0x65), 6);
		encoder.parseNalu(b(0, 0, 1, 0x65), 4);
		// SPS after a 4-byte start code, PPS after a 3-byte one: then the sequence header, once
		encoder.parseNalu(b(0, 0, 0, 1, 0x67, 0x42, 0xc0, 0x1e, 0xaa), 9);
		assertNull(session.packetQueue.take());
		encoder.parseNalu(b(0, 0, 1, 0x68, 0xce, 0x3c), 6);
		// Expected bytes: 0x17, packet type 0 and a zero composition time. Then comes the AVC
		// configuration record: version 1; profile, compatibility and level from the SPS; 0xff for
		// 4-byte lengths; 0xe1 for one SPS with its 2-byte length; then one PPS with its length.
		assertArrayEquals(b(0x17, 0, 0, 0, 0, 1, 0x42, 0xc0, 0x1e, 0xff, 0xe1, 0, 5, 0x67, 0x42, 0xc0, 0x1e, 0xaa,
				1, 0, 3, 0x68, 0xce, 0x3c), next(0));
		// A repeated PPS queues nothing, and the final null check depends on that.
		encoder.parseNalu(b(0, 0, 1, 0x68, 0xce, 0x3c), 6);
		// IDR, then a slice: each unit behind its 4-byte length
		encoder.parseNalu(b(0, 0, 0, 1, 0x65, 0x88, 0x84), 7);
		encoder.parseNalu(b(0, 0, 1, 0x41, 0x9a, 0x02), 6);
		assertArrayEquals(b(0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 0x88, 0x84), next(700));
		assertArrayEquals(b(0x27, 1, 0, 0, 0, 0, 0, 0, 3, 0x41, 0x9a, 0x02), next(700));
		assertNull(session.packetQueue.take());
	}
}
