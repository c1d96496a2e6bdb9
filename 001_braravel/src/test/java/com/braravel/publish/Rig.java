package com.braravel.publish;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;
import com.braravel.play.PlayerListener;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

/** Test rig: Robolectric's devices fed with a tone and camera frames, and a listener for both sides. */
public class Rig implements PublisherListener, PlayerListener {
	public static final List<byte[]> units = new CopyOnWriteArrayList<>();
	public static final AtomicLong loud = new AtomicLong();
	public static volatile MediaFormat decoderFormat;
	public static volatile AudioTrack track;
	public final List<String> events = new CopyOnWriteArrayList<>();
	public VideoParam videoStart;

	public static void devices() {
		units.clear();
		loud.set(0);
		decoderFormat = null;
		Tracert.setCallback(null);
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			long t;
			@Override
			public int readInShortArray(short[] a, int off, int n, boolean blocking) {
				sleep(n * 1000L / 44100);
				for (int i = 0; i < n; i++)
					a[off + i] = (short) (8000 * Math.sin(t++ * 2 * Math.PI * 440 / 44100));
				return n;
			}
		});
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
				new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				byte[] b = new byte[in.remaining()];
				in.get(b);
				units.add(b);
				out.put(b);
			}
			@Override
			public void onConfigured(MediaFormat f, Surface s, android.media.MediaCrypto c, int flags) {
				decoderFormat = f;
			}
		}));
		ShadowAudioTrack.addAudioDataListener((t, pcm, f) -> {
			track = t;
			for (int i = 0; i + 1 < pcm.length; i += 2)
				if (Math.abs((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8)) > 1000)
					loud.incrementAndGet();
		});
	}

	/** True once the decoder has taken a unit of this NAL type behind a start code. */
	public static boolean hasUnit(int type) {
		for (byte[] u : units)
			if (u.length > 4 && u[3] == 1 && (u[4] & 0x1f) == type)
				return true;
		return false;
	}

	/** An NV21 640x480 frame: flat in the middle, checkered at the left and right edges. */
	static final byte[] FRAME = new byte[640 * 480 * 3 / 2];
	static {
		for (int i = 0; i < FRAME.length; i++) {
			int x = i % 640, y = i / 640;
			FRAME[i] = (byte) (y < 480 && (x < 140 || x >= 500) && ((x / 8 + y / 8) & 1) == 1 ? 230 : 128);
		}
	}

	/** Feeds camera frames at about 15 fps and runs the main looper until done or the deadline. */
	public static boolean feed(RTMPPublisher p, long ms, BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Camera c = p == null ? null : p.videoSource.camera;
			if (c != null)
				shadowOf(c).invokePreviewCallback(FRAME);
			shadowOf(Looper.getMainLooper()).idle();
			sleep(66);
		}
		return true;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public void onStarting() { events.add("starting"); }
	public void onConnecting() { events.add("connecting"); }
	public void onConnected() { events.add("connected"); }
	public void onStartPublish() { events.add("startPublish"); }
	public void onPlaying() { events.add("playing"); }
	public void onVideoStart(VideoParam p) { videoStart = p; events.add("videoStart"); }
	public void onStopped() { events.add("stopped"); }
	public void onDisconnected() { events.add("disconnected"); }
	public void onError(Exception e) { events.add("error"); }
}
