package com.braravel.codecs;

import com.braravel.comm.Tracert;

/**
 * Static JNI wrappers. The int returned by encodeInit is the encoder value passed to encode, flush
 * and encodeExit.
 */
public class AudioCodec {
	/**
	 * 初始化音频编码器
	 * @param inSampleRate 输入音频采样率
	 * @param inchannel 输入通道数
	 * @param outsamplerate 输出音频采样率
	 * @param outbitrate 输出音频比特率
	 */
	public static int encodeInit(int inSampleRate, int inchannel, int outsamplerate, int outbitrate) {
		Tracert.i("AudioCodec", String.format("encode init-> inSampleRate:%d, outchannel:%d, outsamepleRate:%d, outBitRade:%d", 
				inSampleRate, 
				inchannel,
				outsamplerate,
				outbitrate));
		// Delegates with quality fixed at 5. Call the five-argument overload to choose another
		// quality.
		return encodeInit(inSampleRate, inchannel, outsamplerate, outbitrate, 5);
	}

	
	/**
	 * 初始化音频编码器
	 * @param inSampleRate 输入音频采样率
	 * @param inchannel 输入通道数
	 * @param outsamplerate 输出音频采样率
	 * @param outbitrate 输出音频比特率
	 * @param quality 音频质量
	 */
	native public static int encodeInit(int inSampleRate, int inchannel, int outsamplerate, int outbitrate, int quality);
	
	/**
	 * 编码PCM音频数据
	 * @param encoder 编码器
	 * @param left 左声道采样点数组
	 * @param right 右声道采样点数组
	 * @param inSamples 输入的采样点数
	 * @param mp3_buf MP3缓冲区
	 * @return 编码后的MP3数据字节长度
	 */
	native public static int encode(int encoder, short[] left, short[] right, int inSamples, byte[] mp3_buf);
	
	/**
	 * 将编码器内部没有编码完的数据刷出到输出中。
	 * @param encoder 编码器
	 * @param mp3_buf MP3缓冲区
	 * @return 编码后的MP3数据字节长度
	 */
	native public static int flush(int encoder, byte[] mp3_buf);
	
	/**
	 * 关闭编码器
	 * @param encoder 编码器
	 */
	native public static void encodeExit(int encoder);

	/**
	 * The int returned by decodeInit is passed to decode and then to decodeExit.
	 */
	public static native int decodeInit();
	public static native  int decode(int dec, byte[] mp3_buf, int start, int size, short[] pcm_l, short[] pcm_r);
	public static native void decodeExit(int dec);
}
