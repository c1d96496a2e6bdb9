/*
 * Holds one native video encoder handle per instance: init creates it from input and output sizes,
 * frame rate, bit rate and keyframe interval, encode passes input bytes and an output buffer with
 * it, and close exits it. One static callback, shared by all instances, receives data through the
 * static callback method.
 */
package com.braravel.codecs;

import android.util.Log;

public class VideoCodec {

	public interface VideoCodecCallback {
		void callback(byte[] data, int size);
	}

	int encoderHandle;

	public void init(int w, int h, int outw, int outh, int fps, int bps, int keyInt) {
		Log.i("VideoCodec", String.format("encode init-> inWidth:%d, inHeight:%d, outWidth:%d, outHeight:%d, fps:%d, bps:%d, keyInt:%d", w, h, outw, outh, fps, bps, keyInt)); 
		encoderHandle = encodeInit(w, h, outw, outh, fps, bps, keyInt);
	}

	public int encode(byte[] buf, int offset, int count, byte[] out) {
		return encode(encoderHandle, buf, offset, count, out);
	}
	
	private static VideoCodecCallback _callback;
	public static void callback(byte[] data, int size) {
		if (_callback != null) {
			_callback.callback(data, size);
		}
	}

	public static void setCallback(VideoCodecCallback value) {
		_callback = value;
	}

	public void close() {
		// A handle of 0 or less counts as none, so only the first close exits the encoder.
		if (this.encoderHandle > 0) {
			encodeExit(this.encoderHandle);
			encoderHandle = 0;
		}
	}
	
	native public static int encodeInit(int w, int h, int outw, int outh, int fps, int bps, int keyframeInt);
	native public static int encode(int x264Encoder, byte[] input, int offset, int count, byte[] out);
	native public static int encodeExit(int x264Encoder);
}
