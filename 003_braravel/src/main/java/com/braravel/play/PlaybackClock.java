/*
 * Holds timing state shared through the player. begin records the native clock as baseTime and
 * resets the per-session counters, and the audio renderer sets delay and bufferedTime.
 */
package com.braravel.play;

import com.braravel.RTMPClient;

public class PlaybackClock {
	public static int SYNC_FACTOR = 3;
	public static int MS_PER_SECOND = 1000;
	
	/**
	 * Minus one marks a start time not yet recorded.
	 */
	final long INVALID_TIME = -1;
	
	public long startTime = INVALID_TIME;
	public long frameCount = 0;
	public long audioSamples = 0;
	public long lastFrameTime = 0;
	public long delay = 0;
	public long bufferedTime = 0;
	public long baseTime = 0;
	
	public static long currentTime() {
		return RTMPClient.RTMPGetTime();
	}

	public void begin() {
		baseTime = currentTime();
		reset();
	}

	public void reset() {
		startTime = INVALID_TIME;
		frameCount = 0;
		audioSamples = 0;
		lastFrameTime = 0;
	}
	
	
}
