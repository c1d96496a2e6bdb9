package com.braravel.publish;

/**
 * A capture source that a publisher starts and stops.
 */
public interface Stream {
	void start();
	
	void stop();
	
	void release();
	
	void configure();
	
	boolean isStreaming();
	
	long getBitrate();
	
	String getSessionDescription();
}
