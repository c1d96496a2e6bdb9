package com.braravel.publish;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.braravel.comm.VideoParam;
import com.braravel.play.PlayerListener;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

/** Robolectric's devices fed with a tone and preview frames, what reaches the decoder and AudioTrack, and listener events. */
public class Devices implements PublisherListener, PlayerListener {
    public static final List<byte[]> units = new CopyOnWriteArrayList<>();
    public static final AtomicLong loud = new AtomicLong();
    public static volatile long firstPcm;
    public static volatile Runnable onUnit;
    public final List<String> events = new CopyOnWriteArrayList<>();
    static final byte[] FRAME = new byte[640 * 480 * 3 / 2];

    public static void setUp() {
        units.clear();
        loud.set(0);
        firstPcm = 0;
        onUnit = null;
        for (int i = 0; i < FRAME.length; i++)
            FRAME[i] = (byte) ((i % 640 / 16 + i / 640 / 16) % 2 * 100 + 60);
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
        ShadowMediaCodec.addDecoder("video/avc", new CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.get(b);
            if (onUnit != null)
                onUnit.run();
            units.add(b);
            out.put(b);
        }));
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
            ByteBuffer b = ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            while (b.remaining() > 1)
                if (Math.abs(b.getShort()) > 1000 && loud.incrementAndGet() == 1)
                    firstPcm = System.currentTimeMillis();
        });
    }

    /** A publisher at 320x240, 15 fps, 300 kbps and 44100 Hz, publishing to url. */
    public RTMPPublisher publish(Context ctx, String url) {
        RTMPPublisher p = new RTMPPublisher(ctx);
        p.setListener(this);
        p.setVideoParam(320, 240, 15, 300);
        p.setAudioParam(44100, 64000);
        p.startPreview(new SurfaceView(ctx));
        p.startPublish(url);
        return p;
    }

    public static boolean ready(RTMPPublisher p) {
        return p.session.isReady();
    }

    public static boolean hasUnit(int type) {
        for (byte[] u : units)
            if (u.length > 4 && u[3] == 1 && (u[4] & 0x1f) == type)
                return true;
        return false;
    }

    /** Feeds preview frames at about 15 fps and runs the main looper until done or the deadline. */
    public static boolean feed(RTMPPublisher p, long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            Camera c = p == null ? null : p.camera.hardwareCamera;
            if (c != null)
                shadowOf(c).invokePreviewCallback(FRAME);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(66);
        }
        return true;
    }

    /** The reports the stand-in service holds, as JSON. */
    public static String reports() throws Exception {
        String url = System.getProperty("braravel.report.url").replace("/report", "/reports");
        try (InputStream in = new URL(url).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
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
    public void onVideoStart(VideoParam p) { events.add("videoStart"); }
    public void onStopped() { events.add("stopped"); }
    public void onDisconnected() { events.add("disconnected"); }
    public void onError(Exception e) { events.add("error"); }
}
