/*
 * Worker thread that owns one RTMP connection. It connects with retries, queues a metadata packet,
 * starts the timestamp pacer, and then drains the shared packet queue into the client until
 * stopped. The audio and video encoders, set as delegates of the publisher's sources, feed that
 * queue through queuePacket while isPublishing is true, stamping packets with currentTimestamp. On
 * any exit the finally block stops the sources and encoders, releases the client, clears the queue
 * and notifies the publisher that publishing stopped.
 */
package com.braravel.publish;

import com.braravel.RTMPClient;
import com.braravel.comm.WorkerThread;
import com.braravel.comm.ElapsedTimer;
import com.braravel.comm.RtmpException;
import com.braravel.comm.Tracert;
import com.braravel.stream.AmfWriter;
import com.braravel.stream.MediaPacket;
import com.braravel.stream.PacketQueue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class PublishSession extends WorkerThread {
	final String TAG = "RTMPPublish";
	
	RTMPPublisher publisher; 
	RTMPClient client;
	
	VideoEncoder videoEncoder;
	AudioEncoder audioEncoder;
	
	PacketQueue packetQueue;
	
	ElapsedTimer pacer = new ElapsedTimer(1000/50);
	
	boolean connected = false;
	
	boolean publishing = false;
	
	String url;
	
	/**
	 * Marks the timer origin before enabling publishing, so media timestamps count from the moment
	 * publishing begins.
	 */
	private void startPacer() {
		pacer.mark();
		publishing = true;
	}
	
	synchronized public int currentTimestamp() {
		return pacer.elapsed();
	}
	
	/**
	 * Each failure releases the client and sleeps 2^n seconds: 2 s, then 4 s, then 8 s. The fourth
	 * failure (retryCount 4 > 3) is rethrown. If the thread stops running, the method returns
	 * without connecting and without throwing.
	 */
	protected void connectWithRetry() throws RtmpException, IOException, InterruptedException {
		int retryCount = 0;
		while (isRunning()) {
			try {
				client.prepare();
				client.setupURL(url);
				client.enableWrite();
				client.connect();

				client.connectStream();
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				
				client.release();
				
				if (++retryCount > maxRetries) {
					throw ex;
				}

				// Exponential back-off before the next attempt
				int millis = (int) (1000f * Math.pow(2.0, retryCount));
				Thread.sleep(millis);
			}
		}
	}

	final int maxRetries = 3;
	
	/**
	 * Notifies the start before the loop. When take returns null the thread sleeps 10 ms instead
	 * of blocking. Each sent packet is recycled back to the queue's pool.
	 */
	protected void sendPackets() throws InterruptedException {
		publisher.notifyStartPublish();
		while (isRunning()) {
			MediaPacket packet = packetQueue.take();
			if (packet != null) {
				Tracert.i("Publish", String.format("sendPacket-> packetType:%d,count:%d, timestame:%d", 
						packet.type, packet.length, packet.timestamp));
				client.sendPacket(packet.type, packet.getBuffer().array(), packet.offset,
						packet.length, packet.timestamp);
				packetQueue.recycle(packet);
			} else { 
				Thread.sleep(10);
			}
		}
	}
	
	@Override
	protected void doWork() {
		Tracert.i("RTMPPublish", "Publish start");
		
		client = new RTMPClient();
		
		// Drops packets left over from an earlier run before connecting.
		packetQueue.clear();
	
		connected = false;

		try {
			publisher.notifyConnecting();
			Tracert.i("RTMPPublish", "will Connect");
			connectWithRetry();
			Tracert.i("RTMPPublish", "did Connect");
			
			// Posted only after connectStream succeeds, so the listener's onConnected means the
			// stream is ready.
			publisher.onConnected();
			
			Tracert.i("RTMPPublish", "will sendMetaData");
			sendMetaData();
			Tracert.i("RTMPPublish", "did sendMetaData");
			
			// Metadata is queued before startPacer, while publishing is still false, so no encoder
			// packet can be queued ahead of it.
			connected = true;
			
			startPacer();
			
			sendPackets();
		} catch (Exception e) {
			// A failure in connecting, sending metadata or sending packets is reported here, and
			// the finally block still tears everything down.
			publisher.notifyError(e);
		} finally {
			// Cleared first, so encoders stop queuing media while the teardown runs.
			publishing = false;
			
			try {
				if (publisher.audioSource.isStreaming())
					publisher.audioSource.stop();
			} catch(Exception e) {
				Tracert.e(TAG, e.getMessage());
				e.printStackTrace();
			}

			try {
				if (publisher.videoSource.isStreaming())
					publisher.videoSource.stop();
			} catch(Exception e) {
				onError(e);
			}

			try {
				audioEncoder.stop();
			} catch(Exception e) {
				onError(e);
			}

			try {
				videoEncoder.stop();
			} catch(Exception e) {
				onError(e);
			}

			try {
				client.release();
			} catch(Exception e) {
				onError(e);
			}
			
			packetQueue.clear();
			
			// Sent last, after the client is released and the queue cleared.
			publisher.notifyStopped();
		}
	}
	
	
	@Override
	public void stop() {
		// Cleared before the worker is stopped, so encoder frame callbacks stop queuing at once.
		publishing = false;
		
		super.stop();
	}

	public boolean isPublishing() {
		return publishing;
	}
	
	/**
	 * Writes an AMF data frame with onMetaData, video size and frame rate, codec ids and audio
	 * rate, sample size and channel count, and queues it with timestamp 0.
	 */
	private void sendMetaData() throws UnsupportedEncodingException {
		MediaPacket packet = packetQueue.obtain(MediaPacket.class); 
				
		packet.beginWrite();
		// 18: RTMP info (metadata) packet
		packet.type = 18;
		
		AmfWriter writer = new AmfWriter(packet.getByteBuffer());
		writer.writeString("@setDataFrame");
		writer.writeString("onMetaData");
		
		// mixed array marker followed by the array length
		writer.writeByte((byte)8);
		writer.writeInt(0);
		
		writer.writeKey("copyright");
		writer.writeString("kylin");
		
		writer.writeKey("width");
		writer.writeNumber(publisher.videoSource.encodeParam.width);
		
		writer.writeKey("height");
		writer.writeNumber(publisher.videoSource.encodeParam.height);
		
		writer.writeKey("framerate");
		writer.writeNumber(publisher.videoSource.encodeParam.framerate);
		
		writer.writeKey("videocodecid");
		writer.writeString("avc1");
		
		writer.writeKey("audiocodecid");
		writer.writeString(".mp3");
		
		writer.writeKey("audiosamplerate");
		writer.writeNumber(publisher.audioSource.audioParam.samplingRate);
		
		writer.writeKey("audiosamplesize");
		writer.writeNumber(16);
		
		writer.writeKey("audiochannels");
		writer.writeNumber(publisher.audioSource.audioParam.channelCount);
		
		// An empty key followed by the object-end marker 9 closes the mixed array.
		writer.writeKey("");
		writer.writeByte((byte)9);
		
		packet.timestamp = 0;
		packet.offset = 0;
		// The length is the writer's final position in the packet's byte buffer.
		packet.length = packet.getByteBuffer().position();
		packetQueue.push(packet);
	}
	
	
	/**
	 * Called from the encoder threads. It places the bytes in a packet taken from the queue's pool
	 * and pushes it for sendPackets to send.
	 */
	public void queuePacket(int packetType, byte[] data, int offset, int length, int timeOffset) {
		MediaPacket packet = packetQueue.obtain(MediaPacket.class); 
		packet.type = packetType;
		packet.timestamp = timeOffset;

		packet.beginWrite();
		packet.write(data, offset, length);
		packet.endWrite();
		
		packet.offset = 0;
		packet.length = length;
		
		packetQueue.push(packet);
	}
	
	/**
	 * The publisher must create both sources before this runs. Each source gets its encoder as
	 * delegate, so starting or stopping a source also starts or stops that encoder's thread.
	 */
	public PublishSession(RTMPPublisher publisher) {
		this.publisher = publisher;
		
		packetQueue = new PacketQueue(64, 4 * 1024);
		
		videoEncoder = new VideoEncoder(this.publisher.videoSource, this);
		this.publisher.videoSource.setDelegate(videoEncoder);
		
		audioEncoder = new AudioEncoder(this.publisher.audioSource, this);
		this.publisher.audioSource.setDelegate(audioEncoder);
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void release() {
		stop();
		
		packetQueue.clear();
		
	}
	
}
