/*
 * Handler task that tells the listener, if set, that the play thread has begun reading the stream.
 */
package com.braravel.play;

class PlayingNotifier extends NotifyTask {

	PlayingNotifier(RTMPPlayer player) {
		super(player);
	}

	@Override
	public void dispatch() {
		if (player.listener == null)
			return;
		player.listener.onPlaying();
	}
}
