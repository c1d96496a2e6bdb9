package com.braravel.comm;

/**
 * Plain holder for the FLV header's version, flags byte, validity flag, keyframe flag and data
 * offset.
 */
public class TagInfo {
	public int version = 0;
	public byte flags;
	public boolean valid;
	public boolean keyframe;
	public int dataOffset;
}
