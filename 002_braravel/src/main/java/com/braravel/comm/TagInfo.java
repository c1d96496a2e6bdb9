package com.braravel.comm;

/**
 * Plain holder for one tag's index, type, validity flag, keyframe flag and size.
 */
public class TagInfo {
	public int index = 0;
	public byte type;
	public boolean valid;
	public boolean keyframe;
	public int size;
}
