/*
 * Holds one PPS unit's raw bytes, as read and written by AvcConfig.
 */
package com.braravel.comm;

public class PpsUnit {
	public byte[] data;
}
