/*
 * Handler task that tells the player's listener, if one is set, that a connection attempt is
 * starting.
 */
package com.braravel.play;

class ConnectingNotifier extends NotifyTask {

	ConnectingNotifier(RTMPPlayer player) {
		super(player);
	}

	@Override
	public void dispatch() {
		if (player.listener == null)
			return;
		player.listener.onConnecting();
	}

}
