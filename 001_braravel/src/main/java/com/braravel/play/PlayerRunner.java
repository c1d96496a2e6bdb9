/*
 * Runnable for the player's background thread that runs one connect-and-play session.
 */
package com.braravel.play;

class PlayerRunner implements Runnable {

    final RTMPPlayer player;
    PlayerRunner(RTMPPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.runSession();
    }
}
