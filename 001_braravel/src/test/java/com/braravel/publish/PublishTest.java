/*
 * Publishes camera and microphone and waits for the publish event. It then plays the stream until
 * an IDR unit reaches the decoder and enough tone is heard, and checks the publisher's events and
 * the decoder's format.
 */
package com.braravel.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.SurfaceView;

import com.braravel.play.RTMPPlayer;
import com.braravel.testlib.ShortWriteAudioTrack;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortWriteAudioTrack.class)
public class PublishTest {
	@Test
	public void publishesMetadataVideoAndAudioThatPlayBack() {
		Rig.devices();
		Context ctx = RuntimeEnvironment.getApplication();
		String url = "rtmp://127.0.0.1/live/p001publish";
		Rig events = new Rig();
		RTMPPublisher publisher = new RTMPPublisher(ctx);
		publisher.setListener(events);
		publisher.setVideoParam(240, 320, 15, 300000);
		publisher.setAudioParam(44100, 64000);
		publisher.startPreview(new SurfaceView(ctx));
		publisher.startPublish(url);
		// isStarting is already true right after startPublish returns, and false right after
		// stopPublish.
		assertTrue(publisher.isStarting());
		assertTrue(Rig.feed(publisher, 5000, () -> events.events.contains("startPublish")));

		RTMPPlayer player = new RTMPPlayer(ctx);
		player.startPlay(url);
		// More than 4410 loud samples means at least a tenth of a second of tone at 44100 Hz.
		boolean played = Rig.feed(publisher, 15000, () -> Rig.hasUnit(5) && Rig.loud.get() > 4410);
		player.stopPlay();
		publisher.stopPublish();
		assertFalse(publisher.isStarting());
		// With a null publisher no camera frames are fed; only the looper runs until the stop
		// event.
		Rig.feed(null, 3000, () -> events.events.contains("stopped"));
		publisher.release();

		assertTrue(played);
		assertTrue(events.events.remove("starting"));
		assertEquals(Arrays.asList("connecting", "connected", "startPublish", "stopped"), events.events);
		// the metadata's size reached the decoder, then SPS with PPS and an IDR unit
		assertEquals(240, Rig.decoderFormat.getInteger("width"));
		assertEquals(320, Rig.decoderFormat.getInteger("height"));
		assertTrue(Rig.hasUnit(7));
	}
}
