/*
 * Byte constants: the 4-byte NAL start code and two MP4 box type tags.
 */
package com.braravel.comm;

public class MediaConstants {
	public final static byte[] NAL_START_CODE = new byte[] {0, 0, 0, 1};
	public final static byte[] MDAT_TYPE = new byte[] {'m', 'd', 'a', 't'};
	public final static byte[] AVCC_TYPE = new byte[] {'a', 'v', 'c', 'C'};
}
