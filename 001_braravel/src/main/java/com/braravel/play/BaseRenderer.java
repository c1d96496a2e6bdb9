package com.braravel.play;

import com.braravel.comm.MediaThread;
import com.braravel.comm.RtmpTag;
import com.braravel.comm.StreamHeader;
import com.braravel.stream.PacketQueue;

public class BaseRenderer extends MediaThread {
    public PacketQueue packetQueue = new PacketQueue(128, 1024);
    public StreamHeader streamHeader;

    RTMPPlayer player;

    public BaseRenderer(RTMPPlayer player) {
        this.player = player;
    }

    @Override
    public void start() {
        packetQueue.closed = false;
        packetQueue.clear();
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        packetQueue.clear();
    }

    @Override
    public boolean shouldContinue() {
        return super.shouldContinue()&&player.isPlaying();
    }


    public void onTag(StreamHeader streamHeader, RtmpTag tag) {
        packetQueue.put(tag);
    }
}
