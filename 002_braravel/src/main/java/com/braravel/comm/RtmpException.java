/*
 * Checked exception carrying a message, thrown by RTMPClient.connectStream on failure.
 */
package com.braravel.comm;

public class RtmpException extends Exception {
	public RtmpException(String message) {
		super(message);
	}
}
