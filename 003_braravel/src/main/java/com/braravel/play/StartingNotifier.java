/*
 * Handler task that keeps the screen on if the player's setting allows it, then tells the
 * listener, if any, that playback is starting.
 */
package com.braravel.play;

class StartingNotifier extends NotifyTask {

	StartingNotifier(RTMPPlayer player) {
		super(player);
	}

	@Override
	public void dispatch() {
		player.setKeepScreen(true);
		if (player.listener == null)
			return;
		player.listener.onStarting();
	}

}
