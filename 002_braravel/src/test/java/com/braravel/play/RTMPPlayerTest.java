/*
 * Tests RTMPPlayer against a LivePublisher sending to a local server, and without a server. The
 * live test checks the order of listener events, the keep-screen-on flag, that audio was heard,
 * and that the decoder first gets the publisher's SPS and PPS and then only units the publisher
 * sent, each behind a start code. Other tests check that metadata without a size keeps the default
 * 640x480, and that a connection that fails is retried and then reported as an error followed by
 * stopped.
 */
package com.braravel.play;

import static com.braravel.testlib.RobolectricDevices.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braravel.LivePublisher;
import com.braravel.comm.ScriptTag;
import com.braravel.comm.VideoParam;
import com.braravel.testlib.ShortWriteAudioTrack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortWriteAudioTrack.class)
public class RTMPPlayerTest {
	/**
	 * The 4-byte start code placed before each unit handed to the decoder.
	 */
	static final byte[] START = {0, 0, 0, 1};
	/**
	 * Listener events in the order they arrived, compared whole at the end of a test.
	 */
	final List<String> events = new ArrayList<>();
	/**
	 * The last value the player passed to setKeepScreenOn.
	 */
	boolean screenOn;

	@Before
	public void setUp() {
		setUpDevices();
	}

	/**
	 * Builds a player with a fake surface, a 1-second buffer, screen-on while playing and a
	 * listener that records events, then starts it on url.
	 */
	RTMPPlayer play(String url) {
		RTMPPlayer player = new RTMPPlayer(RuntimeEnvironment.getApplication());
		player.setSurface(new ShadowSurfaceView.FakeSurfaceHolder() {
			public void setKeepScreenOn(boolean on) { screenOn = on; }
		});
		player.setBufferTime(1000);
		player.setScreenOnWhilePlaying(true);
		player.setListener(new PlayerListener() {
			public void onStarting() { events.add("starting"); }
			public void onConnecting() { events.add("connecting"); }
			public void onConnected() { events.add("connected"); }
			public void onPlaying() { events.add("playing"); }
			public void onStopped() { events.add("stopped"); }
			public void onVideoStart(VideoParam p) { events.add("videoStart " + p.width + "x" + p.height); }
			public void onError(Exception e) { events.add("error " + e.getMessage()); }
		});
		player.startPlay(url);
		return player;
	}

	void await(BooleanSupplier done, long ms) {
		feed(() -> null, null, ms, done);
	}

	@Test
	public void playsLiveStream() throws Exception {
		LivePublisher publisher = new LivePublisher("rtmp://127.0.0.1/live/p002play", 320, 240);
		try {
			// Waits until the publisher has sent more than three units, so the player finds data
			// on the stream.
			await(() -> publisher.sentUnits.size() > 3, 10000);
			RTMPPlayer player = play("rtmp://127.0.0.1/live/p002play");
			// Waits for audible audio, more than 10 decoded units and the reported video size.
			await(() -> loud.get() > 0 && units.size() > 10 && events.contains("videoStart 320x240"), 20000);
			assertTrue(screenOn);
			player.stopPlay();
			await(() -> events.contains("stopped"), 10000);
		} finally {
			publisher.stop();
		}
		assertEquals(asList("starting", "connecting", "connected", "playing", "videoStart 320x240", "stopped"), events);
		assertTrue(loud.get() > 0);
		assertFalse(screenOn);
		// Two start codes take 8 bytes, followed by the SPS and the PPS.
		ByteBuffer header = ByteBuffer.allocate(8 + publisher.sps.length + publisher.pps.length);
		header.put(START).put(publisher.sps).put(START).put(publisher.pps);
		byte[][] decoded = units.toArray(new byte[0][]);
		// The first unit the decoder takes must be the SPS and PPS together, each behind a start
		// code.
		assertArrayEquals(header.array(), decoded[0]);
		for (byte[] unit : Arrays.copyOfRange(decoded, 1, decoded.length)) {
			assertArrayEquals(START, Arrays.copyOf(unit, 4));
			// ByteBuffer equality compares the remaining bytes, so each later unit without its
			// start code must match a unit that was sent.
			assertTrue(publisher.sentUnits.contains(ByteBuffer.wrap(unit, 4, unit.length - 4).slice()));
		}
	}

	@Test
	public void metadataWithoutSizeKeepsTheVideoSize() throws Exception {
		byte[] body = LivePublisher.script(new String[] {"onMetaData"}, 1, "audiocodecid", 2);
		ScriptTag tag = new ScriptTag();
		tag.allocate(body.length);
		tag.getBuffer().put(body).flip();
		tag.parse();
		RTMPPlayer player = new RTMPPlayer(RuntimeEnvironment.getApplication());
		player.onMetaData(tag);
		// Metadata holding only audiocodecid leaves the default 640x480.
		assertEquals(640, player.videoRenderer.videoWidth);
		assertEquals(480, player.videoRenderer.videoHeight);
	}

	@Test
	public void failedConnectionRetriesThenReportsError() throws Exception {
		long start = System.currentTimeMillis();
		// Port 19350, where the test expects no server.
		play("rtmp://127.0.0.1:19350/live/p002fail");
		await(() -> events.contains("stopped"), 30000);
		// At least 14 seconds must pass, so the player waited between attempts before giving up.
		assertTrue(System.currentTimeMillis() - start >= 14000);
		// Connecting is reported once despite the retries, and the error names the URL.
		assertEquals(asList("starting", "connecting", "error cannot connect to:rtmp://127.0.0.1:19350/live/p002fail",
				"stopped"), events);
		assertFalse(screenOn);
	}
}
