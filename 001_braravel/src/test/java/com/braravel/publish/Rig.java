package com.braravel.publish;

import android.hardware.Camera;

import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;
import com.braravel.play.PlayerListener;
import com.braravel.testlib.RobolectricDevices;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowCamera;

/** Test rig: Robolectric's devices fed with a tone and camera frames, and a listener for both sides. */
public class Rig extends RobolectricDevices implements PublisherListener, PlayerListener {
	public final List<String> events = new CopyOnWriteArrayList<>();
	public VideoParam videoStart;

	public static void devices() {
		Tracert.setCallback(null);
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
		setUpDevices();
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
		return feed(() -> p == null ? null : p.videoSource.camera, FRAME, ms, done);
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
