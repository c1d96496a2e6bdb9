/*
 * Holds audio sampling rate, bit rate and channel count, with a shared default of 44100 Hz and
 * 96000 bit/s.
 */
package com.braravel.comm;

public class AudioParam {
	public final static AudioParam DEFAULT_AUDIO_QUALITY = new AudioParam(44100, 96000);
	public int samplingRate = 44100;
	public int bitRate = 96000;
	public int channelCount = 1;
	
	public AudioParam() {
		super();
	}
	
	public AudioParam(int samplingRate, int bitRate) {
		this.samplingRate = samplingRate;
		this.bitRate = bitRate;
	}
	
	public boolean equals(AudioParam dst) {
		if (dst == null)
			return false;
		return dst.samplingRate == this.samplingRate & dst.bitRate == this.bitRate;
	}
	
	@Override
	public AudioParam clone() {
		return new AudioParam(this.samplingRate, this.bitRate);
	}
	
	
	public static AudioParam parse(String desc) {
		// Starting from a copy leaves the shared default unchanged. "128-48000" gives bitRate
		// 128000 and samplingRate 48000; a bad first part keeps both defaults, a missing second
		// part keeps only the rate default.
		AudioParam param = AudioParam.DEFAULT_AUDIO_QUALITY.clone();
		if (desc != null) {
			String[] parts = desc.split("-");
			try {
				param.bitRate = Integer.parseInt(parts[0]) * 1000;
				param.samplingRate = Integer.parseInt(parts[1]);
			}catch (IndexOutOfBoundsException | NumberFormatException ex) {
				
			}
		}
		return param;
	}
}
