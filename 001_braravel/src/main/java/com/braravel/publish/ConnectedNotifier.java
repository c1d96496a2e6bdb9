/*
 * Posted to the publisher's handler to report a successful connection; it does nothing when no
 * listener is set.
 */
package com.braravel.publish;

class ConnectedNotifier implements Runnable {
	final RTMPPublisher publisher;
	
	ConnectedNotifier(RTMPPublisher publisher) {
		this.publisher = publisher;
	}

	@Override
	public void run() {
		if (publisher.listener == null)
			return;
		
		publisher.listener.onConnected();
	}
}
