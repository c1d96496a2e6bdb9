package com.braravel.comm;

/**
 * FLV audio tag: one header byte (format, rate, sample size, channels), then the sound data.
 */
public class AudioTag extends MediaTag {
	final static int[] SAMPLE_RATES = { 5512, 11025, 22050, 44100 };

	public int soundFormat;
	int rateIndex;
	int sizeIndex;
	int channelIndex;

	@Override
	public void parse() {
		byte header = array[0];
		soundFormat = (header >> 4) & 0x0f;
		rateIndex = (header >> 2) & 3;
		sizeIndex = (header >> 1) & 1;
		channelIndex = header & 1;
		readPos = 1;
		count = size - 1;
	}

	public int sampleRate() {
		return SAMPLE_RATES[rateIndex];
	}

	public int channels() {
		return channelIndex + 1;
	}

	public int sampleSize() {
		return sizeIndex == 0 ? 8 : 16;
	}
}
