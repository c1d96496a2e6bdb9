package com.braravel.example;

import static com.braravel.testlib.RobolectricDevices.*;

import com.braravel.LivePublisher;
import com.braravel.comm.VideoParam;
import com.braravel.play.PlayerListener;
import com.braravel.play.RTMPPlayer;
import com.braravel.testlib.ShortWriteAudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.atomic.AtomicInteger;

/** Publishes a few seconds to the local server and plays them, as an app of this part would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortWriteAudioTrack.class)
public class PlayerExample {
	/**
	 * Sum of PCM bytes passed to any shadow AudioTrack, added by the listener registered in
	 * publishAndPlay.
	 */
	final AtomicInteger pcmBytes = new AtomicInteger();
	/**
	 * Set by onStopped; run's stop condition reads it.
	 */
	boolean stopped;

	/**
	 * Drives the devices through feed for up to ms milliseconds, with a stop condition that
	 * becomes true once onStopped has run.
	 */
	void run(long ms) {
		feed(() -> null, null, ms, () -> stopped);
	}

	@Test
	public void publishAndPlay() throws Exception {
		setUpDevices();
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> pcmBytes.addAndGet(pcm.length));
		String url = "rtmp://127.0.0.1/live/p002example";
		LivePublisher publisher = new LivePublisher(url, 320, 240);
		// Gives the publisher a second before the player connects.
		Thread.sleep(1000);

		RTMPPlayer player = new RTMPPlayer(RuntimeEnvironment.getApplication());
		player.setSurface(new ShadowSurfaceView.FakeSurfaceHolder() {
			public void setKeepScreenOn(boolean on) { System.out.println("surface keep screen on: " + on); }
		});
		player.setBufferTime(1000);
		player.setScreenOnWhilePlaying(true);
		player.setListener(new PlayerListener() {
			public void onStarting() { System.out.println("onStarting"); }
			public void onConnecting() { System.out.println("onConnecting"); }
			public void onConnected() { System.out.println("onConnected"); }
			public void onPlaying() { System.out.println("onPlaying"); }
			public void onStopped() { System.out.println("onStopped"); stopped = true; }
			public void onVideoStart(VideoParam p) { System.out.println("onVideoStart " + p.width + "x" + p.height); }
			public void onError(Exception e) { System.out.println("onError " + e); }
		});
		player.startPlay(url);
		// Plays for 4 seconds, then gives the player up to 5 seconds after stopPlay to report that
		// it stopped.
		run(4000);
		player.stopPlay();
		run(5000);
		publisher.stop();
		System.out.println("PCM bytes that reached the AudioTrack: " + pcmBytes.get());
		System.out.println("units the decoder took: " + units.size());
	}
}
