/*
 * Tests the RTMP player three ways: a live publish-and-play round trip through Robolectric's
 * devices, MediaRender's clock fed hand-made frames, and readTag parsing FLV tags built byte by
 * byte and served from memory by an overridden RTMPClient. Only the first test starts playback.
 */
package com.braravel.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.braravel.RTMPClient;
import com.braravel.comm.AudioTag;
import com.braravel.comm.ScriptTag;
import com.braravel.comm.VideoTag;
import com.braravel.publish.Devices;
import com.braravel.publish.RTMPPublisher;
import com.braravel.stream.AmfWriter;
import com.braravel.stream.FlvInputStream;
import com.braravel.stream.StreamBuffer;
import com.braravel.testlib.ShortWriteAudioTrack;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortWriteAudioTrack.class)
public class PlayTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void playsLiveStream() {
        Devices.setUp();
        String url = "rtmp://127.0.0.1/live/p3play" + System.nanoTime();
        Devices pub = new Devices(), ev = new Devices();
        RTMPPublisher p = pub.publish(ctx, url);
        assertTrue(Devices.feed(p, 8000, () -> Devices.ready(p)));
        RTMPPlayer player = new RTMPPlayer(ctx);
        // A one-element array lets the anonymous surface holder record keepScreenOn calls, since
        // inner classes capture only effectively final locals.
        boolean[] screenOn = {false};
        player.setSurface(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public void setKeepScreenOn(boolean on) {
                screenOn[0] = on;
            }
        });
        player.setListener(ev);
        player.setVolume(0.5f);
        player.setBufferTime(1000);
        // The test expects a request for 1000 ms to be stored as 2000.
        assertEquals(2000, player.bufferTime);
        player.setScreenOnWhilePlaying(true);
        long[] audioAtFirstUnit = {-1};
        // Records the audio renderer's rendered time when the decoder takes its first video unit;
        // -1 means not yet set.
        Devices.onUnit = () -> {
            if (audioAtFirstUnit[0] < 0)
                audioAtFirstUnit[0] = player.audioRenderer.renderedTime;
        };
        long start = System.currentTimeMillis();
        player.startPlay(url);
        // Playback counts as working once an IDR unit has been decoded, more than 4410 loud
        // samples (a tenth of a second's worth at 44100 Hz) have reached the AudioTrack, and
        // videoStart has fired.
        boolean played = Devices.feed(p, 20000, () -> Devices.hasUnit(5) && Devices.loud.get() > 4410
                && ev.events.contains("videoStart"));
        assertTrue(screenOn[0]);
        player.stopPlay();
        p.stopPublish();
        Devices.feed(null, 5000, () -> ev.events.contains("stopped"));
        p.release();
        assertTrue(played);
        assertFalse(screenOn[0]);
        // remove returns true only if starting was recorded. Taking it out keeps its position out
        // of the ordered comparison below.
        assertTrue(ev.events.remove("starting"));
        assertEquals(Arrays.asList("connecting", "connected", "playing", "videoStart", "stopped"), ev.events);
        // audio waits out the buffer time; video waits for the audio clock
        assertTrue(Devices.firstPcm - start >= 2000);
        assertTrue(audioAtFirstUnit[0] > 0);
    }

    @Test
    public void timesFramesBySampleTime() {
        // Sample times 0, 40 and 100 ms give delays of 40 and 60. The last delay is therefore 60,
        // the average is (40 + 60) / 2 = 50, and the rendered time is 100.
        MediaRender render = new MediaRender(new RTMPPlayer(ctx));
        for (int time : new int[] {0, 40, 100}) {
            StreamBuffer frame = new StreamBuffer();
            frame.sampleTime = time;
            render.renderFrame(frame);
        }
        assertEquals(3, render.frameCount);
        assertEquals(60, render.lastDelay);
        assertEquals(50, render.avgDelay);
        assertEquals(100, render.renderedTime);
    }

    /** One FLV tag as the server sends it: the previous tag's size, type, size, timestamp, extension, stream id, body. */
    static ByteBuffer tag(ByteBuffer out, int type, int time, byte[] body) {
        // Writes 11 as the previous tag size, then the type and a 24-bit size with only its low
        // byte set, so bodies must stay under 256 bytes. The 24-bit timestamp is big-endian, and
        // the extended byte and stream id are zero.
        out.putInt(11).put((byte) type).put(new byte[] {0, 0, (byte) body.length});
        return out.put(new byte[] {(byte) (time >> 16), (byte) (time >> 8), (byte) time, 0, 0, 0, 0}).put(body);
    }

    static byte[] bytes(int... b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            r[i] = (byte) b[i];
        return r;
    }

    @Test
    public void readsFlvTags() throws Exception {
        ByteBuffer meta = ByteBuffer.allocate(64);
        // AMF0 script data: the name onMetaData, then an ECMA array of two entries, width as the
        // number 320 and stereo as boolean true, closed by an empty key and the object end marker.
        AmfWriter amf = new AmfWriter(meta);
        amf.writeString("onMetaData");
        amf.writeByte((byte) 8);
        amf.writeInt(2);
        amf.writeKey("width");
        amf.writeNumber(320);
        amf.writeKey("stereo");
        amf.writeByte((byte) 1);
        amf.writeByte((byte) 1);
        amf.writeKey("");
        amf.writeByte((byte) 9);
        ByteBuffer flv = ByteBuffer.allocate(256);
        tag(flv, 18, 0, Arrays.copyOf(meta.array(), meta.position()));
        // Audio header 0x2E is 0010 1110: format 2, rate index 3 (44100 Hz), 16-bit samples and
        // mono, the values asserted below; three data bytes follow.
        tag(flv, 8, 0x123456, bytes(0x2E, 1, 2, 3));
        // An AVC sequence header: 0x17 is a key frame with codec 7, then packet type 0 and a zero
        // composition time. A decoder configuration record with one 2-byte SPS and one 1-byte PPS
        // follows.
        tag(flv, 9, 0, bytes(0x17, 0, 0, 0, 0, 1, 0x42, 0xC0, 0x1E, 0xFF, 0xE1, 0, 2, 0x67, 0x42, 1, 0, 1, 0x68));
        // 0x27 is an inter frame with packet type 1, followed by a 4-byte length of 1 and the NAL
        // byte 0x41. The data starts after five header bytes and is five bytes long.
        tag(flv, 9, 40, bytes(0x27, 1, 0, 0, 0, 0, 0, 0, 1, 0x41));
        RTMPClient client = new RTMPClient() {
            @Override
            public int read(byte[] data, int off, int len) {
                // Hands over everything written so far in one read, copied from the start, then
                // resets position so that every later read returns 0.
                len = Math.min(len, flv.position());
                System.arraycopy(flv.array(), 0, data, off, len);
                flv.position(0);
                return len;
            }
        };
        FlvInputStream in = new FlvInputStream(client);
        // setAccessible lets the test call readTag whatever its access. invoke wraps any exception
        // readTag throws in InvocationTargetException, which the last check unwraps.
        Method readTag = RTMPPlayer.class.getDeclaredMethod("readTag", FlvInputStream.class);
        readTag.setAccessible(true);
        RTMPPlayer player = new RTMPPlayer(ctx);

        ScriptTag script = (ScriptTag) readTag.invoke(player, in);
        assertEquals(320.0, script.getMetaData().get("width"));
        assertEquals(true, script.getMetaData().get("stereo"));
        player.handleMetaData(script); // no height: the default stays
        assertEquals(320, player.videoRenderer.width);
        assertEquals(480, player.videoRenderer.height);
        AudioTag audio = (AudioTag) readTag.invoke(player, in);
        assertEquals(0x123456, audio.timestamp);
        assertEquals(audio.timestamp, audio.sampleTime);
        assertEquals(2, audio.soundFormat);
        assertEquals(44100, audio.sampleRate());
        assertEquals(16, audio.sampleSize());
        assertEquals(1, audio.channels());
        assertEquals(1, audio.getDataOffset());
        assertEquals(3, audio.count);
        VideoTag config = (VideoTag) readTag.invoke(player, in);
        assertEquals(0, config.avcPacketType);
        assertArrayEquals(bytes(0x67, 0x42), config.avcConfig.spsList[0].data);
        assertArrayEquals(bytes(0x68), config.avcConfig.ppsList[0].data);
        VideoTag nal = (VideoTag) readTag.invoke(player, in);
        assertEquals(7, nal.codecId);
        assertEquals(1, nal.avcPacketType);
        assertEquals(40, nal.sampleTime);
        assertEquals(5, nal.readPos);
        assertEquals(5, nal.count);
        try {
            readTag.invoke(player, in);
            throw new AssertionError("read past the end");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof java.io.IOException);
        }
    }
}
