/*
 * Turns raw camera frames into H.264 FLV video packets for a PublishSession. execute takes the
 * frames that the inherited onFrame queued, one at a time, and passes them to a VideoCodec
 * encoder. Encoded output comes back through EncoderCallback into handleEncoded, which keeps the
 * SPS and PPS, sends the sequence header once both are known, and wraps each slice in a video tag
 * body for sendPacket. These calls share the current frame's timestamp, outBuffer and the header
 * flags, and execute resets the flags on every run.
 */
package com.braravel.publish;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;

import com.braravel.codecs.VideoCodec;
import com.braravel.comm.AvcConfig;
import com.braravel.comm.FileDump;
import com.braravel.comm.PpsUnit;
import com.braravel.comm.RTMPOrientation;
import com.braravel.comm.SpsUnit;
import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;
import com.braravel.stream.AmfWriter;
import com.braravel.stream.StreamBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 视频流处理代理
 *
 */
public class VideoStream extends BaseStreamDelegate {
    static String logTag = VideoStream.class.getSimpleName();
    private static byte[] sequenceHeaderTag = new byte[]{
            0x17, 0x00, 0x00, 0x00, 0x00
    };
    private static byte[] keyFrameTag = new byte[]{
            0x17, 0x01, 0x00, 0x00, 0x00
    };
    private static byte[] interFrameTag = new byte[]{
            0x27, 0x01, 0x00, 0x00, 0x00
    };
    /**
     * Reused body buffer for sendFrame, sized in execute to the length of the encoder output
     * array.
     */
    ByteBuffer outBuffer;
    private byte[] nalPrefix = new byte[]{0x00, 0x00, 0x00, 0x01, 0x11};
    private CameraStream camera;
    private byte[] sps, pps;
    /**
     * Sample time of the frame most recently handed to the encoder; sendFrame stamps each packet
     * with it.
     */
    int timestamp = 0;

    boolean hasSps = false;
    boolean hasPps = false;
    boolean headerSent = false;

    /**
     * 构造函数
     */
    public VideoStream(CameraStream camera, PublishSession sender) {
        super(camera, sender);
        this.camera = camera;
        bufferSize = 40 * 1024; //40k
    }

