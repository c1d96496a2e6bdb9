package com.braravel.stream;

import java.nio.ByteBuffer;

/**
 * One frame or tag: count bytes of data from readPos, with its timestamp and its sample time in
 * milliseconds.
 */
public class StreamBuffer extends GrowableBuffer {
    public int readPos;
    public int count;
    public int timestamp;
    public int sampleTime;

    public void allocate(int size) {
        array = new byte[size];
        reset();
    }

    public int getDataOffset() {
        return getArrayOffset() + readPos;
    }

    public ByteBuffer getByteBuffer() {
        return ByteBuffer.wrap(array, 0, limit);
    }

    public ByteBuffer getBuffer() {
        return getByteBuffer();
    }
}
