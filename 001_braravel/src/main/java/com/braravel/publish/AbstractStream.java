/*
 * Base for capture sources: it tracks whether capture is running, holds one delegate, and forwards
 * frames to that delegate only while streaming. start() has the subclass begin capture and then
 * starts the delegate. stop() ends capture at most once per streaming run, logging and swallowing
 * its errors, and stops the delegate on every call.
 */
package com.braravel.publish;

import android.content.Context;

public abstract class AbstractStream implements Stream {
	protected Context context;
	/**
	 * Volatile because other threads read it without the lock, for example encoder loops through
	 * StreamEncoder.isRunning.
	 */
	protected volatile boolean streaming = false;
	protected boolean configured = false;
	
	protected StreamDelegate delegate;
	
	/**
	 * Bitrate of the stream; 0 by default.
	 */
	public long getBitrate() {
		return 0;
	}
	
	public boolean isStreaming() {
		return streaming;
	}
	
	public synchronized void configure() {
		if (streaming) 
			throw new IllegalStateException("Can't be called while streaming.");
		
		configured = true;
	}
	
	/**
	 * Hands a captured frame to the delegate while streaming.
	 */
	protected void dispatchFrame(byte[] data, int offset, int length) {
		// Frames delivered after stop() has cleared the flag are dropped here.
		if (!isStreaming())
			return;
		
		if (delegate != null) {
			delegate.onFrame(this, data, offset, length);
		}
	}
	
	
	protected abstract void startCapture();
	
	protected abstract void stopCapture();
	
	public void setDelegate(StreamDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public synchronized void start() {
		startCapture();
		
		if (delegate != null) {
			delegate.start();
		}
	}
	
	@Override
	public synchronized void stop() {
		if (streaming) {
			// Cleared before stopCapture, so a repeated stop, or one after stopCapture threw,
			// skips the capture teardown but still stops the delegate.
			streaming  = false;
			try {
				stopCapture();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		if (delegate != null)
			delegate.stop();
	}
	
	@Override
	public void release() {
		if (isStreaming()) {
			stop();
		}
	}
	
	public AbstractStream(Context context) {
		this.context = context;
	}
}
