/*
 * Paces playback by comparing stream timestamps with elapsed local time. The first timestamp of
 * either medium records the shared local start time, and each medium keeps its own first and last
 * timestamps. Each delay method returns how many milliseconds the latest tag is ahead of elapsed
 * time, plus a fixed buffer; renderers sleep for any positive result.
 */
package com.braravel.play;

import com.braravel.RTMPClient;

public class PlayClock {
    final int NO_TIME = -1;
    public int startTime = NO_TIME;
    public int firstAudioTime = NO_TIME;
    public int lastAudioTime = NO_TIME;
    public int firstVideoTime = NO_TIME;
    public int lastVideoTime = NO_TIME;
    public int bufferDelayMs = 1000;


    public PlayClock() { }

    public synchronized void onVideoTimestamp(int timestamp){
        if (startTime == NO_TIME) {
            startTime = RTMPClient.RTMPGetTime();
        }
        if (firstVideoTime == NO_TIME) {
            firstVideoTime = timestamp;
        }
        this.lastVideoTime = timestamp;
    }

    public synchronized void onAudioTimestamp(int timestamp){
        if (startTime == NO_TIME) {
            startTime = RTMPClient.RTMPGetTime();
        }

        if (firstAudioTime == NO_TIME) {
            firstAudioTime = timestamp;
        }
        this.lastAudioTime = timestamp;
    }

    public void reset() {
        startTime = NO_TIME;
        firstAudioTime = NO_TIME;
        lastAudioTime = NO_TIME;
        firstVideoTime = NO_TIME;
        lastVideoTime = NO_TIME;
    }

    public int videoDelay(){
        int clock = RTMPClient.RTMPGetTime() - startTime;
        // With a first tag at 0, a last tag at 3000 and 2500 ms elapsed, the result is
        // 3000-0-2500+1000 = 1500 ms.
        return lastVideoTime - firstVideoTime - clock + bufferDelayMs;
    }

    public int audioDelay(){
        int clock = RTMPClient.RTMPGetTime() - startTime;
        return lastAudioTime - firstAudioTime - clock + bufferDelayMs;
    }
}
