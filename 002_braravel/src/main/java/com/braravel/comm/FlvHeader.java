/*
 * Pairs the FLV signature bytes with the header's parsed TagInfo.
 */
package com.braravel.comm;

public class FlvHeader {
	public final static byte[] SIGNATURE = new byte[] { 'F', 'L', 'V' };
	public TagInfo info;
}
