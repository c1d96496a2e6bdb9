package com.braravel.publish;

/**
 * Publisher events, called on the thread that built the publisher.
 */
public interface PublisherListener {
	void onStarting();
	
	void onConnecting();
	
	void onConnected();
	
	void onStartPublish();
	
	void onStopped();
	
	void onError(Exception e);
	
	void onDisconnected();
}