    @Override
    protected void execute() {
        // Reset per run, so a restarted stream sends a new sequence header once both units arrive
        // again.
        hasSps = false;
        hasPps = false;
        headerSent = false;

        Tracert.i("Video", "Encoder Start");
        VideoCodec codec = new VideoCodec();
        try {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 2);
            int orientation = this.camera.orientation.ordinal();
            // For the front camera the encoder orientation is swapped, Portrait with
            // PortraitUpsideDown and LandscapeLeft with LandscapeRight; any other value keeps its
            // own ordinal.
            if (this.camera.cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                switch (this.camera.orientation) {
                    case Portrait:
                        orientation = RTMPOrientation.PortraitUpsideDown.ordinal();
                        break;
                    case PortraitUpsideDown:
                        orientation = RTMPOrientation.Portrait.ordinal();
                        break;
                    case LandscapeLeft:
                        orientation = RTMPOrientation.LandscapeRight.ordinal();
                        break;
                    case LandscapeRight:
                        orientation = RTMPOrientation.LandscapeLeft.ordinal();
                        break;
                }
            }
            int format = camera.hardwareCamera.getParameters().getPreviewFormat();
            Tracert.i(logTag, String.format("Video preview fromat %d", format));
            // 编码器配置
            VideoParam preview = camera.getPreviewParam();
            VideoParam param = camera.getEncodeParam();
            // The encoder gets both the preview and the target size. The argument after the
            // bitrate is twice the frame rate, 30 for 15 fps, and the last is 0 for YV12 preview
            // data and 1 for any other format.
            codec.init(preview.width, preview.height, param.width, param.height,
                    param.framerate, param.bitrate, param.framerate * 2,
                    orientation, camera.colorFormat == ImageFormat.YV12 ? 0 : 1);
            // Output space is three bytes per target pixel, 921600 bytes at 640x480.
            byte[] outputBuffer = new byte[param.width * param.height * 3];
            outBuffer = ByteBuffer.allocate(outputBuffer.length);
            outBuffer.order(ByteOrder.BIG_ENDIAN);

            VideoCodec.setCallback(new EncoderCallback(this, outputBuffer));

            while (isRunning()) {
                //从缓冲区中读取一帧数据
                StreamBuffer video = buffer.take();
                if (video == null) {
                    Thread.sleep(10);
                } else {
                    Tracert.i("Video", "will encode");
                    // Encode time is measured in this thread's running time, not wall time.
                    long start = SystemClock.currentThreadTimeMillis();
                    timestamp = video.sampleTime;
                    //start用于计算编码耗时
                    codec.encode(video.getArray(), video.getDataOffset(), video.count, outputBuffer);
                    Tracert.updateLastH264EncodeDuration((int) (SystemClock.currentThreadTimeMillis() - start));
                    buffer.addToReserve(video);  //释放压帧
                }
            }
            // FileDump is closed only when the loop ends normally, while codec.close in finally
            // runs on both paths.
            FileDump.close();
        } catch (Exception e) {
            onException(e);
        } finally {
            codec.close();
        }
    }

    final void handleEncoded(byte[] buffer, int length) throws IOException {
        FileDump.write(buffer, 0, length);
        // Each output must start with a 4-byte or 3-byte start code; shorter buffers and any other
        // prefix are ignored. Only the first unit's type is read, and everything after its start
        // code is treated as that one unit.
        if (length < 5) {
            return;
        }
        if (buffer[0] != 0 || buffer[1] != 0) {
            return;
        }
        int nalUnitOffset;
        if (buffer[2] == 0 && buffer[3] == 1) {
            nalUnitOffset = 4;
        } else if (buffer[2] == 1) {
            nalUnitOffset = 3;
        } else {
            return;
        }
        // The low five bits of the byte after the start code give the type, as 0x65 & 0x1F = 5.
        int nalType = buffer[nalUnitOffset] & 0x1F;
        switch (nalType) {
            case 5:
            case 1:
                // Types 5 and 1 go out as frames with the start code stripped, while types other
                // than these and 7 or 8 return before the header check.
                sendFrame(nalType, buffer, nalUnitOffset, length - nalUnitOffset);
                break;
            case 7:
                sps = new byte[length - nalUnitOffset];
                System.arraycopy(buffer, nalUnitOffset, sps, 0, sps.length);
                hasSps = true;
                break;
            case 8:
                pps = new byte[length - nalUnitOffset];
                System.arraycopy(buffer, nalUnitOffset, pps, 0, pps.length);
                hasPps = true;
                break;
            default:
                return;
        }
        // The sequence header goes out once per run, on the output that completes the SPS and PPS
        // pair.
        if (!headerSent && hasSps && hasPps) {
            sendSpsPps();
            headerSent = true;
        }
    }

    private void sendFrame(int nalType, byte[] buffer, int offset, int length) throws IOException {
        outBuffer.clear();
        if (nalType == 5) {
            outBuffer.put(keyFrameTag, 0, keyFrameTag.length);
        } else {
            outBuffer.put(interFrameTag, 0, interFrameTag.length);
        }
        // The body is the 5-byte tag, then a length prefix built by AmfWriter, then the unit
        // itself, so a length field takes the place of the start code; type 5 gets keyFrameTag and
        // any other type interFrameTag.
        outBuffer.put(AmfWriter.lengthPrefix(length));
        outBuffer.put(buffer, offset, length);
        outBuffer.flip();
        // 9: FLV video tag
        sender.sendPacket(9, outBuffer.array(), outBuffer.arrayOffset(), outBuffer.limit(), timestamp);
    }

    /**
     * sps must hold at least four bytes, because its bytes 1 to 3 supply profile, compatibility
     * and level. lengthSizeMinusOne 3 declares 4-byte unit lengths, and the header is sent as type
     * 9 with timestamp 0.
     */
    public void sendSpsPps() throws IOException {
        Tracert.i(logTag, "will send sps_pps");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        bos.write(sequenceHeaderTag, 0, sequenceHeaderTag.length);
        AvcConfig conf = new AvcConfig();
        conf.version = 1;
        conf.profile = sps[1];
        conf.compatibility = sps[2];
        conf.level = sps[3];
        conf.lengthSizeMinusOne = 3;
        SpsUnit spsUnit = new SpsUnit();
        spsUnit.data = sps;
        PpsUnit ppsUnit = new PpsUnit();
        ppsUnit.data = pps;
        conf.spsList = new SpsUnit[]{spsUnit};
        conf.ppsList = new PpsUnit[]{ppsUnit};
        conf.write(dos);
        byte[] sps_pps_data = bos.toByteArray();
        sender.sendPacket(9, sps_pps_data, 0, sps_pps_data.length, 0);
    }
}
