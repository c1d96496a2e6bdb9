/*
 * Runnable posted when playback is requested; it turns on the surface's screen-on flag, then tells
 * the listener, if set.
 */
package com.braravel.play;

class StartingNotifier implements Runnable {

    final RTMPPlayer player;

    StartingNotifier(RTMPPlayer player){
        this.player = player;
    }

    @Override
    public void run() {
        player.setKeepScreenOn(true);
        if(player.listener==null) return;
        player.listener.onStarting();
    }
}
