/*
 * Mutable holder for a video's size, frame rate and bitrate; its fields start at zero.
 */
package com.braravel.comm;

public class VideoParam {
	public int width;
	public int height;
	public int framerate;
	public int bitrate;
}
