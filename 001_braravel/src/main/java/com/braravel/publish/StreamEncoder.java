/*
 * Worker-thread base for encoders that act as a source's delegate. Each frame from onFrame is
 * queued with the session timestamp for the subclass's doWork loop to consume. The encoder counts
 * as running only while both its thread and its source are running.
 */
package com.braravel.publish;

import com.braravel.comm.WorkerThread;
import com.braravel.stream.MediaPacket;
import com.braravel.stream.PacketQueue;

public class StreamEncoder extends WorkerThread implements StreamDelegate {
	protected AbstractStream source;
	
	protected PublishSession session;
	
	protected PacketQueue packetQueue;
	
	public int packetCount = 16;
	
	public int packetSize = 8 * 1024;
	
	
	public StreamEncoder(AbstractStream source, PublishSession session) {
		this.source = source;
		this.session = session;
	}
	
	/**
	 * Adding the source check lets doWork loops end as soon as the source stops, without waiting
	 * for stop().
	 */
	@Override
	public boolean isRunning() {
		return super.isRunning() && source.isStreaming();
	}

	@Override
	public void start() {
		// A new queue is built on each start from the current packetCount and packetSize, so
		// subclasses must set these before start, as VideoEncoder does in its constructor.
		this.packetQueue = new PacketQueue(packetCount, packetSize);
		
		super.start();
	}
	
	@Override
	public void stop() {
		super.stop();
		
		this.packetQueue.clear();
	}

	@Override
	public void onFrame(AbstractStream stream, byte[] data, int offset,
			int length) {
		
		if (!isRunning())
			return ;
		
		// Frames that arrive before the session is publishing are dropped rather than buffered.
		if (!session.isPublishing())
			return ;
		
		MediaPacket packet = packetQueue.obtain(MediaPacket.class);
		packet.timestamp = session.currentTimestamp();
		
		packet.beginWrite();
		packet.write(data, offset, length);
		packet.endWrite();
		
		packet.offset = 0;
		packet.length = length;
		packetQueue.push(packet);
	}
	
	@Override
	protected void onError(Exception ex) {
		// Logged here, then reported to the publisher's listener through its handler.
		ex.printStackTrace();
		
		session.publisher.notifyError(ex);
	}

}
