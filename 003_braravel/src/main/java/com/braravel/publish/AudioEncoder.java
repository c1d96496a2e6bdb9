package com.braravel.publish;

import com.braravel.codecs.AudioCodec;
import com.braravel.comm.AudioParam;

/**
 * Reads PCM from the audio stream's recorder, encodes it to MP3 and sends each result as an FLV
 * audio packet.
 */
public class AudioEncoder extends BaseStreamDelegate {
    final AudioStream audio;

    public AudioEncoder(AudioStream audio, PublishSession sender) {
        super(audio, sender);
        this.audio = audio;
    }

    @Override
    protected void execute() throws Exception {
        AudioParam param = audio.audioParam;
        // Values above 1000 are bit/s and become kbit/s, e.g. 64000 gives 64.
        int bitrate = param.bitRate > 1000 ? param.bitRate / 1000 : param.bitRate;
        int encoder = AudioCodec.encodeInit(param.samplingRate, 1, param.samplingRate, bitrate);
        // One MP3 frame is 1152 samples; the packet's first byte is the FLV audio header:
        // MP3 (2), the rate index (3 for 44100 Hz), 16 bit, mono.
        short[] samples = new short[1152];
        byte[] encoded = new byte[2304];
        byte[] data = new byte[encoded.length + 1];
        int rateIndex = param.samplingRate >= 44100 ? 3 : param.samplingRate >= 22050 ? 2 : 1;
        data[0] = (byte) (0x22 | rateIndex << 2);
        try {
            while (isRunning()) {
                int read = audio.recorder.read(samples, 0, samples.length);
                // Audio read before the session is sending is dropped.
                if (read <= 0 || !sender.isReady())
                    continue;
                int count = AudioCodec.encode(encoder, samples, samples, read, encoded);
                if (count > 0) {
                    System.arraycopy(encoded, 0, data, 1, count);
                    sender.sendPacket(8, data, 0, count + 1, sender.getTimestamp());
                }
            }
        } finally {
            AudioCodec.encodeExit(encoder);
        }
    }
}
