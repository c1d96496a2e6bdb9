/*
 * Buffers raw frames from a BaseStream in a fixed pool and drains them on a LoopTask thread whose
 * execute a subclass supplies. start builds the pool from bufferCount and bufferSize, so both must
 * be set before it. onFrame copies each frame into a pooled StreamBuffer stamped with the session
 * timestamp. stop ends the task and clears the pool.
 */
package com.braravel.publish;

import com.braravel.comm.LoopTask;
import com.braravel.comm.Tracert;
import com.braravel.stream.BufferPool;
import com.braravel.stream.StreamBuffer;

/**
 * 媒体处理代理
 *
 */
public class BaseStreamDelegate extends LoopTask implements StreamDelegate {
    protected BaseStream stream;
    protected BufferPool buffer;
    protected PublishSession sender;

    public int bufferCount = 16;
    public int bufferSize = 8 * 1024;  //8k

    public BaseStreamDelegate(BaseStream stream, PublishSession sender) {
        this.stream = stream;
        this.sender = sender;
    }

    @Override
    public boolean isRunning() {
        return super.isRunning() && stream.isStreaming();
    }

    @Override
    public void start() {
        buffer = new BufferPool(bufferCount, bufferSize);
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        buffer.clear();
    }

    @Override
    public void onFrame(BaseStream stream, byte[] buffer, int offset, int length) {
        if (!isRunning()) {
            return;
        }
        if (!sender.isReady()) return;
        try {
            // this.buffer is the pool; the parameter of the same name is the caller's frame bytes,
            // which are copied so the caller can reuse its array. Frames are dropped while the
            // task is stopped or the session is not ready, and any failure here is only logged.
            StreamBuffer srcElement = this.buffer.acquire(StreamBuffer.class);
            srcElement.sampleTime = sender.getTimestamp();
            srcElement.reset();
            srcElement.write(buffer, offset, length);
            srcElement.flip();
            srcElement.readPos = 0;
            srcElement.count = length;
            this.buffer.release(srcElement);
        } catch (Exception e) {
            Tracert.e("BaseStreamDelegate", e.getMessage());
        }
    }

    @Override
    protected void onException(Exception e) {
        Tracert.handleException("Stream error", e);
        sender.publisher.postError(e);
    }
}
