/*
 * Public entry point for RTMP live publishing. It owns a camera source, a microphone source and
 * one PublishSession, and passes configuration calls on to the sources. startPublish starts the
 * session thread and then the enabled sources; stopPublish stops the sources before the session.
 * Status changes reported from worker threads become notifier runnables posted to a Handler, so
 * listener callbacks run on the thread whose looper created the publisher.
 */
package com.braravel.publish;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceView;

import com.braravel.comm.AudioParam;
import com.braravel.comm.RTMPOrientation;
import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;

import java.io.IOException;

public class RTMPPublisher {
	public static String TAG = RTMPPublisher.class.getSimpleName();
	
	Context context;
	PublisherListener listener;
	AudioSource audioSource;
	CameraSource videoSource;
	PublishSession publishSession;
	
	
	/**
	 * Bound to the constructing thread's looper, so the publisher must be built on a thread that
	 * has one, such as the main thread.
	 */
	Handler handler = new Handler();
	
	/**
	 * Set by startPublish and cleared by stopPublish; while it is true, further startPublish calls
	 * do nothing.
	 */
	boolean starting = false;
	
	boolean cameraEnabled = true;
	
	boolean micEnabled = true;
	
	OrientationListener orientationListener;
	
	
	public RTMPPublisher(Context context) {
		
		this.context = context;
		
		this.videoSource = new CameraSource(context);
		videoSource.setOrientation(RTMPOrientation.Portrait);
		
		this.audioSource = new AudioSource(context);
		
		// Created after both sources, because its constructor registers encoders as their
		// delegates.
		publishSession = new PublishSession(this);
		
		orientationListener = new OrientationListener(this, context);
	}
	
	public void setListener(PublisherListener listener) {
		this.listener = listener;
	}
	
	public void setAudioParam(int samplingRate, int bitRate) {
		AudioParam param = new AudioParam(samplingRate, bitRate);
		audioSource.setAudioParam(param);
	}
	
	public void setVideoParam(int cropWidth, int cropHeight,
			int frameRate, int bitrate) {
		VideoParam param = new VideoParam();
		param.width = cropWidth;
		param.height = cropHeight;
		param.framerate = frameRate;
		param.bitrate = bitrate;
		
		videoSource.setVideoParam(param);
	}
	
	public void setCameraParam(int width) {
	}
	
	public void setVideoOrientation(RTMPOrientation orientation) {
		videoSource.setOrientation(orientation);
	}
	
	public void stopPreview() {
		videoSource.refreshPreview();
	}
	
	public void startPreview(SurfaceView view) {
		videoSource.setPreviewView(view);
		videoSource.refreshPreview();
	}
	
	/**
	 * Tracert.reset runs even when the call is ignored. The session thread starts first, so it can
	 * connect while the sources start. Media is dropped until the session has connected and queued
	 * metadata.
	 */
	public void startPublish(String url) {
		Tracert.reset();
		
		if (!starting) {
			publishSession.setUrl(url);
			publishSession.start();
			
			if (cameraEnabled)
				videoSource.start();
			
			if (micEnabled)
				audioSource.start();
			
			starting = true;
			notifyStarting();
		}
		
	}
	
	/**
	 * Stopping the sources first makes the encoder loops see isStreaming false and exit. Then the
	 * session stops, and its teardown stops only sources that are still streaming.
	 */
	public void stopPublish() {
		starting = false;
		
		if (audioSource.isStreaming())
			audioSource.stop();
		
		if (videoSource.isStreaming())
			videoSource.stop();
		
		publishSession.stop();
	}
	
	public boolean isStarting() {
		return starting;
	}
	
	/**
	 * While the session runs, the camera starts or stops at once; otherwise the flag only takes
	 * effect at the next startPublish.
	 */
	public void setCameraEnable(boolean enable) {
		cameraEnabled = enable;
		
		
		if (publishSession.isRunning()) {
			if (enable)
				videoSource.start();
			else 
				videoSource.stop();
		}
	}
	
	/**
	 * Same rule as the camera toggle: the change is immediate only while the session thread runs.
	 */
	public void setMicEnable(boolean enable) {
		micEnabled = enable;
		
		if (publishSession.isRunning()) {
			if (enable)
				audioSource.start();
			else 
				audioSource.stop();
		}
	}
	
	public void setCamera(boolean front) {
		try {
			// Front maps to camera id 1 and back to id 0; a failed switch is logged and ignored.
			videoSource.selectCamera(front ? 1 : 0);
		} catch(IOException e) {
			e.printStackTrace();
			Tracert.e(TAG, e.getMessage());
		}
	}
	
	public void switchCamera() {
		videoSource.switchCamera();
	}
	
	public void setFlashlightOn(boolean on) {
		videoSource.setFlashlight(on);
	}
	
	/**
	 * Notify that the stream is starting.
	 */
	protected void notifyStarting() {
		handler.post(new StartingNotifier(this));
	}
	
	/**
	 * Notify that the stream is connecting to the server.
	 */
	protected void notifyConnecting() {
		handler.post(new ConnectingNotifier(this));
	}
	
	/**
	 * Notifies that the client has connected to the server.
	 */
	public void onConnected() {
		handler.post(new ConnectedNotifier(this));
	}

	
	protected void notifyStopped() {
		handler.post(new StoppedNotifier(this));
	}
	
	protected void notifyStartPublish() {
		handler.post(new StartPublishNotifier(this));
	}
	
	
	/**
	 * Logged on the calling thread, then delivered to the listener through the handler.
	 */
	protected void notifyError(Exception e) {
		Tracert.e(TAG, e.getMessage());
		handler.post(new ErrorNotifier(this, e));
	}
	
	/**
	 * Releases the session first, then the sources; a source's release stops it only if it is
	 * still streaming.
	 */
	public void release() {
		publishSession.release();
		videoSource.release();
		audioSource.release();
	}
	
}
