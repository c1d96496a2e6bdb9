/*
 * Front object for live publishing: it builds the camera and audio streams, a PublishSession and a
 * ConnectionMonitor, and forwards capture settings to the streams. startPublish sets the session
 * URL and starts the session before camera and microphone; stopPublish stops them in the reverse
 * order. Listener notifications are posted as notifier runnables on a Handler, so they run on the
 * thread whose Looper was current when the publisher was built.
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

/**
 * 直播推流
 *
 */
public class RTMPPublisher {
    public static String TAG = RTMPPublisher.class.getSimpleName();
    CameraStream camera;
    AudioStream audio;
    PublishSession session;
    Context context;
    /**
     * Created with the constructing thread's Looper, so the constructor must run on a thread that
     * has one.
     */
    Handler handler = new Handler();
    PublisherListener listener;
    ConnectionMonitor monitor;

    /**
     * Set by startPublish and cleared by stopPublish; it keeps a second start from running and is
     * what isStarting reports.
     */
    boolean publishing = false;

    boolean cameraEnabled = true;
    boolean micEnabled = true;

    public RTMPPublisher(Context context) {
        this.context = context;
        Tracert.init();
        camera = new CameraStream(context);
        camera.setOrientation(RTMPOrientation.Portrait);
        audio = new AudioStream(context);
        session = new PublishSession(this);
        monitor = new ConnectionMonitor(this, context);
    }

    public void setListener(PublisherListener listener) {
        this.listener = listener;
    }

    public void setAudioParam(int sampleRate, int channel) {
        AudioParam audioParam = new AudioParam(sampleRate, channel);
        audio.setParam(audioParam);
    }

    public void setVideoParam(int w, int h, int framerate, int vkbps) {
        VideoParam videoParam = new VideoParam();
        videoParam.width = w;
        videoParam.height = h;
        videoParam.framerate = framerate;
        videoParam.bitrate = vkbps;
        camera.setParam(videoParam);
    }

    public void setVideoOrientation(RTMPOrientation orientation) {
        camera.setOrientation(orientation);
    }

    public void stopPreview() {
        camera.refreshPreview();
    }

    public void startPreview(SurfaceView sfv) {
        this.camera.setPreviewSurface(sfv);
        this.camera.refreshPreview();
    }

    public void startPublish(String url) {
        Tracert.reset();
        // A second call while already publishing only resets the trace state.
        if (!publishing) {
            session.setUrl(url);
            session.start();
            // The enabled flags, which setCameraEnable or setMicEnable may have changed
            // beforehand, decide which streams start.
            if (cameraEnabled) {
                camera.start();
            }
            if (micEnabled) {
                audio.start();
            }
            publishing = true;
            postStarted();
        }
    }

    public void stopPublish() {
        // Each stream is stopped only if it is streaming, and no stopped notification is posted
        // here.
        publishing = false;
        if (audio.isStreaming()) {
            audio.stop();
        }
        if (camera.isStreaming()) {
            camera.stop();
        }
        session.stop();
    }

    public boolean isStarting() {
        return publishing;
    }

    public void setFlashlightOn(boolean on) {
        camera.setFlashlightOn(on);
    }

    public void setCameraEnable(boolean enable) {
        this.cameraEnabled = enable;
        // While the session is not running only the flag changes, and it takes effect at the next
        // startPublish.
        if (session.isRunning()) {
            if (enable) {
                camera.start();
            } else {
                camera.stop();
            }
        }
    }

    public void setMicEnable(boolean enable) {
        this.micEnabled = enable;
        if (session.isRunning()) {
            if (enable) {
                audio.start();
            } else {
                audio.stop();
            }
        }
    }

    public void setCameraParam(int index) {

    }

    public void setCamera(boolean isFrontCamera) {
        try {
            // true selects camera id 1 and false id 0; a failure to switch is reported through
            // postError.
            this.camera.setCameraId(isFrontCamera ? 1 : 0);
        } catch (IOException e) {
            e.printStackTrace();
            Tracert.e(TAG, e.getMessage());
            postError(e);
        }
    }

    /**
     * 切换前后摄像头
     */
    public void switchCamera() {
        this.camera.toggleCamera();
    }

    protected void postStarted() {
        handler.post(new StartingNotifier(this));
    }

    protected void postStopped() {
        handler.post(new StoppedNotifier(this));
    }

    public void onConnected() {
        handler.post(new ConnectedNotifier(this));
    }

    protected void postConnecting() {
        handler.post(new ConnectingNotifier(this));
    }

    protected void postDisconnected() {
        handler.post(new DisconnectedNotifier(this));
    }

    protected void postError(Exception e) {
        Tracert.e(TAG, e.getMessage());
        handler.post(new ErrorNotifier(this, e));
    }

    public void release() {
        // The session is released first, then the camera and audio streams.
        session.release();
        camera.release();
        audio.release();
    }

}
