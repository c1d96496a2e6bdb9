/*
 * Video encoder thread. It takes raw camera frames queued by onFrame and encodes each with the
 * native VideoCodec, which returns output through a static callback that parses one NAL unit at a
 * time. Slices become RTMP video packets made of a five-byte header, a length prefix and the NAL
 * data. SPS and PPS are saved, and once both are seen they are sent once as an AVC sequence header
 * built with AvcConfig. Frame packets carry the timestamp of the last frame taken for encoding;
 * the sequence header uses timestamp 0.
 */
package com.braravel.publish;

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
import com.braravel.stream.MediaPacket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VideoEncoder extends StreamEncoder {
	static String TAG = VideoEncoder.class.getSimpleName();
	
	/**
	 * Prefixes for the three kinds of video payload; sendFrame chooses the key-frame or
	 * inter-frame header by NAL type.
	 */
	private static byte[] avcSequenceHeader = new byte[] {
		0x17, 0x00, 0x00, 0x00, 0x00, // AVC sequence header
	};
	
	private static byte[] avcKeyFrameHeader = new byte[] {
		0x17, 0x01, 0x00, 0x00, 0x00,	
	};
	
	private static byte[] avcInterFrameHeader = new byte[] {
		0x27, 0x01, 0x00, 0x00, 0x00, 
	};
	
	private byte[] startCode = new byte[] {
		0x00, 0x00, 0x00, 0x01, 0x11,
	};
	
	private byte[] sps;
	
	private byte[] pps;
	
	/**
	 * Set from each frame before encode; output from the callback is stamped with this last value.
	 */
	int timestamp = 0;
	
	boolean hasSps = false;
	
	boolean hasPps = false;
	
	boolean sentConfig = false;
	
	ByteBuffer buffer;
	
	private CameraSource videoSource;
	
	public VideoEncoder(CameraSource videoSource, 
			PublishSession session) {
		super(videoSource, session);
		
		this.videoSource = videoSource;
		
		packetSize = 40 * 1024;
	}

	@Override
	protected void doWork() {
		
		// Reset on every run, so a restarted encoder sends the SPS/PPS configuration again before
		// any frames.
		hasSps = false;
		hasPps = false;
		sentConfig = false;
		
		Tracert.i("Video", "Encoder Start");
		VideoCodec libx264 = new VideoCodec();
		try {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 2);

			// With camera 1, for example, LandscapeLeft is passed to the codec as the ordinal of
			// LandscapeRight.
			int videoOrientation = videoSource.orientation.ordinal();
			
			// Reverse the orientation when camera 1 is in use
			if (videoSource.cameraId == 1) {
				switch (videoSource.orientation) {
				case Portrait:
					videoOrientation = RTMPOrientation.PortraitUpsideDown
							.ordinal();
					break;
				case PortraitUpsideDown:
					videoOrientation = RTMPOrientation.Portrait.ordinal();
					break;
				case LandscapeLeft:
					videoOrientation = RTMPOrientation.LandscapeRight.ordinal();
					break;
				case LandscapeRight:
					videoOrientation = RTMPOrientation.LandscapeLeft.ordinal();
					break;
				}
			}

			final int previewFormat = videoSource.camera.getParameters()
					.getPreviewFormat();
			Tracert.i(TAG,
					String.format("Video preview fromat %d", previewFormat));

			VideoParam param = videoSource.captureParam();
			VideoParam eParam = videoSource.getEncodeParam();

			libx264.init(param.width, param.height, eParam.width,
					eParam.height, eParam.framerate, eParam.bitrate,
					eParam.framerate * 2, videoOrientation);

			// Three bytes per encoded pixel: 640x480 gives 921600 bytes. The packet buffer has the
			// same size, since it holds one header, a prefix and one NAL unit.
			final byte[] h264FrameBuffer = new byte[eParam.width
					* eParam.height * 3];
			
			buffer = ByteBuffer.allocate(h264FrameBuffer.length);
			buffer.order(ByteOrder.BIG_ENDIAN);
			// The callback parses the shared h264FrameBuffer passed to encode, not its data
			// argument, reading size bytes from it.
			VideoCodec.setCallback(new VideoCodec.VideoCodecCallback() {

				@Override
				public void callback(byte[] data, int size) {
					// Output larger than packetSize (40960 bytes, set in the constructor) is
					// discarded.
					if (size > packetSize)
						return;

					try {
						parseNalu(h264FrameBuffer, size);
					} catch (IOException ex) {
						onError(ex);
					}
				}
			});

			while (isRunning()) {
				
				// take returns null when the queue is empty; the loop then sleeps 10 ms and polls
				// again.
				MediaPacket packet = packetQueue.take();
				
				if (packet == null) {
					Thread.sleep(10);
					continue;
				}
				
				Tracert.i("Video", "will encode");
				
				final long encodeStart = SystemClock.currentThreadTimeMillis();
				timestamp = packet.timestamp;
				libx264.encode(packet.getBuffer().array(), packet.offset, packet.length, h264FrameBuffer);
				Tracert.updateLastH264EncodeDuration((int) (SystemClock.currentThreadTimeMillis() - encodeStart));
				// Recycled after encoding, so the raw frame's packet returns to the pool.
				packetQueue.recycle(packet);
			}
			
			FileDump.close();
		
		}
		catch (Exception e) {
			onError(e);
		}
		finally {
			libx264.close();
		}
	}
	
	/**
	 * Treats the whole buffer as one NAL unit after a 3- or 4-byte start code. For 00 00 00 01 65
	 * the start is 4 and the type is 0x65 & 0x1f = 5, an IDR slice. Buffers shorter than 5 bytes
	 * or without a start code are ignored.
	 */
	final void parseNalu(byte[] data, int count) throws IOException {
		FileDump.write(data, 0, count);
		
		if (count < 5)
			return;
		
		if (data[0] != 0x00 ||
			data[1] != 0x00)
			return;
		
		int nalStart = -1;
		if (data[2] == 0x00 &&
			data[3] == 0x01) {
			nalStart = 4;
		} else if (data[2] == 0x01) {
			nalStart = 3;
		} else {
			return;
		}

		final int naluType = (data[nalStart] & 0x1f);
		
		switch (naluType) {
		case 1: // NAL_SLICE
		case 5: // NAL_IDR
			sendFrame(naluType, data, nalStart, count-nalStart);
			break;

		case 7: // NAL_SPS
			// Only the latest SPS is kept, but the configuration goes out just once per run, so a
			// later SPS is not resent.
			sps = new byte[count - nalStart];

			System.arraycopy(data, nalStart, sps, 0, sps.length);
			
			hasSps = true;
			break;

		case 8: // NAL_PPS
			pps = new byte[count - nalStart];

			System.arraycopy(data, nalStart, pps, 0, pps.length);

			hasPps = true;
			break;

		case 9: // NAL_AU_DELIMITER
			return;

		case 6: // NAL_SEI
		case 10: // NAL_SEQ_END
		case 11: // NAL_STREAM_END
		default:
			return;
		}
		
		// Send the decoder configuration once both SPS and PPS are known
		if (!sentConfig && hasSps && hasPps) {
			sendSpsPps();
			sentConfig = true;
		}
	}
	
	/**
	 * Reuses the one buffer for every frame, clearing it first. The layout is the header, then
	 * AmfWriter's length prefix, then the NAL bytes.
	 */
	private void sendFrame(int naluType, byte[] data, int offset, int count) {
		buffer.clear();
		
		if (naluType == 5) // NAL_IDR
			buffer.put(avcKeyFrameHeader, 0, avcKeyFrameHeader.length);
		else 
			buffer.put(avcInterFrameHeader, 0, avcInterFrameHeader.length);
		
		buffer.put(AmfWriter.lengthPrefix(count));
		buffer.put(data, offset, count);
		
		// After flip, the limit equals the bytes written, so limit() is the packet length.
		buffer.flip();
		
		// 9: RTMP video packet
		session.queuePacket(9, buffer.array(), 0, buffer.limit(), timestamp);
	}
	
	/**
	 * Profile, compatibility and level come from SPS bytes 1 to 3, because byte 0 is the NAL
	 * header. lengthSizeMinusOne 3 declares 4-byte NAL lengths to the decoder.
	 */
	public void sendSpsPps() throws IOException {
		Tracert.i(TAG, "will send sps_pps");
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Both streams share one byte store, so config.write appends after the sequence header
		// already written to bytes.
		DataOutputStream dos = new DataOutputStream(bytes);
		
		bytes.write(avcSequenceHeader, 0, avcSequenceHeader.length);
		AvcConfig config = new AvcConfig();
		config.version = 1;
		config.profile = sps[1];
		config.compatibility = sps[2];
		config.level = sps[3];
		config.lengthSizeMinusOne = 3;
		
		SpsUnit spsUnit = new SpsUnit();
		spsUnit.data = sps;
		PpsUnit ppsUnit = new PpsUnit();
		ppsUnit.data = pps;
		
		config.spsList = new SpsUnit[] { spsUnit };
		config.ppsList = new PpsUnit[] { ppsUnit };
		
		config.write(dos);
		
		byte[] data = bytes.toByteArray();
		
		session.queuePacket(9, data, 0, data.length, 0);
	}
}
