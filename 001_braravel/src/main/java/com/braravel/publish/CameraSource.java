/*
 * Opens an Android camera when capture starts, forces NV21 preview frames, and passes each frame
 * buffer whole to dispatchFrame from the preview callback. startCapture and stopCapture, inherited
 * from AbstractStream, open and close the camera. camera is null whenever the device is closed,
 * and refreshPreview and setFlashlight do nothing in that state. selectCamera and switchCamera
 * reopen the device in place, keeping the preview view and the callback. The encode parameters and
 * orientation are only stored here for other code to read.
 */
package com.braravel.publish;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.braravel.comm.RTMPOrientation;
import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;

import java.io.IOException;

/**
 * Captures NV21 preview frames from a camera, which is open while the source streams, and hands
 * each one to dispatchFrame.
 */
@SuppressWarnings("deprecation")
public class CameraSource extends AbstractStream implements Camera.PreviewCallback {
	static final String TAG = CameraSource.class.getSimpleName();
	
	protected Camera camera;
	
	/**
	 * switchCamera only toggles between 0 and 1; selectCamera accepts any id.
	 */
	protected int cameraId = 0;
	
	protected RTMPOrientation orientation = RTMPOrientation.Portrait;
	
	protected VideoParam encodeParam = new VideoParam();
	
	protected SurfaceView previewView;
	
	public CameraSource(Context context) {
		super(context);
	}
	
	public VideoParam getEncodeParam() {
		return encodeParam;
	}
	
	/**
	 * The preview size in use.
	 */
	public VideoParam captureParam() {
		// Reads the live parameters, so the camera must be open. Only width and height are filled;
		// the other fields stay 0.
		Camera.Size size = camera.getParameters().getPreviewSize();
		VideoParam param = new VideoParam();
		param.width = size.width;
		param.height = size.height;
		return param;
	}
	
	public void setVideoParam(VideoParam param) {
		encodeParam = param;
	}
	
	public void setOrientation(RTMPOrientation orientation) {
		this.orientation = orientation;
	}
	
	public void setPreviewView(SurfaceView view) {
		previewView = view;
	}
	
	/**
	 * Restarts the preview of an open camera on the current preview view.
	 */
	public void refreshPreview() {
		if (camera == null)
			return;
		
		try {
			// The preview stops before the display changes and starts again after, so the new
			// holder takes effect, or no display for a null view.
			camera.stopPreview();
			camera.setPreviewDisplay(previewView == null ? null : previewView.getHolder());
			camera.startPreview();
		} catch (IOException e) {
			Tracert.e(TAG, e.getMessage());
		}
	}
	
	private void openCamera() throws IOException {
		camera = Camera.open(cameraId);
		
		Camera.Parameters params = camera.getParameters();
		params.setPreviewFormat(ImageFormat.NV21);
		camera.setParameters(params);
		
		if (previewView != null)
			camera.setPreviewDisplay(previewView.getHolder());
		
		// The callback is set before startPreview so that the first frame already reaches
		// onPreviewFrame.
		camera.setPreviewCallback(this);
		camera.startPreview();
	}
	
	private void closeCamera() {
		// The callback is cleared before release so no late frame reaches dispatchFrame. The
		// camera must be open when this is called.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}
	
	@Override
	protected void startCapture() {
		try {
			openCamera();
		} catch (IOException e) {
			// An IOException while opening is only logged.
			Tracert.e(TAG, e.getMessage());
		}
		
		streaming = true;
	}
	
	@Override
	protected void stopCapture() {
		closeCamera();
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The whole NV21 buffer is passed, starting at 0.
		dispatchFrame(data, 0, data.length);
	}
	
	/**
	 * Reopens the camera when it is running.
	 */
	public void selectCamera(int id) throws IOException {
		cameraId = id;
		
		// While the camera is closed, only the id changes, and the next start opens that camera.
		if (camera != null) {
			closeCamera();
			openCamera();
		}
	}
	
	public void switchCamera() {
		try {
			selectCamera(cameraId == 0 ? 1 : 0);
		} catch (IOException e) {
			Tracert.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Torch on, or flash off.
	 */
	public void setFlashlight(boolean on) {
		if (camera == null)
			return;
		
		Camera.Parameters params = camera.getParameters();
		params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(params);
	}
	
	@Override
	public String getSessionDescription() {
		return "Video";
	}
}
