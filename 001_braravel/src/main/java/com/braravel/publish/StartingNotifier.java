/*
 * Posted to the publisher's handler when startPublish accepts a start; it does nothing without a
 * listener.
 */
package com.braravel.publish;

class StartingNotifier implements Runnable {
	final RTMPPublisher publisher;
	
	StartingNotifier(RTMPPublisher publisher) {
		this.publisher = publisher;
	}

	@Override
	public void run() {
		if (publisher.listener == null)
			return;
		
		publisher.listener.onStarting();
	}
	
}
