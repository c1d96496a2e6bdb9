package com.braravel.publish;

import android.content.Context;
import android.view.SurfaceView;

import com.braravel.comm.VideoParam;
import com.braravel.play.PlayerListener;
import com.braravel.testlib.RobolectricDevices;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Robolectric's devices fed with a tone and preview frames, what reaches the decoder and AudioTrack, and listener events. */
public class Devices extends RobolectricDevices implements PublisherListener, PlayerListener {
    public final List<String> events = new CopyOnWriteArrayList<>();
    static final byte[] FRAME = new byte[640 * 480 * 3 / 2];

    public static void setUp() {
        for (int i = 0; i < FRAME.length; i++)
            FRAME[i] = (byte) ((i % 640 / 16 + i / 640 / 16) % 2 * 100 + 60);
        setUpDevices();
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

    /** Feeds preview frames at about 15 fps and runs the main looper until done or the deadline. */
    public static boolean feed(RTMPPublisher p, long ms, BooleanSupplier done) {
        return feed(() -> p == null ? null : p.camera.hardwareCamera, FRAME, ms, done);
    }

    /** The reports the stand-in service holds, as JSON. */
    public static String reports() throws Exception {
        String url = System.getProperty("braravel.report.url").replace("/report", "/reports");
        try (InputStream in = new URL(url).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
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
