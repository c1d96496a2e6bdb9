/*
 * Tests RTMPPublisher end to end and in parts: a publish that a player decodes, camera, mic and
 * network changes while live, failed connections, the uncaught-exception reporter, and how
 * VideoStream turns encoder output into FLV video tags. setUp resets Devices before each test.
 */
package com.braravel.publish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.net.ConnectivityManager;

import com.braravel.comm.MediaTag;
import com.braravel.comm.RTMPOrientation;
import com.braravel.comm.Tracert;
import com.braravel.play.RTMPPlayer;
import com.braravel.testlib.ShortWriteAudioTrack;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortWriteAudioTrack.class)
public class PublishTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final Devices ev = new Devices();

    @Before
    public void setUp() {
        Devices.setUp();
    }

    /**
     * Pumps the looper for up to 10 s until onStopped, then releases. It then requires that
     * starting was recorded and removes it, so tests can compare the remaining events as an
     * ordered list.
     */
    void stop(RTMPPublisher p) {
        p.stopPublish();
        Devices.feed(null, 10000, () -> ev.events.contains("stopped"));
        p.release();
        assertTrue(ev.events.remove("starting"));
    }

    @Test
    public void publishesVideoAndAudioThatPlayBack() {
        String url = "rtmp://127.0.0.1/live/p3pub" + System.nanoTime();
        RTMPPublisher p = ev.publish(ctx, url);
        assertTrue(Devices.feed(p, 8000, () -> p.session.isReady()));
        RTMPPlayer player = new RTMPPlayer(ctx);
        player.startPlay(url);
        // Waits up to 20 s for an IDR unit at the decoder and more than 4410 loud samples at the
        // AudioTrack.
        boolean played = Devices.feed(p, 20000, () -> Devices.hasUnit(5) && Devices.loud.get() > 4410);
        player.stopPlay();
        stop(p);
        assertTrue(played);
        // NAL type 7 is an SPS; the decoder must also have taken one.
        assertTrue(Devices.hasUnit(7));
        assertEquals(Arrays.asList("connecting", "connected", "stopped"), ev.events);
    }

    @Test
    public void controlsWhilePublishing() {
        RTMPPublisher p = ev.publish(ctx, "rtmp://127.0.0.1/live/p3ctl" + System.nanoTime());
        assertTrue(Devices.feed(p, 8000, () -> p.session.isReady()));
        p.setCamera(true);
        // true opens camera id 1, and switchCamera goes back to id 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        p.switchCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        p.setFlashlightOn(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, p.camera.hardwareCamera.getParameters().getFlashMode());
        p.setVideoOrientation(RTMPOrientation.LandscapeLeft);
        // Disabling the camera stops streaming and drops the hardware camera; about 300 ms pass
        // before it is enabled again.
        p.setCameraEnable(false);
        assertFalse(p.camera.isStreaming());
        assertNull(p.camera.hardwareCamera);
        Devices.feed(p, 300, () -> false);
        p.setCameraEnable(true);
        // the restarted encoder takes the new orientation
        assertTrue(Devices.feed(p, 5000, () -> ShadowLog.getLogsForTag("VideoCodec").stream()
                .anyMatch(l -> l.msg.contains("orientation:4"))));
        p.setMicEnable(false);
        assertFalse(p.audio.isStreaming());
        p.setMicEnable(true);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, p.audio.recorder.getRecordingState());
        p.stopPreview();
        // The test expects the camera to keep previewing after stopPreview.
        assertTrue(shadowOf(p.camera.hardwareCamera).isPreviewing());
        // No active network plus a connectivity broadcast must produce onDisconnected within 2 s.
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Devices.feed(p, 2000, () -> ev.events.contains("disconnected")));
        stop(p);
        assertEquals(Arrays.asList("connecting", "connected", "disconnected", "stopped"), ev.events);
    }

    @Test
    public void failedConnectionsRetryThenReport() throws Exception {
        // Both the publisher and the player are pointed at port 19350, and the test expects each
        // to fail.
        String url = "rtmp://127.0.0.1:19350/live/p3fail" + System.nanoTime();
        RTMPPublisher p = ev.publish(ctx, url);
        Devices pl = new Devices();
        RTMPPlayer player = new RTMPPlayer(ctx);
        player.setListener(pl);
        long start = System.currentTimeMillis();
        player.startPlay(url);
        assertTrue(Devices.feed(p, 30000, () -> ev.events.contains("error") && pl.events.contains("error")));
        // four tries with waits of 2, 4 and 8 s between them
        assertTrue(System.currentTimeMillis() - start >= 14000);
        player.stopPlay();
        stop(p);
        assertTrue(pl.events.remove("starting"));
        assertEquals(Arrays.asList("connecting", "stopped", "error"), pl.events);
        assertEquals(Arrays.asList("connecting", "stopped", "error"), ev.events);
        // Tracert.handleException reported both failures to the stand-in service
        for (String tag : new String[] {"PublishSession", "palyer error"})
            assertTrue(tag, Devices.feed(null, 5000, () -> reported(tag, "cannot connect to:" + url)));
    }

    @Test
    public void uncaughtExceptionIsReportedThenHandedOn() throws Exception {
        // The JVM-wide default handler is saved here and restored in finally, so later tests keep
        // it.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = {null};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        ReflectionHelpers.setStaticField(Tracert.class, "s_ReportExceptionHandler", null);
        String msg = "crash" + System.nanoTime();
        try {
            Tracert.init();
            Thread crash = new Thread(() -> { throw new IllegalStateException(msg); });
            crash.start();
            crash.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        // The exception must also reach the handler installed before init.
        assertEquals(msg, handedOn[0].getMessage());
        assertTrue(Devices.feed(null, 5000, () -> reported("uncaughtException", msg)));
    }

    static boolean reported(String tag, String msg) {
        try {
            // Fetches every stored report as a JSON array and looks for one with exactly this tag
            // whose message contains msg. Any fetch or parse error prints the trace and returns
            // false, so callers polling through feed simply try again.
            JSONArray all = new JSONArray(Devices.reports());
            for (int i = 0; i < all.length(); i++)
                if (all.getJSONObject(i).getString("tag").equals(tag) && all.getJSONObject(i).getString("msg").contains(msg))
                    return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Test
    public void handleEncodedSendsHeaderOnceThenFrames() throws Exception {
        // Builds a VideoStream on the publisher's camera and session without starting either; the
        // packets it queues are read back from the session.
        RTMPPublisher p = new RTMPPublisher(ctx);
        VideoStream vs = new VideoStream(p.camera, p.session);
        vs.outBuffer = ByteBuffer.allocate(64);
        vs.timestamp = 40;
        // Eight encoder outputs: an IDR slice, an SPS and a PPS behind 4- and 3-byte start codes,
        // a second SPS, a non-IDR slice, an SEI, an IDR header with no payload, and bytes without
        // a leading start code.
        encode(vs, 0, 0, 0, 1, 0x65, 1, 2);
        encode(vs, 0, 0, 1, 0x67, 0x42, 0xC0, 0x1E, 0xDA);
        encode(vs, 0, 0, 0, 1, 0x68, 0xCE, 0x3C, 0x80);
        encode(vs, 0, 0, 0, 1, 0x67, 0x4D, 0, 0, 0);
        encode(vs, 0, 0, 0, 1, 0x41, 7);
        encode(vs, 0, 0, 0, 1, 0x06, 5);
        encode(vs, 0, 0, 1, 0x65);
        encode(vs, 0, 1, 0, 1, 0x65, 1);
        // Exactly three tags are expected, in this order: the IDR slice, one sequence header at
        // time 0 built from the first SPS and the PPS, and the non-IDR slice.
        sent(p, 40, 0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 1, 2);
        // Version 1, then profile, compatibility and level matching the three SPS bytes after its
        // header, then 0xFF and 0xE1 for one SPS, then each parameter set with a 2-byte length.
        sent(p, 0, 0x17, 0, 0, 0, 0, 1, 0x42, 0xC0, 0x1E, 0xFF, 0xE1, 0, 5, 0x67, 0x42, 0xC0, 0x1E, 0xDA,
                1, 0, 4, 0x68, 0xCE, 0x3C, 0x80);
        // Frame tags carry a 4-byte length before each NAL in place of a start code.
        sent(p, 40, 0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 7);
        assertNull(p.session.packets.take());
    }

    static byte[] bytes(int... b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            r[i] = (byte) b[i];
        return r;
    }

    static void encode(VideoStream vs, int... b) throws Exception {
        vs.handleEncoded(bytes(b), b.length);
    }

    static void sent(RTMPPublisher p, int timestamp, int... body) {
        // Takes the next queued packet and checks that it is an FLV video tag (type 9) with this
        // timestamp and these body bytes from its data offset.
        MediaTag t = (MediaTag) p.session.packets.take();
        assertEquals(9, t.type);
        assertEquals(timestamp, t.timestamp);
        assertArrayEquals(bytes(body), Arrays.copyOfRange(t.getArray(), t.getDataOffset(), t.getDataOffset() + t.count));
    }
}
