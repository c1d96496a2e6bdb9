/*
 * Decodes AVC video tags with a MediaCodec decoder onto the player's surface, pacing frames
 * against the audio renderer's clock. prepare configures the codec and starts a second thread
 * running outputLoop, so the codec's input and output sides run on separate threads. renderLoop
 * takes frames from frameBuffer and waits for audio to catch up. renderFrame then passes each
 * frame through onFrame to processFrame, which rewrites it as start-code-prefixed input for
 * queueInput. cleanup stops the renderer, joins the output thread and only then releases the
 * codec.
 */
package com.braravel.play;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.braravel.RTMPClient;
import com.braravel.comm.FlvHeader;
import com.braravel.comm.MediaConstants;
import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;
import com.braravel.comm.VideoTag;
import com.braravel.stream.GrowableBuffer;
import com.braravel.stream.StreamBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VideoRender extends MediaRender {
    MediaCodec codec;
    /**
     * Reused staging buffer for every codec input; it starts at 40960 bytes and is grown per NAL
     * unit in processFrame.
     */
    GrowableBuffer inputBuffer = new GrowableBuffer(40960);

    Thread renderThread;

    public int width = 640;
    public int height = 480;

    public VideoRender(RTMPPlayer player) {
        super(player);

        // Instead of the base's 50, video gets 30 slots per second of buffer time, so a 2 s buffer
        // gives 2 * 30 * 2 = 120 slots.
        slotsPerSecond = 30;
    }


    private void configureCodec() throws Exception {
        // A decoder left from an earlier run is stopped before a new one replaces it.
        if (codec != null) {
            codec.stop();
        }

        String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        Tracert.i("VidoeRender", String.format("create codec: windth=%d, height=%d", width, height));
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        codec = MediaCodec.createDecoderByType(mimeType);
        // Without a player surface the decoder is configured with a null surface.
        Surface surface = null;
        if (player.getSurface() != null) {
            surface = player.getSurface().getSurface();
        }
        codec.configure(format, surface, null, 0);
        codec.start();
    }

    final void outputLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long timeoutUs = 500000;

        // The 500 ms timeout lets the loop recheck isRunning at least twice a second even when no
        // output is ready. The check right after the dequeue keeps it from touching the codec
        // after a stop.
        while (isRunning()) {
            int outIndex = codec.dequeueOutputBuffer(info, timeoutUs);
            if (!isRunning()) {
                break;
            }
            switch (outIndex) {
                // A format change is the only point where the decoded width and height reach the
                // player, through postVideoStart.
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    MediaFormat format = codec.getOutputFormat();
                    VideoParam param = new VideoParam();
                    param.width = format.getInteger(MediaFormat.KEY_WIDTH);
                    param.height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    player.postVideoStart(param);
                    break;
                default:
                    if (outIndex >= 0) {
                        // Passing true renders the buffer to the configured surface as it is
                        // released.
                        codec.releaseOutputBuffer(outIndex, true);
                    } else {
                        // Negative codes other than a format change, such as the try-again result
                        // after a timeout, are only logged.
                        Tracert.i(tag, String.format("out buffer error:%d", outIndex));
                    }
                    break;
            }
        }
    }

    private void queueInput(GrowableBuffer buffer, int offset, int length) {
        Tracert.i(tag, String.format("processVideo timestamp:%d", RTMPClient.RTMPGetTime()));
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        // Waits for a free input slot, 500 ms at a time while running. If playback stopped
        // meanwhile, the data is dropped.
        int inputBufferIndex;
        do {
            inputBufferIndex = codec.dequeueInputBuffer(500000);
        } while (inputBufferIndex < 0 && isRunning());
        if (!isRunning()) {
            return;
        }
        if (inputBufferIndex >= 0) {
            ByteBuffer codecBuffer = inputBuffers[inputBufferIndex];
            codecBuffer.clear();
            codecBuffer.put(buffer.getArray(), buffer.getArrayOffset() + offset, length);
            // The sample is queued with presentation time 0 and no flags; pacing is done by
            // renderLoop, not by the codec.
            codec.queueInputBuffer(inputBufferIndex, 0, length, 0, 0);
        } else {
            Tracert.i(tag, String.format("inputBufferIndex=%d", inputBufferIndex));
        }
    }

    @Override
    protected void prepare() throws Exception {
        configureCodec();

        renderThread = new Thread(new VideoRenderTask(this));
        renderThread.start();
    }

    @Override
    protected void cleanup() {
        // stop comes before the join because outputLoop only leaves its loop once isRunning
        // returns false. The codec is released after the join, so the output thread no longer uses
        // it.
        stop();
        try {
            if (renderThread != null) renderThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    @Override
    protected void onFrame(StreamBuffer sample) {
        processFrame(source, (VideoTag) sample);
    }

    private void processFrame(FlvHeader header, VideoTag vt) {
        // codec id 7: AVC
        if (vt.codecId == 7) {
            // packet type 0: AVC sequence header
            if (vt.avcPacketType == 0) {
                // A sequence header becomes one input buffer: start code, first SPS, start code,
                // first PPS. Any further SPS or PPS entries in the lists are not sent.
                inputBuffer.reset();
                inputBuffer.write(MediaConstants.NAL_START_CODE);
                inputBuffer.write(vt.avcConfig.spsList[0].data);
                inputBuffer.write(MediaConstants.NAL_START_CODE);
                inputBuffer.write(vt.avcConfig.ppsList[0].data);
                inputBuffer.flip();
                queueInput(inputBuffer, 0, inputBuffer.getLimit());
            } else {
                // Other packets hold NAL units starting at readPos, each behind a 4-byte
                // big-endian length. For count 20 with two units of length 6, the first passes 6
                // <= 20 - 0 - 4, queues 10 bytes and moves offset to 10. The second passes 6 <= 20
                // - 10 - 4 and moves offset to 20, which ends the loop.
                int count = vt.count;
                ByteBuffer buffer = vt.getByteBuffer();
                buffer.order(ByteOrder.BIG_ENDIAN);
                int offset = 0;
                buffer.position(vt.readPos);
                while (offset < count && isRunning()) {
                    if (count - offset < 4 || buffer.remaining() < 4) {
                        Tracert.e(tag, String.format("truncated nal unit at offset:%d", offset));
                        break;
                    }
                    int nalUnitLength = buffer.getInt();
                    // A negative length, or one that runs past count or past the buffer, ends the
                    // packet; units already queued stay queued.
                    if (nalUnitLength < 0 || nalUnitLength > count - offset - 4
                            || nalUnitLength > buffer.remaining()) {
                        Tracert.e(tag, String.format("invalid nal unit length:%d", nalUnitLength));
                        break;
                    }
                    // Capacity is ensured before reset, and the unit is read straight into the
                    // backing array at index 4, so the queued length is the unit length plus 4.
                    inputBuffer.ensureCapacity(nalUnitLength + 4);
                    inputBuffer.reset();
                    inputBuffer.write(MediaConstants.NAL_START_CODE);
                    buffer.get(inputBuffer.getArray(), 4, nalUnitLength);
                    queueInput(inputBuffer, 0, nalUnitLength + 4);
                    offset += 4 + nalUnitLength;
                }
            }
        }
    }

    @Override
    protected void renderLoop() throws InterruptedException {
        // Video waits until the audio renderer has rendered at least one frame with a non-zero
        // time, since every wait below is measured against its renderedTime.
        while (isRunning() && (player.audioRenderer.frameCount < 1 || player.audioRenderer.renderedTime == 0)) {
            Thread.sleep(5);
        }
        StreamBuffer video;
        while (isRunning()) {
            boolean skip = false;
            video = frameBuffer.take();
            if (video != null) {
                try {
                    long start = PlaybackClock.currentTime();
                    while (isRunning()) {
                        // wait is how far this frame is ahead of audio, less 20 ms. With audio at
                        // 1000, a frame at 7100 gives 6080 and is dropped, and a frame at 1030
                        // gives 10 and renders at once. A frame at 1040 gives 20 and sleeps in 5
                        // ms steps until audio reaches 1005.
                        long wait = video.sampleTime - player.audioRenderer.renderedTime - 20;
                        if (wait > 5000) {
                            skip = true;
                            break;
                        } else if (wait > 15) {
                            Thread.sleep(5);
                            // Before any frame has been rendered, only the audio clock can end the
                            // wait.
                            if (frameCount <= 0) {
                                continue;
                            }
                            long delay = PlaybackClock.currentTime() - start;
                            // After that, the wait also ends once the wall time spent passes this
                            // frame's gap from the previous one, or 300 ms. With prevFrameTime
                            // 1000 and a frame at 1040, it renders after about 45 ms even if audio
                            // lags.
                            if (video.sampleTime < delay + prevFrameTime || delay > 300) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    long delay = PlaybackClock.currentTime() - start;
                    if (delay > 300) {
                        Tracert.i(tag, "video delay too long");
                    }
                    if (!skip) {
                        renderFrame(video);
                    }
                } catch (Exception e) {
                    Tracert.e(this.tag, "begin render error:" + e.getMessage());
                } finally {
                    // Dropped and rendered frames alike go back to the pool here, also when
                    // rendering throws.
                    frameBuffer.addToReserve(video);
                }
            } else {
                // An empty pool is polled every 5 ms.
                Thread.sleep(5);
            }
        }
    }
}
