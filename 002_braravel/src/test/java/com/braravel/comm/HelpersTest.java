/*
 * Unit tests for the comm helpers, run under Robolectric with the ShortWriteAudioTrack shadow.
 * They check audio parameter parsing, an AVC decoder configuration record written and read back,
 * the FLV audio header byte built and parsed, script metadata read from AMF bodies, and the
 * Tracert callback and encode-time counters. Each test builds its own objects. Only the Tracert
 * test touches static state, and it clears the callback and resets the counters itself.
 */
package com.braravel.comm;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braravel.LivePublisher;
import com.braravel.testlib.ShortWriteAudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortWriteAudioTrack.class)
public class HelpersTest {

	@Test
	public void audioParamParse() {
		// The part before the dash is kbit/s and becomes bit/s, so 128 gives 128000; the part
		// after it is the sampling rate.
		AudioParam both = AudioParam.parse("128-22050");
		assertEquals(128000, both.bitRate);
		assertEquals(22050, both.samplingRate);
		// With no dash part, the sampling rate falls back to 44100.
		AudioParam rateOnly = AudioParam.parse("128");
		assertEquals(128000, rateOnly.bitRate);
		assertEquals(44100, rateOnly.samplingRate);
		// Null gives a new object, not the shared default instance, yet with the default 96000
		// bit/s, so a caller can change it without touching the default.
		AudioParam none = AudioParam.parse(null);
		assertNotSame(AudioParam.DEFAULT_AUDIO_QUALITY, none);
		assertEquals(96000, none.bitRate);
		assertEquals(96000, AudioParam.DEFAULT_AUDIO_QUALITY.bitRate);
		// An empty string also gives the 96000 default.
		assertEquals(96000, AudioParam.parse("").bitRate);
		// A rate part that is not a number leaves the 44100 default in place.
		assertEquals(44100, AudioParam.parse("128-high").samplingRate);
	}

