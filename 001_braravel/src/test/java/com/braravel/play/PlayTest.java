/*
 * Publishes a stream and plays it back with volume and keep-screen-on set. It then checks the
 * player's event order, the video size it reports, the units that reached the decoder, and the
 * volume on the audio track.
 */
package com.braravel.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.braravel.publish.RTMPPublisher;
import com.braravel.publish.Rig;
import com.braravel.testlib.ShortWriteAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortWriteAudioTrack.class)
public class PlayTest {
	boolean screenOn;

	@Test
	public void playsAudioAndVideoWithVolumeAndScreenOn() {
		Rig.devices();
		Context ctx = RuntimeEnvironment.getApplication();
		String url = "rtmp://127.0.0.1/live/p001play";
		RTMPPublisher publisher = new RTMPPublisher(ctx);
		publisher.setVideoParam(240, 320, 15, 300000);
		publisher.startPublish(url);

		Rig events = new Rig();
		RTMPPlayer player = new RTMPPlayer(ctx);
		// A fake holder records keep-screen-on, so the test can see it turned on during play and
		// off after stop.
		player.setSurface(new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public void setKeepScreenOn(boolean on) {
				screenOn = on;
			}
		});
		player.setListener(events);
		player.setVolume(0.5f);
		player.setBufferTime(1000);
		player.setScreenOnWhilePlaying(true);
		Rig.feed(publisher, 1000, () -> false);
		player.startPlay(url);
		// Waits for the reported video start and more than 4410 loud samples, which is a tenth of
		// a second's worth at 44100 Hz.
		boolean played = Rig.feed(publisher, 15000, () -> events.videoStart != null && Rig.loud.get() > 4410);
		boolean keptOn = screenOn;
		// Copied before stopPlay, so the list holds only the events up to playback.
		List<String> playing = new ArrayList<>(events.events);
		player.stopPlay();
		Rig.feed(publisher, 3000, () -> events.events.contains("stopped"));
		publisher.release();

		assertTrue(played && keptOn && !screenOn);
		// starting only has to appear somewhere; the other events must come in exactly this order.
		assertTrue(playing.remove("starting"));
		assertEquals(Arrays.asList("connecting", "connected", "playing", "videoStart"), playing);
		assertEquals("stopped", events.events.get(events.events.size() - 1));
		assertEquals(240, events.videoStart.width);
		assertTrue(Rig.hasUnit(7) && Rig.hasUnit(5));
		assertEquals(0.5f, (float) ReflectionHelpers.getField(Rig.track, "mLeftVolume"), 0.01f);
	}
}
