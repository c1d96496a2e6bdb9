/*
 * Posted to the publisher's handler to report that media sending has begun; it skips a missing
 * listener.
 */
package com.braravel.publish;

class StartPublishNotifier implements Runnable {
	final RTMPPublisher publisher;
	
	StartPublishNotifier(RTMPPublisher publisher) {
		this.publisher = publisher;
	}
	
	@Override
	public void run() {
		if (publisher.listener == null)
			return;
		
		publisher.listener.onStartPublish();
	}
}
