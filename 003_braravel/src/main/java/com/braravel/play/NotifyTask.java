/*
 * Base for player notifications posted to a Handler: run calls dispatch and swallows any
 * exception, so a listener's exception never leaves run.
 */
package com.braravel.play;

class NotifyTask implements Runnable {

	final RTMPPlayer player;

	NotifyTask(RTMPPlayer player) {
		this.player = player;
	}

	protected void dispatch() {

	}

	@Override
	public final void run() {
		try {
			dispatch();
		} catch (Exception ex) {

		}
	}

}