	@Test
	public void avcConfigWriteThenRead() throws Exception {
		// Two SPS units and one PPS unit, so the counts and each length prefix can be checked in
		// the written record.
		AvcConfig config = new AvcConfig();
		config.profile = 66;
		config.compatibility = (byte) 0xc0;
		config.level = 13;
		config.lengthSizeMinusOne = 3;
		config.spsList = new SpsUnit[] {new SpsUnit(), new SpsUnit()};
		config.spsList[0].data = new byte[] {0x67, 66, (byte) 0xc0, 13, 1, 2};
		config.spsList[1].data = new byte[] {0x67, 77};
		config.ppsList = new PpsUnit[] {new PpsUnit()};
		config.ppsList[0].data = new byte[] {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		config.write(new DataOutputStream(bytes));
		byte[] record = bytes.toByteArray();
		// The bytes are: version 1, profile 66, compatibility 0xc0, level 13, then 0xff (reserved
		// bits with lengthSizeMinusOne 3), then 0xe2 (reserved bits with SPS count 2), then the
		// 16-bit length 6 of the first SPS.
		assertArrayEquals(new byte[] {1, 66, (byte) 0xc0, 13, (byte) 0xff, (byte) 0xe2, 0, 6}, Arrays.copyOf(record, 8));
		// 8 bytes up to the first SPS, its 6 data bytes, 2+2 for the second SPS, 1 PPS count byte
		// plus a 2-byte length, and 4 PPS bytes: 25 in all.
		assertEquals(8 + 6 + 4 + 3 + 4, record.length);

		AvcConfig read = new AvcConfig();
		read.read(ByteBuffer.wrap(record));
		assertEquals(3, read.lengthSizeMinusOne);
		assertEquals(13, read.level);
		assertEquals(2, read.spsList.length);
		assertArrayEquals(config.spsList[1].data, read.spsList[1].data);
		assertArrayEquals(config.ppsList[0].data, read.ppsList[0].data);

		// Byte 7 is the low byte of the first SPS length. A length of 100 runs past the 25-byte
		// record, so read must fail instead of returning short data.
		record[7] = 100; // an SPS longer than what follows
		try {
			new AvcConfig().read(ByteBuffer.wrap(record));
			// This line is reached only if read returned normally. The catch below takes only
			// BufferUnderflowException, so this error reaches JUnit.
			throw new AssertionError("read past the record");
		} catch (BufferUnderflowException expected) {
		}
	}

	@Test
	public void audioTagHeaderBuiltThenParsed() {
		// Format 10 in the high nibble (0xA0), rate index 3 for 44100 shifted by two (0x0C),
		// 16-bit (0x02) and stereo (0x01) give 0xAF.
		assertEquals((byte) 0xAF, AudioTag.buildHeader(10, 44100, 16, 2));
		// Each row is format, sampling rate, sample size and channels; parsing the header built
		// from a row must give the same row back.
		for (int[] format : new int[][] {{2, 22050, 16, 1}, {0, 44100, 16, 2}, {0, 11025, 8, 1}}) {
			AudioTag tag = new AudioTag();
			tag.allocate(1);
			tag.getBuffer().put(0, AudioTag.buildHeader(format[0], format[1], format[2], format[3]));
			// With a 10-byte tag and a 1-byte header, the data starts at offset 1 and is 9 bytes
			// long.
			tag.dataSize = 10;
			tag.parse();
			assertArrayEquals(format, new int[] {tag.format, tag.samplingRate(), tag.sampleSize(), tag.channelCount()});
			assertEquals(1, tag.dataOffset);
			assertEquals(9, tag.dataLength);
		}
	}

	/**
	 * Builds an AMF script body with the given name and ECMA array count, holding three entries
	 * (width, encoder, stereo), and parses it in a fresh tag.
	 */
	static ScriptTag parse(String name, int count) throws Exception {
		byte[] body = LivePublisher.script(new String[] {name}, count, "width", 320, "encoder", "x264", "stereo", false);
		ScriptTag tag = new ScriptTag();
		tag.allocate(body.length);
		// flip sets the limit to the body length so parse reads only what was put.
		tag.getBuffer().put(body).flip();
		tag.parse();
		return tag;
	}

	@Test
	public void scriptTagReadsCountedAndUncountedEcmaArrays() throws Exception {
		// With a count of 2, only the first two entries are read.
		assertEquals(320.0, parse("onMetaData", 2).getValues().get("width"));
		assertEquals("x264", parse("onMetaData", 2).getValues().get("encoder"));
		assertFalse(parse("onMetaData", 2).getValues().containsKey("stereo"));
		// A count of 0 makes the reader go on to the end marker, so all three entries are kept.
		assertEquals(false, parse("onMetaData", 0).getValues().get("stereo"));
		assertEquals(3, parse("onMetaData", 0).getValues().size());
		// Another name still gives a map, but an empty one.
		assertTrue(parse("onCuePoint", 0).getValues().isEmpty());

		// Nine allocated bytes with nothing written hold no name string, so parse leaves the
		// values null.
		ScriptTag notNamed = new ScriptTag();
		notNamed.allocate(9);
		notNamed.parse();
		assertNull(notNamed.getValues());
	}

	@Test
	public void scriptTagReadsPastArrayObjectAndDateValues() throws Exception {
		// The body is built by hand. writeUTF writes a 16-bit length and then the bytes, which is
		// the AMF string layout, so every key and string below is well formed.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(2);
		out.writeUTF("onMetaData");
		out.writeByte(8);
		out.writeInt(3);
		// A strict array (10) of one object (3) holding a number, which the empty key and marker 9
		// end.
		out.writeUTF("trackinfo"); // [{length: 1}]
		out.writeByte(10);
		out.writeInt(1);
		out.writeByte(3);
		out.writeUTF("length");
		out.writeByte(0);
		out.writeDouble(1);
		out.writeShort(0);
		out.writeByte(9);
		out.writeUTF("creationdate");
		// A date (11): a double of milliseconds followed by a 16-bit time zone offset.
		out.writeByte(11);
		out.writeDouble(1.5e12);
		out.writeShort(60);
		out.writeUTF("width");
		out.writeByte(0);
		out.writeDouble(320);
		out.writeShort(0);
		// An empty key and marker 9 end the outer ECMA array.
		out.writeByte(9);
		ScriptTag tag = new ScriptTag();
		tag.allocate(bytes.size());
		tag.getBuffer().put(bytes.toByteArray()).flip();
		tag.parse();
		assertEquals(320.0, tag.getValues().get("width"));
		// The array and the date are skipped without being stored, and parsing still reaches width
		// after them.
		assertEquals(1, tag.getValues().size());
	}

	@Test
	public void tracertCallbackAndMeanEncodeTime() {
		List<String> lines = new ArrayList<>();
		// Each logged line is recorded as level, tag and message joined together.
		Tracert.setCallback((level, tag, msg) -> lines.add(level + tag + msg));
		Tracert.w("T", "warn");
		// While logEnable is false, the error line never reaches the callback.
		Tracert.logEnable = false;
		Tracert.e("T", "muted");
		Tracert.logEnable = true;
		Tracert.i("T", "info");
		// Clearing the callback stops other tests from adding to this list.
		Tracert.setCallback(null);
		// Warn is level 1 and info is level 0; the muted error is absent.
		assertEquals(asList("1Twarn", "0Tinfo"), lines);

		// Clears the counters so that earlier encodes do not affect the mean.
		Tracert.reset();
		Tracert.updateLastH264EncodeDuration(10);
		Tracert.updateLastH264EncodeDuration(15);
		assertEquals(15, Tracert.lastH264EncodeDuration);
		assertEquals(25, Tracert.allH264EncodeTime);
		// The mean uses integer division: (10 + 15) / 2 = 12.
		assertEquals(12, Tracert.meanH264EncodeDuration);
	}
}
