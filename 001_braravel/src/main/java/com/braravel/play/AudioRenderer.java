/*
 * Plays the audio part of a stream. A worker loop takes queued audio tags, decodes each one
 * through the native AudioCodec into 16-bit PCM, and writes the samples to an AudioTrack. The
 * first tag the loop sees builds the AudioTrack from that tag's sample rate, channel count and
 * sample size. Before each decode the loop asks the player's shared PlayClock how far the tag is
 * ahead of elapsed time and sleeps that long, so audio is paced against the same clock the video
 * renderer uses. The decoder handle and the track are released in the loop's finally block.
 */
package com.braravel.play;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.braravel.codecs.AudioCodec;
import com.braravel.comm.AudioTag;
import com.braravel.comm.Tracert;
import com.braravel.stream.MediaPacket;

@SuppressWarnings("deprecation")
public class AudioRenderer extends BaseRenderer {

    static final String TAG = AudioRenderer.class.getSimpleName();

    int sampleSize;
    int sampleRate;
    int channelCount;
    AudioTrack audioTrack;
    int bufferSize;
    /**
     * Decoder output arrays; only leftPcmBuffer is handed to writePcm.
     */
    short[] leftPcmBuffer, rightPcmBuffer;
    Handler handler = new Handler();
    /**
     * allocateBuffers sets this back to true at the start of each doWork run, so a restarted
     * renderer builds a new track from its first new tag.
     */
    boolean firstPacket = true;
    /**
     * Volume from 0 to 1; -1 means none has been set, so configureAudio leaves the new track at
     * its default level.
     */
    float volume=-1.0f;


    /**
     * Native decoder handle, taken at the start of each doWork run and released in its finally
     * block.
     */
    int decoderHandle;

    public AudioRenderer(RTMPPlayer player){
        super(player);
    }

    public void configureAudio(AudioTag tag){

        try {

            // Stops a track left from an earlier configuration before a new one replaces it.
            if (audioTrack != null) {
                audioTrack.stop();
            }

            sampleRate = tag.samplingRate();
            channelCount = tag.channelCount();
            sampleSize = tag.sampleSize();

            int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            // Doubles the platform minimum to give the track headroom; a minimum of 4096 bytes
            // gives 8192.
            bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding) * 2;

            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate, AudioFormat.CHANNEL_OUT_DEFAULT, encoding,
                    bufferSize, AudioTrack.MODE_STREAM);

            // Applies a volume that was set before any track existed.
            if(volume>=0){
                applyVolume();
            }

            audioTrack.play();

        } catch (Exception e) {
            e.printStackTrace();
            // The error reaches the listener through the player's handler; doWork keeps decoding,
            // and writePcm skips writes while audioTrack is null.
            player.postError(e);
        }
    }

    private void allocateBuffers(){
        // Both PCM arrays get as many shorts as the platform's minimum byte count for 44100 Hz
        // stereo 16-bit output; this also overwrites bufferSize until configureAudio sets it
        // again.
        bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        leftPcmBuffer = new short[bufferSize];
        rightPcmBuffer = new short[bufferSize];

        firstPacket = true;
    }

    public void setVolume(float volume){
        // Clamps first, so 1.5 is stored as 1.0 and -0.2 as 0.
        if(volume<0.0f) volume = 0.0f;
        if(volume>1.0f) volume = 1.0f;

        // Only a changed value reaches the track; a value set before playback is kept and applied
        // later by configureAudio.
        if(this.volume!=volume) {
            if(volume<0f){
                this.volume = 0f;
            }else{
                this.volume = volume;
            }

            if(audioTrack!=null){
                applyVolume();
            }
        }
    }

    private void applyVolume(){
        if(this.volume<0f) return;
        // Maps the 0..1 fraction linearly onto the track's gain range; with a minimum of 0 and a
        // maximum of 1, a volume of 0.5 gives 0.5 on both channels.
        float v = AudioTrack.getMaxVolume() - AudioTrack.getMinVolume();
        v *= this.volume;
        v += AudioTrack.getMinVolume();
        audioTrack.setStereoVolume(v, v);
    }



    @Override
    protected void doWork(){
        // Resets firstPacket as well, so every run configures the track again.
        allocateBuffers();

        decoderHandle = AudioCodec.decodeInit();
        int delay;


        try {
            PlayClock playClock = new PlayClock();

            while (shouldContinue()){
                MediaPacket packet = packetQueue.poll();
                if(packet!=null){
                    // The clock is fed before the delay is computed so that startTime and
                    // firstAudioTime are set by the first tag.
                    player.clock.onAudioTimestamp(packet.timestamp);
                    AudioTag audioTag = (AudioTag)packet;

                    if(firstPacket){
                        configureAudio(audioTag);
                        firstPacket = false;
                    }

                    // With a first tag at 0 ms, this tag at 2000 ms, 1500 ms elapsed and a 1000 ms
                    // buffer, the delay is 2000-0-1500+1000 = 1500 ms.
                    delay = player.clock.audioDelay();
                    if(delay>0){
                        Thread.sleep(delay);
                    }

                    byte[] buffer = audioTag.getBuffer().array();
                    // Decodes dataLength bytes from dataOffset in the tag's buffer; the result is
                    // the sample count to write, and zero or less writes nothing.
                    int length = AudioCodec.decode(decoderHandle,buffer,audioTag.dataOffset,audioTag.dataLength,leftPcmBuffer,rightPcmBuffer);
                    if(length>0) {
                        writePcm(leftPcmBuffer, 0, length);
                    }
                }else {
                    // A short sleep on an empty queue avoids spinning until the renderer or the
                    // player stops.
                    Thread.sleep(5);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally{
            // Decoder and track are freed however the loop ended, including an interrupted sleep.
            AudioCodec.decodeExit(decoderHandle);
            if(audioTrack!=null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        }

    }

    /**
     * 向AudioTrack写入数据
     * @param pcm
     * @param offset 偏移
     * @param length 长度
     */
    private void writePcm(short[] pcm, int offset, int length){
        // Write failures are logged and do not end the decode loop.
        if(audioTrack!=null){
            try {
                audioTrack.write(pcm, 0, length);
            }
            catch (Exception e){
                e.printStackTrace();
                Tracert.e(TAG, "PLAY ERROR:"+e.getMessage());
            }
        }
    }

}
