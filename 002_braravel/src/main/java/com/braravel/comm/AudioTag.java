package com.braravel.comm;

public class AudioTag extends FlvTag {
	public byte header;
	public int format;
	public int rateIndex;
	public int sampleBits;
	public int channelFlag;

	public final static int[] SAMPLING_RATES = { 5500, 11025, 22050, 44100 };
	public final static int[] SAMPLE_SIZES = { 8, 16 };

	public void parse() {
		// Reads the single audio header byte. The body follows it, so dataLength is dataSize minus
		// 1.
		header = buffer.get();
		format = (header >> 4) & 0xf;
		rateIndex = (header >> 2) & 3;
		sampleBits = (header >> 1) & 1;
		channelFlag = header & 1;
		dataOffset = 1;
		dataLength = dataSize - dataOffset;
	}
	
	/**
	 * Only indexes 0 to 3 are valid. Any other index throws ArrayIndexOutOfBoundsException.
	 */
	public static int rateFromIndex(int index) {
		return SAMPLING_RATES[index];
	}

	/**
	 * Only formats 0 and 1 with sampleBits 0 give 8 bits. Every other combination gives 16.
	 */
	public static int sampleSizeFor(int format, int sampleBits) {
		if (format < 2) {
			if (sampleBits == 0)
				return 8;
		}
		return 16;
	}

	public static int channelsFor(int channelFlag) {
		if (channelFlag == 0)
			return 1;
		return 2;
	}

	public static int rateIndexFor(int rate) {
		for (int i = SAMPLING_RATES.length - 1; i >= 0; i--) {
			if (SAMPLING_RATES[i] <= rate)
				return i;
		}
		return SAMPLING_RATES.length - 1;
	}

	public static int sampleSizeIndexFor(int sampleSize) {
		return (sampleSize == 8) ? 0 : 1;
	}

	public static int channelIndexFor(int channels) {
		return (channels > 1) ? 1 : 0;
	}

	/**
	 * Get audio sampling rate of this tag.
	 * 
	 * @return audio sampling rate in Hz
	 */
	public int samplingRate() {
		return rateFromIndex(rateIndex);
	}

	/**
	 * Get audio sample size of this tag.
	 * 
	 * @return audio sample size
	 */
	public int sampleSize() {
		return sampleSizeFor(format, sampleBits);
	}

	/**
	 * Get audio channel count of this tag.
	 * 
	 * @return audio channel count
	 */
	public int channelCount() {
		return channelsFor(channelFlag);
	}

	/**
	 * Build an FLV audio tag header.
	 * 
	 * @param format
	 *            audio data format
	 * @param sampleRate
	 *            audio sampling rate in Hz
	 * @param sampleSize
	 *            audio sample size
	 * @param channels
	 *            audio channel count
	 * @return tag header byte
	 */
	public static byte buildHeader(int format, int sampleRate, int sampleSize, int channels) {
		// Format 10 at 44100 Hz, 16 bits and 2 channels gives (10<<4)|(3<<2)|(1<<1)|1 = 0xAF.
		int header = ((format & 0xf) << 4) | ((rateIndexFor(sampleRate) & 3) << 2) | ((sampleSizeIndexFor(sampleSize) & 1) << 1) | channelIndexFor(channels) & 1;
		return (byte) header;
	}
}
