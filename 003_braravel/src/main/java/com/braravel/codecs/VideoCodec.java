/*
 * Java side of a native H.264 encoder. init creates the encoder and keeps its handle, encode
 * passes calls through to it, and close frees it once. The callback is one static field shared by
 * every instance; setCallback replaces it, and callback drops the data while none is set.
 */
package com.braravel.codecs;

import android.util.Log;

/**
 * H.264 encoder. encode hands each NAL unit, behind its start code, to the static callback.
 */
public class VideoCodec {

	public interface VideoCodecCallback {
		void callback(byte[] data, int size);
	}

	/**
	 * Zero means no encoder is open.
	 */
	int encoderHandle;

	/**
	 * orientation is an RTMPOrientation ordinal; inputFormat is 0 for YV12 input, 1 otherwise.
	 */
	public void init(int w, int h, int outw, int outh, int fps, int bps, int keyInt, int orientation, int inputFormat) {
		Log.i("VideoCodec", String.format("encode init-> inWidth:%d, inHeight:%d, outWidth:%d, outHeight:%d, fps:%d, bps:%d, keyInt:%d, orientation:%d, format:%d",
				w, h, outw, outh, fps, bps, keyInt, orientation, inputFormat));
		encoderHandle = encodeInit(w, h, outw, outh, fps, bps, keyInt, orientation, inputFormat);
	}

	public int encode(byte[] buf, int offset, int count, byte[] out) {
		return encode(encoderHandle, buf, offset, count, out);
	}

	/**
	 * Static, so one receiver gets the output of every VideoCodec.
	 */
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
		// Only a positive handle is freed, and zeroing it makes a second close do nothing.
		if (encoderHandle > 0) {
			encodeExit(encoderHandle);
			encoderHandle = 0;
		}
	}

	native public static int encodeInit(int w, int h, int outw, int outh, int fps, int bps, int keyframeInt, int orientation, int inputFormat);
	native public static int encode(int x264Encoder, byte[] input, int offset, int count, byte[] out);
	native public static int encodeExit(int x264Encoder);
}
