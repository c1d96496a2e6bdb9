/*
 * Points a publisher and a player at a local port expected to have no server. Checks that each one
 * retries, gives up after the back-off, and reports connecting, error and stopped in that order.
 */
package com.braravel.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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
public class FailTest {
	@Test
	public void publisherAndPlayerRetryWithBackOffThenReportTheError() {
		Rig.devices();
		Context ctx = RuntimeEnvironment.getApplication();
		String url = "rtmp://127.0.0.1:19350/live/p001fail";
		Rig published = new Rig(), played = new Rig();
		RTMPPublisher publisher = new RTMPPublisher(ctx);
		publisher.setListener(published);
		RTMPPlayer player = new RTMPPlayer(ctx);
		player.setListener(played);
		long start = System.currentTimeMillis();
		publisher.startPublish(url);
		player.startPlay(url);
		// four attempts, 2 + 4 + 8 s apart
		assertTrue(Rig.feed(publisher, 30000,
				() -> published.events.contains("stopped") && played.events.contains("stopped")));
		// The 14 s floor is the sum of the waits, so giving up early fails the test; the 30 s
		// deadline leaves room.
		assertTrue(System.currentTimeMillis() - start >= 14000);
		publisher.release();
		for (Rig events : Arrays.asList(published, played)) {
			// starting may come at any point, so only its presence is checked.
			assertTrue(events.events.remove("starting"));
			assertEquals(Arrays.asList("connecting", "error", "stopped"), events.events);
		}
	}
}
