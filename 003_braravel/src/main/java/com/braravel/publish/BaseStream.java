/*
 * Shared start, stop and delivery logic for a capture source that hands raw frames to a
 * StreamDelegate. Subclasses implement startMedia and stopMedia and call deliverFrame with each
 * captured frame. A frame reaches the delegate's onFrame only while streaming is true. start and
 * stop each act on the media first and the delegate after.
 */
package com.braravel.publish;

import android.content.Context;

import com.braravel.comm.Tracert;

/**
 * 媒体处理类
 *
 */
public abstract class BaseStream implements Stream {
    protected Context context;
    protected boolean streaming = false;
    protected boolean configured = false;

    protected StreamDelegate delegate;


    public BaseStream(Context context) {
        this.context = context;
    }

    @Override
    public long getBitrate() {
        return 0;
    }

    @Override
    public boolean isStreaming() {
        return streaming;
    }

    @Override
    public synchronized void configure() {
        if (streaming) {
            throw new IllegalStateException("Can't be called while streaming.");
        }
        configured = true;
    }

    protected void deliverFrame(byte[] buffer, int offset, int length) {
        // Frames captured before streaming turns true, or after stop clears it, are dropped;
        // nothing in this class sets it to true, so that is left to subclass code.
        if (!isStreaming()) {
            return;
        }
        if (delegate != null) {
            delegate.onFrame(this, buffer, offset, length);
        }
    }

    public void setDelegate(StreamDelegate delegate) {
        this.delegate = delegate;
    }

    protected abstract void startMedia();

    @Override
    public synchronized void start() {
        try {
            startMedia();
            if (delegate != null) {
                delegate.start();
            }
        } catch (Exception e) {
            Tracert.handleException("Medai start error", e);
            // The exception is logged and rethrown, and the delegate is not started when
            // startMedia fails.
            throw e;
        }
    }

    protected abstract void stopMedia();

    @Override
    public synchronized void stop() {
        // stopMedia runs only while streaming, and its errors are logged rather than thrown, but
        // the delegate is stopped in every case.
        if (streaming) {
            streaming = false;
            try {
                stopMedia();
            } catch (Exception e) {
                Tracert.handleException("media stream stop error", e);
            }
        }
        if (delegate != null) {
            delegate.stop();
        }
    }

    @Override
    public void release() {
        if (isStreaming()) {
            stop();
        }
    }
}
