/*
 * Runnable posted to the player's handler that tells the listener, if one is set, that stream
 * reading has started.
 */
package com.braravel.play;

class PlayingNotifier implements Runnable {

    final RTMPPlayer player;

    PlayingNotifier(RTMPPlayer player){
        this.player = player;
    }

    @Override
    public void run() {
        if(player.listener==null) return;
        player.listener.onPlaying();
    }
}
