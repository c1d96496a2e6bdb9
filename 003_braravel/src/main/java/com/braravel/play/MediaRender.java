/*
 * Base for a playback renderer that runs on a LoopTask. start sizes a frame pool from the player's
 * buffer time, and pushData hands incoming tags to that pool. execute resets the timing
 * statistics, then calls prepare, renderLoop and cleanup in that order. Subclasses fill in those
 * hooks and onFrame, and their render loop calls renderFrame, which updates the delay and cost
 * figures that other renderers can read. isRunning also requires the player to be playing, so
 * every loop written against it ends when playback stops.
 */
package com.braravel.play;

import com.braravel.comm.FlvHeader;
import com.braravel.comm.LoopTask;
import com.braravel.comm.MediaTag;
import com.braravel.comm.Tracert;
import com.braravel.stream.BufferPool;
import com.braravel.stream.StreamBuffer;

public class MediaRender extends LoopTask {
    public FlvHeader source;
    protected BufferPool frameBuffer;

    /**
     * Frame slots per second of buffer time used when sizing frameBuffer; subclasses set their own
     * value in the constructor, before start reads it.
     */
    public int slotsPerSecond = 50;
    public long frameCount = 0;
    public long totalDelay = 0;
    public long avgDelay = 0;
    public long lastDelay = 0;
    public long lastTime = 0;
    public long frameTime = 0;
    public long prevFrameTime = 0;
    /**
     * Sample time of the last frame that finished onFrame; it stays 0 until the first frame is
     * rendered, so another renderer can use it as a playback clock.
     */
    public long renderedTime = 0;
    public long renderStart = 0;
    public long renderEnd = 0;
    public long renderCost = 0;
    RTMPPlayer player;
    protected String tag;

    public MediaRender(RTMPPlayer player) {
        this.player = player;
        this.tag = this.getClass().getSimpleName();
    }

    @Override
    public void start() {
        if (frameBuffer != null) {
            frameBuffer = null;
        }
        // bufferTime is cut to whole seconds before scaling. For example, 2500 with slotsPerSecond
        // 50 gives 2 * 50 * 2 = 200 slots. Any bufferTime under 1000 gives 0.
        int framePoolSize = (int)((player.bufferTime / 1000) * slotsPerSecond * 2f);
        frameBuffer = new BufferPool(framePoolSize, 1024);
        frameBuffer.allowReserve = false;

        super.start();
    }

    @Override
    public void stop() {
        try {
            super.stop();
            if (frameBuffer != null) {
                frameBuffer.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void execute() {
        // Every statistic is reset on each run, so a restarted renderer does not average over the
        // earlier session.
        try {
            frameCount = 0;
            totalDelay = 0;
            avgDelay = 0;
            lastDelay = 0;
            lastTime = 0;
            prevFrameTime = 0;
            renderStart = 0;
            renderCost = 0;
            renderEnd = 0;
            renderedTime = 0;

            // If prepare throws, cleanup is never reached; once renderLoop has started, the
            // finally block runs cleanup whether or not it throws. Either way the exception ends
            // in the outer catch and is posted to the player as an error.
            prepare();
            try {
                renderLoop();
            } catch (Exception e) {
                throw e;
            } finally {
                try {
                    cleanup();
                } catch (Exception e) {
                    throw e;
                }
            }
        } catch (Exception e) {
            Tracert.handleException("render error", e);
            Tracert.i("render", e.getMessage());
            player.postError(e);
        }
    }

    protected void renderFrame(StreamBuffer frame) {
        frameCount++;
        // The first frame has no predecessor, so it sets no delay. For sample times 0, 40 and 100
        // the gaps are 40 and 60, and totalDelay 100 over frameCount - 1 = 2 gaps gives avgDelay
        // 50.
        if (frameCount > 1) {
            lastDelay = frame.sampleTime - prevFrameTime;
            totalDelay += lastDelay;
            avgDelay = (totalDelay) / (frameCount - 1);
        }
        frameTime = frame.sampleTime;
        renderStart = PlaybackClock.currentTime();
        onFrame(frame);
        prevFrameTime = frame.sampleTime;
        renderEnd = PlaybackClock.currentTime();
        // renderCost is the wall time spent inside onFrame for this frame.
        renderCost = renderEnd - renderStart;
        renderedTime = frame.sampleTime;
    }

    protected void onFrame(StreamBuffer frame) {
    }

    protected void renderLoop() throws InterruptedException {
    }

    @Override
    public boolean isRunning() {
        return super.isRunning() && player.isPlaying();
    }

    public void pushData(FlvHeader header, MediaTag frame) {
        // Only queues the tag in frameBuffer; VideoRender's loop fetches frames with take and
        // gives them back with addToReserve.
        this.frameBuffer.release(frame);
    }

    protected void prepare() throws Exception {
    }

    /**
     * 释放播放相关资源
     */
    protected void cleanup() {
    }

    protected void waitBuffer(int time) throws InterruptedException {
        // Non-positive times return at once. Times under 10 ms are one sleep that ignores
        // isRunning; longer waits poll every 5 ms and end early once the renderer stops, so the
        // logged time can be shorter than requested.
        if (time <= 0) {
            return;
        }
        long start = PlaybackClock.currentTime();
        if (time < 10) {
            Thread.sleep(time);
        } else {
            while (isRunning() && (PlaybackClock.currentTime() - start < time)) {
                Thread.sleep(5);
            }
        }
        Tracert.i(tag, String.format("start play time: %d, start buffer time: %d, buffer time use %d",
                player.clock.baseTime, start, PlaybackClock.currentTime() - start));
    }
}
