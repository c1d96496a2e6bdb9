/*
 * Builds an FLV byte stream in memory, serves it through a fake client to the player's private
 * stream loop, and checks what the loop parsed. The renderers are replaced so that tags are only
 * collected. The loop ends when the fake client's read runs out of bytes and clears playing.
 */
package com.braravel.play;

import static org.junit.Assert.assertEquals;

import com.braravel.RTMPClient;
import com.braravel.comm.AudioTag;
import com.braravel.comm.FlvHeader;
import com.braravel.comm.FlvTag;
import com.braravel.comm.VideoTag;
import com.braravel.testlib.ShortWriteAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortWriteAudioTrack.class)
public class FlvReadingTest {
	final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	final DataOutputStream out = new DataOutputStream(bytes);
	int previousSize;

	/**
	 * Writes the previous tag size, then the 11-byte tag header. The header holds the type in the
	 * top byte with the 24-bit body size, then the 24-bit timestamp with a zero extended byte,
	 * then a zero 3-byte stream id.
	 */
	void tag(int type, int timestamp, byte[] body) throws Exception {
		out.writeInt(previousSize);
		out.writeInt(type << 24 | body.length);
		out.writeInt(timestamp << 8);
		out.write(new byte[3]);
		out.write(body);
		previousSize = 11 + body.length;
	}

	@Test
	public void readsTheHeaderAndEachTagsSizeTimestampAndBody() throws Exception {
		// FLV signature, version 1, flags 5 for audio plus video, and header size 9. The first
		// tag's previous size is therefore 0.
		out.write(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9 });
		ByteArrayOutputStream meta = new ByteArrayOutputStream();
		DataOutputStream amf = new DataOutputStream(meta);
		amf.write(2);
		amf.writeUTF("onMetaData");
		amf.write(8);
		amf.writeInt(2);
		amf.writeUTF("width");
		amf.write(0);
		amf.writeDouble(320);
		amf.writeUTF("height");
		amf.write(0);
		amf.writeDouble(176);
		tag(18, 0, meta.toByteArray());
		// 0x2e puts format 2 (MP3) in the high nibble, so the body is one header byte followed by
		// 3 data bytes.
		tag(8, 0x012345, new byte[] { 0x2e, 1, 2, 3 });
		// 0x27 is an AVC inter frame. After it come packet type 1, a 3-byte composition time, and
		// one unit behind a 4-byte length, so the data starts at 5 and runs 6 bytes.
		tag(9, 0x0a0b0c, new byte[] { 0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, (byte) 0x9a });

		final RTMPPlayer player = new RTMPPlayer(RuntimeEnvironment.getApplication());
		final List<FlvTag> tags = new ArrayList<>();
		player.audioRenderer = new AudioRenderer(player) {
			public void start() {}
			public void onTag(FlvHeader header, FlvTag tag) { tags.add(tag); }
		};
		player.videoRenderer = new VideoRenderer(player) {
			public void start() {}
			public void onTag(FlvHeader header, FlvTag tag) { tags.add(tag); }
		};
		player.client = new RTMPClient() {
			int position;
			public int read(byte[] buffer, int offset, int count) {
				byte[] flv = bytes.toByteArray();
				count = Math.min(count, flv.length - position);
				System.arraycopy(flv, position, buffer, offset, count);
				position += count;
				// playing drops to false once a read returns nothing, which lets the loop return.
				player.playing = count > 0;
				return count;
			}
			public boolean connected() { return true; }
		};
		player.playing = true;
		Method loop = RTMPPlayer.class.getDeclaredMethod("startStreamLoop");
		loop.setAccessible(true);
		loop.invoke(player);

		assertEquals(320, player.videoRenderer.width);
		assertEquals(176, player.videoRenderer.height);
		// The script tag is not passed to onTag; its width and height end up on the video renderer
		// instead.
		assertEquals(2, tags.size());
		AudioTag audio = (AudioTag) tags.get(0);
		assertEquals(0x012345, audio.timestamp);
		assertEquals(2, audio.format);
		assertEquals(1, audio.dataOffset);
		assertEquals(3, audio.dataLength);
		VideoTag video = (VideoTag) tags.get(1);
		assertEquals(0x0a0b0c, video.timestamp);
		assertEquals(7, video.codecId);
		assertEquals(1, video.packetType);
		assertEquals(5, video.dataOffset);
		assertEquals(6, video.dataLength);
	}
}
