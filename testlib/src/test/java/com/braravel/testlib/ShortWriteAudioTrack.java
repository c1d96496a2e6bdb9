package com.braravel.testlib;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric leaves AudioTrack.write(short[]) unshadowed; this hands the samples on as
 * little-endian bytes, so ShadowAudioTrack's audio data listeners see the PCM.
 */
@Implements(AudioTrack.class)
public class ShortWriteAudioTrack extends ShadowAudioTrack {
	@Implementation
	protected int native_write_short(short[] data, int offset, int count, int format, boolean blocking) {
		byte[] bytes = new byte[count * 2];
		for (int i = 0; i < count; i++) {
			bytes[2 * i] = (byte) data[offset + i];
			bytes[2 * i + 1] = (byte) (data[offset + i] >> 8);
		}
		return native_write_byte(bytes, 0, bytes.length, format, blocking) / 2;
	}
}
