/*
 * Microphone source. startMedia builds an AudioRecord at audioParam's sampling rate, starts it and
 * marks the stream as streaming; stopMedia stops it and releases it.
 */
package com.braravel.publish;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.braravel.comm.AudioParam;

/**
 * Microphone source, mono 16-bit PCM. AudioEncoder reads the recorder itself.
 */
public class AudioStream extends BaseStream {
    /**
     * A clone, so changing this stream's parameters never changes the shared default.
     */
    AudioParam audioParam = AudioParam.DEFAULT_AUDIO_QUALITY.clone();
    AudioRecord recorder;

    public AudioStream(Context context) {
        super(context);
    }

    public void setParam(AudioParam param) {
        // Stores a clone, so the caller's later changes do not reach the stream; it applies at the
        // next startMedia.
        audioParam = param.clone();
    }

    @Override
    protected void startMedia() {
        int minBufferSize = AudioRecord.getMinBufferSize(audioParam.samplingRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, audioParam.samplingRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 9216));
        recorder.startRecording();
        streaming = true;
    }

    @Override
    protected void stopMedia() {
        recorder.stop();
        // The recorder is released but kept, and the next startMedia builds a new one.
        recorder.release();
    }

    @Override
    public String getSessionDescription() {
        return "Audio";
    }
}
