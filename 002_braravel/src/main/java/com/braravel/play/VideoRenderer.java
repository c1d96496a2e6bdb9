/*
 * Decodes H.264 video from FLV video tags with a MediaCodec decoder that renders straight to the
 * player's surface. doWork configures the decoder once from videoWidth and videoHeight, then polls
 * the inherited queue; renderVideoTag rewrites each AVC tag as start-code-prefixed NAL units in
 * the reusable nalBuffer and hands them to decodeFrame, which feeds one input buffer and drains
 * whatever output is ready. An output format change is reported to the player as the decoded video
 * size.
 */
package com.braravel.play;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.braravel.comm.FlvHeader;
import com.braravel.comm.MediaConstants;
import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;
import com.braravel.comm.VideoTag;
import com.braravel.stream.ByteBuilder;
import com.braravel.stream.MediaPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VideoRenderer extends MediaRenderer {

    MediaCodec codec;
    RTMPPlayer player;
    /**
     * Reused for every unit sent to the decoder; ensureCapacity grows it for larger NAL units.
     */
    ByteBuilder nalBuffer = new ByteBuilder(40 << 10);//40kb
    /**
     * Size used when no metadata has set one before the decoder is configured.
     */
    public int videoWidth = 640;
    public int videoHeight = 480;

    public VideoRenderer(RTMPPlayer player) {
        this.player = player;
    }

    /**
     * A previous decoder is stopped before a new one replaces it; with no surface set, null is
     * passed and frames are not displayed.
     */
    private void configureCodec() throws java.io.IOException {
        String mime = MediaFormat.MIMETYPE_VIDEO_AVC;
        if (codec != null) {
            codec.stop();
        }
        Tracert.i("VidoeRender", String.format("create codec: windth=%d, height=%d", videoWidth, videoHeight));
        MediaFormat fmt = MediaFormat.createVideoFormat(mime, videoWidth, videoHeight);
        codec = MediaCodec.createDecoderByType(mime);
        Surface surface = (player.getSurface() == null) ? null : player.getSurface().getSurface();
        codec.configure(fmt, surface, /*crypto*/null, /*flags*/0);
        if (codec != null) {
            codec.start();
        }
    }

    /**
     * Blocks until an input buffer is free (timeout -1) and queues the bytes with presentation
     * time 0, then polls output without waiting; each ready output buffer is released with render
     * true, so it is drawn on the surface as soon as it is dequeued.
     */
    private void decodeFrame(ByteBuilder buffer, int offset, int length) {
        ByteBuffer[] inBuffers = codec.getInputBuffers();
        int inputBufferId = codec.dequeueInputBuffer(-1);
        if (inputBufferId >= 0) {
            ByteBuffer inBuffer = inBuffers[inputBufferId];
            inBuffer.clear();
            inBuffer.put(buffer.array(), offset, length);
            codec.queueInputBuffer(inputBufferId, 0, length, 0, 0);
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outputBufferId = codec.dequeueOutputBuffer(info, 0);
        if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Output format has changed
            MediaFormat fmt = codec.getOutputFormat();
            VideoParam vp = new VideoParam();
            vp.width = fmt.getInteger(MediaFormat.KEY_WIDTH);
            vp.height = fmt.getInteger(MediaFormat.KEY_HEIGHT);
            player.notifyVideoStart(vp);
            // After the format change, dequeue again so a frame already available is still
            // drained.
            outputBufferId = codec.dequeueOutputBuffer(info, 0);
        }
        // Any negative code, such as no output ready yet, ends the drain until the next call.
        while (outputBufferId >= 0) {
            codec.releaseOutputBuffer(outputBufferId, true);
            outputBufferId = codec.dequeueOutputBuffer(info, 0);
        }
    }

    /**
     * Any exception, including one from configuration, ends the thread and is reported to the
     * player; finally stops and releases the decoder.
     */
    @Override
    protected void doWork() {
        try {
            configureCodec();
            while (isRunning()) {
                MediaPacket packet = packetQueue.poll();
                if (packet != null) {
                    renderVideoTag(header, (VideoTag) packet);
                } else {
                    Thread.sleep(10);//wait for new packet
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            player.notifyError(e);
        } finally {
            if (codec != null) {
                codec.stop();
                codec.release();
                codec = null;
            }
        }
    }

    private void renderVideoTag(FlvHeader header, VideoTag tag) {
        // Only codec id 7 (AVC) is decoded; other video tags are dropped.
        if (tag.codecId == 7) {
            if (tag.packetType == 0) {// sps & pps
                // Only the first SPS and first PPS are sent, each behind a start code, as a single
                // input buffer.
                nalBuffer.clear();
                //sps
                nalBuffer.append(MediaConstants.NAL_START_CODE);
                nalBuffer.append(tag.avcConfig.spsList[0].data);
                //pps
                nalBuffer.append(MediaConstants.NAL_START_CODE);
                nalBuffer.append(tag.avcConfig.ppsList[0].data);

                int nLen = nalBuffer.size();
                nalBuffer.flip();
                decodeFrame(nalBuffer, 0, nLen);
            } else {
                // length-prefixed NAL units, each passed on behind a start code
                int nalLength = 0;
                int totalLen = tag.dataLength;
                ByteBuffer buff = tag.getBuffer();
                buff.order(ByteOrder.BIG_ENDIAN);
                buff.position(tag.dataOffset);
                // Example: dataLength 20 holding two units of length 6: at i=0 the length 6 is
                // read and 10 bytes are sent, i becomes 10; the second unit sends another 10
                // bytes, i reaches 20 and the loop ends. A negative length or one larger than the
                // bytes left stops parsing the rest of the tag.
                for (int i = 0; i < totalLen; i += 4 + nalLength) {
                    if (totalLen - i < 4 || buff.remaining() < 4) {
                        break;
                    }
                    nalLength = buff.getInt();
                    if (nalLength < 0 || nalLength > totalLen - i - 4 || nalLength > buff.remaining()) {
                        break;
                    }
                    nalBuffer.ensureCapacity(nalLength + 4);
                    nalBuffer.clear();
                    nalBuffer.append(MediaConstants.NAL_START_CODE);
                    // The payload is read straight into the backing array at index 4, just past
                    // the start code, and the decoder gets nalLength + 4 bytes from index 0.
                    buff.get(nalBuffer.array(), 4, nalLength);
                    decodeFrame(nalBuffer, 0, nalLength + 4);
                }
            }
        }
    }
}
