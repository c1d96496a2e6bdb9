/*
 * Runnable posted to the player's handler that tells the listener, if one is set, that the
 * connection succeeded.
 */
package com.braravel.play;

class ConnectedNotifier implements Runnable {

    final RTMPPlayer player;

    ConnectedNotifier(RTMPPlayer player){
        this.player = player;
    }

    @Override
    public void run() {
        if(player.listener==null) return;
        player.listener.onConnected();
    }
}
