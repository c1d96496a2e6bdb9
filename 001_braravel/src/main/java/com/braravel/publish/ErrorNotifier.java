/*
 * Carries one exception to the publisher's handler thread and hands it to the listener's onError,
 * if a listener is set.
 */
package com.braravel.publish;

class ErrorNotifier implements Runnable {
	final RTMPPublisher publisher;
	final Exception error;
	
	ErrorNotifier(RTMPPublisher publisher, Exception error) {
		this.publisher = publisher;
		this.error = error;
	}
	
	@Override
	public void run() {
		if (publisher.listener == null)
			return;
		
		publisher.listener.onError(error);
	}
	
}
