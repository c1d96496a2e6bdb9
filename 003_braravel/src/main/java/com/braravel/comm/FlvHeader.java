package com.braravel.comm;

/**
 * The FLV signature and the header fields that follow it.
 */
public class FlvHeader {
	public final static byte[] signature = new byte[] { 'F', 'L', 'V' };
	public FlvFlags flags;
}
