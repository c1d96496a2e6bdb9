/*
 * Handler task that carries an exception to the listener's onError, and does nothing when no
 * listener is set.
 */
package com.braravel.play;

class ErrorNotifier extends NotifyTask {

	final Exception error;

	ErrorNotifier(RTMPPlayer player, Exception error) {
		super(player);
		this.error = error;
	}

	@Override
	public void dispatch() {
		if (player.listener == null)
			return;
		player.listener.onError(error);
	}

}
