/*
 * Posted to the publisher's handler to report that a connection attempt began; it skips a missing
 * listener.
 */
package com.braravel.publish;

class ConnectingNotifier implements Runnable {
	final RTMPPublisher publisher;
	
	ConnectingNotifier(RTMPPublisher publisher) {
		this.publisher = publisher;
	}

	@Override
	public void run() {
		if (publisher.listener == null)
			return;
		
		publisher.listener.onConnecting();
	}
}
