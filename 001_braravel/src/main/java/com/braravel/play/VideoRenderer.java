/*
 * Decodes the H.264 part of the stream with MediaCodec and renders it to the player's surface. The
 * worker thread configures the decoder and starts a second thread that releases decoded frames to
 * the surface. It then takes queued video tags, sleeps as the shared PlayClock directs, and feeds
 * each tag to the decoder. AVC sequence headers become SPS and PPS units, and coded frames are
 * split into NAL units; each is prefixed with a start code and queued as one input buffer. When
 * the loop ends, the worker waits for the output thread and then stops and releases the codec.
 */
package com.braravel.play;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.braravel.RTMPClient;
import com.braravel.comm.MediaConstants;
import com.braravel.comm.FlvHeader;
import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;
import com.braravel.comm.VideoTag;
import com.braravel.stream.ByteBuilder;
import com.braravel.stream.MediaPacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressLint("NewApi")
public class VideoRenderer extends BaseRenderer {

    final String TAG = "VideoRender";

    MediaCodec codec;
    /**
     * Reusable scratch buffer in which each unit is built behind its start code; ensureCapacity
     * grows it when a unit is larger.
     */
    ByteBuilder nalBuffer = new ByteBuilder(40*1024);
    /**
     * Decoder size; the default is 640x480 until stream metadata replaces it before the worker
     * starts.
     */
    public int width = 640;
    public int height = 480;
    Thread decodeThread;

    public VideoRenderer(RTMPPlayer player) {
        super(player);
    }

    private void configureCodec() throws IOException {
        // Stops a decoder left from an earlier configuration before a new one is created.
        if(codec!=null)
            codec.stop();

        String mime = MediaFormat.MIMETYPE_VIDEO_AVC;
        Tracert.i("VidoeRender", String.format("create codec: windth=%d, height=%d", width, height));
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        codec = MediaCodec.createDecoderByType(mime);
        Surface surface = null;
        if(player.getSurface()!=null) {
            surface = player.getSurface().getSurface();
        }
        codec.configure(format, surface, null, 0);

        codec.start();
    }



    /**
     * Runs on the decode thread. Each pass waits up to 100 ms for output. A format change reports
     * the decoder's actual width and height to the listener, and a ready buffer is released with
     * render set to true so it is drawn on the surface. Timeouts and other status codes are only
     * logged.
     */
    final void decodeOutputLoop(){
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex = -1;
        int waitUs = 100*1000;
        while (shouldContinue()){
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, waitUs);
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                VideoParam vp = new VideoParam();
                vp.width = format.getInteger(MediaFormat.KEY_WIDTH);
                vp.height = format.getInteger(MediaFormat.KEY_HEIGHT);
                player.postVideoStart(vp);
            }
            else if (outputBufferIndex >= 0) {
                codec.releaseOutputBuffer(outputBufferIndex, true);
                Tracert.i(TAG, String.format("out buffer timestamp:%d", RTMPClient.RTMPGetTime()));
            }else{
                Tracert.i(TAG, String.format("out buffer error:%d", outputBufferIndex));
            }


        }
    }

    /**
     * Copies length bytes from byteBuf at offset into one free decoder input buffer, repeating the
     * 100 ms dequeue until a buffer frees or the renderer stops; if the renderer stops first, the
     * data is dropped. Presentation time is 0 and no flags are set.
     */
    private void queueInput(ByteBuilder byteBuf, int offset, int length){
        Tracert.i(TAG, String.format("processVideo timestamp:%d", RTMPClient.RTMPGetTime()));
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        final int kTimeOutUs = 100*1000;

        int inputBufferIndex;
        do {
            inputBufferIndex = codec.dequeueInputBuffer(kTimeOutUs);
        } while (inputBufferIndex < 0 && shouldContinue());

        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuf = inputBuffers[inputBufferIndex];
            inputBuf.clear();
            inputBuf.put(byteBuf.array(), offset, length);
            long presentationTimeUs = 0;
            codec.queueInputBuffer(inputBufferIndex, 0,  length, presentationTimeUs, 0);
        } else {
            Tracert.i(TAG, String.format("inputBufferIndex=%d", inputBufferIndex));
        }
    }

    @Override
    protected void doWork(){
        try {
            // The codec must exist before the output thread starts, because that thread dequeues
            // from it at once.
            configureCodec();

            decodeThread = new Thread(new VideoDecodeRunner(this));
            decodeThread.start();

            while (shouldContinue()) {

                MediaPacket packet = packetQueue.poll();

                if(packet!=null){
                    // Video feeds the same clock as audio, so the shared startTime aligns both
                    // renderers on the first tag of either type.
                    player.clock.onVideoTimestamp(packet.timestamp);
                    int delay = player.clock.videoDelay();
                    if(delay>0) {
                        Thread.sleep(delay);
                    }
                    onVideoTag(streamHeader,(VideoTag)packet);

                }else {
                    //没有读取到，稍等会再继续读取
                    Thread.sleep(5);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Tracert.e(TAG, "error->"+e.getMessage());
            player.postError(e);
        }finally{
            // Stopping first makes shouldContinue false on the output thread, so the join can
            // finish before the codec is released.
            stop();
            try {
                if (decodeThread != null) decodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (codec != null) {
                codec.stop();
                codec.release();
                codec = null;
            }
        }
    }

    private void onVideoTag(FlvHeader header, VideoTag tag){

        // Only FLV codec id 7, AVC, is decoded; tags with other codec ids are skipped.
        if(tag.codecId==7) {
                // Packet type 0 is the AVC sequence header. The first SPS and first PPS from its
                // parsed config go in as one input, each behind a start code.
                if (tag.packetType == 0) {
                    // sequence header
                    nalBuffer.clear();
                    nalBuffer.append(MediaConstants.NAL_START_CODE);
                    nalBuffer.append(tag.avcConfig.spsList[0].data);
                    nalBuffer.append(MediaConstants.NAL_START_CODE);
                    nalBuffer.append(tag.avcConfig.ppsList[0].data);
                    queueInput(nalBuffer, 0, nalBuffer.size());
                } else {
                    // Other packet types hold NAL units, each prefixed with a 4-byte big-endian
                    // length. The length is read, and the unit's bytes are copied in after a start
                    // code.
                    int count = tag.dataLength;
                    ByteBuffer buffer = tag.getBuffer();
                    buffer.order(ByteOrder.BIG_ENDIAN);
                    buffer.position(tag.dataOffset);
                    int partLen;

                    int offset = 0;
                    // 每个NAL单元前有4字节长度，替换为起始码后送入解码器
                    while (offset + 4 <= count && buffer.remaining() >= 4 && shouldContinue()) {
                        partLen = buffer.getInt();
                        // A negative length, or one that runs past the tag's remaining payload or
                        // buffer, stops the split and drops the rest of the tag.
                        if (partLen < 0 || partLen > count - offset - 4 || partLen > buffer.remaining()) {
                            Tracert.e(TAG, String.format("invalid nal length:%d", partLen));
                            break;
                        }
                        nalBuffer.ensureCapacity(partLen+4);
                        nalBuffer.clear();
                        nalBuffer.append(MediaConstants.NAL_START_CODE);
                        // The unit's bytes are written from index 4, after the first 4 bytes where
                        // the start code was appended.
                        buffer.get(nalBuffer.array(), 4, partLen);

                        queueInput(nalBuffer, 0, partLen+4);

                        // A 100-byte payload holding units of 30 and 62 bytes moves offset to 34,
                        // then to 100, and the loop ends.
                        offset +=4+partLen;
                    }
                }
            }
    }
}
