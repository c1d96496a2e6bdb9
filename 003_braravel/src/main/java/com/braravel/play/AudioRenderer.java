/*
 * Plays the audio half of a stream: renderLoop takes frames from the inherited frameBuffer, the
 * native AudioCodec decodes them to PCM, and the samples go to an AudioTrack. prepare sizes the
 * PCM arrays and creates the decoder, the first rendered frame opens the track at that tag's
 * sample rate, and cleanup frees the decoder and the track. Before playing, renderLoop waits for a
 * first frame and the player's buffer time, and it stores the first timestamp as the shared
 * clock's delay. It then paces itself by comparing the queue length with the length at the start.
 */
package com.braravel.play;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.braravel.codecs.AudioCodec;
import com.braravel.comm.AudioTag;
import com.braravel.comm.Tracert;
import com.braravel.stream.StreamBuffer;

public class AudioRenderer extends MediaRender {
	static final String TAG = AudioRenderer.class.getSimpleName();

	/**
	 * Negative means no volume has been set, so a newly opened track keeps its default level.
	 */
	float volume = -1;
	AudioTrack audioTrack;
	Handler handler = new Handler();
	boolean firstFrame = true;
	int sampleRate;
	int channels;
	int sampleSize;
	int decoder;
	int bufferSize;
	short[] pcmLeft;
	short[] pcmRight;

	public AudioRenderer(RTMPPlayer player) {
		super(player);
		slotsPerSecond = 100 / 2;
	}

	public void openAudioTrack(AudioTag tag) {
		try {
			if (audioTrack != null) {
				audioTrack.stop();
			}

			sampleRate = tag.sampleRate();
			channels = tag.channels();
			sampleSize = tag.sampleSize();

			int minSize = AudioTrack.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			// Twice the platform minimum for this rate; a minimum of 4096 bytes gives 8192.
			bufferSize = minSize * 2;

			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					AudioFormat.CHANNEL_OUT_DEFAULT,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize,
					AudioTrack.MODE_STREAM);

			if (volume >= 0) {
				applyVolume();
			}

			audioTrack.play();
		} catch (Exception ex) {
			ex.printStackTrace();
			player.postError(ex);
		}

	}

	public void setVolume(float v) {
		if (v < 0)
			v = 0;
		if (v > 1)
			v = 1;
		if (volume != v) {
			if (v < 0)
				volume = 0;
			else
				volume = v;
			if (audioTrack != null) {
				applyVolume();
			}
		}
	}

	private void applyVolume() {
		if (volume < 0)
			return;
		// Maps the 0 to 1 setting linearly onto the platform's gain range; 0.5 with a range of 0
		// to 1 gives 0.5.
		float v = (AudioTrack.getMaxVolume()
				- AudioTrack.getMinVolume())
				* volume + AudioTrack.getMinVolume();
		audioTrack.setStereoVolume(v, v);
	}

	private void renderFrame(AudioTag tag) {

		try {
			if (firstFrame) {
				openAudioTrack(tag);
				firstFrame = false;
			}

			byte[] buffer = tag.getBuffer().array();

			int count = AudioCodec.decode(decoder, buffer, tag.getDataOffset(),
					tag.count, pcmLeft, pcmRight);

			if (count > 0) {
				writeSamples(this.pcmLeft, 0, count);
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	@Override
	protected void prepare() {

		// The PCM arrays get their size from the 44.1 kHz stereo minimum buffer before any tag
		// gives the real rate.
		bufferSize = AudioTrack.getMinBufferSize(44100,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

		pcmLeft = new short[bufferSize];
		pcmRight = new short[bufferSize];

		firstFrame = true;
		decoder = AudioCodec.decodeInit();
	}

	@Override
	protected void cleanup() {
		AudioCodec.decodeExit(decoder);
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}

	@Override
	protected void onFrame(StreamBuffer frame) {
		AudioTag audio = (AudioTag) frame;
		// Only FLV sound formats 2 and 14 (MP3 and 8 kHz MP3) are decoded; renderLoop still
		// removes other frames without playing them.
		switch (audio.soundFormat) {
		case 2:
		case 14:
			renderFrame(audio);
			break;
		default:
			break;
		}
	}

	private void writeSamples(short[] buffer, int offset, int count) {

		if (audioTrack != null) {

			try {

				audioTrack.write(buffer, 0, count);

			} catch (Exception ex) {
				ex.printStackTrace();

				Tracert.e(TAG, "PLAY ERROR:" + ex.getMessage());
			}

		}
	}

	@Override
	protected void renderLoop() throws InterruptedException {
		player.clock.delay = 0;

		while (isRunning()) {

			StreamBuffer frame = frameBuffer.peek();

			if (frame != null) {
				lastTime = frame.timestamp;
				break;
			}

			Thread.sleep(5);
		}

		// The clock delay stays zero while waiting and then takes the first queued frame's
		// timestamp.
		player.clock.delay = lastTime;
		player.clock.bufferedTime = player.bufferTime;

		waitBuffer(player.bufferTime);

		// The queue length after the first buffering is the reference level for pacing.
		int ready = frameBuffer.size();

		int loopCount = 0;
		while (isRunning()) {

			StreamBuffer frame = frameBuffer.peek();
			if (frame != null) {

				// Pacing starts only after the inherited frameCount passes one and renderedTime is
				// positive.
				if (frameCount > 1 && renderedTime > 0) {

					int len = frameBuffer.size();
					// The emptier the queue, the longer the pause: with ready at 40, under 10
					// frames sleeps 10 ms, under 13 sleeps 5 ms, under 20 sleeps 3 ms, otherwise
					// none.
					if (len < ready / 4) {
						// 比较空闲，可能等待画面帧中，降低循环速度
						Thread.sleep(10);
					} else if (len < ready / 3) {
						Thread.sleep(5);
					} else if (len < ready / 2) {
						// 音频渲染太快了,减慢一点
						Thread.sleep(3);
					}
				}

				renderFrame(frame);
				// The frame is removed only after rendering, so peek returns it until it has been
				// played.
				frameBuffer.remove(frame);
			} else {
				// buffer不够后再等待
				waitBuffer(player.bufferTime);
			}
		}

	}

}
