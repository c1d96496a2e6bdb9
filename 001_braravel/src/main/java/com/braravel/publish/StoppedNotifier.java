/*
 * Posted to the publisher's handler after session teardown finishes; it is ignored when no
 * listener is set.
 */
package com.braravel.publish;

class StoppedNotifier implements Runnable {
	final RTMPPublisher publisher;
	
	StoppedNotifier(RTMPPublisher publisher) {
		this.publisher = publisher;
	}
	
	@Override
	public void run() {
		if (publisher.listener == null)
			return;
		
		publisher.listener.onStopped();
	}
}
