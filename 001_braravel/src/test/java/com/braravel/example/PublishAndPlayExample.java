/*
 * Runs one publisher and one player against each other in Robolectric. The publisher streams for
 * two seconds, then the player joins, and both run for five more seconds. Then play and publish
 * stop, the looper runs one more second, and the publisher is released. The test has no
 * assertions: both listeners only print events, and the totals at the end come from the rig's
 * counters and an AudioTrack data listener.
 */
package com.braravel.example;

import android.content.Context;
import android.view.SurfaceView;

import com.braravel.comm.VideoParam;
import com.braravel.play.PlayerListener;
import com.braravel.play.RTMPPlayer;
import com.braravel.publish.PublisherListener;
import com.braravel.publish.RTMPPublisher;
import com.braravel.publish.Rig;
import com.braravel.testlib.ShortWriteAudioTrack;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Publishes camera and microphone (Robolectric's, fed a test pattern and a 440 Hz tone) to the
 * local server for a few seconds, plays the stream back, and prints what both listeners heard and
 * what reached the AudioTrack and the video decoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortWriteAudioTrack.class)
public class PublishAndPlayExample {
	static void print(String who, String event) {
		System.out.println(who + ": " + event);
	}

	@Test
	public void publishAndPlay() {
		Rig.devices();
		AtomicLong pcmBytes = new AtomicLong();
		// Adds up the PCM bytes of every write Robolectric reports for any AudioTrack.
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> pcmBytes.addAndGet(pcm.length));
		Context context = RuntimeEnvironment.getApplication();
		String url = "rtmp://127.0.0.1/live/p001example";

		RTMPPublisher publisher = new RTMPPublisher(context);
		publisher.setListener(new PublisherListener() {
			public void onStarting() { print("publisher", "onStarting"); }
			public void onConnecting() { print("publisher", "onConnecting"); }
			public void onConnected() { print("publisher", "onConnected"); }
			public void onStartPublish() { print("publisher", "onStartPublish"); }
			public void onStopped() { print("publisher", "onStopped"); }
			public void onDisconnected() { print("publisher", "onDisconnected"); }
			public void onError(Exception e) { print("publisher", "onError " + e); }
		});
		publisher.setVideoParam(240, 320, 15, 300000);
		publisher.setAudioParam(44100, 64000);
		publisher.startPreview(new SurfaceView(context));
		publisher.startPublish(url);
		// Two seconds of frames go out first so the stream is already being published when the
		// player connects.
		Rig.feed(publisher, 2000, () -> false);

		RTMPPlayer player = new RTMPPlayer(context);
		player.setSurface(new SurfaceView(context).getHolder());
		player.setVolume(0.8f);
		player.setBufferTime(1000);
		player.setListener(new PlayerListener() {
			public void onStarting() { print("player", "onStarting"); }
			public void onConnecting() { print("player", "onConnecting"); }
			public void onConnected() { print("player", "onConnected"); }
			public void onPlaying() { print("player", "onPlaying"); }
			public void onVideoStart(VideoParam p) { print("player", "onVideoStart " + p.width + "x" + p.height); }
			public void onStopped() { print("player", "onStopped"); }
			public void onError(Exception e) { print("player", "onError " + e); }
		});
		player.startPlay(url);
		Rig.feed(publisher, 5000, () -> false);

		player.stopPlay();
		publisher.stopPublish();
		// A null publisher feeds no camera frames but still runs the looper, so the stop events
		// can be printed before release.
		Rig.feed(null, 1000, () -> false);
		publisher.release();

		// There are 32 slots because the H.264 unit type is the low five bits of the byte after
		// each unit's four-byte prefix. Slots 7, 5 and 1 are the ones printed.
		int[] types = new int[32];
		for (byte[] unit : Rig.units)
			types[unit[4] & 0x1f]++;
		System.out.printf("AudioTrack: %d bytes of PCM, %d samples louder than 1000%n", pcmBytes.get(), Rig.loud.get());
		System.out.printf("decoder: configured %dx%d, took %d units (SPS+PPS %d, IDR %d, slices %d)%n",
				Rig.decoderFormat.getInteger("width"), Rig.decoderFormat.getInteger("height"),
				Rig.units.size(), types[7], types[5], types[1]);
	}
}
