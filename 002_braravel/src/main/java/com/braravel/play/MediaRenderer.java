/*
 * Base worker for both renderers: the reader thread enqueues tags through handleTag and a
 * subclass's doWork drains packetQueue.
 */
package com.braravel.play;

import com.braravel.comm.FlvHeader;
import com.braravel.comm.FlvTag;
import com.braravel.comm.WorkerThread;
import com.braravel.stream.PacketQueue;

public class MediaRenderer extends WorkerThread {
    public PacketQueue packetQueue = new PacketQueue(128, 1024);
    public FlvHeader header;

    public MediaRenderer() {
    }

    @Override
    public void start() {
        // Queue made non-blocking and emptied before the thread starts, so earlier tags are not
        // rendered.
        packetQueue.blocking = false;
        packetQueue.clear();
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        packetQueue.clear();//清空数据
    }

    public void handleTag(FlvHeader header, FlvTag tag) {
        packetQueue.put(tag);
    }
}
