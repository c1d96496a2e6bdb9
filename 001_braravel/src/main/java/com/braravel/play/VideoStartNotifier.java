/*
 * Runnable posted when the decoder reports its output format; it passes the decoded width and
 * height to the listener's onVideoStart if a listener is set.
 */
package com.braravel.play;

import com.braravel.comm.VideoParam;

class VideoStartNotifier implements Runnable {

    final RTMPPlayer player;
    final VideoParam param;

    VideoStartNotifier(RTMPPlayer player, VideoParam param){
        this.player = player;
        this.param = param;
    }

    @Override
    public void run() {
        if(player.listener==null) return;
        player.listener.onVideoStart(param);
    }
}
