/*
 * Holds one SPS unit's raw bytes, as read and written by AvcConfig.
 */
package com.braravel.comm;

public class SpsUnit {
	public byte[] data;
}
