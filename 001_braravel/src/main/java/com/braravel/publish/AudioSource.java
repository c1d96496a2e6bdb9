/*
 * Microphone capture source. startCapture opens an AudioRecord for mono 16-bit PCM at the
 * configured sampling rate, starts recording, and only then marks the stream live. The
 * AudioEncoder reads the recorder directly rather than receiving frames. stopCapture stops and
 * releases the recorder.
 */
package com.braravel.publish;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.braravel.comm.AudioParam;

public class AudioSource extends AbstractStream implements Runnable {
	protected int audioSourceType;
	
	
	/**
	 * Starts from a clone of the default quality; setAudioParam also stores a clone of its
	 * argument.
	 */
	protected AudioParam audioParam = AudioParam.DEFAULT_AUDIO_QUALITY.clone();

	protected AudioRecord recorder;
	
	/**
	 * Minimum buffer size for the recorder
	 */
	public int minBufferSize = 0;
	
	/**
	 *	Buffer size for the recorder
	 */
	public int bufferSize = 4096;

	/**
	 * Lower bound for the recorder buffer size
	 */
	public int fixedBufferSize = 4096;

	public float silenceThreshold = .026f;
	
	public float gainFactor = 2;
	
	
	public void setAudioParam(AudioParam audioParam) {
		this.audioParam = audioParam.clone();
	}

	@Override
	public void startCapture() {

		minBufferSize = AudioRecord.getMinBufferSize(audioParam.samplingRate, AudioFormat.CHANNEL_IN_MONO, 
				AudioFormat.ENCODING_PCM_16BIT);
		fixedBufferSize = 9216;
		// Uses the larger of the platform minimum and 9216 bytes: a minimum of 3584 gives 9216,
		// and a minimum of 12000 gives 12000.
		bufferSize = (minBufferSize > fixedBufferSize) ? minBufferSize : fixedBufferSize;
		
		recorder = new AudioRecord(audioSourceType, audioParam.samplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		recorder.startRecording();
		
		// Set only after recording starts, so the encoder never reads from a recorder that has not
		// started.
		streaming = true;
		
	}

	@Override
	public void run() {
	
	}

	@Override
	protected void stopCapture() {
		recorder.stop();
		recorder.release();
	}

	@Override
	public String getSessionDescription() {
		return "Audio";
	}
	
	public void setAudioSourceType(int audioSourceType) {
		this.audioSourceType = audioSourceType;
	}
	
	public AudioSource(Context context) {
		super(context);
		
		// Defaults to the camcorder microphone input.
		setAudioSourceType(MediaRecorder.AudioSource.CAMCORDER);
	}
}
