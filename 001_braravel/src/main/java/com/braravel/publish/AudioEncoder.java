/*
 * Runs on a worker thread that reads 1152-sample mono 16-bit PCM blocks straight from the source's
 * recorder and encodes each through AudioCodec. Each result is queued on the session as an RTMP
 * audio packet: one audio tag header byte followed by the encoded bytes. Reads continue while the
 * session is not yet publishing, but their samples are discarded. The codec context is freed when
 * the loop ends for any reason.
 */
package com.braravel.publish;

import android.media.AudioRecord;

import com.braravel.codecs.AudioCodec;
import com.braravel.comm.AudioTag;
import com.braravel.comm.Tracert;

public class AudioEncoder extends StreamEncoder {
	AudioSource audioSource;
	
	public AudioEncoder(AudioSource source, 
			PublishSession session) {
		super(source, session);
		
		audioSource = source;
	}

	@Override
	protected void doWork() {
		Tracert.i("Audio", "Encoder Start");
		
		// Values above 1000 are taken as bits per second and converted: 64000 becomes 64, while 64
		// passes through unchanged.
		int audioBitrate = audioSource.audioParam.bitRate > 1000 ? audioSource.audioParam.bitRate / 1000 : audioSource.audioParam.bitRate;
		
		byte[] encoded = new byte[2304];

		// One extra leading byte holds the tag header, so encoder output is copied in at offset 1.
		byte[] data = new byte[encoded.length + 1];
		
		// 2: MP3 sound format
		data[0] = AudioTag.buildHeader(2, 
				audioSource.audioParam.samplingRate, 16, 1);
		
		int audioContext = AudioCodec.encodeInit(
				audioSource.audioParam.samplingRate, 1, audioSource.audioParam.samplingRate, audioBitrate); 

		int count = 0;
		int timestamp = 0;
		int samplesRead = 0;
		short[] buffer = new short[samplesPerFrame];

		try {
			while ( isRunning() ) {
				samplesRead = audioSource.recorder.read(buffer, 0, buffer.length);
				if (samplesRead == AudioRecord.ERROR_INVALID_OPERATION
						|| samplesRead == AudioRecord.ERROR_BAD_VALUE) {
					Tracert.e("Audio", "An error occured with the AudioRecord API !");
				} else {
					// Checked again after the read, because the source may have stopped while the
					// read was waiting.
					if (!isRunning()) {
						return;
					}
					// Samples read before the session is connected are dropped rather than
					// buffered.
					if (!session.isPublishing()) {
						continue;
					}
					
					timestamp = session.currentTimestamp();
					Tracert.i("Audio", String.format("will encode orgin =%d(int16)", samplesRead));
					count = AudioCodec.encode(audioContext, buffer, buffer, samplesRead,
							encoded);
					Tracert.i("Audio", String.format("did encode:%d(int8)", count));
					if (count > 0 && isRunning()) {
						System.arraycopy( encoded,  0,  data,  1, count);
						
						if (!isRunning()) {
							return;
						}
						
						// 8: RTMP audio packet
						session.queuePacket(8, data, 0, 1 + count, timestamp);
					}
					
				}
			}
		} catch (Exception e) {
			onError(e);
		} finally {
			// Runs on normal exit, early return and error alike, so the native context is always
			// released.
			AudioCodec.encodeExit(audioContext);
		}
	}
	
	final int samplesPerFrame = 1152;
}
