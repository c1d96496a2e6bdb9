package com.braravel.stream;

import java.util.LinkedList;

public class PacketQueue {
	LinkedList<MediaPacket> packets = new LinkedList<MediaPacket>();
	LinkedList<MediaPacket> pool = new LinkedList<MediaPacket>();
	int capacity;
	int packetSize;
	/**
	 * While true, put waits for room; otherwise a packet that finds the queue full is dropped.
	 */
	public boolean blocking = true;
	public boolean closed = false;

	public PacketQueue(int capacity, int packetSize) {
		this.capacity = capacity;
		this.packetSize = packetSize;
	}

	public synchronized void put(MediaPacket packet) {
		while (blocking && packets.size() >= capacity) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
		if (packets.size() < capacity) {
			packets.add(packet);
		}
	}

	public synchronized MediaPacket poll() {
		MediaPacket packet = packets.poll();
		notifyAll();
		return packet;
	}

	/**
	 * A recycled packet if there is one, else a new one of packetSize bytes.
	 */
	public synchronized <T extends MediaPacket> T obtain(Class<T> type) {
		MediaPacket packet = pool.poll();
		if (!type.isInstance(packet)) {
			try {
				packet = type.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			packet.allocate(packetSize);
		}
		return type.cast(packet);
	}

	/**
	 * Never waits: a packet that finds the queue full is dropped back to the pool.
	 */
	public synchronized void push(MediaPacket packet) {
		if (packets.size() < capacity) {
			packets.add(packet);
		} else {
			pool.add(packet);
		}
	}

	public MediaPacket take() {
		return poll();
	}

	public synchronized void recycle(MediaPacket packet) {
		pool.add(packet);
	}

	public synchronized void clear() {
		packets.clear();
		notifyAll();
	}
}
