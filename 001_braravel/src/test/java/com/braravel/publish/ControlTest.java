/*
 * Drives a running publisher through its camera, flash, orientation, microphone and preview
 * controls, and checks the Robolectric shadows after each one. Video packet sizes are read back
 * from the publisher's trace messages. The largest packet before and after the orientation change
 * is compared to check that the new crop reached the encoder.
 */
package com.braravel.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.view.SurfaceView;

import com.braravel.comm.RTMPOrientation;
import com.braravel.comm.Tracert;
import com.braravel.testlib.ShortWriteAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortWriteAudioTrack.class)
public class ControlTest {
	@Test
	public void controlsCameraMicAndOrientationWhilePublishing() {
		Rig.devices();
		// sizes of the video packets sent, from the publisher's trace
		List<Integer> sent = new CopyOnWriteArrayList<>();
		Tracert.setCallback((level, tag, msg) -> {
			// The size is the number after count: in the trace message.
			if (msg.startsWith("sendPacket-> packetType:9,"))
				sent.add(Integer.parseInt(msg.replaceAll(".*count:(\\d+).*", "$1")));
		});
		Context ctx = RuntimeEnvironment.getApplication();
		SurfaceView view = new SurfaceView(ctx);
		Rig events = new Rig();
		RTMPPublisher publisher = new RTMPPublisher(ctx);
		publisher.setListener(events);
		publisher.setVideoParam(240, 320, 15, 300000);
		publisher.startPreview(view);
		publisher.startPublish("rtmp://127.0.0.1/live/p001control");
		CameraSource source = publisher.videoSource;
		assertTrue(Rig.feed(publisher, 5000, () -> sent.size() > 3));
		// The largest portrait packet is the baseline for the landscape check below.
		int portraitMax = sent.stream().max(Integer::compare).get();

		// Camera 1 opens here, and switchCamera then toggles back to camera 0.
		publisher.setCamera(true);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		publisher.switchCamera();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		publisher.setFlashlightOn(true);
		// "torch" is the string value of FLASH_MODE_TORCH.
		assertEquals("torch", source.camera.getParameters().getFlashMode());

		// the new orientation reaches the encoder when the camera restarts: the landscape crop
		// leaves out the checkered edges of the frame
		publisher.setVideoOrientation(RTMPOrientation.LandscapeRight);
		Camera camera = source.camera;
		publisher.setCameraEnable(false);
		assertTrue(shadowOf(camera).isReleased());
		// Lets frames already in flight drain, so sent then holds only packets made after the
		// restart.
		Rig.feed(publisher, 300, () -> false);
		sent.clear();
		publisher.setCameraEnable(true);
		assertTrue(shadowOf(source.camera).isPreviewing());
		assertTrue(Rig.feed(publisher, 5000, () -> sent.size() > 3));
		// Every landscape packet must stay under a quarter of the portrait maximum.
		assertTrue(sent.stream().max(Integer::compare).get() * 4 < portraitMax);

		AudioRecord recorder = publisher.audioSource.recorder;
		publisher.setMicEnable(false);
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());
		publisher.setMicEnable(true);
		// Re-enabling the microphone makes a new recorder rather than restarting the stopped one.
		assertNotSame(recorder, publisher.audioSource.recorder);
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, publisher.audioSource.recorder.getRecordingState());

		publisher.stopPreview();
		// Calling stopPreview while publishing leaves the camera previewing on the same holder.
		assertTrue(shadowOf(source.camera).isPreviewing());
		assertSame(view.getHolder(), shadowOf(source.camera).getPreviewDisplay());
		publisher.stopPublish();
		assertTrue(Rig.feed(publisher, 3000, () -> events.events.contains("stopped")));
		publisher.release();
	}
}
