/*
 * Callbacks for playback state, video size and errors; RTMPPlayer posts each through its Handler.
 */
package com.braravel.play;

import com.braravel.comm.VideoParam;

public interface PlayerListener {

    void onStarting();

    void onConnecting();

    void onConnected();

    void onPlaying();

    void onStopped();

    void onVideoStart(VideoParam videoParam);

    void onError(Exception e);
}
