package com.braravel.play;

/**
 * Body of the player thread: marks the player as playing, then runs the session.
 */
class PlayRunnable implements Runnable {

    final RTMPPlayer player;

    PlayRunnable(RTMPPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.playing = true;
        player.runPlayer();
    }
}
