/*
 * Runs a publisher and a player against a local RTMP URL in one test, with Robolectric's camera,
 * microphone, decoder and AudioTrack supplied by Devices. One Printer type logs every listener
 * callback of both to standard output. The test asserts nothing; at the end it prints counts of
 * decoded H.264 units and loud audio samples.
 */
package com.braravel.example;

import android.content.Context;
import android.view.SurfaceView;

import com.braravel.comm.VideoParam;
import com.braravel.play.PlayerListener;
import com.braravel.play.RTMPPlayer;
import com.braravel.publish.Devices;
import com.braravel.publish.PublisherListener;
import com.braravel.publish.RTMPPublisher;
import com.braravel.testlib.ShortWriteAudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Publishes camera frames and a tone for a few seconds with part 003's RTMPPublisher, plays the
 * stream back with its RTMPPlayer, and prints both listeners' events and what reached the
 * decoder and the AudioTrack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortWriteAudioTrack.class)
public class PublishPlayExample {
    /**
     * Serves as both listener types; onStopped sets stopped, which the final wait loop reads.
     */
    static class Printer implements PublisherListener, PlayerListener {
        final String who;
        boolean stopped;

        Printer(String who) {
            this.who = who;
        }

        void print(String event) {
            System.out.println(who + ": " + event);
        }

        public void onStarting() { print("onStarting"); }
        public void onConnecting() { print("onConnecting"); }
        public void onConnected() { print("onConnected"); }
        public void onStartPublish() { print("onStartPublish"); }
        public void onPlaying() { print("onPlaying"); }
        public void onVideoStart(VideoParam p) { print("onVideoStart " + p.width + "x" + p.height); }
        public void onStopped() { print("onStopped"); stopped = true; }
        public void onDisconnected() { print("onDisconnected"); }
        public void onError(Exception e) { print("onError " + e); }
    }

    @Test
    public void publishAndPlay() {
        Devices.setUp();
        Context ctx = RuntimeEnvironment.getApplication();
        // The current time makes the stream name unique per run.
        String url = "rtmp://127.0.0.1/live/example003-" + System.currentTimeMillis();
        Printer publishing = new Printer("publisher"), playing = new Printer("player");
        RTMPPublisher publisher = new RTMPPublisher(ctx);
        publisher.setListener(publishing);
        publisher.setVideoParam(320, 240, 15, 300);
        publisher.setAudioParam(44100, 64000);
        publisher.startPreview(new SurfaceView(ctx));
        System.out.println("publishing to " + url);
        publisher.startPublish(url);
        // Pumps camera frames and the main looper for up to 10 s, until the publisher's session is
        // ready, before the player is created.
        Devices.feed(publisher, 10000, () -> Devices.ready(publisher));

        RTMPPlayer player = new RTMPPlayer(ctx);
        player.setListener(playing);
        player.setSurface(new ShadowSurfaceView.FakeSurfaceHolder());
        player.setBufferTime(2000);
        player.startPlay(url);
        // The condition is always false, so frames are fed for the full 8 s while the player
        // receives them.
        Devices.feed(publisher, 8000, () -> false);
        player.stopPlay();
        publisher.stopPublish();
        // A null publisher means no camera frames are fed; the looper still runs until both
        // Printers have seen onStopped or 5 s pass.
        Devices.feed(null, 5000, () -> publishing.stopped && playing.stopped);
        publisher.release();

        int keyFrames = 0;
        // In a unit that starts with a four-byte start code, byte 4 is the NAL header, and its low
        // five bits are the type; 5 marks an IDR slice.
        for (byte[] unit : Devices.units)
            if (unit.length > 4 && (unit[4] & 0x1f) == 5)
                keyFrames++;
        System.out.println("decoder: " + Devices.units.size() + " H.264 units, " + keyFrames + " of them IDR");
        System.out.println("AudioTrack: " + Devices.loud.get() + " samples of the tone (|sample| > 1000)");
    }
}
