/*
 * Handler task that tells the player's listener, if set, that the connection and stream are open.
 */
package com.braravel.play;

class ConnectedNotifier extends NotifyTask {

	ConnectedNotifier(RTMPPlayer player) {
		super(player);
	}

	@Override
	public void dispatch() {
		if (player.listener == null)
			return;

		player.listener.onConnected();
	}

}
