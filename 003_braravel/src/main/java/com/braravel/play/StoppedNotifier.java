/*
 * Handler task that clears the keep-screen-on request, then tells the listener, if any, that the
 * session has ended.
 */
package com.braravel.play;

class StoppedNotifier extends NotifyTask {

	StoppedNotifier(RTMPPlayer player) {
		super(player);
	}

	@Override
	public void dispatch() {
		player.setKeepScreen(false);

		if (player.listener == null)
			return;
		player.listener.onStopped();
	}

}
