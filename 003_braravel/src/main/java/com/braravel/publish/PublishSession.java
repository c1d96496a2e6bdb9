/*
 * Streams encoded media to an RTMP server. The constructor makes this session the target of the
 * camera and audio encoders. Encoders call sendPacket from their own threads, and each packet is
 * copied into the pool. execute connects, queues the metadata, sets startTime and then ready, and
 * sends pooled packets in order until stopped. The encoders check isReady and getTimestamp, so
 * media is timed from the start of sending, and audio read before then is dropped.
 */
package com.braravel.publish;

import com.braravel.RTMPClient;
import com.braravel.comm.LoopTask;
import com.braravel.comm.MediaTag;
import com.braravel.comm.VideoParam;
import com.braravel.stream.AmfWriter;
import com.braravel.stream.BufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Connects to the server with retries, queues the metadata, then sends the packets that
 * sendPacket queued until stopped. Timestamps count from when sending begins.
 */
public class PublishSession extends LoopTask {
    /**
     * The number of retries after the first failed connection.
     */
    final int retryCount = 3;
    RTMPPublisher publisher;
    RTMPClient client = new RTMPClient();
    /**
     * Packets pooled for reuse; as used here, release queues a packet, take returns the next one
     * or null, and addToReserve returns it for reuse.
     */
    BufferPool packets = new BufferPool(256, 4 * 1024);
    String url;
    /**
     * Volatile because encoder threads read it while the session thread writes it.
     */
    volatile boolean ready = false;
    /**
     * The client time when sending began; getTimestamp subtracts it.
     */
    long startTime;

    /**
     * The publisher's sources must exist already: the encoders are handed to them as delegates.
     */
    public PublishSession(RTMPPublisher publisher) {
        this.publisher = publisher;
        publisher.camera.setDelegate(new VideoStream(publisher.camera, this));
        publisher.audio.setDelegate(new AudioEncoder(publisher.audio, this));
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Client time elapsed since sending began, cast to int.
     */
    public int getTimestamp() {
        return (int) (RTMPClient.RTMPGetTime() - startTime);
    }

    /**
     * Copies the data into a queued packet, so the caller may reuse its array.
     */
    public void sendPacket(int type, byte[] data, int offset, int length, int timestamp) {
        MediaTag packet = packets.acquire(MediaTag.class);
        // Clears whatever a reused packet held before this data is written.
        packet.reset();
        packet.write(data, offset, length);
        packet.flip();
        packet.readPos = 0;
        // The send loop sends count bytes from the data offset, so count must equal length.
        packet.count = length;
        packet.type = (byte) type;
        packet.timestamp = timestamp;
        packets.release(packet);
    }

    /**
     * Each failure waits 2^n seconds (2, 4, 8); the fourth is thrown.
     */
    private void connectWithRetry() throws Exception {
        // Failed attempts so far; the fourth makes count 4, which exceeds retryCount, so it is
        // rethrown.
        int count = 0;
        // If the session stops between attempts, the loop ends and the method returns without
        // connecting.
        while (isRunning()) {
            try {
                client.prepare();
                client.setupURL(url);
                client.enableWrite();
                client.connect();
                client.connectStream();
                return;
            } catch (Exception ex) {
                // Releases the client so the next attempt can prepare it again.
                client.release();
                if (++count > retryCount)
                    throw ex;
                Thread.sleep(1000 * (int) Math.pow(2, count));
            }
        }
    }

    private void queueMetaData() throws IOException {
        VideoParam video = publisher.camera.getEncodeParam();
        // All the metadata must fit in 512 bytes, or the ByteBuffer writes throw.
        ByteBuffer buffer = ByteBuffer.allocate(512);
        AmfWriter writer = new AmfWriter(buffer);
        writer.writeString("@setDataFrame");
        writer.writeString("onMetaData");
        // ECMA array of 6 entries, ended by an empty key and marker 9.
        writer.writeByte((byte) 8);
        writer.writeInt(6);
        writer.writeKey("width");
        writer.writeNumber(video.width);
        writer.writeKey("height");
        writer.writeNumber(video.height);
        writer.writeKey("framerate");
        writer.writeNumber(video.framerate);
        writer.writeKey("videocodecid");
        writer.writeNumber(7);
        writer.writeKey("audiosamplerate");
        writer.writeNumber(publisher.audio.audioParam.samplingRate);
        writer.writeKey("audiocodecid");
        writer.writeNumber(2);
        writer.writeKey("");
        writer.writeByte((byte) 9);
        // position is the number of bytes written; type 18 is an FLV script tag, and it is sent at
        // timestamp 0.
        sendPacket(18, buffer.array(), 0, buffer.position(), 0);
    }

    @Override
    protected void execute() throws Exception {
        // Drops packets left over from an earlier run.
        packets.clear();
        try {
            publisher.postConnecting();
            connectWithRetry();
            publisher.onConnected();
            queueMetaData();
            // startTime is set only after the metadata is queued, and ready only after startTime,
            // so the first media timestamp counts from here.
            startTime = RTMPClient.RTMPGetTime();
            ready = true;
            while (isRunning()) {
                MediaTag packet = (MediaTag) packets.take();
                if (packet == null) {
                    // Polls every 10 ms while the queue is empty.
                    Thread.sleep(10);
                    continue;
                }
                client.sendPacket(packet.type, packet.getArray(), packet.getDataOffset(), packet.count, packet.timestamp);
                // Sent packets go back to the pool for sendPacket to reuse.
                packets.addToReserve(packet);
            }
        } finally {
            // Whether stopped or failed: the sources stop, the client is released, the listener told.
            ready = false;
            if (publisher.audio.isStreaming())
                publisher.audio.stop();
            if (publisher.camera.isStreaming())
                publisher.camera.stop();
            client.release();
            packets.clear();
            publisher.postStopped();
        }
    }

    @Override
    protected void onException(Exception ex) {
        // The failure is passed to the publisher, which reports it.
        publisher.postError(ex);
    }

    public void release() {
        // Stopping ends the send loop, and execute's finally then stops the sources and releases
        // the client.
        stop();
    }
}
