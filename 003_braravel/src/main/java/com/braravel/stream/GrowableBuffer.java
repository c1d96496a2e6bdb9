/*
 * Accumulates bytes at position in an array that is enlarged on demand; flip then marks how much
 * was written, so readers use the array up to getLimit.
 */
package com.braravel.stream;

import java.util.Arrays;

/**
 * A byte array written from the front that grows as needed. flip turns the written length into
 * the limit.
 */
public class GrowableBuffer {
    protected byte[] array;
    protected int position;
    protected int limit;

    public GrowableBuffer() {
        this(0);
    }

    public GrowableBuffer(int capacity) {
        array = new byte[capacity];
        limit = capacity;
    }

    public void ensureCapacity(int capacity) {
        // Grows to exactly the requested size and keeps the existing bytes; a smaller request
        // never shrinks the array.
        if (array.length < capacity) {
            array = Arrays.copyOf(array, capacity);
        }
    }

    public void reset() {
        position = 0;
        limit = array.length;
    }

    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    public void write(byte[] data, int offset, int length) {
        ensureCapacity(position + length);
        System.arraycopy(data, offset, array, position, length);
        position += length;
    }

    public void flip() {
        // After 10 bytes are written, flip gives limit 10 and position 0.
        limit = position;
        position = 0;
    }

    public int getLimit() {
        return limit;
    }

    public byte[] getArray() {
        return array;
    }

    public int getArrayOffset() {
        return 0;
    }
}
