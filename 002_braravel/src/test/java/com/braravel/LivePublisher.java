/*
 * Runs a publisher on its own thread. It connects a raw RTMP client and sends onMetaData, then
 * interleaves H.264 frames of a moving pattern with MP3 frames of a tone, ordered by timestamp and
 * paced to the wall clock until stop. The encoder callback strips each unit's start code and files
 * it as SPS, PPS or frame data. The first video frame is preceded by a sequence header built from
 * the stored SPS and PPS. Tests read sps, pps and sentUnits to match what a player receives.
 */
package com.braravel;

import com.braravel.codecs.AudioCodec;
import com.braravel.codecs.VideoCodec;
import com.braravel.comm.AudioTag;
import com.braravel.comm.AvcConfig;
import com.braravel.comm.PpsUnit;
import com.braravel.comm.SpsUnit;
import com.braravel.testlib.RobolectricDevices;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Test setup: publishes a moving picture and a 440 Hz tone through this part's own public calls. */
public class LivePublisher implements Runnable {
	/**
	 * Units are wrapped in ByteBuffer so that set membership compares their contents.
	 */
	public final Set<ByteBuffer> sentUnits = ConcurrentHashMap.newKeySet();
	/**
	 * Volatile because the publisher thread writes them and test threads read them.
	 */
	public volatile byte[] sps, pps;
	/**
	 * Indexed by the high nibble of an MP3 header's third byte to give that frame's bitrate.
	 */
	static final int[] KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	final String url;
	final int width, height;
	final List<byte[]> frame = new ArrayList<>();
	final Thread thread = new Thread(this);
	volatile boolean running = true;

	public LivePublisher(String url, int width, int height) {
		this.url = url;
		this.width = width;
		this.height = height;
		thread.start();
	}

	public void stop() throws InterruptedException {
		running = false;
		thread.join(5000);
	}

	/** AMF0: the names as strings, then an ECMA array of the pairs holding the given count. */
	public static byte[] script(String[] names, int count, Object... pairs) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String name : names) {
			out.writeByte(2);
			out.writeUTF(name);
		}
		out.writeByte(8);
		out.writeInt(count);
		for (int i = 0; i < pairs.length; i += 2) {
			out.writeUTF((String) pairs[i]);
			if (pairs[i + 1] instanceof String) {
				out.writeByte(2);
				out.writeUTF((String) pairs[i + 1]);
			} else if (pairs[i + 1] instanceof Boolean) {
				out.writeByte(1);
				out.writeBoolean((Boolean) pairs[i + 1]);
			} else {
				out.writeByte(0);
				out.writeDouble(((Number) pairs[i + 1]).doubleValue());
			}
		}
		// An empty key followed by marker 9 ends the array.
		out.writeShort(0);
		out.writeByte(9);
		return bytes.toByteArray();
	}

	static void send(RTMPClient client, int type, ByteArrayOutputStream body, int ms) {
		client.sendPacket(type, body.toByteArray(), 0, body.size(), ms);
	}

	@Override
	public void run() {
		RTMPClient client = new RTMPClient();
		VideoCodec video = new VideoCodec();
		int mp3 = AudioCodec.encodeInit(44100, 1, 44100, 64);
		VideoCodec.setCallback((data, size) -> {
			// A third byte of 1 means a 3-byte start code; otherwise the start code is 4 bytes.
			int start = data[2] == 1 ? 3 : 4;
			byte[] nal = Arrays.copyOfRange(data, start, size);
			if ((nal[0] & 0x1f) == 7) sps = nal;
			else if ((nal[0] & 0x1f) == 8) pps = nal;
			else frame.add(nal);
		});
		try {
			client.prepare();
			client.setupURL(url);
			client.enableWrite();
			client.connect();
			client.connectStream();
			byte[] meta = script(new String[] {"@setDataFrame", "onMetaData"}, 4,
					"width", width, "height", height, "videocodecid", 7, "audiocodecid", 2);
			client.sendPacket(18, meta, 0, meta.length, 0);
			video.init(width, height, width, height, 15, 300000, 30);
			byte[] yuv = new byte[width * height * 3 / 2], out = new byte[width * height * 3], mp3Out = new byte[8192];
			short[] pcm = new short[1152];
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			Arrays.fill(yuv, (byte) 128);
			long start = System.currentTimeMillis();
			for (int a = 0, v = 0; running; ) {
				// Audio frame a starts at a*1152/44100 s (a=1 gives 26 ms), and video frame v at
				// v/15 s (v=1 gives 66 ms). Whichever is earlier is sent next.
				int audioMs = a * 1152 * 1000 / 44100, videoMs = v * 1000 / 15, ms = Math.min(audioMs, videoMs);
				Thread.sleep(Math.max(0, start + ms - System.currentTimeMillis()));
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				DataOutputStream tag = new DataOutputStream(body);
				if (videoMs <= audioMs) {
					// Luma is (x + 3v) XOR y, so the pattern moves 3 pixels per frame; chroma
					// stays at 128.
					for (int i = 0; i < width * height; i++)
						yuv[i] = (byte) ((i % width + v * 3) ^ (i / width));
					// The callback appends to frame, so the list is emptied before each encode.
					frame.clear();
					video.encode(yuv, 0, yuv.length, out);
					// sps and pps are only set by the first encode's callback, so the header can
					// only be built after that encode.
					if (v++ == 0) {
						AvcConfig config = new AvcConfig();
						config.profile = sps[1];
						config.compatibility = sps[2];
						config.level = sps[3];
						// 4-byte lengths, matching the writeInt written before each unit below.
						config.lengthSizeMinusOne = 3;
						config.spsList = new SpsUnit[] {new SpsUnit()};
						config.spsList[0].data = sps;
						config.ppsList = new PpsUnit[] {new PpsUnit()};
						config.ppsList[0].data = pps;
						tag.write(new byte[] {0x17, 0, 0, 0, 0});
						config.write(tag);
						send(client, 9, body, ms);
						body.reset();
					}
					boolean key = frame.stream().anyMatch(nal -> (nal[0] & 0x1f) == 5);
					tag.write(new byte[] {(byte) (key ? 0x17 : 0x27), 1, 0, 0, 0});
					for (byte[] nal : frame) {
						tag.writeInt(nal.length);
						tag.write(nal);
						sentUnits.add(ByteBuffer.wrap(nal));
					}
					send(client, 9, body, ms);
				} else {
					for (int i = 0; i < pcm.length; i++)
						pcm[i] = RobolectricDevices.toneSample(a * 1152 + i);
					a++;
					// A negative result from encode counts as no output.
					pending.write(mp3Out, 0, Math.max(0, AudioCodec.encode(mp3, pcm, pcm, pcm.length, mp3Out)));
					byte[] p = pending.toByteArray();
					// Frame length is 144000 times the bitrate over 44100, plus the padding bit.
					// At 64 kbps that gives 208 bytes, or 209 with padding.
					int at = 0, len;
					// one whole MP3 frame per tag, so that a player joining later starts on a frame
					while (p.length - at > 3 && (len = 144000 * KBPS[(p[at + 2] >> 4) & 15] / 44100
							+ ((p[at + 2] >> 1) & 1)) <= p.length - at) {
						body.reset();
						tag.writeByte(AudioTag.buildHeader(2, 44100, 16, 1));
						tag.write(p, at, len);
						send(client, 8, body, ms);
						at += len;
					}
					// The unsent tail, at most a partial frame, carries over to the next pass.
					pending.reset();
					pending.write(p, at, p.length - at);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			video.close();
			AudioCodec.encodeExit(mp3);
			client.release();
		}
	}
}
