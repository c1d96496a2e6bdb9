/*
 * Camera source. startMedia opens the camera by cameraId, attaches the preview surface if there is
 * one, registers this object for preview frames and starts the preview; stopMedia undoes these
 * steps. Each preview frame goes whole to deliverFrame. While the camera is open, changing the
 * camera id, refreshing the preview or setting the flash acts on it at once; while it is closed,
 * only the id is stored.
 */
package com.braravel.publish;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.braravel.comm.RTMPOrientation;
import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;

import java.io.IOException;

/**
 * Camera source. The camera is open while the stream runs, and each preview frame goes to
 * deliverFrame.
 */
@SuppressWarnings("deprecation")
public class CameraStream extends BaseStream implements Camera.PreviewCallback {
    static final String TAG = CameraStream.class.getSimpleName();

    /**
     * Null while the camera is closed.
     */
    Camera hardwareCamera;
    int cameraId = 0;
    int colorFormat;
    /**
     * Kept for the encoder settings; it is not read in this class.
     */
    RTMPOrientation orientation = RTMPOrientation.Portrait;
    VideoParam encodeParam = new VideoParam();
    SurfaceView previewSurface;

    public CameraStream(Context context) {
        super(context);
    }

    public void setParam(VideoParam param) {
        encodeParam = param;
    }

    public VideoParam getEncodeParam() {
        return encodeParam;
    }

    /**
     * The preview size in use.
     */
    public VideoParam getPreviewParam() {
        // Needs an open camera, since hardwareCamera is dereferenced.
        Camera.Size size = hardwareCamera.getParameters().getPreviewSize();
        VideoParam param = new VideoParam();
        param.width = size.width;
        param.height = size.height;
        return param;
    }

    public void setOrientation(RTMPOrientation orientation) {
        this.orientation = orientation;
    }

    public void setPreviewSurface(SurfaceView view) {
        previewSurface = view;
    }

    /**
     * Restarts the preview of an open camera on the current preview surface.
     */
    public void refreshPreview() {
        // Does nothing while the camera is closed.
        if (hardwareCamera == null)
            return;

        try {
            hardwareCamera.stopPreview();
            // A null surface detaches the preview display.
            hardwareCamera.setPreviewDisplay(previewSurface == null ? null : previewSurface.getHolder());
            hardwareCamera.startPreview();
        } catch (IOException e) {
            Tracert.e(TAG, e.getMessage());
        }
    }

    /**
     * Order: open, read the preview pixel format, attach the surface, register for frames, then
     * start the preview so that frames reach onPreviewFrame.
     */
    private void openCamera() throws IOException {
        hardwareCamera = Camera.open(cameraId);
        // colorFormat holds the preview format of the camera that was last opened.
        colorFormat = hardwareCamera.getParameters().getPreviewFormat();
        if (previewSurface != null)
            hardwareCamera.setPreviewDisplay(previewSurface.getHolder());
        hardwareCamera.setPreviewCallback(this);
        hardwareCamera.startPreview();
    }

    private void closeCamera() {
        // The callback is cleared before stopping and releasing, so no frame arrives for a
        // released camera.
        hardwareCamera.setPreviewCallback(null);
        hardwareCamera.stopPreview();
        hardwareCamera.release();
        hardwareCamera = null;
    }

    @Override
    protected void startMedia() {
        try {
            openCamera();
        } catch (IOException e) {
            // A failure to open is only logged, and startMedia goes on.
            Tracert.e(TAG, e.getMessage());
        }
        streaming = true;
    }

    @Override
    protected void stopMedia() {
        closeCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The whole frame buffer, from offset 0.
        deliverFrame(data, 0, data.length);
    }

    /**
     * Reopens the camera when it is open.
     */
    public void setCameraId(int id) throws IOException {
        // Stored even while closed, so the next open uses it.
        cameraId = id;
        if (hardwareCamera != null) {
            closeCamera();
            openCamera();
        }
    }

    public void toggleCamera() {
        try {
            // Switches only between cameras 0 and 1.
            setCameraId(cameraId == 0 ? 1 : 0);
        } catch (IOException e) {
            Tracert.e(TAG, e.getMessage());
        }
    }

    /**
     * Torch on, or flash off.
     */
    public void setFlashlightOn(boolean on) {
        if (hardwareCamera == null)
            return;

        Camera.Parameters params = hardwareCamera.getParameters();
        params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        // The parameters are read, changed and written back, so the other settings stay as they
        // are.
        hardwareCamera.setParameters(params);
    }

    @Override
    public String getSessionDescription() {
        return "Video";
    }
}
