/*
 * Base for the audio and video renderers. Each is a WorkerThread whose doWork drains a PacketQueue
 * that the player's reading thread fills through onTag, looping while both the thread and the
 * player are running.
 */
package com.braravel.play;

import com.braravel.comm.WorkerThread;
import com.braravel.comm.FlvTag;
import com.braravel.comm.FlvHeader;
import com.braravel.stream.PacketQueue;

public class BaseRenderer extends WorkerThread {
    public PacketQueue packetQueue = new PacketQueue(128, 1024);
    public FlvHeader streamHeader;

    RTMPPlayer player;

    public BaseRenderer(RTMPPlayer player) {
        this.player = player;
    }

    @Override
    public void start() {
        // Reopens the queue and drops stale tags from an earlier session before the worker starts.
        packetQueue.closed = false;
        packetQueue.clear();
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        packetQueue.clear();
    }

    public boolean shouldContinue() {
        return isRunning()&&player.isPlaying();
    }


    public void onTag(FlvHeader streamHeader, FlvTag tag) {
        packetQueue.put(tag);
    }
}
