package com.braravel.play;

/**
 * Body of the player thread: runs the session.
 */
class PlayRunnable implements Runnable {

    final RTMPPlayer player;

    PlayRunnable(RTMPPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.runPlayer();
    }
}
