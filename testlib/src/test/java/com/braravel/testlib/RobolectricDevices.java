package com.braravel.testlib;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

/** Robolectric's microphone fed a 440 Hz tone, and what reaches its H.264 decoder and AudioTrack. */
public class RobolectricDevices {
	public static final List<byte[]> units = new CopyOnWriteArrayList<>();
	/** Samples louder than 1000 that reached an AudioTrack; firstPcm is when the first did. */
	public static final AtomicLong loud = new AtomicLong();
	public static volatile long firstPcm;
	public static volatile AudioTrack track;
	public static volatile MediaFormat decoderFormat;
	/** Runs as the decoder takes each unit. */
	public static volatile Runnable onUnit;

	public static void setUpDevices() {
		units.clear();
		loud.set(0);
		firstPcm = 0;
		decoderFormat = null;
		onUnit = null;
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			long t;
			@Override
			public int readInShortArray(short[] a, int off, int n, boolean blocking) {
				sleep(n * 1000L / 44100);
				for (int i = 0; i < n; i++)
					a[off + i] = toneSample(t++);
				return n;
			}
		});
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
				new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				byte[] b = new byte[in.remaining()];
				in.get(b);
				if (onUnit != null)
					onUnit.run();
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
				if (Math.abs((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8)) > 1000 && loud.incrementAndGet() == 1)
					firstPcm = System.currentTimeMillis();
		});
	}

	/** Sample number index of a 440 Hz tone at 44100 Hz, amplitude 8000. */
	public static short toneSample(long index) {
		return (short) (8000 * Math.sin(index * 2 * Math.PI * 440 / 44100));
	}

	/** True once the decoder has taken a unit of this NAL type behind a start code. */
	public static boolean hasUnit(int type) {
		for (byte[] u : units)
			if (u.length > 4 && u[3] == 1 && (u[4] & 0x1f) == type)
				return true;
		return false;
	}

	/** Hands frame to the camera's preview callback at about 15 fps and runs the main looper until done or the deadline. */
	public static boolean feed(Supplier<Camera> camera, byte[] frame, long ms, BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Camera c = camera.get();
			if (c != null)
				shadowOf(c).invokePreviewCallback(frame);
			shadowOf(Looper.getMainLooper()).idle();
			sleep(66);
		}
		return true;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
