/*
 * Callbacks a capture source makes to its consumer: start and stop follow the source's lifecycle,
 * and onFrame receives each captured frame.
 */
package com.braravel.publish;

public interface StreamDelegate {
	void start();
	
	void stop();
	
	void onFrame(AbstractStream stream, byte[] data, int offset, int length);
}
