/*
 * Runnable posted as a session ends; it clears the surface's screen-on flag, then tells the
 * listener, if set, that playback stopped.
 */
package com.braravel.play;

class StoppedNotifier implements Runnable {

    final RTMPPlayer player;

    StoppedNotifier(RTMPPlayer player){
        this.player = player;
    }

    @Override
    public void run() {
        player.setKeepScreenOn(false);
        if(player.listener==null) return;
        player.listener.onStopped();
    }
}
