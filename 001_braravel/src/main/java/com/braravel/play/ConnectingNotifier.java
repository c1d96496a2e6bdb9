/*
 * Runnable posted to the player's handler that tells the listener, if one is set, that connecting
 * has begun.
 */
package com.braravel.play;

class ConnectingNotifier implements Runnable {

    final RTMPPlayer player;

    ConnectingNotifier(RTMPPlayer player){
        this.player = player;
    }

    @Override
    public void run() {
        if(player.listener==null) return;
        player.listener.onConnecting();
    }
}
