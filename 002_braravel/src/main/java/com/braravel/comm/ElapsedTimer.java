/*
 * elapsed returns the native clock reading minus the tick saved by mark; without mark it counts
 * from tick 0.
 */
package com.braravel.comm;

import com.braravel.RTMPClient;

// 基于 RTMP 时钟测量经过的毫秒数
public class ElapsedTimer {
	int startTick = 0;
	long base = 0;
	
	public void mark() {
		startTick = RTMPClient.RTMPGetTime();
	}
	
	public void setBase(long value) {
	}
	
	public ElapsedTimer(long base) {
		super();
		setBase(base);
	}
	
	public int elapsed() {
		long current = RTMPClient.RTMPGetTime();
		return (int)(current - startTick);
	}
	
}
