/*
 * Plays an audio stream on a worker thread: doWork polls tags from the inherited packet queue,
 * decodes each through a native AudioCodec handle into the pcm arrays, and writes the pcmLeft
 * samples to an AudioTrack. The track is opened from the first tag's sampling rate, so its format
 * comes from the stream rather than from construction, and needsInit gates that one-time setup.
 * The decoder handle and the track both live for one doWork run and are torn down in its finally
 * block.
 */
package com.braravel.play;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.braravel.RTMPClient;
import com.braravel.codecs.AudioCodec;
import com.braravel.comm.AudioTag;
import com.braravel.stream.MediaPacket;

public class AudioRenderer extends MediaRenderer {

    AudioTrack audioTrack;
    short[] pcmLeft;
    short[] pcmRight;
    int decoderHandle;
    int minBufferSize;
    int sampleRate;
    int channelCount;
    int sampleSize;
    Handler handler = new Handler();
    boolean needsInit = true;

    public void openAudioTrack(AudioTag tag) {
        try {
            if (audioTrack != null) {
                audioTrack.stop();
            }
            sampleRate = tag.samplingRate();
            channelCount = tag.channelCount();
            sampleSize = tag.sampleSize();
            int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            // The track's buffer is twice the platform minimum for the stream's rate.
            minBufferSize *= 2;
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate, AudioFormat.CHANNEL_OUT_DEFAULT,
                    audioFormat, minBufferSize, AudioTrack.MODE_STREAM);
            // In stream mode, play() comes before any write so samples are output as they are
            // written.
            audioTrack.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The arrays are sized from the minimum buffer for 44.1 kHz stereo 16-bit, not the stream's
     * rate. Resetting needsInit makes each new doWork run reopen the track on its first tag.
     */
    private void initBuffers() {
        minBufferSize = AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        pcmLeft = new short[minBufferSize];
        pcmRight = new short[minBufferSize];
        needsInit = true;
    }

    @Override
    protected void doWork() {
        initBuffers();
        decoderHandle = AudioCodec.decodeInit();
        int lastPts = 0;
        int lastTs = 0, sysRef = 0, streamRef = 0;
        int lastClock = 0;
        try {
            while (isRunning()) {
                // poll does not wait, because start() makes the queue non-blocking; an empty queue
                // falls through to the 10 ms sleep.
                MediaPacket packet = packetQueue.poll();
                if (packet != null) {
                    AudioTag tag = (AudioTag) packet;
                    if (needsInit) {
                        openAudioTrack(tag);
                        needsInit = false;
                    }
                    int now = RTMPClient.RTMPGetTime();
                    int delay = packet.timestamp - lastPts - (now - lastClock);
                    byte[] data = tag.getBuffer().array();
                    int n = AudioCodec.decode(decoderHandle, data, tag.dataOffset, tag.dataLength, pcmLeft, pcmRight);
                    // Only a positive decode result is written, used as the sample count.
                    if (n > 0) {
                        writeSamples(pcmLeft, 0, n);
                    }
                    lastClock = now;
                    lastPts = packet.timestamp;
                } else {
                    Thread.sleep(10);//wait for new packet
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including exceptions, so the native decoder is freed and the
            // track is released and nulled before the thread ends.
            AudioCodec.decodeExit(decoderHandle);
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    private void writeSamples(short[] pcm, int offset, int length) {
        if (audioTrack != null) {
            try {
                audioTrack.write(pcm, 0, length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
