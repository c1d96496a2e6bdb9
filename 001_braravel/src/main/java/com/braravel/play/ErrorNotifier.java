/*
 * Runnable posted to the player's handler that passes a captured exception to the listener's
 * onError, and does nothing when no listener is set.
 */
package com.braravel.play;

class ErrorNotifier implements Runnable {

    final RTMPPlayer player;
    final Exception error;

    ErrorNotifier(RTMPPlayer player, Exception ex){
        this.player = player;
        this.error = ex;
    }

    @Override
    public void run() {
        if(player.listener==null) return;
        player.listener.onError(error);
    }
}
