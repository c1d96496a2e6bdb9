/*
 * Recycles StreamBuffers: acquire hands out a reserve buffer or a new one, release queues it as
 * filled, take, poll or peek read the queue oldest first, and addToReserve keeps a used buffer for
 * reuse. Every method locks the pool.
 */
package com.braravel.stream;

import java.util.LinkedList;

/**
 * A queue of filled buffers, at most capacity long, and a reserve of free buffers to reuse. When
 * the queue is full, its oldest buffer is dropped to the reserve.
 */
public class BufferPool {
    final LinkedList<StreamBuffer> queue = new LinkedList<StreamBuffer>();
    final LinkedList<StreamBuffer> reserve = new LinkedList<StreamBuffer>();
    final int capacity;
    final int bufferSize;
    public boolean allowReserve = true;

    public BufferPool(int capacity, int bufferSize) {
        this.capacity = capacity;
        this.bufferSize = bufferSize;
    }

    /**
     * The reserve head is reused only if it is of the requested type. An empty reserve yields
     * null, which fails isInstance, so a new buffer is made through the type's no-argument
     * constructor and given bufferSize bytes.
     */
    public synchronized <T extends StreamBuffer> T acquire(Class<T> type) {
        StreamBuffer buffer = reserve.poll();
        if (!type.isInstance(buffer)) {
            try {
                buffer = type.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            buffer.allocate(bufferSize);
        }
        return type.cast(buffer);
    }

    public synchronized void release(StreamBuffer buffer) {
        // With capacity 2 and queue [a, b], releasing c moves a to the reserve and leaves [b, c].
        if (queue.size() >= capacity) {
            addToReserve(queue.poll());
        }
        queue.add(buffer);
    }

    public synchronized StreamBuffer take() {
        return queue.poll();
    }

    public synchronized StreamBuffer poll() {
        return queue.poll();
    }

    public synchronized StreamBuffer peek() {
        return queue.peek();
    }

    public synchronized void remove(StreamBuffer buffer) {
        queue.remove(buffer);
    }

    public synchronized int size() {
        return queue.size();
    }

    public synchronized void addToReserve(StreamBuffer buffer) {
        if (allowReserve && buffer != null && reserve.size() < capacity) {
            reserve.add(buffer);
        }
    }

    public synchronized void clear() {
        queue.clear();
        reserve.clear();
    }
}
